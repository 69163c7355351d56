/*
 * Shows an information screen: the info layout drawn over a slowly moving star background, with
 * one underlined link that opens a web page when tapped. As on the score screen, the orientation
 * preference is read and the whole view tree is rebuilt in every onResume.
 */
package net.renvilio.game.typeit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoActivity extends Activity {
    
/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal must come before any content is set, and content is first set in onResume.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        String orientationVal = prefs.getString("orientationPref", "portrait");
        // Only the exact value "portrait" keeps portrait; any other value gives landscape.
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
        // setContentView replaces the previous tree, so each resume starts fresh with the stars as
        // the bottom layer.
        this.setContentView(background);

        View view = getLayoutInflater().inflate(R.layout.info, null);
        addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        
        TextView textView = (TextView)findViewById(R.id.info_url);
        // Html.fromHtml turns the underline tag into styled text so the line reads as a link. The
        // shown text and the opened address are written separately and must be kept in step.
        textView.setText(Html.fromHtml("<u>http://www.game-info.example/?p=646</u>"));
        textView.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // An ACTION_VIEW intent with an http URI hands the address to whatever app handles
                // web links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.game-info.example/?p=646")));
            }
        });
    }
}
