package net.renvilio.game.typeit;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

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
        // Rows load in the background; the wait ends once three rows exist and the last one is
        // Cy's.
        Host.until("the global scores", () -> global.getChildCount() == 3
                && ((TextView) global.getChildAt(2).findViewById(R.id.name)).getText().toString().equals("Cy"), 5000);
        for (int i = 0; i < 3; i++) {
            View row = global.getChildAt(i);
            // Only the row with the posted name, Bob, has the marked background color.
            boolean marked = ((ColorDrawable) row.getBackground()).getColor() == 0xAAFFFF00;
            assertEquals(((TextView) row.findViewById(R.id.name)).getText().toString().equals("Bob"), marked);
        }
    }

    @Test
    public void aPageCutShortIsAskedForAgain() throws Exception {
        ServerAdapter.postScore("Ann", 500);
        ServerAdapter.postScore("Bob", 300);
        StandInServer.stop();
        // The list server says it holds two scores, but the answer ends after the first.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        int[] asked = { 0 };
        cut.createContext("/highscore/dbget.php", ex -> {
            byte[] answer = "2\n1,Ann,500,1\n".getBytes();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
            asked[0]++;
        });
        cut.start();
        HighscoreActivity screen = Robolectric.buildActivity(HighscoreActivity.class).setup().get();
        ListView global = screen.findViewById(R.id.global_score_list);
        Host.until("the cut answer", () -> asked[0] > 0, 5000);
        cut.stop(0);
        StandInServer.start();
        Host.until("both scores", () -> global.getChildCount() == 2
                && ((TextView) global.getChildAt(1).findViewById(R.id.name)).getText().toString().equals("Bob"), 10000);
    }

    @Test
    public void addOldPostsItsScores() throws Exception {
        // addOld posts in the background, so the test waits until 100 rows have arrived.
        TestHighscore.addOld();
        Host.until("the old scores", () -> StandInServer.scores.size() == 100, 30000);
        assertArrayEquals(new String[] { "PLAYER1", "122138" }, new String[] { StandInServer.scores.get(0)[1], StandInServer.scores.get(0)[2] });
        assertEquals("84579", StandInServer.scores.get(99)[2]);
    }
}
