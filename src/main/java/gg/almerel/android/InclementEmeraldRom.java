/*
 * Holds fixed identifiers for one ROM: its SHA-1, wire name, game and title labels, and National
 * Dex size.
 */
package gg.almerel.android;

final class InclementEmeraldRom {
	static final String SHA1 = "207ed266cf2ebd209da0c0076eeda9c828d880f1";
	static final String WIRE = "hoenn-inclement";
	static final String GAME = "Inclement Emerald";
	static final String TITLE = "Hoenn";
	static final int NATIONAL_DEX_COUNT = 898;

	private InclementEmeraldRom() {}
}
