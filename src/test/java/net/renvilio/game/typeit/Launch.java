package net.renvilio.game.typeit;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Starts the game in its host: the stand-in servers, the media lengths, then MenuActivity, whose
 * window is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        Host.media();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Bitmap screen = Host.screen(menu);
        File file = new File("target/screen.png");
        // The path is relative to the working directory; without a target directory,
        // FileOutputStream throws.
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 has no effect.
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
