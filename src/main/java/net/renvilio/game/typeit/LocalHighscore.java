/*
 * Keeps a local top ten in a private preferences file, one string per slot under keys TYPE0 to
 * TYPE9, each written as the score, a comma, then the name. Slots stay in ascending order with the
 * lowest at TYPE0, so an insertion shifts entries down and drops the lowest. The constructor seeds
 * the file on first use, which ensures all ten slots exist before they are read.
 */
package net.renvilio.game.typeit;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class LocalHighscore {
	private static final String PING = "ping";
	private static final String LAST_NAME = "lastName";
	public static final int STORY_MODE = 9;
	
	private static final String SETTING_NAME = "htb_highscore_3";

	public LocalHighscore(Activity activity) {
		
		SharedPreferences settings = activity.getSharedPreferences(SETTING_NAME, Activity.MODE_PRIVATE);
		
		if(!settings.contains(PING)) { // First time in activity
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PING, PING);
			for(int i = 0; i < 10; i++) {
				// Seeds scores 5000, 10000 up to 50000 in ascending slot order, all named Player.
				editor.putString("TYPE" + i, ((i + 1) * 5000) + ",Player");
			}
			editor.commit();
		}
	}
	
	public String lastName(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(SETTING_NAME, Activity.MODE_PRIVATE);
		return settings.getString(LAST_NAME, "");
	}
	
	public boolean isHighscore(Activity activity, long score) {
		SharedPreferences settings = activity.getSharedPreferences(SETTING_NAME, Activity.MODE_PRIVATE);
		
		ArrayList<HighscoreEntry> list = getHighscore(settings);

		// Returns true if the score beats any slot; with ascending slots, that means beating the
		// lowest one. Ties do not count.
		for(int i = 0; i < list.size(); i++) {
			if(score > list.get(i).score)
				return true;
		}
		return false;
	}
	
	public void addHighscore(Activity activity, HighscoreEntry hs) {
		SharedPreferences settings = activity.getSharedPreferences(SETTING_NAME, Activity.MODE_PRIVATE);
		ArrayList<HighscoreEntry> list = getHighscore(settings);

		// Scans from the highest slot down and inserts just above the first lower score, giving
		// eleven entries. Rewriting entries 1 to 10 then drops the old lowest. Example: adding
		// 12000 to the seeded list places it after 10000, and 5000 falls off. A score that beats
		// no slot is not stored, and lastName is not updated.
		for(int i = list.size() - 1; i >= 0; i--) {
			if(hs.score > list.get(i).score) {
				list.add(i + 1, hs);
				
				SharedPreferences.Editor editor = settings.edit();
				for(int j = 1; j < 11; j++) {
					editor.putString("TYPE" + (j - 1), list.get(j).score + "," + list.get(j).name);
				}
				editor.putString(LAST_NAME, hs.name);
				
				editor.commit();
				return;
			}
		}
	}

	public ArrayList<HighscoreEntry> getHighscore(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(SETTING_NAME, Activity.MODE_PRIVATE);
		return getHighscore(settings);
	}

	private ArrayList<HighscoreEntry> getHighscore(SharedPreferences settings) {
		ArrayList<HighscoreEntry> list = new ArrayList<HighscoreEntry>();

		for(int i = 0; i < 10; i++) {
			String id = "TYPE" + i;
			String line = settings.getString(id, i + ",Player");

			int commaIndex = line.indexOf(",");
			// Splits at the first comma, so a name may itself contain commas. A slot with no
			// comma, or with a non-numeric score, makes substring or parseLong throw.
			long hscore = Long.parseLong(line.substring(0, commaIndex));
			String hname = line.substring(commaIndex + 1);
			HighscoreEntry he = new HighscoreEntry(hscore, hname);
			list.add(he);
		}
		return list;
	}
}
