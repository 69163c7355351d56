/*
 * Collects one level's event log in memory as text lines and passes them to Logger at the end. All
 * state is static and every method is synchronized, so lines from different threads are appended
 * whole, one at a time, through the single shared builder. Call levelStart first, because log
 * timestamps are measured from the time it records.
 */
package net.renvilio.game.typeit;

import android.app.Activity;

import java.util.ArrayList;

public class LevelLog {

	private static long levelStart;
	private static ArrayList<String> entries = new ArrayList<String>();
	private static StringBuilder builder = new StringBuilder(256);
	static final public char SEPARATOR = '|';
	public static final String EXP_CONFIG = "EC";  // exp config
	public static final String ANDROID_Y_OFFSET = "YO";
	public static final String SHIFT_POSSIBLE = "SP";  // keyboard layout property
	public static final String VIB_CONFIG = "VC"; // vib active
	public static final String ORIENTATION_VAL = "OV"; // orientation val
	public static final String KEYBOARD_SIZE = "KS";
	public static final String LEVEL_START = "LS";
	public static final String LEVEL_END = "LE";
	public static final String FINGER_DOWN = "FD";
	public static final String FINGER_UP = "FU"; // time when finger goes up
	public static final String FINGER_MOVE = "FM";
    public static final String KEY_EVENT = "KE"; // key event
	public static final String RETURN_EVENT = "RE"; // return event
	public static final String DELETE_EVENT = "DE"; // delete event
	public static final String WORD_APPEARS = "WA"; // word appears
	public static final String RETURN_HIT = "HIT"; // typed word was correct
	public static final String RETURN_MISS = "MIS"; // typed word was wrong
	public static final String WORD_MISSED = "WM"; // word was missed
	public static final String LEVEL_LOST = "LOS"; // level lost
	public static final String LEVEL_WON = "WON"; // level won
	public static final String LEVEL_STOPPED = "STP"; // level has been stopped

    /**
     * Starts a new log and drops any entries not yet stored. Its own line carries the absolute
     * start time and the level index.
     */
    public static synchronized void levelStart(int levelIndex) {
    	entries.clear();
    	levelStart = System.currentTimeMillis();
        builder.setLength(0);
        builder.append(LEVEL_START).append(SEPARATOR)
        .append(levelStart).append(SEPARATOR)
        .append(levelIndex).append('\n');
        entries.add(builder.toString());
    }

    /**
     * The entries list is cleared right after submitLevel returns, and the same list object is
     * reused afterward.
     */
    public static synchronized void storeAndReset(Activity activity) {
        Logger.getInstance().submitLevel(activity, entries);
        entries.clear();
    }

    /**
     * Each line is the type, the milliseconds since levelStart, then each argument's string form,
     * all separated by '|'. For example, log(KEY_EVENT, 'a', 3) 250 ms after start gives
     * KE|250|a|3. Before any levelStart call, the elapsed value is measured from 0.
     */
    public static synchronized void log(String type, Object... content) {
		builder.setLength(0);
		builder.append(type).append(SEPARATOR).append(System.currentTimeMillis() - levelStart);
		for (Object s : content) {
			builder.append(SEPARATOR).append(s);
		}
		builder.append('\n');
		entries.add(builder.toString());
    }
}
