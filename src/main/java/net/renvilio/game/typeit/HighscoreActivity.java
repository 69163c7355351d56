/*
 * Shows a three-tab score screen over an animated star background: a global list backed by a
 * ServerAdapter, the locally stored top ten from LocalHighscore, and achievement progress from
 * Achievements. The whole view tree is rebuilt in onResume, so the orientation preference and
 * fresh scores take effect each time the screen comes back. The row builders share one layout
 * scheme. They use density-scaled padding and 25dp black text. Row backgrounds alternate by the
 * parity of a counter, and the same counter seeds the view ids.
 */
package net.renvilio.game.typeit;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import net.renvilio.highscore.ServerAdapter;

public class HighscoreActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window feature requests must come before any content is set. Content is first set later
        // in onResume, so this order holds.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        // Any stored value other than exactly "portrait" selects landscape.
        String orientationVal = prefs.getString("orientationPref", "portrait");
        if (orientationVal.equals("portrait")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        StarBackground background = new StarBackground(this, false, true, metrics.widthPixels,
                metrics.heightPixels);
        background.setSpeed(0.25f);
        // setContentView replaces whatever an earlier resume built, so the stars form the bottom
        // layer and every resume starts from a fresh tree.
        this.setContentView(background);
        
        View view = getLayoutInflater().inflate(R.layout.highscore, null);
        // addContentView stacks the inflated score layout over the star background, filling the
        // window.
        addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        
        TabHost tabs = (TabHost)findViewById(R.id.my_tabhost);
        // setup() is required before adding tabs when the TabHost is found by id rather than
        // hosted by a TabActivity.
        tabs.setup();
        
        Resources resources = getResources();
        // Each tab's content is a view id inside the inflated layout, so these ids must exist in
        // R.layout.highscore.
        tabs.addTab(tabs.newTabSpec("tag0")
            .setIndicator("Global", resources.getDrawable(R.drawable.rabbit_gray_tiny))
            .setContent(R.id.global_score_list));
        
        tabs.addTab(tabs.newTabSpec("tag1")
            .setIndicator("Local", resources.getDrawable(R.drawable.halo_gray))
            .setContent(R.id.highscoretab_halos));
        
        tabs.addTab(tabs.newTabSpec("tag2")
            .setIndicator("Achievements", resources.getDrawable(R.drawable.achy_gray_tiny))
            .setContent(R.id.highscoretab_achy_scroll));
        
        ListView highscoreList = (ListView)findViewById(R.id.global_score_list);
        // The adapter receives both this activity and the list view it is bound to.
        ServerAdapter sAdapter = new ServerAdapter(this, highscoreList);
        highscoreList.setAdapter(sAdapter);
     
        // Fills the local and achievement panes before the tabs are switched.
        addHighscore(true, true);
        addAchievements();
        // Each tab is made current once, ending on the Global tab, which stays shown.
        tabs.setCurrentTab(2);
        tabs.setCurrentTab(1);
        tabs.setCurrentTab(0);
    }
    
    void addHighscore(boolean isOnline, boolean isFirst) {
        // Clears the local pane first so repeated resumes do not stack duplicate rows.
        LinearLayout main = (LinearLayout)findViewById(R.id.highscoretab_halos);
        main.removeAllViews();
        addHighscoreRows(main, isOnline);
    }
    
    void addHighscoreRows(LinearLayout main, boolean isOnline) {
        int counter = 0;
        
        // Stored entries come back lowest score first, so the loop runs from the end to put the
        // best score at rank 1.
        ArrayList<HighscoreEntry> list = new LocalHighscore(this).getHighscore(this);

        if (list != null && !list.isEmpty()) {
            // With the seeded scores 5000 to 50000, index 9 (50000) becomes row 0 and is labelled
            // 1.
            for (int i = list.size() - 1; i >= 0; i--) {
                String hName = list.get(i).name;
                long hScore = list.get(i).score;
                addRow(main, hName, hScore, counter++);
            }
        } else {
            // A null or empty list yields a single full-width message row instead of ranked rows.
            addFillingRow(main, "no connection", counter++);
        }
    }

    void addFillingRow(LinearLayout main, String content, int counter) {
        // Converts 5 and 2 density-independent pixels to whole pixels with rounding. At density
        // 1.5, 5 becomes (int)8.0 = 8 and 2 becomes (int)3.5 = 3.
        final float scale = getResources().getDisplayMetrics().density;
        int margin5 = (int) (5 * scale + 0.5f);
        int margin2 = (int) (2 * scale + 0.5f);

        LinearLayout row = new LinearLayout(this);
        // The row takes the counter as its id, and its children take counter*100 plus a small
        // offset.
        row.setId(counter);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lparam);
        // Even counters take the first color and odd ones the second, giving striped rows.
        if ((counter % 2) == 0) {
            row.setBackgroundColor(0x80D5EAFF);
        } else {
            row.setBackgroundColor(0x80FFFFFF);
        }
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView contentView = new TextView(this);
        contentView.setId(counter*100);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        params.weight = 0.5f;
        contentView.setLayoutParams(params);
        contentView.setPadding(margin5, margin2, margin2, margin2);
        contentView.setText(content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        contentView.setGravity(Gravity.CENTER);
        contentView.setTextColor(Color.BLACK);
        row.addView(contentView, 0);

        main.addView(row);
    }


    /**
     * Builds one ranked row of three cells: rank, name and zero-padded score. The child index
     * passed to addView (0, 1, 2) sets the left-to-right order.
     */
    void addRow(LinearLayout main, String name, long score, int counter) {
        final float scale = getResources().getDisplayMetrics().density;
        int mp5 = (int)(5 * scale + 0.5f);
        int mp2 = (int)(2 * scale + 0.5f);
        LinearLayout row = new LinearLayout(this);
        row.setId(counter);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lparam);
        if ((counter % 2) == 0) {
            row.setBackgroundColor(0x80D5EAFF);
        } else {
            row.setBackgroundColor(0x80FFFFFF);
        }
        row.setOrientation(LinearLayout.HORIZONTAL);
        
        TextView counterView = new TextView(this);
        counterView.setId(counter*100+2);
        // The rank cell has a fixed width of eight 5dp units and weight 0. Name and score
        // therefore split the remaining width equally through their 0.5 weights.
        LinearLayout.LayoutParams counterParams = new LinearLayout.LayoutParams(mp5*8, LinearLayout.LayoutParams.WRAP_CONTENT);
        counterParams.weight = 0f;
        counterView.setLayoutParams(counterParams);
        counterView.setPadding(0, mp5, mp5, mp2);
        // The displayed rank is one-based: counter 0 shows 1.
        counterView.setText((counter+1)+"");
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
        counterView.setGravity(Gravity.RIGHT);
        counterView.setTextColor(Color.BLACK);
        row.addView(counterView, 0);

        TextView nameView = new TextView(this);
        nameView.setId(counter*100);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        nameParams.weight = 0.5f;
        nameView.setLayoutParams(nameParams);
        nameView.setPadding(mp5, mp2, mp2, mp2);
        nameView.setText(name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
        nameView.setGravity(Gravity.LEFT);
        nameView.setTextColor(Color.BLACK);
        row.addView(nameView, 1);

        String scoreS = (score + "");
        // Left-pads to eight digits so scores line up: 12000 becomes 00012000. Longer scores are
        // left unchanged.
        while (scoreS.length() < 8) {
            scoreS = "0" + scoreS;
        }

        TextView scoreView = new TextView(this);
        scoreView.setId(counter*100+1);
        LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        scoreParams.weight = 0.5f;
        scoreView.setLayoutParams(scoreParams);
        scoreView.setPadding(mp2, mp2, mp5, mp2);
        scoreView.setText(scoreS);
        scoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
        scoreView.setGravity(Gravity.RIGHT);
        scoreView.setTextColor(Color.BLACK);
        row.addView(scoreView, 2);

        main.addView(row);
    }

    /**
     * Rebuilds the achievement pane from a new Achievements instance, one row per array entry in
     * array order.
     */
    void addAchievements() {
        LinearLayout main = (LinearLayout)findViewById(R.id.highscoretab_achy);
        main.removeAllViews();
        
        Achievements achies = new Achievements(this);
        
        for (int i = 0; i < achies.achies.length; i++) {
            Achievement ach = achies.achies[i];
            
            String progress = "";
            // A goal of 1 gets no percentage text. Its state shows only through the chosen image.
            if (ach.goal != 1) {
                // The percentage is status scaled to the goal and rounded. For goal 50 and status
                // 20, round(2.0*20) = 40, shown as 40%. Results above 100 are clamped.
                int p = Math.round((100f/ach.goal) * ach.status);
                if (p > 100) {
                    p = 100;
                }
                progress = p + "%";
            }
            
            // Reaching or passing the goal swaps in the earned image.
            if (ach.status >= ach.goal) {
                // Counters start at 1 here, so the first achievement row takes the odd-row color.
                addAchyRow(main, ach.gotImageId, ach.name, progress, i + 1);
            } else {
                addAchyRow(main, ach.imageId, ach.name, progress, i + 1);
            }
        }
    }
    
    /**
     * Lays out name, percentage and icon from left to right. The name's weight of 1 takes all
     * spare width, while the other two keep their natural or fixed size.
     */
    void addAchyRow(LinearLayout main, int imageId, String name, String percent, int counter) {
        final float scale = getResources().getDisplayMetrics().density;
        int mp5 = (int)(5 * scale + 0.5f);
        int mp2 = (int)(2 * scale + 0.5f);
        LinearLayout row = new LinearLayout(this);
        row.setId(counter);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lparam);
        if ((counter % 2) == 0) {
            row.setBackgroundColor(0x80D5EAFF);
        } else {
            row.setBackgroundColor(0x80FFFFFF);
        }
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView nameView = new TextView(this);
        nameView.setId(counter*100);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.weight = 1.0f;
        nameView.setLayoutParams(nameParams);
        nameView.setPadding(mp5, mp5, mp2, mp2);
        nameView.setText(name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
        nameView.setGravity(Gravity.LEFT);
        nameView.setTextColor(Color.BLACK);
        row.addView(nameView, 0);

        TextView statusView = new TextView(this);
        statusView.setId(counter*100+1);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.weight = 0f;
        statusView.setLayoutParams(statusParams);
        statusView.setPadding(mp2, mp5, mp5, mp2);
        statusView.setText(percent);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
        statusView.setGravity(Gravity.RIGHT);
        statusView.setTextColor(Color.BLACK);
        row.addView(statusView, 1);

        
        ImageView imageView = new ImageView(this);
        imageView.setId(counter*100+2);        
        imageView.setImageResource(imageId);
        // The icon is a square ten 5dp units (50dp) per side.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(mp5*10, mp5*10);
        imageParams.weight = 0f;
        imageView.setLayoutParams(imageParams);
        imageView.setPadding(mp5, mp5, mp2, mp2);
        row.addView(imageView, 2);

        
        main.addView(row);
    }
}
