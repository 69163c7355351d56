/*
 * Test helpers that run the game under Robolectric. media sets a length for every media file.
 * surface lays out the activity and gives its GameFrame a holder whose canvas draws into a bitmap,
 * which starts the frame's loop thread. The frames list keeps each such frame so that stopFrames
 * can end its thread. The other methods find views, read private fields by reflection, press keys
 * at their centres, list target words under the frame's lock, and poll a condition while running
 * the main looper.
 */
package net.renvilio.game.typeit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.android.inputmethod.latin.LatinKeyboardView;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of running the game under Robolectric: media lengths for MediaPlayer.create, and
 * a surface for GameFrame, which Robolectric never creates.
 */
public class Host {
    /**
     * Every frame that surface started, guarded by its own lock, so stopFrames can end them all
     * and then clear the list.
     */
    private static final List<GameFrame> frames = new ArrayList<GameFrame>();
    /**
     * The bitmap of the most recent surface.
     */
    static Bitmap last;

    public static void media() {
        // Every media source reports a duration of 1500 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the game out and gives its frame a surface whose canvas draws into a bitmap. */
    public static GameFrame surface(Activity activity) {
        // Idling first runs the pending layout, so the frame has a size before a bitmap of that
        // size is made.
        idle();
        GameFrame frame = find(activity.getWindow().getDecorView(), GameFrame.class);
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
            // The 16 ms sleep paces the game loop like a display. An interrupt returns a null
            // canvas instead of a drawing target.
            public Canvas lockCanvas() {
                try {
                    Thread.sleep(16); // a display's frame
                } catch (InterruptedException e) {
                    return null;
                }
                return new Canvas(bitmap);
            }
            // Nothing is posted; each frame stays in the bitmap, where tests can inspect it.
            public void unlockCanvasAndPost(Canvas canvas) {}
            public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
            public Surface getSurface() { return null; }
        };
        last = bitmap;
        // Called as a surface's life would call them: the size first, then creation, which starts
        // the loop.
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
            // Each frame's destroy receives a null holder.
            for (GameFrame frame : frames) frame.surfaceDestroyed(null);
            frames.clear();
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search in child order, returning the first view of the type, or null if none
        // matches.
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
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

    /** Presses the key with this code on the game's keyboard view, as a finger would. */
    public static void key(Activity activity, int code) {
        LatinKeyboardView view = find(activity.getWindow().getDecorView(), LatinKeyboardView.class);
        Keyboard.Key key = keyOf(view, code);
        touch(view, MotionEvent.ACTION_DOWN, key);
        touch(view, MotionEvent.ACTION_UP, key);
    }

    public static Keyboard.Key keyOf(KeyboardView view, int code) {
        // Matches on each key's first code only; a code with no key fails the test.
        for (Keyboard.Key key : view.getKeyboard().getKeys()) if (key.codes[0] == code) return key;
        throw new AssertionError("no key " + code);
    }

    public static void type(Activity activity, String text) {
        for (char c : text.toCharArray()) key(activity, c);
    }

    /** Touches the middle of the key. */
    public static void touch(View view, int action, Keyboard.Key key) {
        long now = SystemClock.uptimeMillis();
        // The centre of the key, with no meta state. Tests can then move from one key's centre to
        // another's.
        MotionEvent event = MotionEvent.obtain(now, now, action, key.x + key.width / 2, key.y + key.height / 2, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** The words of the targets on the field, and whether each is still running. */
    public static List<String> words(GameFrame frame, boolean runningOnly) {
        List<String> words = new ArrayList<String>();
        synchronized (frame) {
            for (GameFrame.Target t : (List<GameFrame.Target>) field(frame, "targets")) {
                if (!runningOnly || t.status == GameFrame.Target.RUNNING) words.add(t.text);
            }
        }
        return words;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) type = type.getSuperclass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits, idling the main looper, until the condition holds. */
    public static void until(String what, java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before any wait, so a condition that already holds returns at
        // once. Otherwise it polls every 20 ms and runs the main looper's queued work between
        // polls, so that UI updates posted by other threads take effect.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
            idle();
        }
    }
}
