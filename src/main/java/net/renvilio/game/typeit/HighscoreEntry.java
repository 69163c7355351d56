/*
 * Pairs a player name with a score; the constructor takes the score first.
 */
package net.renvilio.game.typeit;

public class HighscoreEntry {
    String name;
    long score;
    
    HighscoreEntry(long s, String n) {
        name = n; 
        score = s;
    }
}
