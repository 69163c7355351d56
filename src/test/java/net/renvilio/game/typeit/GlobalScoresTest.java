package net.renvilio.game.typeit;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.renvilio.highscore.ServerAdapter;
import net.renvilio.highscore.TestHighscore;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class GlobalScoresTest extends HostTest {

    @Test
    public void aPostedScoreIsTheMarkedRowOfTheGlobalList() throws Exception {
        ServerAdapter.postScore("Ann", 500);
        ServerAdapter.postScore("Cy", 100);
        String[] answer = ServerAdapter.postScore("Bob", 300);
        assertEquals("2", answer[1]);
        assertEquals(answer[0], StandInServer.scores.get(1)[0]);

        HighscoreActivity screen = Robolectric.buildActivity(HighscoreActivity.class).setup().get();
        ListView global = screen.findViewById(R.id.global_score_list);
        Host.until("the global scores", () -> global.getChildCount() == 3
                && ((TextView) global.getChildAt(2).findViewById(R.id.name)).getText().toString().equals("Cy"), 5000);
        for (int i = 0; i < 3; i++) {
            View row = global.getChildAt(i);
            boolean marked = ((ColorDrawable) row.getBackground()).getColor() == 0xAAFFFF00;
            assertEquals(((TextView) row.findViewById(R.id.name)).getText().toString().equals("Bob"), marked);
        }
    }

    @Test
    public void addOldPostsItsScores() throws Exception {
        TestHighscore.addOld();
        Host.until("the old scores", () -> StandInServer.scores.size() == 100, 30000);
        assertArrayEquals(new String[] { "PLAYER1", "122138" }, new String[] { StandInServer.scores.get(0)[1], StandInServer.scores.get(0)[2] });
        assertEquals("84579", StandInServer.scores.get(99)[2]);
    }
}
