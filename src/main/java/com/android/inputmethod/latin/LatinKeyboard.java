package com.android.inputmethod.latin;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * The game's keyboard, read from an xml layout for one keyboard mode.
 */
public class LatinKeyboard extends Keyboard {

	/**
	 * The mode id keeps only those rows of the xml layout whose keyboard mode matches it.
	 */
	public LatinKeyboard(Context context, int xmlLayoutResId, int modeId) {
		super(context, xmlLayoutResId, modeId);
	}

	/**
	 * Resource id of the extension-row keyboard; 0, as none ships.
	 */
	public int getExtension() {
		return 0;
	}

	/**
	 * Called on each touch-down; this keyboard holds no state to reset.
	 */
	public void keyReleased() {
	}
}
