package net.renvilio.game.typeit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of running the game under Robolectric: media lengths for MediaPlayer.create, and
 * a surface for GameFrame, which Robolectric never creates.
 */
public class Host {
    private static final List<GameFrame> frames = new ArrayList<GameFrame>();

    public static void media() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the game out and gives its frame a surface whose canvas draws into a bitmap. */
    public static GameFrame surface(Activity activity) {
        idle();
        GameFrame frame = find(activity.getWindow().getDecorView());
        final Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = new SurfaceHolder() {
            public void addCallback(Callback callback) {}
            public void removeCallback(Callback callback) {}
            public boolean isCreating() { return false; }
            public void setType(int type) {}
            public void setFixedSize(int width, int height) {}
            public void setSizeFromLayout() {}
            public void setFormat(int format) {}
            public void setKeepScreenOn(boolean screenOn) {}
            public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
            public Canvas lockCanvas() {
                try {
                    Thread.sleep(16); // a display's frame
                } catch (InterruptedException e) {
                    return null;
                }
                return new Canvas(bitmap);
            }
            public void unlockCanvasAndPost(Canvas canvas) {}
            public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
            public Surface getSurface() { return null; }
        };
        frame.surfaceChanged(holder, 0, bitmap.getWidth(), bitmap.getHeight());
        frame.surfaceCreated(holder);
        synchronized (frames) {
            frames.add(frame);
        }
        return frame;
    }

    /** Ends the drawing threads of the frames that surface() started. */
    public static void stopFrames() {
        synchronized (frames) {
            for (GameFrame frame : frames) frame.surfaceDestroyed(null);
            frames.clear();
        }
    }

    static GameFrame find(View view) {
        if (view instanceof GameFrame) return (GameFrame) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GameFrame found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the activity's window into a bitmap. */
    public static Bitmap screen(Activity activity) {
        idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
