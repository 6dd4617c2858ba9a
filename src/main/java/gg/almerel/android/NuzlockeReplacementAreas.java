/*
 * Maps a numeric area id to a display name, with a separate table for each of three ROM identifier
 * strings. The static initializer fills one HashMap per ROM, wraps it in an unmodifiable view and
 * stores it in NAMES under a fixed identifier. After class initialization, nothing in the class
 * writes to NAMES again. The only entry point, name, looks up twice: the ROM identifier selects a
 * table, then the area id selects a name. A miss at either step yields null.
 */
package gg.almerel.android;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The class is final and its constructor is private, so callers can only reach the static name
 * method. Package-private access limits even that to classes in gg.almerel.android.
 */
final class NuzlockeReplacementAreas {
    // Area names keyed by ROM identifier, then by area id.
    private static final Map<String, Map<Integer, String>> NAMES = new HashMap<String, Map<Integer, String>>();

    static {
        // Each table is filled in a local HashMap first. That local variable goes out of scope
        // when the block ends, so afterwards the unmodifiable view stored in NAMES is the only way
        // to reach the table.
        Map<Integer, String> fireRedAreas = new HashMap<Integer, String>();
        // Ids in this table run from 88 to 196 with no gaps, so a lookup below 88 or above 196
        // under this key returns null. Each id is put once. A second put with the same id would
        // silently replace the earlier name, because that is what HashMap.put does.
        fireRedAreas.put(88, "Pallet Town");
        fireRedAreas.put(89, "Viridian City");
        fireRedAreas.put(90, "Pewter City");
        fireRedAreas.put(91, "Cerulean City");
        fireRedAreas.put(92, "Lavender Town");
        fireRedAreas.put(93, "Vermilion City");
        fireRedAreas.put(94, "Celadon City");
        fireRedAreas.put(95, "Fuchsia City");
        fireRedAreas.put(96, "Cinnabar Island");
        fireRedAreas.put(97, "Indigo Plateau");
        fireRedAreas.put(98, "Saffron City");
        // Names are not unique here: 99 and 104 both give Route 4, and 100 and 110 both give Route
        // 10. A name therefore cannot be turned back into a single id.
        fireRedAreas.put(99, "Route 4");
        fireRedAreas.put(100, "Route 10");
        fireRedAreas.put(101, "Route 1");
        fireRedAreas.put(102, "Route 2");
        fireRedAreas.put(103, "Route 3");
        fireRedAreas.put(104, "Route 4");
        fireRedAreas.put(105, "Route 5");
        fireRedAreas.put(106, "Route 6");
        fireRedAreas.put(107, "Route 7");
        fireRedAreas.put(108, "Route 8");
        fireRedAreas.put(109, "Route 9");
        fireRedAreas.put(110, "Route 10");
        fireRedAreas.put(111, "Route 11");
        fireRedAreas.put(112, "Route 12");
        fireRedAreas.put(113, "Route 13");
        fireRedAreas.put(114, "Route 14");
        fireRedAreas.put(115, "Route 15");
        fireRedAreas.put(116, "Route 16");
        fireRedAreas.put(117, "Route 17");
        fireRedAreas.put(118, "Route 18");
        fireRedAreas.put(119, "Route 19");
        fireRedAreas.put(120, "Route 20");
        fireRedAreas.put(121, "Route 21");
        fireRedAreas.put(122, "Route 22");
        fireRedAreas.put(123, "Route 23");
        fireRedAreas.put(124, "Route 24");
        fireRedAreas.put(125, "Route 25");
        fireRedAreas.put(126, "Viridian Forest");
        fireRedAreas.put(127, "Mt. Moon");
        fireRedAreas.put(128, "S.S. Anne");
        // Ids 129 and 130 share a name. Several other pairs do too, such as 167 and 179.
        fireRedAreas.put(129, "Underground Path");
        fireRedAreas.put(130, "Underground Path");
        fireRedAreas.put(131, "Diglett\u2019s Cave");
        fireRedAreas.put(132, "Victory Road");
        fireRedAreas.put(133, "Rocket Hideout");
        fireRedAreas.put(134, "Silph Co.");
        fireRedAreas.put(135, "Pok\u00e9mon Mansion");
        fireRedAreas.put(136, "Safari Zone");
        fireRedAreas.put(137, "Pok\u00e9mon League");
        fireRedAreas.put(138, "Rock Tunnel");
        fireRedAreas.put(139, "Seafoam Islands");
        fireRedAreas.put(140, "Pok\u00e9mon Tower");
        fireRedAreas.put(141, "Cerulean Cave");
        fireRedAreas.put(142, "Power Plant");
        fireRedAreas.put(143, "One Island");
        fireRedAreas.put(144, "Two Island");
        fireRedAreas.put(145, "Three Island");
        fireRedAreas.put(146, "Four Island");
        fireRedAreas.put(147, "Five Island");
        // 148 is Seven Island and 149 is Six Island. The numbered names are not in id order, so
        // never derive a name from an id by counting.
        fireRedAreas.put(148, "Seven Island");
        fireRedAreas.put(149, "Six Island");
        fireRedAreas.put(150, "Kindle Road");
        fireRedAreas.put(151, "Treasure Beach");
        fireRedAreas.put(152, "Cape Brink");
        fireRedAreas.put(153, "Bond Bridge");
        fireRedAreas.put(154, "Three Isle Port");
        fireRedAreas.put(155, "Sevii Isle 6");
        fireRedAreas.put(156, "Sevii Isle 7");
        // This is the one id between 88 and 195 where omegaRubyAreas disagrees. name with this
        // table's key and 157 returns Oak’s Lab, while the omegaRubyAreas key with 157 returns
        // Sevii Isle 8.
        fireRedAreas.put(157, "Oak\u2019s Lab");
        fireRedAreas.put(158, "Sevii Isle 9");
        fireRedAreas.put(159, "Resort Gorgeous");
        fireRedAreas.put(160, "Water Labyrinth");
        fireRedAreas.put(161, "Five Isle Meadow");
        fireRedAreas.put(162, "Memorial Pillar");
        fireRedAreas.put(163, "Outcast Island");
        fireRedAreas.put(164, "Green Path");
        fireRedAreas.put(165, "Water Path");
        fireRedAreas.put(166, "Ruin Valley");
        fireRedAreas.put(167, "Trainer Tower");
        fireRedAreas.put(168, "Canyon Entrance");
        fireRedAreas.put(169, "Sevault Canyon");
        fireRedAreas.put(170, "Tanoby Ruins");
        fireRedAreas.put(171, "Sevii Isle 22");
        fireRedAreas.put(172, "Sevii Isle 23");
        fireRedAreas.put(173, "Sevii Isle 24");
        fireRedAreas.put(174, "Navel Rock");
        fireRedAreas.put(175, "Mt. Ember");
        fireRedAreas.put(176, "Berry Forest");
        fireRedAreas.put(177, "Icefall Cave");
        fireRedAreas.put(178, "Rocket Warehouse");
        fireRedAreas.put(179, "Trainer Tower");
        fireRedAreas.put(180, "Dotted Hole");
        fireRedAreas.put(181, "Lost Cave");
        fireRedAreas.put(182, "Pattern Bush");
        fireRedAreas.put(183, "Altering Cave");
        fireRedAreas.put(184, "Tanoby Chambers");
        fireRedAreas.put(185, "Three Isle Path");
        fireRedAreas.put(186, "Tanoby Key");
        fireRedAreas.put(187, "Birth Island");
        fireRedAreas.put(188, "Monean Chamber");
        fireRedAreas.put(189, "Liptoo Chamber");
        fireRedAreas.put(190, "Weepth Chamber");
        fireRedAreas.put(191, "Dilford Chamber");
        fireRedAreas.put(192, "Scufib Chamber");
        fireRedAreas.put(193, "Rixy Chamber");
        fireRedAreas.put(194, "Viapois Chamber");
        fireRedAreas.put(195, "Ember Spa");
        // 196 is the highest id in this table. heartGoldAreas puts the same name at 207 instead.
        fireRedAreas.put(196, "Celadon Dept.");
        // HashMap matches the identifier with String.equals, so name only finds this table when
        // the caller passes exactly this string. Any difference in case or whitespace misses and
        // gives null.
        NAMES.put("964f951a0fdaf209e4ea1344883ef0d557bb3a80", Collections.unmodifiableMap(fireRedAreas));

        // Like fireRedAreas, this table starts at 88 and shares its names for 88 to 98 and 100 to
        // 125. It reaches up to 229, however, and leaves gaps: 173, 183, 192, 194, 200 to 202, 205
        // and 206 are never put and return null.
        Map<Integer, String> heartGoldAreas = new HashMap<Integer, String>();
        heartGoldAreas.put(88, "Pallet Town");
        heartGoldAreas.put(89, "Viridian City");
        heartGoldAreas.put(90, "Pewter City");
        heartGoldAreas.put(91, "Cerulean City");
        heartGoldAreas.put(92, "Lavender Town");
        heartGoldAreas.put(93, "Vermilion City");
        heartGoldAreas.put(94, "Celadon City");
        heartGoldAreas.put(95, "Fuchsia City");
        heartGoldAreas.put(96, "Cinnabar Island");
        heartGoldAreas.put(97, "Indigo Plateau");
        heartGoldAreas.put(98, "Saffron City");
        // Id 99 is the first place this table departs from fireRedAreas. Here it gives Olivine
        // City; there it gives Route 4.
        heartGoldAreas.put(99, "Olivine City");
        heartGoldAreas.put(100, "Route 10");
        heartGoldAreas.put(101, "Route 1");
        heartGoldAreas.put(102, "Route 2");
        heartGoldAreas.put(103, "Route 3");
        heartGoldAreas.put(104, "Route 4");
        heartGoldAreas.put(105, "Route 5");
        heartGoldAreas.put(106, "Route 6");
        heartGoldAreas.put(107, "Route 7");
        heartGoldAreas.put(108, "Route 8");
        heartGoldAreas.put(109, "Route 9");
        heartGoldAreas.put(110, "Route 10");
        heartGoldAreas.put(111, "Route 11");
        heartGoldAreas.put(112, "Route 12");
        heartGoldAreas.put(113, "Route 13");
        heartGoldAreas.put(114, "Route 14");
        heartGoldAreas.put(115, "Route 15");
        heartGoldAreas.put(116, "Route 16");
        heartGoldAreas.put(117, "Route 17");
        heartGoldAreas.put(118, "Route 18");
        heartGoldAreas.put(119, "Route 19");
        heartGoldAreas.put(120, "Route 20");
        heartGoldAreas.put(121, "Route 21");
        heartGoldAreas.put(122, "Route 22");
        heartGoldAreas.put(123, "Route 23");
        heartGoldAreas.put(124, "Route 24");
        heartGoldAreas.put(125, "Route 25");
        // From 126 on, only some ids keep the fireRedAreas name, for example 130 to 132, 134, 137,
        // 138 and 142. Others move: 127 is Dark Cave here but Mt. Moon there, and here Mt. Moon
        // sits at 140.
        heartGoldAreas.put(126, "Ilex Forest");
        heartGoldAreas.put(127, "Dark Cave");
        heartGoldAreas.put(128, "S.S. Aqua");
        heartGoldAreas.put(129, "Waterfall Cave");
        heartGoldAreas.put(130, "Underground Path");
        heartGoldAreas.put(131, "Diglett\u2019s Cave");
        heartGoldAreas.put(132, "Victory Road");
        heartGoldAreas.put(133, "Soul House Basement");
        heartGoldAreas.put(134, "Silph Co.");
        // Route names above 25 are spread over non-consecutive ids (Route 27 at 135, Route 28 at
        // 139, Route 29 at 141). No arithmetic turns a route number into an id.
        heartGoldAreas.put(135, "Route 27");
        heartGoldAreas.put(136, "Underwater Kanto");
        heartGoldAreas.put(137, "Pok\u00e9mon League");
        heartGoldAreas.put(138, "Rock Tunnel");
        heartGoldAreas.put(139, "Route 28");
        heartGoldAreas.put(140, "Mt. Moon");
        heartGoldAreas.put(141, "Route 29");
        heartGoldAreas.put(142, "Power Plant");
        heartGoldAreas.put(143, "New Bark Town");
        heartGoldAreas.put(144, "Blackthorn City");
        heartGoldAreas.put(145, "Violet City");
        heartGoldAreas.put(146, "Goldenrod City");
        heartGoldAreas.put(147, "Azalea Town");
        heartGoldAreas.put(148, "Ecruteak City");
        heartGoldAreas.put(149, "Mahogany Town");
        heartGoldAreas.put(150, "Mt. Silver");
        heartGoldAreas.put(151, "Route 46");
        heartGoldAreas.put(152, "Route 30");
        heartGoldAreas.put(153, "Route 31");
        heartGoldAreas.put(154, "Route 32");
        heartGoldAreas.put(155, "Route 36");
        heartGoldAreas.put(156, "Whirl Islands");
        heartGoldAreas.put(157, "Route 33");
        heartGoldAreas.put(158, "Sprout Tower");
        heartGoldAreas.put(159, "Route 35");
        heartGoldAreas.put(160, "Route 37");
        heartGoldAreas.put(161, "Lighthouse");
        heartGoldAreas.put(162, "Route 38");
        heartGoldAreas.put(163, "Route 39");
        heartGoldAreas.put(164, "Route 42");
        heartGoldAreas.put(165, "Route 40");
        heartGoldAreas.put(166, "National Park");
        heartGoldAreas.put(167, "Cianwood City");
        heartGoldAreas.put(168, "Underwater Johto");
        heartGoldAreas.put(169, "Route 43");
        heartGoldAreas.put(170, "Cherrygrove City");
        heartGoldAreas.put(171, "Route 44");
        heartGoldAreas.put(172, "Dragons Den");
        // Id 173 is skipped, so name with this key and 173 returns null even though 172 and 174
        // are both set.
        heartGoldAreas.put(174, "Mt Mortar");
        heartGoldAreas.put(175, "Hollow Tunnel");
        heartGoldAreas.put(176, "Route 45");
        heartGoldAreas.put(177, "Ice Path");
        heartGoldAreas.put(178, "Fighting Dojo");
        heartGoldAreas.put(179, "Route 41");
        heartGoldAreas.put(180, "Bug Catching Contest");
        heartGoldAreas.put(181, "Ruins of Alph");
        heartGoldAreas.put(182, "Sinjoh Ruins");
        // Id 183 is skipped as well, between 182 and 184.
        heartGoldAreas.put(184, "Tin Tower");
        heartGoldAreas.put(185, "Mt. Gold");
        heartGoldAreas.put(186, "Tohjo Falls");
        heartGoldAreas.put(187, "Lake of Rage");
        heartGoldAreas.put(188, "Union Cave");
        heartGoldAreas.put(189, "Slowpoke Well");
        heartGoldAreas.put(190, "Route 26");
        heartGoldAreas.put(191, "Route 34");
        // 192 and 194 are never put. 193 and 210 both map to Cerulean Cave, so that name appears
        // under two ids.
        heartGoldAreas.put(193, "Cerulean Cave");
        heartGoldAreas.put(195, "Soul House");
        heartGoldAreas.put(196, "Battle Tower");
        heartGoldAreas.put(197, "Radio Tower");
        // 197 and 198 share Radio Tower, just as 100 and 110 share Route 10 in this table.
        heartGoldAreas.put(198, "Radio Tower");
        heartGoldAreas.put(199, "Burnt Tower");
        // The ids jump from 199 to 203, leaving 200, 201 and 202 unset.
        heartGoldAreas.put(203, "Rocket Hideout");
        heartGoldAreas.put(204, "Pok\u00e9mon Mansion");
        // 205 and 206 are unset between 204 and 207.
        heartGoldAreas.put(207, "Celadon Dept.");
        heartGoldAreas.put(208, "Goldenrod Dept.");
        heartGoldAreas.put(209, "Safari Zone");
        heartGoldAreas.put(210, "Cerulean Cave");
        heartGoldAreas.put(211, "Viridian Forest");
        heartGoldAreas.put(212, "Cinnabar Volcano");
        heartGoldAreas.put(213, "Seafoam Islands");
        heartGoldAreas.put(214, "Sevii Waterway");
        heartGoldAreas.put(215, "One Island");
        heartGoldAreas.put(216, "Mt. Ember");
        heartGoldAreas.put(217, "Crystal Cavern");
        heartGoldAreas.put(218, "Two Island");
        heartGoldAreas.put(219, "Cape Brink");
        heartGoldAreas.put(220, "Three Island");
        heartGoldAreas.put(221, "Berry Forest");
        heartGoldAreas.put(222, "Four Island");
        heartGoldAreas.put(223, "Icefall Cave");
        heartGoldAreas.put(224, "Five Island");
        heartGoldAreas.put(225, "Memorial Pillar");
        heartGoldAreas.put(226, "Resort Gorgeous");
        heartGoldAreas.put(227, "Six Island");
        heartGoldAreas.put(228, "Ruins Valley");
        // 229 is the highest id in this table, and any larger id returns null.
        heartGoldAreas.put(229, "Underwater Sevii");
        // Each table sits under its own identifier, so the same id can resolve differently by key.
        // Id 99 gives Olivine City here and Route 4 under the other two keys.
        NAMES.put("891496dd316484c2bc99d63abe64b35a13ba34ce", Collections.unmodifiableMap(heartGoldAreas));

        // This table covers 0 to 86 and 88 to 219. Ids 66, 87 and 196 are absent and return null.
        // Ids 88 to 195 carry the same names as fireRedAreas, except at 157.
        Map<Integer, String> omegaRubyAreas = new HashMap<Integer, String>();
        // Only this table has ids below 88. Under the other two keys, an id such as 0 returns null
        // rather than Littleroot Town.
        omegaRubyAreas.put(0, "Littleroot Town");
        omegaRubyAreas.put(1, "Oldale Town");
        omegaRubyAreas.put(2, "Dewford Town");
        omegaRubyAreas.put(3, "Lavaridge Town");
        omegaRubyAreas.put(4, "Fallarbor Town");
        omegaRubyAreas.put(5, "Verdanturf Town");
        omegaRubyAreas.put(6, "Pacifidlog Town");
        omegaRubyAreas.put(7, "Petalburg City");
        omegaRubyAreas.put(8, "Slateport City");
        omegaRubyAreas.put(9, "Mauville City");
        omegaRubyAreas.put(10, "Rustboro City");
        omegaRubyAreas.put(11, "Fortree City");
        omegaRubyAreas.put(12, "Lilycove City");
        omegaRubyAreas.put(13, "Mossdeep City");
        omegaRubyAreas.put(14, "Sootopolis City");
        omegaRubyAreas.put(15, "Ever Grande City");
        omegaRubyAreas.put(16, "Route 101");
        omegaRubyAreas.put(17, "Route 102");
        omegaRubyAreas.put(18, "Route 103");
        omegaRubyAreas.put(19, "Route 104");
        omegaRubyAreas.put(20, "Route 105");
        omegaRubyAreas.put(21, "Route 106");
        omegaRubyAreas.put(22, "Route 107");
        omegaRubyAreas.put(23, "Route 108");
        omegaRubyAreas.put(24, "Route 109");
        omegaRubyAreas.put(25, "Route 110");
        omegaRubyAreas.put(26, "Route 111");
        omegaRubyAreas.put(27, "Route 112");
        omegaRubyAreas.put(28, "Route 113");
        omegaRubyAreas.put(29, "Route 114");
        omegaRubyAreas.put(30, "Route 115");
        omegaRubyAreas.put(31, "Route 116");
        omegaRubyAreas.put(32, "Route 117");
        omegaRubyAreas.put(33, "Route 118");
        omegaRubyAreas.put(34, "Route 119");
        omegaRubyAreas.put(35, "Route 120");
        omegaRubyAreas.put(36, "Route 121");
        omegaRubyAreas.put(37, "Route 122");
        omegaRubyAreas.put(38, "Route 123");
        omegaRubyAreas.put(39, "Route 124");
        omegaRubyAreas.put(40, "Route 125");
        omegaRubyAreas.put(41, "Route 126");
        omegaRubyAreas.put(42, "Route 127");
        omegaRubyAreas.put(43, "Route 128");
        omegaRubyAreas.put(44, "Route 129");
        omegaRubyAreas.put(45, "Route 130");
        omegaRubyAreas.put(46, "Route 131");
        omegaRubyAreas.put(47, "Route 132");
        omegaRubyAreas.put(48, "Route 133");
        omegaRubyAreas.put(49, "Route 134");
        // Underwater repeats at 50 to 54, 69, 79, 204 and 206 to 208, so eleven ids share one
        // display name.
        omegaRubyAreas.put(50, "Underwater");
        omegaRubyAreas.put(51, "Underwater");
        omegaRubyAreas.put(52, "Underwater");
        omegaRubyAreas.put(53, "Underwater");
        omegaRubyAreas.put(54, "Underwater");
        omegaRubyAreas.put(55, "Granite Cave");
        omegaRubyAreas.put(56, "Mt. Chimney");
        // 57 and 136 both give Safari Zone, and 70 and 132 both give Victory Road, because the low
        // block and the 88 to 195 block overlap in names.
        omegaRubyAreas.put(57, "Safari Zone");
        omegaRubyAreas.put(58, "Battle Frontier");
        omegaRubyAreas.put(59, "Petalburg Woods");
        omegaRubyAreas.put(60, "Rusturf Tunnel");
        omegaRubyAreas.put(61, "Abandoned Ship");
        omegaRubyAreas.put(62, "New Mauville");
        // 63 and 64 share Meteor Falls, just as 74 and 75 share Fiery Path and 76 and 77 share
        // Jagged Pass.
        omegaRubyAreas.put(63, "Meteor Falls");
        omegaRubyAreas.put(64, "Meteor Falls");
        omegaRubyAreas.put(65, "Mt. Pyre");
        omegaRubyAreas.put(67, "Shoal Cave");
        omegaRubyAreas.put(68, "Seafloor Cavern");
        omegaRubyAreas.put(69, "Underwater");
        omegaRubyAreas.put(70, "Victory Road");
        omegaRubyAreas.put(71, "Mirage Island");
        omegaRubyAreas.put(72, "Cave of Origin");
        omegaRubyAreas.put(73, "Southern Island");
        omegaRubyAreas.put(74, "Fiery Path");
        omegaRubyAreas.put(75, "Fiery Path");
        omegaRubyAreas.put(76, "Jagged Pass");
        omegaRubyAreas.put(77, "Jagged Pass");
        omegaRubyAreas.put(78, "Sealed Chamber");
        omegaRubyAreas.put(79, "Underwater");
        omegaRubyAreas.put(80, "Scorched Slab");
        omegaRubyAreas.put(81, "Island Cave");
        omegaRubyAreas.put(82, "Desert Ruins");
        omegaRubyAreas.put(83, "Ancient Tomb");
        omegaRubyAreas.put(84, "Inside of Truck");
        omegaRubyAreas.put(85, "Sky Pillar");
        omegaRubyAreas.put(86, "Secret Base");
        omegaRubyAreas.put(88, "Pallet Town");
        omegaRubyAreas.put(89, "Viridian City");
        omegaRubyAreas.put(90, "Pewter City");
        omegaRubyAreas.put(91, "Cerulean City");
        omegaRubyAreas.put(92, "Lavender Town");
        omegaRubyAreas.put(93, "Vermilion City");
        omegaRubyAreas.put(94, "Celadon City");
        omegaRubyAreas.put(95, "Fuchsia City");
        omegaRubyAreas.put(96, "Cinnabar Island");
        omegaRubyAreas.put(97, "Indigo Plateau");
        omegaRubyAreas.put(98, "Saffron City");
        omegaRubyAreas.put(99, "Route 4");
        omegaRubyAreas.put(100, "Route 10");
        omegaRubyAreas.put(101, "Route 1");
        omegaRubyAreas.put(102, "Route 2");
        omegaRubyAreas.put(103, "Route 3");
        omegaRubyAreas.put(104, "Route 4");
        omegaRubyAreas.put(105, "Route 5");
        omegaRubyAreas.put(106, "Route 6");
        omegaRubyAreas.put(107, "Route 7");
        omegaRubyAreas.put(108, "Route 8");
        omegaRubyAreas.put(109, "Route 9");
        omegaRubyAreas.put(110, "Route 10");
        omegaRubyAreas.put(111, "Route 11");
        omegaRubyAreas.put(112, "Route 12");
        omegaRubyAreas.put(113, "Route 13");
        omegaRubyAreas.put(114, "Route 14");
        omegaRubyAreas.put(115, "Route 15");
        omegaRubyAreas.put(116, "Route 16");
        omegaRubyAreas.put(117, "Route 17");
        omegaRubyAreas.put(118, "Route 18");
        omegaRubyAreas.put(119, "Route 19");
        omegaRubyAreas.put(120, "Route 20");
        omegaRubyAreas.put(121, "Route 21");
        omegaRubyAreas.put(122, "Route 22");
        omegaRubyAreas.put(123, "Route 23");
        omegaRubyAreas.put(124, "Route 24");
        omegaRubyAreas.put(125, "Route 25");
        omegaRubyAreas.put(126, "Viridian Forest");
        omegaRubyAreas.put(127, "Mt. Moon");
        omegaRubyAreas.put(128, "S.S. Anne");
        omegaRubyAreas.put(129, "Underground Path");
        omegaRubyAreas.put(130, "Underground Path");
        omegaRubyAreas.put(131, "Diglett\u2019s Cave");
        omegaRubyAreas.put(132, "Victory Road");
        omegaRubyAreas.put(133, "Rocket Hideout");
        omegaRubyAreas.put(134, "Silph Co.");
        omegaRubyAreas.put(135, "Pok\u00e9mon Mansion");
        omegaRubyAreas.put(136, "Safari Zone");
        omegaRubyAreas.put(137, "Pok\u00e9mon League");
        omegaRubyAreas.put(138, "Rock Tunnel");
        omegaRubyAreas.put(139, "Seafoam Islands");
        omegaRubyAreas.put(140, "Pok\u00e9mon Tower");
        omegaRubyAreas.put(141, "Cerulean Cave");
        omegaRubyAreas.put(142, "Power Plant");
        omegaRubyAreas.put(143, "One Island");
        omegaRubyAreas.put(144, "Two Island");
        omegaRubyAreas.put(145, "Three Island");
        omegaRubyAreas.put(146, "Four Island");
        omegaRubyAreas.put(147, "Five Island");
        omegaRubyAreas.put(148, "Seven Island");
        omegaRubyAreas.put(149, "Six Island");
        omegaRubyAreas.put(150, "Kindle Road");
        omegaRubyAreas.put(151, "Treasure Beach");
        omegaRubyAreas.put(152, "Cape Brink");
        omegaRubyAreas.put(153, "Bond Bridge");
        omegaRubyAreas.put(154, "Three Isle Port");
        omegaRubyAreas.put(155, "Sevii Isle 6");
        omegaRubyAreas.put(156, "Sevii Isle 7");
        omegaRubyAreas.put(157, "Sevii Isle 8");
        omegaRubyAreas.put(158, "Sevii Isle 9");
        omegaRubyAreas.put(159, "Resort Gorgeous");
        omegaRubyAreas.put(160, "Water Labyrinth");
        omegaRubyAreas.put(161, "Five Isle Meadow");
        omegaRubyAreas.put(162, "Memorial Pillar");
        omegaRubyAreas.put(163, "Outcast Island");
        omegaRubyAreas.put(164, "Green Path");
        omegaRubyAreas.put(165, "Water Path");
        omegaRubyAreas.put(166, "Ruin Valley");
        omegaRubyAreas.put(167, "Trainer Tower");
        omegaRubyAreas.put(168, "Canyon Entrance");
        omegaRubyAreas.put(169, "Sevault Canyon");
        omegaRubyAreas.put(170, "Tanoby Ruins");
        omegaRubyAreas.put(171, "Sevii Isle 22");
        omegaRubyAreas.put(172, "Sevii Isle 23");
        omegaRubyAreas.put(173, "Sevii Isle 24");
        omegaRubyAreas.put(174, "Navel Rock");
        omegaRubyAreas.put(175, "Mt. Ember");
        omegaRubyAreas.put(176, "Berry Forest");
        omegaRubyAreas.put(177, "Icefall Cave");
        omegaRubyAreas.put(178, "Rocket Warehouse");
        omegaRubyAreas.put(179, "Trainer Tower");
        omegaRubyAreas.put(180, "Dotted Hole");
        omegaRubyAreas.put(181, "Lost Cave");
        omegaRubyAreas.put(182, "Pattern Bush");
        omegaRubyAreas.put(183, "Altering Cave");
        omegaRubyAreas.put(184, "Tanoby Chambers");
        omegaRubyAreas.put(185, "Three Isle Path");
        omegaRubyAreas.put(186, "Tanoby Key");
        omegaRubyAreas.put(187, "Birth Island");
        omegaRubyAreas.put(188, "Monean Chamber");
        omegaRubyAreas.put(189, "Liptoo Chamber");
        omegaRubyAreas.put(190, "Weepth Chamber");
        omegaRubyAreas.put(191, "Dilford Chamber");
        omegaRubyAreas.put(192, "Scufib Chamber");
        omegaRubyAreas.put(193, "Rixy Chamber");
        omegaRubyAreas.put(194, "Viapois Chamber");
        omegaRubyAreas.put(195, "Ember Spa");
        // Ids 197 to 219 have no counterpart in fireRedAreas, which stops at 196. heartGoldAreas
        // uses the same numbers for other places; for example, its 197 is Radio Tower.
        omegaRubyAreas.put(197, "Aqua Hideout");
        omegaRubyAreas.put(198, "Magma Hideout");
        omegaRubyAreas.put(199, "Mirage Tower");
        // 200 repeats the name of 187. Likewise 210 repeats 183 (Altering Cave) and 211 repeats
        // 174 (Navel Rock).
        omegaRubyAreas.put(200, "Birth Island");
        omegaRubyAreas.put(201, "Faraway Island");
        omegaRubyAreas.put(202, "Artisan Cave");
        omegaRubyAreas.put(203, "Marine Cave");
        omegaRubyAreas.put(204, "Underwater");
        omegaRubyAreas.put(205, "Terra Cave");
        omegaRubyAreas.put(206, "Underwater");
        omegaRubyAreas.put(207, "Underwater");
        omegaRubyAreas.put(208, "Underwater");
        omegaRubyAreas.put(209, "Desert Underpass");
        omegaRubyAreas.put(210, "Altering Cave");
        omegaRubyAreas.put(211, "Navel Rock");
        omegaRubyAreas.put(212, "Trainer Hill");
        omegaRubyAreas.put(213, "Seaspray Cave");
        omegaRubyAreas.put(214, "Ember Path");
        omegaRubyAreas.put(215, "Ashen Woods");
        omegaRubyAreas.put(216, "Sandstrewn Ruins");
        omegaRubyAreas.put(217, "Dewford Meadow");
        omegaRubyAreas.put(218, "Dewford Manor");
        // 219 is the highest id here, so 220 and above return null under this key.
        omegaRubyAreas.put(219, "Verdant Glade");
        // This is the last of the three tables. After this put, NAMES holds exactly three entries
        // for the rest of the program's run.
        NAMES.put("207ed266cf2ebd209da0c0076eeda9c828d880f1", Collections.unmodifiableMap(omegaRubyAreas));
    }

    /**
     * The constructor is private and empty because the class holds only static data, and nothing
     * in it creates an instance.
     */
    private NuzlockeReplacementAreas() {
    }

    /**
     * Does two HashMap lookups: rom selects a table, then the boxed area selects a name. A null
     * result means either the rom string is not one of the three keys, or the id is absent from
     * that table; the caller cannot tell which. A null rom also just misses, because no null key
     * is ever put. Example with the heartGoldAreas key: 99 returns Olivine City and 173 returns
     * null. With an unknown rom, any area returns null without touching a table.
     */
    static String name(String rom, int area) {
        // A null here means the identifier is unknown. The ternary below turns that into a null
        // result instead of a NullPointerException.
        Map<Integer, String> areas = NAMES.get(rom);
        // Integer.valueOf boxes the int into a key that equals the Integer keys stored above.
        // Negative or out-of-range ids are not checked; they simply find no entry.
        return areas == null ? null : areas.get(Integer.valueOf(area));
    }
}
