/*
 * Loads the game's shared sound players once per process and keeps them in public static fields
 * that other code plays directly. init hands the application context to internalInit, whose
 * synchronized re-check of the flag makes sure only one caller loads the players.
 */
package net.renvilio.game.typeit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;

public class Media {

    /**
     * Five separate players all loaded with the same sound.
     */
    public static MediaPlayer[] effect = new MediaPlayer[5];

    public static MediaPlayer criticalEffect;

    public static MediaPlayer musicStory1;

    public static MediaPlayer musicMenu;

    public static MediaPlayer musicStory2;

    public static MediaPlayer musicStory3;

    public static MediaPlayer musicTrial;

    public static MediaPlayer ticker;

    public static Bitmap background;

    private static boolean initialized = false;

    /**
     * The application context is passed down so the static players do not hold on to the calling
     * activity.
     */
    public static void init(Context context, boolean synchron) {
        if(!initialized) {
            if(synchron) {
                internalInit(context.getApplicationContext());
            } else {
                internalInit(context.getApplicationContext());
            }
        }
    }

    /**
     * musicMenu and background are not set here; MenuActivity creates musicMenu itself when it is
     * still null.
     */
    private static synchronized void internalInit(Context context) {
        if(!initialized) {
            BitmapFactory.Options opts8888 = new BitmapFactory.Options();
            opts8888.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            BitmapFactory.Options opts565 = new BitmapFactory.Options();
            opts565.inPreferredConfig = Bitmap.Config.RGB_565;
            
            musicTrial = MediaPlayer.create(context, R.raw.trial);
            musicStory1 = MediaPlayer.create(context, R.raw.stars);
            musicStory2 = MediaPlayer.create(context, R.raw.water);
            musicStory3 = MediaPlayer.create(context, R.raw.fire);
            criticalEffect = MediaPlayer.create(context, R.raw.critical2);
            ticker = MediaPlayer.create(context, R.raw.ticker);
            // The ticker repeats until it is stopped or paused.
            ticker.setLooping(true);

            effect[0] = MediaPlayer.create(context, R.raw.good);
            effect[1] = MediaPlayer.create(context, R.raw.good);
            effect[2] = MediaPlayer.create(context, R.raw.good);
            effect[3] = MediaPlayer.create(context, R.raw.good);
            effect[4] = MediaPlayer.create(context, R.raw.good);
            
            // Set only after every player has been created, so a call that throws part way leaves
            // the flag false and the next call loads again.
            initialized = true;
        }
    }
}
