/*
 * Adds no members to GameActivity, so it behaves exactly like it.
 */
package net.renvilio.game.typeit;

public class GameActivityPortrait extends GameActivity {
}
