/*
 * Holds eight score bonuses, each with a point value and an on/off flag that starts false.
 * setBonus sets a flag and justCount returns how many are on. The flags live only in memory, since
 * nothing here reads or writes preferences.
 */
package net.renvilio.game.typeit;

public class Bonuses {
	static final String SETTING_NAME = "typeit_achieve";
	
	static final int BON_PERFECT = 0;
	static final int BON_SPEEDY_100 = 1;
	static final int BON_SPEEDY_125 = 2;
	static final int BON_SPEEDY_150 = 3;
	static final int BON_PERMA_TICKER = 4;
	static final int BON_SPEEDY_WORD_1 = 5;
	static final int BON_SPEEDY_WORD_2 = 6;
	static final int BON_SPEEDY_WORD_3 = 7;
	
	Bonus[] bonuses;

	public Bonuses() {
		// The size matches the constants 0 to 7, and getBonus and setBonus do no range check.
		bonuses = new Bonus[8];
		bonuses[BON_PERFECT] = new Bonus(BON_PERFECT, "Perfect Play", 5000);
		bonuses[BON_SPEEDY_100] = new Bonus(BON_SPEEDY_100, "100 stroke/min", 5000);
		bonuses[BON_SPEEDY_125] = new Bonus(BON_SPEEDY_125, "125 stroke/min", 10000);
		bonuses[BON_SPEEDY_150] = new Bonus(BON_SPEEDY_150, "150 stroke/min", 20000);
		bonuses[BON_PERMA_TICKER] = new Bonus(BON_PERMA_TICKER, "Permanent Bonus", 10000);
		bonuses[BON_SPEEDY_WORD_1] = new Bonus(BON_SPEEDY_WORD_1, "150 stroke/min", 5000);
		bonuses[BON_SPEEDY_WORD_2] = new Bonus(BON_SPEEDY_WORD_2, "200 stroke/min", 10000);
		bonuses[BON_SPEEDY_WORD_3] = new Bonus(BON_SPEEDY_WORD_3, "250 stroke/min", 20000);
		
	}
	
	public Bonus getBonus(int type) {
		return bonuses[type];
	}
	
	public int justCount() {
		int count = 0;
		for(int i=0;i<bonuses.length;i++) if(bonuses[i].status) count++;
		return count;
	}
	
	public void setBonus(int type, boolean value) {
		bonuses[type].status = value;
	}
}
