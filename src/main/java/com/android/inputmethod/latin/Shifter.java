package com.android.inputmethod.latin;

public class Shifter {
	static int keyboardWidth;
	static int keyboardHeight;
	public static String shiftName = "";
	public static String shiftType = "";
	public static String shiftDefault = "";

	/**
	 * Offset for the given touch position, bilinearly interpolated
	 * from the calibration map.
	 * @param x X Coordinate
	 * @param y Y Coordinate
	 * @return {dx,dy} offset, {0,0} outside the keyboard or without a map
	 */
	static float[] shift(float x, float y) {
		// Also the case before init has loaded a map.
		if (x < 0 || y < 0 || x >= keyboardWidth || y >= keyboardHeight || map == null) {
			return new float[] {0, 0};
		}
		// Rows are a quarter and columns a twentieth of the keyboard, so the map needs 5 rows and
		// 21 columns of corner points.
		int row = (int) (y * invRowHeight);
		int column = (int) (x * invColWidth);
		// Example: colWidth 20 and x 50 give column 2 and leftFrac 0.5, equal weight for columns 2
		// and 3.
		float leftFrac = (x - column * colWidth) * invColWidth;
		float rightFrac = 1f - leftFrac;
		float topFrac = (y - row * rowHeight) * invRowHeight;
		float bottomFrac = 1f - topFrac;

		// Each corner is weighted by the area on the opposite side; the four weights always sum to
		// 1.
		return new float[] {
			  rightFrac *  bottomFrac * map[row    ][column    ][0]
			  + leftFrac *  bottomFrac * map[row    ][column + 1][0]
			  + rightFrac *     topFrac * map[row + 1][column    ][0]
			  + leftFrac *     topFrac * map[row + 1][column + 1][0]
			, rightFrac *  bottomFrac * map[row    ][column    ][1]
			  + leftFrac *  bottomFrac * map[row    ][column + 1][1]
			  + rightFrac *     topFrac * map[row + 1][column    ][1]
			  + leftFrac *     topFrac * map[row + 1][column + 1][1]
			  
		};
	}

	/**
	 * Initializes the keyboard geometry and looks up the calibration data.
	 * 
	 * @param deviceName Device name
	 * @param deviceType Device type
	 * @param keyboardWidth Keyboard Width
	 * @param keyboardHeight Keyboard Height
	 * @param screenWidth Screen Width
	 * @param screenHeight Screen Height
	 * @return false if no calibration data matches
	 */
	public static boolean init(String deviceName, String deviceType, int keyboardWidth, int keyboardHeight, int screenWidth, int screenHeight) {

		boolean returnValue = true;
		Shifter.keyboardWidth = keyboardWidth;
		Shifter.keyboardHeight= keyboardHeight;

		// Must run before shift is used; a width or height of zero makes the inverses infinite.
		rowHeight = keyboardHeight*0.25f;
		colWidth  = keyboardWidth *0.05f;
		invRowHeight = 1/rowHeight;
		invColWidth  = 1/colWidth;

		int d = getIndex(deviceName, deviceType, keyboardWidth, keyboardHeight, screenWidth, screenHeight);

		if(d != -1) {
			shiftName = ShiftData.devices[d][0][0];
			shiftType = ShiftData.devices[d][0][1];
			// The last entry of a device record holds its kind, "D" for exact devices or "G" for
			// generic ones.
			shiftDefault = ShiftData.devices[d][ShiftData.devices[d].length - 1][0];
			map = ShiftData.getMap(d);
		} else returnValue = false;

		return returnValue;
	}
	public static int getIndex(String deviceName, String deviceType, int keyboardWidth, int keyboardHeight, int screenWidth, int screenHeight) {
		int d = -1;

		// Exact matches win over generic ones; -1 means neither matched.
		outer: {
			// Exact device entries first, then generic entries by screen and keyboard size
			for(int j=0;j<ShiftData.devices.length;j++) {
				if(ShiftData.devices[j][ShiftData.devices[j].length-1][0].equals("D")) {
					for(int i=0;i<ShiftData.devices[j].length-1;i++) {
						if(ShiftData.devices[j][i][0].equals(deviceName) && ShiftData.devices[j][i][1].equals(deviceType)) {
							d = j;
							break outer;
						}
					}
				}
			}
			// Generic entries match on strings such as "480x800" for screen and keyboard size.
			String dN = screenWidth + "x" + screenHeight;
			String dT = keyboardWidth + "x" + keyboardHeight;
			for(int j=0;j<ShiftData.devices.length;j++) {
				if(ShiftData.devices[j][ShiftData.devices[j].length-1][0].equals("G")) {
					for(int i=0;i<ShiftData.devices[j].length-1;i++) {
						if(ShiftData.devices[j][i][0].equals(dN) && ShiftData.devices[j][i][1].equals(dT)) {
							d = j;
							break outer;
						}
					}
				}
			}
		}
		return d;
	}

	static float rowHeight;
	static float colWidth;
	static float invRowHeight;
	static float invColWidth;
	static float[][][] map;
}
