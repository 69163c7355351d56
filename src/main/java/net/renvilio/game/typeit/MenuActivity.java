/*
 * Main menu screen: on creation it installs the process-wide exception handler, preloads sounds
 * and asks first-run questions through two dialogs whose answers are stored in the "menu"
 * preferences. Consent from the first dialog switches Logger on; on later creations the stored
 * answer is applied directly. Each resume starts DataCollector, plays the menu music and rebuilds
 * the whole screen: a star background, a portrait or landscape button layout scaled to the
 * display, and click handlers that start the other activities. A background thread then vibrates
 * once after a random delay while recording status changes in DataCollector; onPause stops
 * collection and music and clears the flag that thread checks.
 */
package net.renvilio.game.typeit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Random;

import net.renvilio.more.MoreActivity;

public class MenuActivity extends Activity {
    /**
     * Preference keys: PING marks the consent dialog as answered, MAY_LOG holds the consent, and
     * PING2 marks the second dialog as answered.
     */
    private static final String SETTING_NAME = "menu";
    private static final String MAY_LOG = "log";
    private static final String PING = "ping";
    private static final String PING2 = "ping2";


    /**
     * Written on the UI thread and read by the vibration thread, hence volatile.
     */
    private volatile boolean isActive = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MenuActivity", "onCreate");

        // Setup default exception handler
        Thread.setDefaultUncaughtExceptionHandler(TopExceptionHandler.getInstance(getApplicationContext()));

        // Preload media
        Media.init(this,false);
        // Media.init does not create the menu music, so it is made here once and shared through
        // Media afterwards.
        if (Media.musicMenu == null) {
            Media.musicMenu = MediaPlayer.create(getApplicationContext(), R.raw.menu);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must come before any content is set; setContentView is only called later, in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // preferences
        SharedPreferences settings = getSharedPreferences(SETTING_NAME, MODE_PRIVATE);

        // The second dialog is only offered once consent has been stored, so on a first run it
        // appears on a later creation of this activity at the earliest.
        if (!settings.contains(PING)) {
            showDialog(2);
        } else {
            Logger.getInstance().allowed(this, settings.getBoolean(MAY_LOG, false));

            if (!settings.contains(PING2)) {
                showDialog(3);
            }
        }

        // Init Config
        Config.getInstance(this);
    }

    /**
     * Builds dialog 2 (logging consent) or dialog 3 (keyboard offer); any other id gives null.
     */
    @Override
    public Dialog onCreateDialog(final int id) {
        Dialog dialog;
        if(id == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.may_i_log);
            // Not cancelable and with only a positive button, so the only way past it is to agree.
            builder.setCancelable(false);
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences settings = getSharedPreferences(SETTING_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(PING, PING);
                    editor.putBoolean(MAY_LOG, true);

                    // Enabling the logger here also sends the header line, so the header goes out
                    // once from allowed and again in front of the line below.
                    Logger.getInstance().allowed(MenuActivity.this, true);

                    editor.commit();

                    // Sends the header followed by a line like "LA|5.0|2;<millis>", where 2 is the
                    // dialog id.
                    Logger.getInstance().submitInitialStringAsync(MenuActivity.this,
                            Logger.LOGGING_ALLOWED+Logger.SEPARATOR+Logger.VERSION+Logger.SEPARATOR+
                            id+";"+System.currentTimeMillis());
                }
            });

            builder.setTitle("Science anyone?");

            dialog = builder.create();

        } else if(id == 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.more_stuff);
            // Both buttons store PING2, so after either choice the dialog is not offered again;
            // dismissing it with back stores nothing, so it returns on the next creation.
            builder.setCancelable(true);
            builder.setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences settings = getSharedPreferences(SETTING_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(PING2, PING2);
                    editor.commit();
                }
            });
            builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences settings = getSharedPreferences(SETTING_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(PING2, PING2);
                    editor.commit();

                    Intent i = new Intent(MenuActivity.this, MoreActivity.class);
                    startActivity(i);
                }
            });

            builder.setTitle("Use your own keyboard?");

            dialog = builder.create();
        }
        else {
            dialog = null;
        }
        return dialog;
    }

    @Override
    public void onPause() {
        // Stops data collection and pauses the music; clearing isActive also keeps a pending
        // vibration from firing after the screen has gone.
        DataCollector.getInstance().down();

        isActive = false;
        Media.musicMenu.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The entire view tree is rebuilt on every resume, so orientation and volume changes made
        // in settings apply when the user returns.
        super.onResume();

        DataCollector.getInstance().initSensors(this);
        DataCollector.getInstance().up(this);
        DataCollector.getInstance().setStatus(DataCollector.STATUS_MENU);

        isActive = true;

        // Get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Any stored value other than "portrait" selects landscape.
        String orientation = prefs.getString("orientationPref", "portrait");

        if (orientation.equals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Start music
        int musicVolume = prefs.getInt("musicVolume", 100);
        // Stored volume runs 0 to 100 and is scaled to MediaPlayer's 0 to 1 range; 75 gives 0.75
        // for both channels.
        float volume = musicVolume * 0.01f;
        Media.musicMenu.setVolume(volume, volume);
        Media.musicMenu.start();

        // Get the screen size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Show the background
        StarBackground starBackground = new StarBackground(this, true, true, metrics.widthPixels, metrics.heightPixels);
        starBackground.setSpeed(0.25f);
        // The background becomes the root view; the menu layout is laid over it by addContentView
        // below.
        setContentView(starBackground);

        // Show the main menu
        LayoutInflater inflater = getLayoutInflater();

        View menu;

        if (orientation.equals("portrait")) {
            menu = inflater.inflate(R.layout.main_menu, null);
        } else {
            menu = inflater.inflate(R.layout.main_menu_landscape, null);
        }

        addContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        final Button storyButton;
        int buttonWidth;
        int buttonHeight;

        // Scales against a 320x480 reference screen using the tighter axis; a 480x800 portrait
        // display gives min(1.5, 1.67) = 1.5, so buttons are 363 by 92 pixels.
        float factor = Math.min(metrics.widthPixels/320f, metrics.heightPixels/480f);

        buttonWidth = Math.round(242f*factor);
        buttonHeight = Math.round(61f*factor);
        
        // In landscape the size is taken from the screen instead: 800x480 gives buttons 320 by 80
        // pixels.
        if (!orientation.equals("portrait")) {
            buttonWidth = Math.round(metrics.widthPixels/2.5f);
            buttonHeight = Math.round(metrics.heightPixels/6f);
        }

        storyButton = (Button)menu.findViewById(R.id.menu_play);
        if(storyButton==null)
            Log.e("MenuActivity", "storyButton==null");

        storyButton.getLayoutParams().width=buttonWidth;
        storyButton.getLayoutParams().height=buttonHeight;
        storyButton.setOnTouchListener(new ButtonOnTouchListener(R.drawable.button_play, 
                R.drawable.button_play_down));

        // The play button opens the game activity that matches the chosen orientation.
        if (orientation.equals("portrait")) {
            storyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Start the game
                    Intent i = new Intent(MenuActivity.this, GameActivityPortrait.class);
                    startActivity(i);
                }
            });
        } else {
            storyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Start the game
                    Intent i = new Intent(MenuActivity.this, GameActivityLandscape.class);
                    startActivity(i);
                }
            });
        }

        // Create button
        Button highscoreButton = (Button)findViewById(R.id.menu_highscore);
        highscoreButton.getLayoutParams().width=buttonWidth;
        highscoreButton.getLayoutParams().height=buttonHeight;
        highscoreButton.setOnTouchListener(new ButtonOnTouchListener(R.drawable.button_highscore, 
                R.drawable.button_highscore_down));
        highscoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moved to Highscore
                Intent i = new Intent(MenuActivity.this, HighscoreActivity.class);
                startActivity(i);
            }
        });

        // Create button
        Button infoButton = (Button)findViewById(R.id.menu_info);
        infoButton.getLayoutParams().width=buttonWidth;
        infoButton.getLayoutParams().height=buttonHeight;
        infoButton.setOnTouchListener(new ButtonOnTouchListener(R.drawable.button_about, 
                R.drawable.button_about_down));
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moved to Info
                Intent i = new Intent(MenuActivity.this, InfoActivity.class);
                startActivity(i);
            }
        });

        // More games button
        Button moreGamesButton = (Button)findViewById(R.id.menu_rate);
        moreGamesButton.getLayoutParams().width=buttonWidth;
        moreGamesButton.getLayoutParams().height=buttonHeight;
        moreGamesButton.setOnTouchListener(new ButtonOnTouchListener(R.drawable.button_more_games, 
                R.drawable.button_more_games_down));
        moreGamesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moved to More Activity
                Intent i = new Intent(MenuActivity.this, MoreActivity.class);
                startActivity(i);
            }
        });

        // Create button
        Button settingButton = (Button)findViewById(R.id.menu_setting);
        settingButton.getLayoutParams().width=buttonWidth;
        settingButton.getLayoutParams().height=buttonHeight;
        settingButton.setOnTouchListener(new ButtonOnTouchListener(R.drawable.button_setting, 
                R.drawable.button_setting_down));
        settingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moved to settings menu
                Intent settingsActivity = new Intent(getBaseContext(), Setting.class);  
                startActivity(settingsActivity); 
            }
        });

        // Create button
        Button exitButton = (Button)findViewById(R.id.menu_exit);
        exitButton.getLayoutParams().width=buttonWidth;
        exitButton.getLayoutParams().height=buttonHeight;
        exitButton.setOnTouchListener(new ButtonOnTouchListener(R.drawable.button_exit, 
                R.drawable.button_exit_down));
        // Ends the whole process instead of finishing only this activity.
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Exit the game
                System.exit(0);
            }
        });

        // Vibration
        new Thread() {
            // Waits a random 100 to 3099 ms, then vibrates for 100 ms only if the menu is still in
            // the foreground; any exception, including an interrupted sleep, is swallowed.
            public void run()  {
                Random random = new Random();
                try {
                    sleep(random.nextInt(3000) + 100);
                    if (isActive) {
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // The vibration is bracketed by two DataCollector status changes, so
                        // collected data can be matched to the moments just before and after the
                        // vibrate call.
                        DataCollector.getInstance().setStatus(DataCollector.STATUS_PRE_VIBRATE);
                        vibrator.vibrate(100);
                        DataCollector.getInstance().setStatus(DataCollector.STATUS_VIBRATE);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }
}
