/*
 * Callback through which the game frame reports a finished level, its achievements, and whether
 * the user interrupted it.
 */
package net.renvilio.game.typeit;

public interface GameFinishedCallback {
	public void onGameFinished(int judge, Achievements collectedAchies, boolean interruptedByUser);
}
