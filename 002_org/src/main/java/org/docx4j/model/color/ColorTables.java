/*
 * Holds three fixed colour tables, each colour as six hex digits, built once when the class loads.
 * The two name-keyed maps are parsed by table from one string of alternating names and values. The
 * indexed palette is split straight into an array whose position is the colour index, so
 * INDEXED[2] is FF0000; its 66 entries are eight rows of eight plus the last two. Callers only
 * read the static fields.
 */
package org.docx4j.model.color;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fixed colour tables as six hex digits: the Windows system colours a:sysClr names, the DrawingML
 * preset colours a:prstClr names, and SpreadsheetML's built-in indexed palette.
 */
final class ColorTables {

	/**
	 * Only static tables live here, so no instance is ever made.
	 */
	private ColorTables() {
	}

	/** By ST_SystemColorVal; the default Windows scheme. */
	static final Map<String, String> SYSTEM = table(
			"scrollBar C8C8C8 background 000000 activeCaption 99B4D1 inactiveCaption BFCDDB menu F0F0F0 "
			+ "window FFFFFF windowFrame 646464 menuText 000000 windowText 000000 captionText 000000 "
			+ "activeBorder B4B4B4 inactiveBorder F4F7FC appWorkspace ABABAB highlight 0078D7 "
			+ "highlightText FFFFFF btnFace F0F0F0 btnShadow A0A0A0 grayText 6D6D6D btnText 000000 "
			+ "inactiveCaptionText 000000 btnHighlight FFFFFF 3dDkShadow 696969 3dLight E3E3E3 "
			+ "infoText 000000 infoBk FFFFE1 hotLight 0066CC gradientActiveCaption B9D1EA "
			+ "gradientInactiveCaption D7E4F2 menuHighlight 3399FF menuBar F0F0F0");

	/** By ST_PresetColorVal. */
	static final Map<String, String> PRESET = table(
			"aliceBlue F0F8FF antiqueWhite FAEBD7 aqua 00FFFF aquamarine 7FFFD4 azure F0FFFF beige F5F5DC "
			+ "bisque FFE4C4 black 000000 blanchedAlmond FFEBCD blue 0000FF blueViolet 8A2BE2 brown A52A2A "
			+ "burlyWood DEB887 cadetBlue 5F9EA0 chartreuse 7FFF00 chocolate D2691E coral FF7F50 "
			+ "cornflowerBlue 6495ED cornsilk FFF8DC crimson DC143C cyan 00FFFF dkBlue 00008B dkCyan 008B8B "
			+ "dkGoldenrod B8860B dkGray A9A9A9 dkGreen 006400 dkKhaki BDB76B dkMagenta 8B008B "
			+ "dkOliveGreen 556B2F dkOrange FF8C00 dkOrchid 9932CC dkRed 8B0000 dkSalmon E9967A "
			+ "dkSeaGreen 8FBC8F dkSlateBlue 483D8B dkSlateGray 2F4F4F dkTurquoise 00CED1 dkViolet 9400D3 "
			+ "deepPink FF1493 deepSkyBlue 00BFFF dimGray 696969 dodgerBlue 1E90FF firebrick B22222 "
			+ "floralWhite FFFAF0 forestGreen 228B22 fuchsia FF00FF gainsboro DCDCDC ghostWhite F8F8FF "
			+ "gold FFD700 goldenrod DAA520 gray 808080 green 008000 greenYellow ADFF2F honeydew F0FFF0 "
			+ "hotPink FF69B4 indianRed CD5C5C indigo 4B0082 ivory FFFFF0 khaki F0E68C lavender E6E6FA "
			+ "lavenderBlush FFF0F5 lawnGreen 7CFC00 lemonChiffon FFFACD ltBlue ADD8E6 ltCoral F08080 "
			+ "ltCyan E0FFFF ltGoldenrodYellow FAFAD2 ltGray D3D3D3 ltGreen 90EE90 ltPink FFB6C1 "
			+ "ltSalmon FFA07A ltSeaGreen 20B2AA ltSkyBlue 87CEFA ltSlateGray 778899 ltSteelBlue B0C4DE "
			+ "ltYellow FFFFE0 lime 00FF00 limeGreen 32CD32 linen FAF0E6 magenta FF00FF maroon 800000 "
			+ "medAquamarine 66CDAA medBlue 0000CD medOrchid BA55D3 medPurple 9370DB medSeaGreen 3CB371 "
			+ "medSlateBlue 7B68EE medSpringGreen 00FA9A medTurquoise 48D1CC medVioletRed C71585 "
			+ "midnightBlue 191970 mintCream F5FFFA mistyRose FFE4E1 moccasin FFE4B5 navajoWhite FFDEAD "
			+ "navy 000080 oldLace FDF5E6 olive 808000 oliveDrab 6B8E23 orange FFA500 orangeRed FF4500 "
			+ "orchid DA70D6 paleGoldenrod EEE8AA paleGreen 98FB98 paleTurquoise AFEEEE paleVioletRed DB7093 "
			+ "papayaWhip FFEFD5 peachPuff FFDAB9 peru CD853F pink FFC0CB plum DDA0DD powderBlue B0E0E6 "
			+ "purple 800080 red FF0000 rosyBrown BC8F8F royalBlue 4169E1 saddleBrown 8B4513 salmon FA8072 "
			+ "sandyBrown F4A460 seaGreen 2E8B57 seaShell FFF5EE sienna A0522D silver C0C0C0 skyBlue 87CEEB "
			+ "slateBlue 6A5ACD slateGray 708090 snow FFFAFA springGreen 00FF7F steelBlue 4682B4 tan D2B48C "
			+ "teal 008080 thistle D8BFD8 tomato FF6347 turquoise 40E0D0 violet EE82EE wheat F5DEB3 "
			+ "white FFFFFF whiteSmoke F5F5F5 yellow FFFF00 yellowGreen 9ACD32");

	/** The indexed palette: 64 colours, then the system foreground (64) and background (65). */
	static final String[] INDEXED = (
			"000000 FFFFFF FF0000 00FF00 0000FF FFFF00 FF00FF 00FFFF "
			+ "000000 FFFFFF FF0000 00FF00 0000FF FFFF00 FF00FF 00FFFF "
			+ "800000 008000 000080 808000 800080 008080 C0C0C0 808080 "
			+ "9999FF 993366 FFFFCC CCFFFF 660066 FF8080 0066CC CCCCFF "
			+ "000080 FF00FF FFFF00 00FFFF 800080 800000 008080 0000FF "
			+ "00CCFF CCFFFF CCFFCC FFFF99 99CCFF FF99CC CC99FF FFCC99 "
			+ "3366FF 33CCCC 99CC00 FFCC00 FF9900 FF6600 666699 969696 "
			+ "003366 339966 003300 333300 993300 993366 333399 333333 "
			+ "000000 FFFFFF").split(" ");

	/**
	 * Turns a string of alternating name and hex tokens into a read-only map, for example "aqua
	 * 00FFFF cyan 00FFFF" into two keys with the same value.
	 */
	private static Map<String, String> table(String pairs) {
		// Tokens must be split by exactly one space: a doubled space yields an empty token that
		// shifts every later name onto a value.
		String[] s = pairs.split(" ");
		Map<String, String> m = new HashMap<>();
		// Steps two tokens at a time and stops while a pair is still whole, so a trailing name
		// without a value is dropped; an empty string splits to one empty token and gives an empty
		// map.
		for (int i = 0; i + 1 < s.length; i += 2) {
			// A name given twice keeps its last value, as put replaces the earlier entry.
			m.put(s[i], s[i + 1]);
		}
		// Callers get a read-only view, so any put on SYSTEM or PRESET throws
		// UnsupportedOperationException, and the backing map is reachable only here.
		return Collections.unmodifiableMap(m);
	}
}
