/*
 * Test helpers that fill the high-score server through ServerAdapter.postScore, each on its own
 * background thread. addRandom posts many random name and score pairs, and addOld replays a fixed
 * list of entries in descending score order. Every post is blocking and takes ServerAdapter's
 * shared lock, so the posts from one helper run one after another. Any exception that postScore
 * does not catch itself ends that helper's loop silently.
 */
package net.renvilio.highscore;

import android.util.Log;

import java.util.Random;

public class TestHighscore {
	
	/**
	 * Pool of player names for addRandom; some entries may be empty, and postScore sends them as
	 * they are.
	 */
	private static final String[] names = new String[]{
		"public", "static", "void", "main", "Problems", "Keyboard", "Search",
		"Alpha", "Bravo", "Charlie", "Delta", "Echo", 
		"Foxtrot", "Logger", "Golf",
		"Bender", "", "Lila", "Green", "Red", "Blue", 
		"Game", "Frame", "Names", "High", "Score", "Analysis", "Level"
	};
	
	/**
	 * A single shared generator picks both the names and the scores.
	 */
	private static Random randi = new Random(); 
	
	/**
	 * Starts a thread that posts 10000 scores, each in the range 1000 to 500999, because
	 * nextInt(500000) gives 0 to 499999 before 1000 is added.
	 */
	public static void addRandom() {
		new Thread() {
			@Override
			public void run() {
				try {
					// postScore returns null on HTTP failure rather than throwing, so failed posts
					// are skipped and the loop goes on.
					for(int i=0; i<10000; i++) {
						Log.d("HighScore", "add random " + i);
						// Each call also replaces ServerAdapter.lastInsert, so after the loop it
						// holds the reply to the last successful post.
						ServerAdapter.postScore(names[randi.nextInt(names.length)], randi.nextInt(500000)+1000);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}
	
	/**
	 * Starts a thread that posts a fixed list of entries from the highest score down. Names
	 * repeat, so one player can hold several places.
	 */
	public static void addOld() {
		new Thread() {
		public void run() {
				try {
	// Posts run in list order on this one thread, so the server gets them highest first.
	ServerAdapter.postScore("PLAYER1", 122138);
	ServerAdapter.postScore("PLAYER1", 117977);
	ServerAdapter.postScore("player2", 102802);
	ServerAdapter.postScore("PLAYER1", 94057);
	ServerAdapter.postScore("player2", 89051);
	// An empty name is posted unchanged, since postScore only replaces commas and newlines.
	ServerAdapter.postScore("", 88128);
	ServerAdapter.postScore("", 88008);
	ServerAdapter.postScore("", 87947);
	ServerAdapter.postScore("Player3b", 87843);
	ServerAdapter.postScore("", 87515);
	ServerAdapter.postScore("P.q.five", 87326);
	ServerAdapter.postScore("", 87202);
	ServerAdapter.postScore("player6666", 87020);
	ServerAdapter.postScore("", 87002);
	ServerAdapter.postScore("", 86917);
	ServerAdapter.postScore("Player five", 86842);
	ServerAdapter.postScore("P.Five", 86777);
	ServerAdapter.postScore("player6666", 86695);
	ServerAdapter.postScore("P.q.five", 86669);
	ServerAdapter.postScore("player4", 86554);
	ServerAdapter.postScore("Player3", 86347);
	ServerAdapter.postScore("P.q.five", 86338);
	ServerAdapter.postScore("P.q.five", 86297);
	ServerAdapter.postScore("Player five", 86233);
	ServerAdapter.postScore("Player3", 86207);
	ServerAdapter.postScore("", 86092);
	ServerAdapter.postScore("Player3b", 86067);
	ServerAdapter.postScore("player3x", 85912);
	ServerAdapter.postScore("P.Five", 85900);
	ServerAdapter.postScore("Player3", 85825);
	ServerAdapter.postScore("Player3", 85823);
	ServerAdapter.postScore("Player five", 85790);
	ServerAdapter.postScore("P.q.five", 85692);
	ServerAdapter.postScore("", 85634);
	ServerAdapter.postScore("PLAYER SEVEN", 85606);
	ServerAdapter.postScore("player3x", 85580);
	ServerAdapter.postScore("P.q.five", 85503);
	ServerAdapter.postScore("", 85496);
	ServerAdapter.postScore("Player3b", 85495);
	ServerAdapter.postScore("PLAYER SEVEN", 85486);
	ServerAdapter.postScore("", 85481);
	ServerAdapter.postScore("player9", 85479);
	ServerAdapter.postScore("", 85475);
	ServerAdapter.postScore("PLAYER SEVEN", 85417);
	ServerAdapter.postScore("", 85338);
	ServerAdapter.postScore("", 85336);
	ServerAdapter.postScore("PLAYER SEVEN", 85334);
	ServerAdapter.postScore("Player five", 85325);
	ServerAdapter.postScore("", 85307);
	ServerAdapter.postScore("PLAYER SEVEN", 85303);
	ServerAdapter.postScore("", 85297);
	ServerAdapter.postScore("", 85281);
	ServerAdapter.postScore("player3x", 85265);
	ServerAdapter.postScore("player3", 85226);
	ServerAdapter.postScore("PLAYER8", 85225);
	ServerAdapter.postScore("", 85212);
	ServerAdapter.postScore("", 85198);
	ServerAdapter.postScore("Player3", 85172);
	ServerAdapter.postScore("", 85149);
	ServerAdapter.postScore("player4x", 85117);
	ServerAdapter.postScore("", 85099);
	ServerAdapter.postScore("P.Five", 85081);
	ServerAdapter.postScore("player1", 85077);
	ServerAdapter.postScore("", 85075);
	ServerAdapter.postScore("", 85053);
	ServerAdapter.postScore("", 85025);
	ServerAdapter.postScore("Player10", 84983);
	ServerAdapter.postScore("player1", 84970);
	ServerAdapter.postScore("", 84945);
	ServerAdapter.postScore("player9", 84929);
	ServerAdapter.postScore("player4", 84901);
	ServerAdapter.postScore("", 84895);
	ServerAdapter.postScore("player3", 84893);
	ServerAdapter.postScore("", 84887);
	ServerAdapter.postScore("P.Five", 84869);
	ServerAdapter.postScore("", 84866);
	ServerAdapter.postScore("player6666", 84857);
	ServerAdapter.postScore("Player3", 84842);
	ServerAdapter.postScore("", 84836);
	ServerAdapter.postScore("Player3b", 84833);
	ServerAdapter.postScore("", 84827);
	ServerAdapter.postScore("player11", 84795);
	ServerAdapter.postScore("Player five", 84782);
	ServerAdapter.postScore("", 84779);
	ServerAdapter.postScore("", 84767);
	ServerAdapter.postScore("", 84763);
	ServerAdapter.postScore("", 84738);
	ServerAdapter.postScore("Player3b", 84737);
	ServerAdapter.postScore("PLAYER1", 84722);
	ServerAdapter.postScore("", 84716);
	ServerAdapter.postScore("", 84692);
	ServerAdapter.postScore("", 84690);
	ServerAdapter.postScore("Player3", 84655);
	ServerAdapter.postScore("Player12", 84644);
	ServerAdapter.postScore("player9", 84636);
	ServerAdapter.postScore("Player12", 84625);
	ServerAdapter.postScore("", 84623);
	ServerAdapter.postScore("", 84607);
	ServerAdapter.postScore("", 84602);
	// A failure here leaves all earlier posts already stored on the server.
	ServerAdapter.postScore("", 84579);
				} catch (Exception e) {
				}
			}
		}.start();
	}
	
}
