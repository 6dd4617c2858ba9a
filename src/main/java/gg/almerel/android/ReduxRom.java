package gg.almerel.android;

/** Frozen Crystal Advance Redux ROM identity; no platform dependencies. */
final class ReduxRom {
    static final String TITLE = "Johto";
    static final String WIRE = "johto-redux";
    static final String GAME = "Crystal Advance Redux";
    /**
     * Lowercase 40-character hex SHA-1, the same form Candidate requires for rom.
     */
    static final String SHA1 = "891496dd316484c2bc99d63abe64b35a13ba34ce";

    private ReduxRom() {}
}
