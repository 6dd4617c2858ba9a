/*
 * Checks a trade delivery in three stages. validate sends the joined account, credential revision,
 * a verified ledger reply and a save packet to a native codec, then turns the codec's answer into
 * a Plan. candidate then checks that a finished save continues the Plan's baseline. accepted then
 * checks that a terminal ledger reply carries a receipt for exactly that save. Each failed check
 * throws an IOException with one shared message, so callers cannot tell which rule failed.
 */
package gg.almerel.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

final class ServiceLedgerTradeDelivery {
    /**
     * Lets tests supply their own codec in place of the native one.
     */
    interface Native { byte[] process(byte[] request) throws IOException; }
    private final Native nativeCodec;
    ServiceLedgerTradeDelivery() { this(KoloTradeDeliveryNative::process); }
    ServiceLedgerTradeDelivery(Native codec) { nativeCodec = Objects.requireNonNull(codec); }

    Plan validate(AccountProtocol.Joined joined, long revision,
                  ServiceLedgerTradeWire.Verified reply, byte[] descriptor, byte[] image) throws IOException {
        // The reply must come from the same save scope as the joined session, and a negative
        // credential revision is refused.
        require(reply.requested.scopeKey.equals(joined.saveScopeKey()) && revision >= 0);
        // The packet must already be canonical: parsing it (16 KiB cap) and writing it back must
        // give the same bytes. The raw bytes are embedded below and later compared with the
        // codec's echo, so this check is needed.
        require(Arrays.equals(ServiceSaveProtocol.json(ServiceSaveProtocol.object(descriptor, 16 * 1024)), descriptor));
        // The JSON is written by hand with keys in sorted order (account, credential_revision,
        // descriptor, packet, player, response), and the raw bytes are inserted as values.
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] result = null;
        put(out, "{\"account\":"); out.write(AccountJson.encode(joined.authorityAccount));
        put(out, ",\"credential_revision\":" + revision + ",\"descriptor\":");
        out.write(reply.requested.descriptor()); put(out, ",\"packet\":"); out.write(descriptor);
        put(out, ",\"player\":"); out.write(AccountJson.encode(joined.profile.id));
        put(out, ",\"response\":"); out.write(reply.response()); put(out, "}");
        // The assembled request may not exceed 512 KiB.
        byte[] request = out.toByteArray(); require(request.length <= 512 * 1024);
        // A null reply or one larger than 32 KiB is refused before parsing.
        try { result = nativeCodec.process(request); require(result != null && result.length <= 32 * 1024);
            return new Plan(joined, reply, descriptor, image,
                    AccountJson.object(AccountJson.parse(result, 32 * 1024, 4 * 1024))); }
        finally { Arrays.fill(request, (byte) 0); if (result != null) Arrays.fill(result, (byte) 0); } }

    /**
     * Rejects a save unless it has the same generation, rom and lineage, a later frame, and a
     * counter one above the baseline's. The counter wraps at 32 bits, so a baseline of 0xffffffff
     * expects 0. The save must also name the baseline's digest and lineage as its previous ones.
     */
    static void candidate(Plan plan, ServiceSaveProtocol.CompletedSave completed) throws IOException {
        require(completed.generation == plan.generation && completed.frame > plan.frame
                && completed.rom.equals(plan.baseline.rom) && completed.lineage.equals(plan.baseline.lineage)
                && completed.counter == ((plan.baseline.counter + 1L) & 0xffff_ffffL)
                && plan.baseline.digest.equals(completed.previousDigest)
                && plan.baseline.lineage.equals(completed.previousLineage)); }

    /**
     * Meant for after candidate: it checks a final ledger reply of the expected kind in the plan's
     * scope.
     */
    static ServiceSaveProtocol.Receipt accepted(Plan plan, ServiceSaveProtocol.CompletedSave candidate,
                                                ServiceLedgerTradeWire.Verified reply, String kind) throws IOException {
        require(reply.terminal && kind.equals(reply.kind) && reply.requested.scopeKey.equals(plan.scopeKey));
        Map<String, Object> fields = reply.fields(); require(plan.trade.equals(fields.get("reference")));
        // The debt is read from the requested descriptor at intent.context.debt. Its canonical
        // bytes must equal the debt the codec put in the plan.
        Map<String, Object> descriptor = ServiceSaveProtocol.object(reply.requested.descriptor(), 176 * 1024);
        Map<String, Object> context = AccountJson.object(AccountJson.object(descriptor.get("intent")).get("context"));
        require(Arrays.equals(plan.debt, ServiceSaveProtocol.json(context.get("debt"))));
        ServiceSaveProtocol.Receipt receipt = new ServiceSaveProtocol.Receipt(AccountJson.object(fields.get("receipt")));
        // The receipt must match the baseline on identity fields and on base revision and digest,
        // match the candidate's digest and counter, and have purpose "trade-delivery".
        require(receipt.account.equals(plan.baseline.account) && receipt.player.equals(plan.baseline.player)
                && receipt.rom.equals(plan.baseline.rom) && receipt.campaign.equals(plan.baseline.campaign)
                && receipt.lineage.equals(plan.baseline.lineage) && receipt.purpose.equals("trade-delivery")
                && plan.trade.equals(receipt.trade) && receipt.digest.equals(candidate.digest)
                && receipt.counter == candidate.counter && receipt.baseRevision == plan.baseline.revision
                && receipt.baseDigest.equals(plan.baseline.digest));
        return receipt; }

    private static void put(ByteArrayOutputStream out, String text) throws IOException { out.write(text.getBytes(StandardCharsets.UTF_8)); }
    static void require(boolean condition) throws IOException { if (!condition) throw new IOException("Trade delivery needs recovery."); }

    /**
     * Holds the codec-confirmed plan and private copies of the debt, packet and baseline image.
     * Only validate can build one.
     */
    static final class Plan {
        final long generation, frame; final String scopeKey, trade, digest; final ServiceSaveProtocol.Receipt baseline;
        final ServiceLedgerTradeWire.Verified source;
        private final byte[] debt, packet, baselineImage;
        private Plan(AccountProtocol.Joined joined, ServiceLedgerTradeWire.Verified reply, byte[] candidatePacket,
                     byte[] image, Map<String, Object> fields) throws IOException {
            // The codec answer must have exactly these nine keys, no more and no fewer.
            ServiceLedgerTradeWire.keys(fields, "account", "player", "rom", "trade", "debt", "baseline", "packet", "descriptor_digest", "response_digest");
            require(joined.authorityAccount.equals(fields.get("account")) && joined.profile.id.equals(fields.get("player")) && joined.profile.rom.equals(fields.get("rom")));
            // The codec must name the SHA digests of the same descriptor and response bytes held
            // in the reply.
            require(SaveBootstrapProtocol.sha(reply.requested.descriptor()).equals(fields.get("descriptor_digest"))
                    && SaveBootstrapProtocol.sha(reply.response()).equals(fields.get("response_digest")));
            // The packet the codec echoes must equal the packet that was sent, byte for byte.
            require(Arrays.equals(candidatePacket, ServiceSaveProtocol.json(fields.get("packet"))));
            packet = candidatePacket.clone();
            baseline = new ServiceSaveProtocol.Receipt(AccountJson.object(fields.get("baseline"))); baseline.bind(joined);
            // The baseline image must have the fixed image size and hash to the baseline receipt's
            // digest.
            require(image.length == SaveBootstrapProtocol.IMAGE_BYTES && SaveBootstrapProtocol.sha(image).equals(baseline.digest));
            baselineImage = image.clone(); Map<String, Object> packetFields = ServiceSaveProtocol.object(packet, 16 * 1024);
            Map<String, Object> plan = AccountJson.object(packetFields.get("plan"));
            // The plan digest must be 64 hex characters and the trade reference 32.
            digest = ServiceSaveProtocol.hex(packetFields, "plan_digest", 64); trade = ServiceSaveProtocol.hex(fields, "trade", 32);
            // Generation and frame must each be at least 1, and candidate compares them.
            debt = ServiceSaveProtocol.json(fields.get("debt")); generation = ServiceSaveProtocol.number(plan, "generation", 1, Long.MAX_VALUE);
            frame = ServiceSaveProtocol.number(plan, "frame", 1, Long.MAX_VALUE); source = reply; scopeKey = joined.saveScopeKey(); }
        /**
         * Each accessor returns a fresh copy, so callers cannot change the plan's arrays.
         */
        byte[] debt() { return debt.clone(); } byte[] image() { return baselineImage.clone(); } byte[] packet() { return packet.clone(); }
        @Override public String toString() { return "TradeDeliveryPlan(<private>)"; }
    }
}
