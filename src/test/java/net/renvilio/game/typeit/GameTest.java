/*
 * Plays the game inside Robolectric through Host, typing on the game's own keyboard view while its
 * game loop runs on a real thread. play sets the level by reflection and can make targets fast. It
 * then gives the frame a surface and taps twice on the tutorial image. hitAll types the words of
 * the running targets. The tests cover scoring, the screen between levels, target timing, drawing
 * on the water and fire levels, the end of a game and both highscore outcomes.
 */
package net.renvilio.game.typeit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class GameTest extends HostTest {
    GameActivity game;
    GameFrame frame;

    /** Opens the game at a level, gives it its surface and taps through the tutorial. */
    void play(int levelIndex, boolean quickTargets) throws Exception {
        game = Robolectric.buildActivity(GameActivityPortrait.class).setup().get();
        // levelIndex is private, so it is set by reflection, before the surface starts the game
        // loop.
        java.lang.reflect.Field index = GameActivity.class.getDeclaredField("levelIndex");
        index.setAccessible(true);
        index.setInt(game, levelIndex);
        // Level 0's values are changed in the activity's list, before the frame starts the level,
        // so the frame uses these timings.
        if (quickTargets) {
            Level level = Host.<ArrayList<Level>>field(game, "levels").get(levelIndex);
            level.initCharDuration = 200;
            level.initAddDuration = 400;
            level.speedFactor = 0;
        }
        frame = Host.surface(game);
        game.findViewById(R.id.intro_tut_ImageView).performClick();
        game.findViewById(R.id.intro_tut_ImageView).performClick();
    }

    /** Types each running target's word and space; returns how many were typed. */
    int hitAll(int most) {
        // A snapshot of the running words; a target may end while its word is being typed, in
        // which case the typed word scores nothing.
        List<String> words = Host.words(frame, true);
        int typed = 0;
        for (String word : words.subList(0, Math.min(most, words.size()))) {
            Host.type(game, word);
            Host.key(game, ' ');
            typed++;
        }
        return typed;
    }

    boolean shown(int id) {
        View view = game.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void typingScoresHitsAndAFinishedLevelShowsTheScreenBetweenLevels() throws Exception {
        play(0, false);
        Host.until("a target", () -> !Host.words(frame, true).isEmpty(), 5000);
        // A word matching no target scores 0.
        Host.type(game, "zzzz");
        Host.key(game, ' ');
        assertEquals(0, frame.getScore());
        Host.type(game, "q");
        // Delete after one letter leaves the typed text empty again.
        Host.key(game, Keyboard.KEYCODE_DELETE);
        assertEquals("", Host.field(frame, "currentText"));
        hitAll(1);
        assertTrue(frame.getScore() >= 1300);

        // hitAll(9) >= 0 is always true; it is there so that each poll types the words on the
        // field, while shown decides when the wait ends.
        Host.until("the screen between levels", () -> hitAll(9) >= 0 && shown(R.id.intro_area), 40000);
        assertEquals("Perfect Run!", ((TextView) game.findViewById(R.id.intro_title)).getText().toString());
        assertTrue(((TextView) game.findViewById(R.id.intro_text)).getText().toString().contains(" points\n"));
        Thread.sleep(300);
        game.findViewById(R.id.intro_area).performClick();
        assertFalse(shown(R.id.intro_area));
        // After the screen between levels, the frame's current level carries levelIndex 2.
        assertEquals(2, Host.<Level>field(frame, "level").levelIndex);
        Host.until("a target of level 2", () -> !Host.words(frame, true).isEmpty(), 5000);

        // Leaving the game takes the surface away; the game loop ends with it.
        Thread loop = Host.field(frame, "gameLoop");
        // The assertion runs right after the call returns, so surfaceDestroyed must not return
        // until the loop thread has ended.
        frame.surfaceDestroyed(null);
        assertFalse(loop.isAlive());
    }

    @Test
    public void aLevelWithFewWordsRepeatsThemAndACrowdedFieldKeepsEachTargetsTime() throws Exception {
        play(0, false);
        Level level = Host.field(frame, "level");
        // With a one-word list and room for 20 targets, every target has the word "go", so words
        // have to repeat.
        level.testText = new String[] { "go" };
        level.maxTargets = 20;
        Host.until("three targets", () -> Host.<List<?>>field(frame, "targets").size() >= 3, 5000);
        Map<Integer, Long> starts = new HashMap<Integer, Long>();
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            // The same lock that Host.words takes, so the list is read while the game loop is not
            // changing it.
            synchronized (frame) {
                for (GameFrame.Target t : Host.<List<GameFrame.Target>>field(frame, "targets")) {
                    // computeIfAbsent stores the first start seen for each id; every later
                    // sighting must match it, so adding targets never resets an existing target's
                    // start.
                    assertEquals(starts.computeIfAbsent(t.id, id -> t.start), (Long) t.start);
                }
            }
            Thread.sleep(10);
        }
        assertTrue(Host.words(frame, true).size() < 20);
    }

    @Test
    public void waterAndFireLevelsDrawThroughTheNativeLibrary() throws Exception {
        for (int levelIndex : new int[] { 4, 9 }) {
            play(levelIndex, false);
            // Turns logging on for this game, so that an error from GameFrame would reach the log
            // endpoints checked below.
            Logger.getInstance().allowed(game, true);
            Host.until("a target", () -> !Host.words(frame, true).isEmpty(), 5000);
            ByteBuffer water = Host.field(frame, "water");
            // The buffer is copied twice, 200 ms apart, through duplicates whose clear only resets
            // their own position, so the loop's view of the buffer is not touched; a change shows
            // that drawing is running.
            byte[] before = new byte[water.capacity()], after = new byte[water.capacity()];
            ((ByteBuffer) water.duplicate().clear()).get(before);
            Thread.sleep(200);
            ((ByteBuffer) water.duplicate().clear()).get(after);
            assertFalse(Arrays.equals(before, after));
            hitAll(1);
            Host.until("the hit target to go", () -> Host.<Integer>field(frame, "levelCompletedTargets") > 0, 10000);
            assertFalse(logs().contains("EE|GameFrame"));
            // Ends this level's loop before play starts the next level on a new activity.
            Host.stopFrames();
        }
    }

    @Test
    public void threeMissedWordsEndTheGameAndAHighscoreIsSubmitted() throws Exception {
        // Fast targets; hitAll types at most 4 words in total, so the other targets run out and
        // count as missed.
        play(0, true);
        int hits = 0;
        while (hits < 4) {
            hits += hitAll(4 - hits);
            Thread.sleep(10);
        }
        Host.until("the name input", () -> shown(R.id.highscore_input_title), 15000);
        assertTrue(frame.getLevelMissedWords() >= 3);
        assertEquals("You got a High Score!", ((TextView) game.findViewById(R.id.highscore_input_title)).getText().toString());
        ((EditText) game.findViewById(R.id.highscoreName)).setText("Tester");
        Thread.sleep(300);
        game.findViewById(R.id.highscoreSubmit).performClick();
        assertEquals("Tester", new LocalHighscore(game).lastName(game));
        assertEquals(HighscoreActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        Host.until("the global post", () -> StandInServer.scores.size() == 1, 5000);
        assertEquals("Tester", StandInServer.scores.get(0)[1]);
        assertEquals("" + frame.getScore(), StandInServer.scores.get(0)[2]);
    }

    @Test
    public void anEmptyNameSavesNothingAndALowScoreShowsNoHighscore() throws Exception {
        game = Robolectric.buildActivity(GameActivityPortrait.class).setup().get();
        // The score is set directly on the frame, with no play, before the game is finished.
        Host.find(game.getWindow().getDecorView(), GameFrame.class).score = 9000;
        game.onGameFinished(0, new Achievements(game), true);
        Thread.sleep(300);
        game.findViewById(R.id.highscoreSubmit).performClick();
        // An empty name saves nothing, so the local list's first entry stays at 5000.
        assertEquals(5000, new LocalHighscore(game).getHighscore(game).get(0).score);
        assertEquals("", new LocalHighscore(game).lastName(game));
        assertEquals(HighscoreActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        game = Robolectric.buildActivity(GameActivityPortrait.class).setup().get();
        // A fresh game finishes with no score, so it gets the button for no highscore instead of
        // the name input.
        game.onGameFinished(0, new Achievements(game), true);
        assertTrue(shown(R.id.no_highscore_button));
        game.findViewById(R.id.no_highscore_button).performClick();
        assertEquals(HighscoreActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // Neither case posts anything to the global list.
        assertTrue(StandInServer.scores.isEmpty());
    }
}
