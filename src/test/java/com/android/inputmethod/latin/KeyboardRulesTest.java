/*
 * Tests the touch calibration and the keyboard view's touch handling. The first test checks how
 * Shifter turns a 5 × 21 map into offsets over a 200 × 100 keyboard, including points between map
 * points and points off the keyboard. The second test checks how getIndex chooses a record from
 * ShiftData.devices. The third drives a LatinKeyboardView with touch events and records the keys
 * it reports. Because Shifter's map and the device table are static, emptyTable resets both after
 * each test.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.*;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import net.renvilio.game.typeit.Host;
import net.renvilio.game.typeit.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardRulesTest {

    /**
     * Without this reset, a map or device table set by one test would carry over into the next.
     */
    @After
    public void emptyTable() {
        ShiftData.devices = new String[][][] {};
        Shifter.map = null;
    }

    @Test
    public void shiftInterpolatesTheMapInsideTheKeyboardOnly() {
        // With the table empty, no record matches, so init returns false and shift gives a zero
        // offset.
        assertFalse(Shifter.init("model", "device", 200, 100, 480, 800));
        assertArrayEquals(new float[] { 0, 0 }, Shifter.shift(50, 50), 0);
        Shifter.map = new float[5][21][2];
        Shifter.map[1][2] = new float[] { 4, -8 };
        // Columns are 10 wide and rows 25 high, so (20, 25) is that map point.
        assertArrayEquals(new float[] { 4, -8 }, Shifter.shift(20, 25), 1e-4f);
        // (25, 25) lies halfway between column 2 (x 20, offset {4, -8}) and column 3 (x 30, offset
        // {0, 0}), which gives {2, -4}.
        assertArrayEquals(new float[] { 2, -4 }, Shifter.shift(25, 25), 1e-4f);
        // 37.5 is also halfway between row 1 (y 25) and row 2 (y 50), so the {2, -4} is halved
        // again to {1, -2}.
        assertArrayEquals(new float[] { 1, -2 }, Shifter.shift(25, 37.5f), 1e-4f);
        // x 200 equals the keyboard width and counts as outside, as does -1, so both give no
        // offset.
        assertArrayEquals(new float[] { 0, 0 }, Shifter.shift(200, 25), 0);
        assertArrayEquals(new float[] { 0, 0 }, Shifter.shift(-1, 25), 0);
    }

    @Test
    public void getIndexPrefersAnExactDeviceOverAGenericOne() {
        ShiftData.devices = new String[][][] {
            { { "480x800", "200x100" }, { "G" } },
            { { "Model", "device" }, { "D" } } };
        // The exact model and device record, at index 1, wins even though a matching generic
        // record comes earlier.
        assertEquals(1, Shifter.getIndex("Model", "device", 200, 100, 480, 800));
        assertEquals(0, Shifter.getIndex("Other", "device", 200, 100, 480, 800));
        // A keyboard height of 101 matches neither record, so the result is -1.
        assertEquals(-1, Shifter.getIndex("Other", "device", 200, 101, 480, 800));
    }

    @Test
    public void aSuddenJumpEndsThePressAndTheReleaseGetsItsOwnKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LatinKeyboardView view = new LatinKeyboardView(activity, null);
        view.setKeyboard(new LatinKeyboard(activity, R.xml.kbd_qwerty, R.id.mode_webentry));
        view.setPreviewEnabled(false);
        activity.setContentView(view);
        final List<Integer> keys = new ArrayList<Integer>();
        view.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            public void onKey(int primaryCode, int[] keyCodes) { keys.add(primaryCode); }
            public void onPress(int primaryCode) {}
            public void onRelease(int primaryCode) {}
            public void onText(CharSequence text) {}
            public void swipeLeft() {}
            public void swipeRight() {}
            public void swipeDown() {}
            public void swipeUp() {}
        });
        // Down on q, a move straight to p, then up on p; both q and p must reach onKey, in that
        // order.
        Keyboard.Key q = Host.keyOf(view, 'q'), p = Host.keyOf(view, 'p');
        Host.touch(view, MotionEvent.ACTION_DOWN, q);
        Host.touch(view, MotionEvent.ACTION_MOVE, p);
        Host.touch(view, MotionEvent.ACTION_UP, p);
        assertEquals(List.of((int) 'q', (int) 'p'), keys);
    }
}
