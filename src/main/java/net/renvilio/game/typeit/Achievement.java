/*
 * Plain holder for one achievement's id, name, goal and progress, its two image ids, and a flag
 * for a freshly reached goal.
 */
package net.renvilio.game.typeit;

class Achievement {
	int id;
	String name;
	int goal;
	int status;
	int imageId;
	int gotImageId;
	boolean justCollected = false;
	
	public Achievement(int id, String name, int goal, int status) {
		this(id, name, goal, status, R.drawable.none, R.drawable.gold);
	}

	public Achievement(int id, String name, int goal, int status, int imageId, int gotImageId) {
		this.id = id;
		this.name = name;
		this.goal = goal;
		this.status = status;
		this.imageId = imageId;
		this.gotImageId = gotImageId;
	}
}
