/*
 * Holds the tuning values for one game level: word length range, initial timing values, speed
 * factor, target count, hit threshold, background and the word source. Fields are package-visible
 * and set by one of three constructors.
 */
package net.renvilio.game.typeit;

public class Level {
    /**
     * These three constants are the values meant for levelBackground.
     */
    final static int BACKGROUND_WATER = 0;
    final static int BACKGROUND_FIRE = 1;
    final static int BACKGROUND_STARS = 2;
    
    int minHits;
    int initCharDuration;
    int initAddDuration;
    int speedFactor;
    int minChars;
    int maxChars;
    int maxTargets;
    String description;
    int levelIndex;
    int levelBackground;
    String[] testText;
    
    /**
     * Copies every field. testText is an array reference, so the copy and the source share the
     * same word array.
     */
    public Level(Level src) {
    	this.minHits = src.minHits;
    	this.initCharDuration = src.initCharDuration;
    	this.initAddDuration = src.initAddDuration;
    	this.speedFactor = src.speedFactor;
    	this.minChars = src.minChars;
    	this.maxChars = src.maxChars;
    	this.maxTargets = src.maxTargets;
    	this.levelBackground = src.levelBackground;
    	this.levelIndex = src.levelIndex;
    	this.description = src.description;
    	this.testText = src.testText;
    }
    
    public Level(int minHits, int background, int minWord, int maxWord, int idur, int idel, int speedFactor, int targets, int levelIndex,
            String[] testText) {
        // Same as the full constructor, with an empty description.
        this(minHits, background, minWord, maxWord, idur, idel, speedFactor, targets, "", levelIndex, testText);
    }
    
    /**
     * Parameter names differ from the fields. minWord and maxWord fill minChars and maxChars, idur
     * and idel fill the initial char and add durations, and targets fills maxTargets.
     */
    public Level(int minHits, int background, int minWord, int maxWord, int idur, int idel, int speedFactor, int targets, String desc, int levelIndex,
            String[] testText) {
        this.minHits = minHits;
        this.levelBackground = background;
        this.minChars = minWord;
        this.maxChars = maxWord;
        this.initCharDuration = idur;
        this.initAddDuration = idel;
        this.speedFactor = speedFactor;
        this.maxTargets = targets;
        this.description = desc;
        this.levelIndex = levelIndex;
        this.testText = testText;
    }
}
