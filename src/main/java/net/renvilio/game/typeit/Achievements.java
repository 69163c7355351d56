/*
 * Keeps thirteen achievements whose progress is read from the typeit_achieve preferences at
 * construction, keyed by each achievement's index as a decimal string. setAchievement and
 * addToAchievement change progress in memory and flag an achievement as just collected when it
 * first reaches its goal; justCollectedCount counts those flags. Progress is written back only
 * when store is called.
 */
package net.renvilio.game.typeit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Achievements {
	static final String SETTING_NAME = "typeit_achieve";
	
	static final int ACH_SPELL_CHECKER = 0;
	static final int ACH_ENDURER = 1;
	static final int ACH_SCORER = 2;
	static final int ACH_BONUS_MASTER = 3; 
	static final int ACH_STAR_SHERIFF = 4; 
	static final int ACH_AQUARIUS = 5; 
	static final int ACH_FIRE_STAR = 6;
	static final int ACH_FIVE_LETTER = 7;
	static final int ACH_SIX_LETTER = 8;
	static final int ACH_SEVEN_LETTER = 9;
	static final int ACH_ELAPSER = 10;
	static final int ACH_ERASER = 11;
	static final int ACH_NOVICE = 12;

	Achievement[] achies;
	
	public Achievements(Activity activity) {
		// The size must match the constants 0 to 12, so a new achievement needs both a new
		// constant and a larger array.
		achies = new Achievement[13];
		SharedPreferences settings = activity.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
		// The key is the index as text, for example "0"; a missing key starts the progress at 0.
		achies[ACH_SPELL_CHECKER] = new Achievement(ACH_SPELL_CHECKER, "Spell Checker", 500, settings.getInt("" + ACH_SPELL_CHECKER, 0));
		achies[ACH_ENDURER] = new Achievement(ACH_ENDURER, "Endurer", 5000, settings.getInt("" + ACH_ENDURER, 0));
		achies[ACH_SCORER] = new Achievement(ACH_SCORER, "Scorer", 50000000, settings.getInt("" + ACH_SCORER, 0));
		achies[ACH_BONUS_MASTER] = new Achievement(ACH_BONUS_MASTER, "Bonus Master", 50000000, settings.getInt("" + ACH_BONUS_MASTER, 0));
		achies[ACH_STAR_SHERIFF] = new Achievement(ACH_STAR_SHERIFF, "Star Sheriff", 1, settings.getInt("" + ACH_STAR_SHERIFF, 0), R.drawable.stars_none, R.drawable.stars_gold);
		achies[ACH_AQUARIUS] = new Achievement(ACH_AQUARIUS, "Aquarius", 1, settings.getInt("" + ACH_AQUARIUS, 0), R.drawable.water_none, R.drawable.water_gold);
		achies[ACH_FIRE_STAR] = new Achievement(ACH_FIRE_STAR, "Fire Star", 1, settings.getInt("" + ACH_FIRE_STAR, 0), R.drawable.fire_none, R.drawable.fire_gold);
		achies[ACH_FIVE_LETTER] = new Achievement(ACH_FIVE_LETTER, "Five Letter King", 250, settings.getInt("" + ACH_FIVE_LETTER, 0));
		achies[ACH_SIX_LETTER] = new Achievement(ACH_SIX_LETTER, "Six Letter King", 500, settings.getInt("" + ACH_SIX_LETTER, 0));
		achies[ACH_SEVEN_LETTER] = new Achievement(ACH_SEVEN_LETTER, "Seven Letter King", 1000, settings.getInt("" + ACH_SEVEN_LETTER, 0));
		achies[ACH_ELAPSER] = new Achievement(ACH_ELAPSER, "Elapser", 100, settings.getInt("" + ACH_ELAPSER, 0));
		achies[ACH_ERASER] = new Achievement(ACH_ERASER, "Eraser", 1000, settings.getInt("" + ACH_ERASER, 0));
		achies[ACH_NOVICE] = new Achievement(ACH_NOVICE, "Novice", 1, settings.getInt("" + ACH_NOVICE, 0));
	}
	
	public Achievement getAchievement(int type) {
		// There is no range check: a type outside 0 to 12 throws ArrayIndexOutOfBoundsException.
		return achies[type];
	}
	
	public int justCollectedCount() {
		int count = 0;
		for(int i=0;i<achies.length;i++) if(achies[i].justCollected) count++;
		return count;
	}
	
	public void setAchievement(int type, int value) {
		// Flags only a crossing from below the goal to at or above it: with goal 500, going from
		// 499 to 500 sets the flag, while going from 500 to 600 does not.
		if(achies[type].status < achies[type].goal && value >= achies[type].goal) {
			achies[type].justCollected = true;
		}
		// Progress is stored even when it drops back below the goal.
		achies[type].status = value;
	}

	public void addToAchievement(int type, int value) {
		setAchievement(type, achies[type].status + value);
	}
	public void store(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Uses the same index keys as the constructor, so the next load reads these values.
		for(int i=0;i<achies.length;i++) editor.putInt("" + i, achies[i].status);
		editor.commit();
	}
}
