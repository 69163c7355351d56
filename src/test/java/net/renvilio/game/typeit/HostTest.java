package net.renvilio.game.typeit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Runs a test in the game's host with the stand-in servers up and empty. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    @Before
    public void host() throws Exception {
        StandInServer.start();
        // Cleared after starting, so that no scores or logs carry over from the previous test.
        StandInServer.clear();
        Host.media();
        // Logging is off unless a test switches it on.
        Logger.getInstance().allowed(null, false);
    }

    /** What the two log endpoints received, in order of arrival at each. */
    static String logs() {
        // The logs are not merged by time: all of the first endpoint comes first, then all of the
        // second.
        return String.join("", StandInServer.log("typeit-exp.php")) + String.join("", StandInServer.log("typeit-vib2.php"));
    }

    @After
    public void stopGame() {
        Host.stopFrames();
    }
}
