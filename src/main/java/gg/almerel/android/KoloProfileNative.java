/*
 * Declares static JNI entry points into the KoloAndroidCore native library, which the static
 * initializer loads once when the class is first initialized. The three create variants return a
 * long, and every other native method takes a deviceGeneration and a handle as its first two
 * arguments, so callers pass both values back on each call. Many calls also add a viewGeneration
 * or generation, and time-dependent calls take a caller-supplied nowNanoseconds. The only Java
 * logic is two forwarding wrappers that fill in the geography arguments, and the class cannot be
 * instantiated.
 */
package gg.almerel.android;

final class KoloProfileNative {
    /**
     * State codes 0 to 5 as compile-time constants. Because they are static final primitives with
     * constant initializers, other classes that read them get the values inlined, so reading them
     * does not run the static initializer or load the native library.
     */
    static final int ENTERING = 0;
    static final int READY = 1;
    static final int SAVING = 2;
    static final int PENDING_SAVE = 3;
    static final int SETTLING = 4;
    static final int FAILED = 5;

    static {
        // Runs on first class initialization, before any wrapper or native call here. If the
        // library cannot be found, System.loadLibrary throws UnsatisfiedLinkError, the class fails
        // to initialize, and every later use of the class also fails.
        System.loadLibrary("KoloAndroidCore");
    }

    /**
     * Private and empty, so the class is used only through its static members.
     */
    private KoloProfileNative() {
    }

    /**
     * Forwards every argument in order to installRegionalPolicyWithGeography, supplying null for
     * region and false for chineseVariant. In the full signature region sits between image and
     * denyOpen and chineseVariant comes after denyOpen, so a caller switching to the full method
     * must shift those positions.
     */
    static boolean installRegionalPolicy(
            long deviceGeneration, long handle, long viewGeneration, String profileKind, String system, String revision,
            String interactionLanguage, String enteredLanguage, long profileEpoch, String account,
            long entropyGeneration, long generation, String catalogDigest, String imageDigest, byte[] image,
            boolean denyOpen) {
        return installRegionalPolicyWithGeography(
                deviceGeneration, handle, viewGeneration, profileKind, system, revision, interactionLanguage, enteredLanguage,
                profileEpoch, account, entropyGeneration, generation, catalogDigest, imageDigest, image, null, denyOpen, false
        );
    }

    /**
     * Forwards to beginRegionalInventoryRefreshWithGeography with null for region, which the full
     * signature places between imageDigest and nowNanoseconds. The boolean result is passed
     * through unchanged.
     */
    static boolean beginRegionalInventoryRefresh(
            long deviceGeneration, long handle, long viewGeneration, String profileKind, String system, String revision,
            String interactionLanguage, String enteredLanguage, long profileEpoch, String account,
            long entropyGeneration, long generation, String catalogDigest, String imageDigest, long nowNanoseconds
    ) {
        return beginRegionalInventoryRefreshWithGeography(
                deviceGeneration, handle, viewGeneration, profileKind, system, revision, interactionLanguage, enteredLanguage,
                profileEpoch, account, entropyGeneration, generation, catalogDigest, imageDigest, null, nowNanoseconds
        );
    }

    /**
     * The three create variants share their first seven parameters: rom and assets byte arrays,
     * system, revision and language strings, a seed, and the caller's current time in nanoseconds.
     * createNuzlocke adds a heartGold flag and a checkpoint byte array. Each returns a long, the
     * same type as the handle parameter that the other methods take.
     */
    static native long create(byte[] rom, byte[] assets, String system, String revision, String language,
            long seed, long nowNanoseconds);
    static native long createFerry(byte[] rom, byte[] assets, String system, String revision, String language,
            long seed, long nowNanoseconds);
    static native long createNuzlocke(byte[] rom, byte[] assets, String system, String revision, String language,
            long seed, long nowNanoseconds, boolean heartGold, byte[] checkpoint);
    /**
     * Returns nothing, so the caller gets no result telling whether the handle was still live, and
     * this class keeps no record of handles on the Java side.
     */
    static native void destroy(long deviceGeneration, long handle);
    static native void admit(long deviceGeneration, long handle, boolean visible);
    static native long delay(long deviceGeneration, long handle, long nowNanoseconds);
    static native int step(long deviceGeneration, long handle, long viewGeneration, int keys);
    /**
     * Each pixel copy writes into an int array the caller allocates. copyCanvasPixels also takes
     * an int[] size array, and it and copyInteractionPixels return a long, where copyPixels
     * returns a boolean.
     */
    static native boolean copyPixels(long deviceGeneration, long handle, int[] output);
    static native long copyCanvasPixels(long deviceGeneration, long handle, int[] output, int[] size);
    static native long copyInteractionPixels(long deviceGeneration, long handle, int[] output);
    static native byte[] copySave(long deviceGeneration, long handle);
    static native int audioRate(long deviceGeneration, long handle);
    /**
     * Fills a caller-supplied short array and returns an int; the rate for the same handle comes
     * from audioRate.
     */
    static native int readAudio(long deviceGeneration, long handle, short[] output);
    static native boolean resume(long deviceGeneration, long handle, long viewGeneration);
    static native boolean pause(long deviceGeneration, long handle, long viewGeneration);
    static native boolean configureInteraction(long deviceGeneration, long handle, boolean enabled,
            long generation, String account);
    static native boolean configureFreshProfile(long deviceGeneration, long handle, String account);
    static native boolean setFollowerArt(long deviceGeneration, long handle, byte[] compressed);
    static native boolean configureFerryInteraction(
            long deviceGeneration, long handle, boolean enabled, String account, String ticket,
            long contextGeneration, long entropyGeneration
    );
    static native byte[] interactionPacket(long deviceGeneration, long handle);
    static native byte[] chatAnchors(long deviceGeneration, long handle);
    static native byte[] consumeFerryA(long deviceGeneration, long handle, int screenGeneration);
    static native byte[] consumeFollowerTalkA(long deviceGeneration, long handle, int generation);
    static native void cancelEncounterGift(long deviceGeneration, long handle);
    static native boolean releaseFerryTicket(long deviceGeneration, long handle, long receipt);
    static native boolean validateFerryTicket(long deviceGeneration, long handle, long receipt);
    static native boolean releaseFollowerTalk(long deviceGeneration, long handle);
    static native boolean backgroundSave(long deviceGeneration, long handle, long generation);
    static native void requestSave(long deviceGeneration, long handle);
    static native boolean configureWorld(
            long deviceGeneration, long handle, boolean enabled, long generation, boolean preferYawJiao,
            byte[] binding
    );
    static native byte[] worldMetadata(long deviceGeneration, long handle);
    static native boolean setPendingNuzlockeCatches(long deviceGeneration, long handle, byte[] catches);
    static native byte[] saveMetadata(long deviceGeneration, long handle);
    static native byte[] statusMetadata(long deviceGeneration, long handle);
    static native boolean savePlays(long deviceGeneration, long handle);
    static native boolean setSharedDex(long deviceGeneration, long handle, byte[] seen, byte[] caught);
    static native void configureReader(long deviceGeneration, long handle, boolean enabled,
            boolean paused, boolean endGuard);
    static native byte[] readerPacket(long deviceGeneration, long handle);
    static native boolean acknowledgeReader(long deviceGeneration, long handle, long event, long sequence);
    static native boolean displayedPicture(long deviceGeneration, long handle, long generation);
    static native boolean acknowledge(long deviceGeneration, long handle, String identifier, long entropyGeneration, long nowNanoseconds);
    /**
     * The trade calls key on a String identifier, except tradeDisplayNames, tradeStatus and
     * applyTrade, and each returns a byte array. stageTrade, acknowledgeTrade and recoverTrade
     * also carry an entropyGeneration, and beginTrade, acknowledgeTrade, refreshTrade and
     * applyTrade take the caller's nowNanoseconds.
     */
    static native byte[] stageTrade(long deviceGeneration, long handle, String identifier, long entropyGeneration, byte[] image, byte[] digest);
    static native byte[] beginTrade(long deviceGeneration, long handle, String identifier, String image, long nowNanoseconds);
    static native byte[] acknowledgeTrade(long deviceGeneration, long handle, String identifier, long entropyGeneration, byte[] digest, byte[] image, long nowNanoseconds);
    static native byte[] recoverTrade(long deviceGeneration, long handle, String identifier, String image, long entropyGeneration, byte[] digest, byte[] evidence);
    static native byte[] refreshTrade(long deviceGeneration, long handle, String identifier, long nowNanoseconds);
    static native byte[] tradeBaseline(long deviceGeneration, long handle, String identifier, byte[] image);
    static native byte[] copyTradeBaseline(long deviceGeneration, long handle, String identifier);
    static native byte[] tradeDisplayNames(long deviceGeneration, long handle);
    static native byte[] tradeEvolutionPreview(long deviceGeneration, long handle, String identifier, byte[] image);
    static native byte[] releaseTrade(long deviceGeneration, long handle, String identifier);
    static native byte[] resumeTrade(long deviceGeneration, long handle, String identifier);
    static native byte[] tradeStatus(long deviceGeneration, long handle);
    static native byte[] applyTrade(long deviceGeneration, long handle, String image, String evolutionTo, long nowNanoseconds);
    static native boolean armEncounterGift(long deviceGeneration, long handle, String payload, long generation, long nowNanoseconds, int count);
    static native boolean armLiquidCrystalContinue(
            long deviceGeneration, long handle, String account, String player, String rom, String campaign,
            String lineage, long revision, String digest, long counter, long nowNanoseconds
    );
    static native boolean encounterReady(long deviceGeneration, long handle);
    static native boolean encounterPending(long deviceGeneration, long handle);
    static native long encounterGeneration(long deviceGeneration, long handle);
    static native boolean configureExtendedView(long deviceGeneration, long handle, int topCut, int bottomCut, int bottomGap, int bottomPadding);
    static native boolean setMigrationObedience(
            long deviceGeneration, long handle, long generation, byte[] evidence, byte[] quarantined, byte[] rules, byte[] icons
    );
    static native boolean clearMigrationObedience(long deviceGeneration, long handle);
    /**
     * The Nuzlocke calls exchange data as byte arrays. captureNuzlockeCheckpoint,
     * quarantineNuzlocke, projectNuzlockeHeldSave and recoverNuzlockeCheckpoint return byte
     * arrays, while prepareNuzlocke and applyNuzlockeRecoveryBaseline return only a boolean.
     */
    static native boolean acknowledgeNuzlockeEvent(long deviceGeneration, long handle, long eventId, long generation, int status, long nowNanoseconds);
    static native byte[] pendingNuzlockeEvent(long deviceGeneration, long handle);
    static native byte[] captureNuzlockeCheckpoint(long deviceGeneration, long handle, byte[] controlSave);
    static native boolean prepareNuzlocke(long deviceGeneration, long handle, byte[] checkpoint);
    static native boolean applyNuzlockeRecoveryBaseline(long deviceGeneration, long handle, byte[] baseline, byte[] physical, byte[] control, String candidates);
    static native byte[] quarantineNuzlocke(long deviceGeneration, long handle, byte[] checkpoint);
    static native byte[] projectNuzlockeHeldSave(long deviceGeneration, long handle, byte[] physical, byte[] checkpoint);
    static native byte[] recoverNuzlockeCheckpoint(
            long deviceGeneration, long handle, byte[] checkpoint, byte[] compatibleSave
    );

    /**
     * In the regional policy group, holdRegionalPolicy, both WithGeography methods,
     * advanceRegionalInventoryRefresh and retireRegionalPolicy all take a viewGeneration after the
     * handle. validateRegionalPolicy is the only method of the group without one.
     */
    static native boolean holdRegionalPolicy(
            long deviceGeneration, long handle, long viewGeneration
    );

    static native boolean installRegionalPolicyWithGeography(
            long deviceGeneration, long handle, long viewGeneration, String profileKind, String system, String revision,
            String interactionLanguage, String enteredLanguage, long profileEpoch, String account,
            long entropyGeneration, long generation, String catalogDigest, String imageDigest, byte[] image,
            String region, boolean denyOpen, boolean chineseVariant
    );

    static native boolean beginRegionalInventoryRefreshWithGeography(
            long deviceGeneration, long handle, long viewGeneration, String profileKind, String system, String revision,
            String interactionLanguage, String enteredLanguage, long profileEpoch, String account,
            long entropyGeneration, long generation, String catalogDigest, String imageDigest, String region,
            long nowNanoseconds
    );

    /**
     * advanceRegionalInventoryRefresh, advanceSave and advanceEntry share one shape: the handle
     * pair, a viewGeneration and an int completed go in, and an int comes out.
     */
    static native int advanceRegionalInventoryRefresh(
            long deviceGeneration, long handle, long viewGeneration, int completed
    );

    static native boolean retireRegionalPolicy(
            long deviceGeneration, long handle, long viewGeneration
    );

    static native boolean validateRegionalPolicy(
            long deviceGeneration, long handle
    );

    static native int advanceSave(
            long deviceGeneration, long handle, long viewGeneration, int completed
    );

    static native int advanceEntry(
            long deviceGeneration, long handle, long viewGeneration, int completed
    );

    /**
     * Returns the current state as a plain int. The constants at the top of the class name the
     * values 0 through 5.
     */
    static native int state(long deviceGeneration, long handle);
}
