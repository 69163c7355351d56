/*
 * Plain holder for one bonus: its id, label, point value, unset and set image ids, and a flag that
 * starts false.
 */
package net.renvilio.game.typeit;

class Bonus {
	int id;
	String name;
	int score;
	int imageId;
	int gotImageId;
	boolean status;
	
	public Bonus(int id, String name, int score) {
		this(id, name, score, R.drawable.none, R.drawable.gold);
	}

	public Bonus(int id, String name, int score, int imageId, int gotImageId) {
		this.id = id;
		this.name = name;
		this.score = score;
		this.imageId = imageId;
		this.gotImageId = gotImageId;
		this.status = false;
	}
}
