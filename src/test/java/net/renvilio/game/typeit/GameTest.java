package net.renvilio.game.typeit;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GameTest extends HostTest {

    GameActivity startGame() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivityPortrait.class).setup().get();
        Host.idle();
        game.findViewById(R.id.intro_tut_ImageView).performClick();
        game.findViewById(R.id.intro_tut_ImageView).performClick();
        return game;
    }

    @Test
    public void typingAShownWordScoresAHit() throws Exception {
        GameActivity game = startGame();
        GameFrame frame = Host.surface(game);
        Host.until("a target", () -> !Host.words(frame, true).isEmpty(), 5000);
        String word = Host.words(frame, true).get(0);
        Host.type(game, word);
        Host.key(game, ' ');
        assertEquals(1300, frame.getScore());
    }
}
