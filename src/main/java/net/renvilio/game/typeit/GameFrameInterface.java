/*
 * Operations GameActivity calls on the game frame: starting levels, changing the level, exiting,
 * and reading the score and typing statistics.
 */
package net.renvilio.game.typeit;

public interface GameFrameInterface {
	public int getStrokesPerMinute();

	public void start(Level level);
	public int getScore();
	public void setLevel(Level level);
	public void gameExited();
	public int getLevelMissedWords();
}
