/*
 * Robolectric tests of game rules that need no server: the local highscore table, achievement
 * progress and its just-collected flag across a store and reload, and `TouchShifter`'s coordinate
 * correction. A bare Activity serves only as the context whose stored data these classes read and
 * write.
 */
package net.renvilio.game.typeit;

import static org.junit.Assert.*;

import android.app.Activity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void localHighscoreKeepsTheTopTenInOrder() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        LocalHighscore local = new LocalHighscore(activity);
        ArrayList<HighscoreEntry> list = local.getHighscore(activity);
        // The list is lowest first, from 5000 at index 0 to 50000 at index 9; a score has to beat
        // the lowest, so 5000 is not enough but 5001 is.
        assertEquals(10, list.size());
        assertEquals(5000, list.get(0).score);
        assertEquals(50000, list.get(9).score);
        assertEquals("Player", list.get(9).name);
        assertFalse(local.isHighscore(activity, 5000));
        assertTrue(local.isHighscore(activity, 5001));

        // 12000 pushes out 5000, so 10000 moves to index 0, Ann sits at index 1 ahead of 15000,
        // and `lastName` records her.
        local.addHighscore(activity, new HighscoreEntry(12000, "Ann"));
        list = local.getHighscore(activity);
        assertEquals(10000, list.get(0).score);
        assertEquals("Ann", list.get(1).name);
        assertEquals(15000, list.get(2).score);
        assertEquals("Ann", local.lastName(activity));

        // 100 is below the lowest score, so the table is unchanged and a rejected entry's name is
        // not kept as the last name.
        local.addHighscore(activity, new HighscoreEntry(100, "Low"));
        assertEquals(10000, local.getHighscore(activity).get(0).score);
        assertEquals("Ann", local.lastName(activity));
    }

    @Test
    public void achievementsAreJustCollectedOnlyWhenTheGoalIsFirstCrossed() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Achievements achievements = new Achievements(activity);
        // 600 alone does not reach the goal but 1200 does, so the goal lies in (600, 1200].
        achievements.addToAchievement(Achievements.ACH_ERASER, 600);
        assertEquals(0, achievements.justCollectedCount());
        achievements.addToAchievement(Achievements.ACH_ERASER, 600);
        assertTrue(achievements.getAchievement(Achievements.ACH_ERASER).justCollected);
        achievements.store(activity);

        Achievements reloaded = new Achievements(activity);
        assertEquals(1200, reloaded.getAchievement(Achievements.ACH_ERASER).status);
        // After a store and reload, the goal was already crossed, so adding more does not set
        // `justCollected` again.
        reloaded.addToAchievement(Achievements.ACH_ERASER, 1);
        assertEquals(0, reloaded.justCollectedCount());
    }

    @Test
    public void touchShifterCorrectsListedScreenSizesOnly() {
        // For a listed 320x480 screen with the flag on, x 160 becomes 158 and y 100 becomes 94; an
        // unlisted size, or the flag off, leaves values unchanged.
        assertEquals(158, new TouchShifter(320, 480, true).shiftX(160));
        assertEquals(94, new TouchShifter(320, 480, true).shiftY(100));
        assertEquals(160, new TouchShifter(300, 500, true).shiftX(160));
        assertEquals(160, new TouchShifter(320, 480, false).shiftX(160));
    }
}
