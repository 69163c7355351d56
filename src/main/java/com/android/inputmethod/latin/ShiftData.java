package com.android.inputmethod.latin;

/**
 * Touch calibration table read by Shifter. Each record is rows of {name, type} and a last row
 * {"D"} for an exact device (Build.MODEL, Build.DEVICE) or {"G"} for a generic one ("WxH" of screen
 * and keyboard); its map is 5 rows by 21 columns of {dx, dy} offsets. No measured calibration came
 * with the game, so the table holds no records.
 */
public class ShiftData {

	/**
	 * Not final: tests put their own records in here and empty the table again afterwards.
	 */
	static String[][][] devices = {};

	private static float[][][][] maps = {};

	/**
	 * The record must be a valid index into maps; while the table is empty, every call throws.
	 */
	static float[][][] getMap(int record) {
		return maps[record];
	}
}
