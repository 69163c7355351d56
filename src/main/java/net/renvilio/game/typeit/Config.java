/*
 * Lazily created singleton holding four integer settings, read once from the config preferences.
 * On the first run, when neither show_dots nor key_vibrate is stored, it saves a random vibration
 * mode, so that choice stays fixed across later runs.
 */
package net.renvilio.game.typeit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class Config {
	// Save the following preferences..
	private static final String PREF_NAME = "config";
	private static final String SHOW_DOTS = "show_dots";
	private static final String SHIFT_LABELS = "shift_labels";
	private static final String SHIFT_TOUCH = "shift_touch";
	public static final int ON = 1;
	public static final int OFF = 0;
	public static final int SHIFT_OFF = 0;
	public static final int SHIFT_ANDROID = 1;
	public static final int SHIFT_SHIFTER = 2;
	public static final int SHIFT_IMPOSSIBLE = 3;
	public static final boolean LOGGING_ON = true;
	private static final String KEY_VIBRATE = "key_vibrate";
	public static final int KEY_VIB_NONE = -1;
	public static final int KEY_VIB_OFF = 0;
	public static final int KEY_VIB_ON = 1;
	public static final int KEY_VIB_RIGHT = 2;
	public static final int KEY_VIB_WRONG = 3;

	private static Config instance = null;
	
	public int shiftLabels = 0, shiftTouch = 0, showDots = 0, keyVib = 0;
	
	private Config(Context context) {
		Random r = new Random();
		SharedPreferences settings = (context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE));
		if (!settings.contains(SHOW_DOTS) && !settings.contains(KEY_VIBRATE)) {
			SharedPreferences.Editor editor = settings.edit();
			// nextInt(4) yields 0 to 3, which is KEY_VIB_OFF through KEY_VIB_WRONG.
			editor.putInt(KEY_VIBRATE, r.nextInt(4));
			editor.commit();
		}
		showDots = settings.getInt(SHOW_DOTS, OFF);
		shiftLabels = settings.getInt(SHIFT_LABELS, SHIFT_OFF);
		shiftTouch = settings.getInt(SHIFT_TOUCH, SHIFT_ANDROID);
		// KEY_VIB_NONE is only returned when show_dots is stored but key_vibrate is not.
		keyVib = settings.getInt(KEY_VIBRATE, KEY_VIB_NONE);
	}
	
	public static Config getInstance(Context context) {
		// Only the first caller's context is used, and the values are not reloaded afterwards.
		if(instance == null) instance = new Config(context); 
		return instance;
	}
}
