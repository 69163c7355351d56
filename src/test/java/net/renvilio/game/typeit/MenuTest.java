/*
 * Tests the menu. The first test checks which screen each button opens and the play button's
 * pressed image. The second follows three starts: the consent dialog on the first start, the
 * keyboard offer on the second, and no dialog on the third. Each start builds a new MenuActivity
 * over the same preferences, so what one start saves decides what the next one shows.
 */
package net.renvilio.game.typeit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import net.renvilio.more.MoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends HostTest {

    @Test
    public void buttonsOpenTheirScreensAndShowPressedImages() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The orientation preference is read when the menu is built, so a second menu is built for
        // the play button to open the landscape game.
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putString("orientationPref", "landscape").commit();
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // buttons and screens are read at the same index; the rate button opens the list of games.
        int[] buttons = { R.id.menu_play, R.id.menu_highscore, R.id.menu_info, R.id.menu_rate, R.id.menu_setting };
        Class<?>[] screens = { GameActivityLandscape.class, HighscoreActivity.class, InfoActivity.class,
                MoreActivity.class, Setting.class };
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }

        View play = menu.findViewById(R.id.menu_play);
        long now = SystemClock.uptimeMillis();
        // Touch down switches the background to the pressed drawable, and touch up switches it
        // back.
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(R.drawable.button_play_down, shadowOf(play.getBackground()).getCreatedFromResId());
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(R.drawable.button_play, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    @Test
    public void firstStartAsksConsentAndALaterStartOffersTheKeyboardOnce() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Science anyone?", shadowOf(consent).getTitle());
        // Accepting saves "log" as true in the "menu" preferences and sends the two header entries
        // that the test waits for.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(menu.getSharedPreferences("menu", 0).getBoolean("log", false));
        Host.until("the header", () -> logs().contains("LA|5.0|2;"), 5000);
        assertTrue(logs().contains("AS|5.0|"));

        // Clears the recorded dialogs, so the next lookup sees only dialogs from the next start.
        ShadowAlertDialog.reset();
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Use your own keyboard?", shadowOf(offer).getTitle());
        // Accepting the offer opens the list of games.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(MoreActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MenuActivity.class).setup();
        // After consent and the offer have both been shown, a third start shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
