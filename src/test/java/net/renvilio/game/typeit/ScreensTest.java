package net.renvilio.game.typeit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import net.renvilio.highscore.ServerAdapter;
import net.renvilio.more.MoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

public class ScreensTest extends HostTest {

    /**
     * Returns the text of the row's child at `index`; a child that is not a TextView throws
     * ClassCastException.
     */
    static String text(LinearLayout row, int index) {
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    @Test
    public void highscoreTabsShowGlobalLocalAndAchievements() throws Exception {
        // Posting before the screen is built lets its server fetch find both scores, with Bob's
        // 900 ranked above Ann's 300.
        ServerAdapter.postScore("Ann", 300);
        ServerAdapter.postScore("Bob", 900);
        // This first activity is never set up; it is only the context used to store the local
        // score and achievement that the screen built below reads.
        HighscoreActivity screen = Robolectric.buildActivity(HighscoreActivity.class).get();
        // 60000 beats every default, so Cy takes the top row, and the default 5000 drops off the
        // table.
        new LocalHighscore(screen).addHighscore(screen, new HighscoreEntry(60000, "Cy"));
        Achievements achievements = new Achievements(screen);
        achievements.setAchievement(Achievements.ACH_SPELL_CHECKER, 250);
        achievements.store(screen);
        Robolectric.buildActivity(HighscoreActivity.class).setup();
        screen = Robolectric.buildActivity(HighscoreActivity.class).setup().get();

        TabHost tabs = screen.findViewById(R.id.my_tabhost);
        assertEquals("tag0", tabs.getCurrentTabTag());
        assertNotNull(shadowOf(tabs).getSpecByTag("tag2"));
        ListView global = screen.findViewById(R.id.global_score_list);
        // The global list fills asynchronously, so the test waits until both rows exist and Ann is
        // in row 1.
        Host.until("the global scores", () -> global.getAdapter().getCount() == 2 && global.getChildCount() == 2
                && ((TextView) global.getChildAt(1).findViewById(R.id.name)).getText().toString().equals("Ann"), 5000);
        assertEquals("Bob", ((TextView) global.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("900", ((TextView) global.getChildAt(0).findViewById(R.id.score)).getText().toString());

        LinearLayout local = screen.findViewById(R.id.highscoretab_halos);
        assertEquals(10, local.getChildCount());
        assertEquals("Cy", text((LinearLayout) local.getChildAt(0), 1));
        // Local scores are zero-padded to eight digits, and the rows run highest first.
        assertEquals("00060000", text((LinearLayout) local.getChildAt(0), 2));
        assertEquals("00010000", text((LinearLayout) local.getChildAt(9), 2));

        LinearLayout achies = screen.findViewById(R.id.highscoretab_achy);
        assertEquals(13, achies.getChildCount());
        assertEquals("Spell Checker", text((LinearLayout) achies.getChildAt(0), 0));
        // 250 showing as 50% implies a goal of about 500 for Spell Checker.
        assertEquals("50%", text((LinearLayout) achies.getChildAt(0), 1));
        // The row at index `ACH_NOVICE` shows no progress text at all.
        assertEquals("", text((LinearLayout) achies.getChildAt(Achievements.ACH_NOVICE), 1));
    }

    @Test
    public void settingsStoreTheChosenOrientation() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        ListPreference orientation = (ListPreference) setting.findPreference("orientationPref");
        assertEquals("Portrait mode", orientation.getSummary());
        // Clicking item 0 of the preference screen opens the orientation preference's choice
        // dialog.
        setting.getPreferenceScreen().onItemClick(setting.getListView(), null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 1 of the dialog selects landscape.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.dismiss(); // what the dismiss the preference posts to the dialog's window does
        // Runs the posted work, so the stored value, the summary and the requested orientation are
        // all updated before they are checked.
        Host.idle();
        assertEquals("landscape", PreferenceManager.getDefaultSharedPreferences(setting).getString("orientationPref", null));
        assertEquals("Landscape mode", orientation.getSummary());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, setting.getRequestedOrientation());
    }

    @Test
    public void infoLinkOpensTheBrowser() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // Clicking the link must start an ACTION_VIEW intent for the game's info page.
        info.findViewById(R.id.info_url).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.game-info.example/?p=646", intent.getDataString());
    }

    @Test
    public void moreGamesListsTheGamesAndOpensThemOrTheirStorePages() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // Lets posted work run so the list has its rows before it is inspected.
        Host.idle();
        ListView list = more.findViewById(R.id.more_list);
        assertEquals(4, list.getChildCount());
        // Row 0 shows the installed-button drawable and row 1 the not-installed one.
        assertEquals(R.drawable.more_button_installed, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.icon2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.more_button_not_installed, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.icon2)).getDrawable()).getCreatedFromResId());
        assertEquals("TapIt", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());

        // Clicking the installed entry starts `MenuActivity`, while clicking the one that is not
        // installed opens its store details page instead.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(MenuActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent store = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.renvilio.game.typeit2", store.getDataString());
    }
}
