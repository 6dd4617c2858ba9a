package gg.almerel.android;

/** Frozen Radical Red 4.1 ROM identity; this has no platform dependencies. */
final class RadicalRedRom {
    static final String TITLE = "Kanto";
    static final String WIRE = "kanto-radical";
    static final String GAME = "Radical Red 4.1";
    /**
     * Lowercase 40-character hex SHA-1, the same form Candidate requires for rom.
     */
    static final String SHA1 = "964f951a0fdaf209e4ea1344883ef0d557bb3a80";

    private RadicalRedRom() {}
}
