/*
 * Runs the game screens: a two-step tutorial, each level played through the game frame, a summary
 * between levels, and at the end either high-score entry or a no-high-score screen. onCreate
 * builds the level list and the frame, then starts the tutorial. showIntro moves through its
 * states, and state 2 starts play at levelIndex. When the frame reports back through
 * onGameFinished, achievements are updated and the activity either shows the between-level
 * summary, which advances levelIndex, or ends the game. showIntroTime is stamped on each screen
 * change so that taps within 250 ms of it are ignored.
 */
package net.renvilio.game.typeit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.renvilio.highscore.ServerAdapter;

public class GameActivity extends Activity implements GameFinishedCallback {
	static final int MENU_START = 1;
	static final int MENU_EXIT = 2;
	
	/**
	 * Dialog id; onCreateDialog ignores the id it gets and always builds the same error dialog.
	 */
	static final int EVIL_ERROR = 3;
	/**
	 * Time of the last screen change; click handlers compare against it to ignore taps that land
	 * too soon after a screen appears.
	 */
	private long showIntroTime = -1;

	private View betweenView;
	private View introView;
	private View highscoreView;

	/**
	 * Index into levels of the level being played; showIntro(3) advances it after a level ends.
	 */
	private int levelIndex = 0;
	private ArrayList<Level> levels;
	private GameFrameInterface gameFrame;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window features must be requested before any content is added, so this comes before the
		// addContentView calls below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		levels = createLevel();
		
		// GameActivity implements GameFinishedCallback, and onGameFinished drives everything that
		// happens after a level.
		gameFrame = new GameFrame(this, levels.get(0), this);
				
		// Inflated once and kept hidden; showIntro(3) fills it and makes it visible between
		// levels.
		betweenView = getLayoutInflater().inflate(R.layout.intro, null);
		addContentView(betweenView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		betweenView.setVisibility(View.INVISIBLE);

		showIntro(0, null);
	}
	
    /**
     * The dialog cannot be cancelled, so the player must pick a button, and both buttons finish
     * the activity; Okay first opens a support web page in a viewer.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Some evil error occurred but we don't know why. You could help us by commenting on the problem on our website.")
               .setCancelable(false)
               .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       Intent intent = new Intent( 
                    		    Intent.ACTION_VIEW, 
                    		    Uri.parse("http://typeit-support.example/?p=646")); 
                       intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); 
        				startActivity(intent);
        				
        				finish();
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // just finish
       				finish();
                   }
               });
        return builder.create();
    }

	/**
	 * Screen state machine: 0 adds the tutorial, 1 swaps its image, 2 hides it and starts the
	 * current level, 3 shows the summary after a level. The achievements argument is read only in
	 * state 3.
	 */
	void showIntro(int state, Achievements achievements) {
		showIntroTime = System.currentTimeMillis();
		if (state == 0) {
			introView = getLayoutInflater().inflate(R.layout.intro_tut, null);
			// Both the image and the whole overlay react to a tap, so touching anywhere moves to
			// state 1.
			addContentView(introView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			// intro was touched...
			ImageView imageView = (ImageView) findViewById(R.id.intro_tut_ImageView);
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					showIntro(1, null);
				}
			};
			imageView.setOnClickListener(listener);
			introView.setOnClickListener(listener);
		} else if (state == 1) {
			ImageView imageView = (ImageView) findViewById(R.id.intro_tut_ImageView);
			// Reuses the introView added in state 0, so state 1 must follow state 0.
			imageView.setImageResource(R.drawable.introscreen_poke);
			OnClickListener listener = new OnClickListener() {
				public void onClick(View v) {
					showIntro(2, null);
				}
			};
			imageView.setOnClickListener(listener);
			introView.setOnClickListener(listener);
		} else if (state == 2) {
			Log.d("ARLayer", "addContentView(countDown...");
			introView.setVisibility(View.GONE);
			
			// Media is initialised before every level start, here and in the state 3 tap handler.
			Media.init(this, true);
			
			gameFrame.start(levels.get(levelIndex));
		} else if (state == 3) {
			// level is over            
			final LinearLayout introArea = (LinearLayout) findViewById(R.id.intro_area);
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Guard against a tap left over from play dismissing the summary within 250
					// ms.
					if (System.currentTimeMillis() - showIntroTime > 250) {
						
						betweenView.setVisibility(View.INVISIBLE);
						Media.init(GameActivity.this, true);
						// levelIndex is read when the tap happens, after the increment below.
						// Example: when level 0 ends, setLevel and the texts use level 0,
						// levelIndex becomes 1, and the tap starts levels.get(1).
						gameFrame.start(levels.get(levelIndex));
					}
				}
			};
			betweenView.setOnClickListener(listener);
			introArea.setOnClickListener(listener);
			
			gameFrame.setLevel(levels.get(levelIndex));
			
			// The run counts as perfect only when the frame reports zero missed words.
			boolean perfect = true;
			if (gameFrame.getLevelMissedWords() != 0) {
				perfect = false;
			}
			assignIntroTexts(levels.get(levelIndex), gameFrame.getScore(), perfect, 
								achievements);
			// show intro between Levels
			betweenView.setVisibility(View.VISIBLE);

			levelIndex++;
		}
	}

	/**
	 * Builds the entry screen but leaves it invisible; onGameFinished makes it visible after this
	 * returns. The name field is pre-filled with the last name used.
	 */
	void showHighscoreInput(boolean gameFinished) {
		showIntroTime = System.currentTimeMillis();
		
		highscoreView = getLayoutInflater().inflate(R.layout.highscore_input, null);
		addContentView(highscoreView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		highscoreView.setVisibility(View.INVISIBLE);
		
		TextView highscoreTitle = (TextView)findViewById(R.id.highscore_input_title);
		if (gameFinished) {
			highscoreTitle.setText("Great - You finished all Level!");
		} else {
			highscoreTitle.setText("You got a High Score!");
		}
		
		EditText highscoreName = (EditText)findViewById(R.id.highscoreName);
		highscoreName.setText(new LocalHighscore(this).lastName(this), TextView.BufferType.EDITABLE);
		
		Button highscoreCancel = (Button)findViewById(R.id.highscoreCancel);
		highscoreCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (System.currentTimeMillis() - showIntroTime > 250) {
					finish();
					// open highscore screen
					Intent i = new Intent(GameActivity.this, HighscoreActivity.class);	
					startActivity(i);
				}
			}
		});
		
		Button highscoreSubmit = (Button)findViewById(R.id.highscoreSubmit);
		highscoreSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (System.currentTimeMillis() - showIntroTime > 250) {
					EditText highscoreName = (EditText)findViewById(R.id.highscoreName);
					// An empty name skips both score posts, but the activity still finishes and
					// opens the high-score screen.
					if (highscoreName != null && highscoreName.getText() != null && !highscoreName.getText().toString().equals("")) {
						
						String name = highscoreName.getText().toString();
						// Names are cut to 10 characters, then & and ? become spaces and commas
						// become periods; "Ann & Bob, the?" becomes "Ann   Bob.".
						if (name.length() > 10) {
							name = name.substring(0, 10);
						}
						name = name.replace('&', ' ').replace(',', '.').replace('?', ' ');
						
						// post global score
						final String inName = name;
						final int inScore = gameFrame.getScore();
						// The server post runs on its own thread so the click handler returns at
						// once, and any failure is ignored.
						new Thread() {
							public void run() {
								try {
									ServerAdapter.postScore(inName, inScore);
								} catch (Exception e) {
									// ignore
								}
							};
						}.start();
						
						HighscoreEntry score = new HighscoreEntry(gameFrame.getScore(), name);
						
						LocalHighscore locHigh = new LocalHighscore(GameActivity.this);
						
						// The local list changes only if the score still qualifies.
						if (locHigh.isHighscore(GameActivity.this, gameFrame.getScore())) {
							locHigh.addHighscore(GameActivity.this, score);
						}
					}
					finish();
					// open highscore screen
					Intent i = new Intent(GameActivity.this, HighscoreActivity.class);	
					startActivity(i);
				}
			}
		});
		
		
		Button highscoreTweet = (Button)findViewById(R.id.highscoreTweet);
		if (TwitStart.isTwitterAvailable(this)) {
			highscoreTweet.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (System.currentTimeMillis() - showIntroTime > 250) {
						int intScore = gameFrame.getScore();
						String score;
						if (intScore >= 1000) {
							// Adds a thousands separator with a zero-padded remainder: 12345 gives
							// "12.345" and 1005 gives "1.005"; scores below 1000 stay as plain
							// numbers.
							score = (intScore / 1000)+"."+String.format(Locale.US, "%03d", intScore % 1000);
						} else {
							score = ""+intScore;
						}
						TwitStart.startTwitter(GameActivity.this, "Just got a high score in #TypeIt for Android with "+score+" points http://tiny.cc/TypeIt");
					}
				}
			});
		} else {
			// Without the tweet option, the same button opens a text share chooser; its tap guard
			// is 50 ms instead of 250.
			highscoreTweet.setBackgroundResource(R.drawable.button_share);
			highscoreTweet.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (System.currentTimeMillis() - showIntroTime > 50) {
						int intScore = gameFrame.getScore();
						String score;
						if (intScore >= 1000) {
							score = (intScore / 1000)+"."+String.format(Locale.US, "%03d", intScore % 1000);
						} else {
							score = ""+intScore;
						}
				        Intent intent = new Intent(Intent.ACTION_SEND);
				        intent.setType("text/plain");
				        intent.putExtra(Intent.EXTRA_SUBJECT, "Got a high score in TypeIt!");
				        intent.putExtra(Intent.EXTRA_TEXT, "Just got a high score in TypeIt for Android with "+score+" points http://tiny.cc/TypeIt");
				        startActivity(Intent.createChooser(intent, "Share..."));
					}
				}
			});
		}
	}

	/**
	 * Shown at once, unlike the high-score entry view; its only button closes the game and opens
	 * the high-score screen.
	 */
	void showNoHighscore() {
		View noHighscoreView = getLayoutInflater().inflate(R.layout.no_highscore, null);
		addContentView(noHighscoreView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		noHighscoreView.setVisibility(View.VISIBLE);
		
		Button damnButton = (Button)findViewById(R.id.no_highscore_button);
		// The touch listener swaps between the normal and pressed button images.
		damnButton.setOnTouchListener(new ButtonOnTouchListener(R.drawable.button_damn, R.drawable.button_damn_down));
		damnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {											
				finish();
				// open highscore screen
				Intent i = new Intent(GameActivity.this, HighscoreActivity.class);	
				startActivity(i);
			}
		});
	}


	/**
	 * levelIndex still points at the level that just ended. Achievements are granted only for
	 * completed, uninterrupted levels, and each is stored only when its status actually changes.
	 */
	public void onGameFinished(int judge, Achievements achievements, boolean interrupted) {
		// check achievements
		if (!interrupted) {
			Achievement novice = achievements.getAchievement(Achievements.ACH_NOVICE);
			if (novice.status != novice.goal) {
				achievements.setAchievement(Achievements.ACH_NOVICE, novice.goal);
				achievements.store(this);
			}
			
			// Completing the last level grants ACH_FIRE_STAR; otherwise the background of the next
			// level picks the achievement, so the order of createLevel matters.
			if (levelIndex+1 == levels.size()) {
				Achievement fireStar = achievements.getAchievement(Achievements.ACH_FIRE_STAR);
				if (fireStar.status != fireStar.goal) {
					achievements.setAchievement(Achievements.ACH_FIRE_STAR, fireStar.goal);
					achievements.store(this);
				}
			} else {
				if (levels.get(levelIndex+1).levelBackground == Level.BACKGROUND_FIRE) {
					Achievement aqua = achievements.getAchievement(Achievements.ACH_AQUARIUS);
					if (aqua.status != aqua.goal) {
						achievements.setAchievement(Achievements.ACH_AQUARIUS, aqua.goal);
						achievements.store(this);
					}
				} else if (levels.get(levelIndex+1).levelBackground == Level.BACKGROUND_WATER) {
					Achievement star = achievements.getAchievement(Achievements.ACH_STAR_SHERIFF);
					if (star.status != star.goal) {
						achievements.setAchievement(Achievements.ACH_STAR_SHERIFF, star.goal);
						achievements.store(this);
					}
				}
			}
		}
		
		// Play goes on only if the level was not interrupted and another level follows; quitting
		// or finishing the last level leads to the score check.
		if (!interrupted && levelIndex+1 < levels.size()) {
			showIntro(3, achievements);
		} else {
			if (new LocalHighscore(this).isHighscore(this, gameFrame.getScore())) {
				// Game over... 
				if (judge >= levels.get(levelIndex).minHits) {
					if (levelIndex+1 == levels.size())
						showHighscoreInput(true);
					else
						showHighscoreInput(false);
				} else {
					showHighscoreInput(false);
				}
				
				highscoreView.setVisibility(View.VISIBLE);
			} else {
				showNoHighscore();
			}
		}
	}
	
	@Override
	public void onPause() {
		// Tells the frame that play left the screen whenever the activity pauses.
		if (gameFrame != null)
			gameFrame.gameExited();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Builds the 15 levels in play order: four with the stars background, five with water, then
	 * six with fire. onGameFinished relies on this order for achievements and treats the last
	 * entry as the end of the game.
	 */
	ArrayList<Level> createLevel() {
		ArrayList<Level> ret = new ArrayList<Level>();
		
		ret.add(new Level(6, Level.BACKGROUND_STARS, 1, 4, 3000, 2000, 100, 2, 1,
				TestText.TEST_TEXT));
		ret.add(new Level(10, Level.BACKGROUND_STARS, 2, 5, 3000, 1500, 100, 3, 2,
				TestText.TEST_TEXT));
		ret.add(new Level(14, Level.BACKGROUND_STARS, 1, 1, 2000, 1000, 120, 1, 3,
				TestText.SINGLE_CHAR));

		ret.add(new Level(12, Level.BACKGROUND_STARS, 1, 7, 3000, 1000, 100, 4, 4,
				TestText.TEST_TEXT));

		ret.add(new Level(16, Level.BACKGROUND_WATER, 1, 1, 1300, 1000, 110, 1, 5, 
				TestText.SINGLE_CHAR));
		ret.add(new Level(16, Level.BACKGROUND_WATER, 2, 2, 1300, 1000, 110, 1, 6,
				TestText.TWO_CHARS));
		ret.add(new Level(14, Level.BACKGROUND_WATER, 3, 3, 1100, 1000, 120, 1, 7,
				TestText.THREE_CHARS));
		ret.add(new Level(14, Level.BACKGROUND_WATER, 2, 2, 1300, 1000, 120, 2, 8, 
				TestText.TWO_RANDOM_CHARS));
		ret.add(new Level(14, Level.BACKGROUND_WATER, 3, 3, 1300, 1000, 110, 2, 9, 
				TestText.THREE_RANDOM_CHARS));
		ret.add(new Level(40, Level.BACKGROUND_FIRE, 1, 1, 3000, 1000, 40, 1, 10,  
				TestText.SINGLE_CHAR));
		ret.add(new Level(40, Level.BACKGROUND_FIRE, 1, 1, 3000, 1000, 40, 4, 11, 
				TestText.SINGLE_CHAR));
		ret.add(new Level(40, Level.BACKGROUND_FIRE, 2, 2, 3000, 1000, 30, 4, 12, 
				TestText.TWO_RANDOM_CHARS));
		ret.add(new Level(40, Level.BACKGROUND_FIRE, 3, 3, 3000, 1000, 50, 4, 13, 
				TestText.THREE_CHARS));
		ret.add(new Level(60, Level.BACKGROUND_FIRE, 1, 1, 3000, 1000, 25, 6, 14, 
				TestText.SINGLE_CHAR));
		ret.add(new Level(60, Level.BACKGROUND_FIRE, 1, 7, 3000, 1000, 15, 6, 15, 
				TestText.TEST_TEXT));
		
		return ret;
	}
	/**
	 * Fills the summary view: the title depends on perfect, and the body lists the points, strokes
	 * per minute and the achievements just collected.
	 */
	protected void assignIntroTexts(Level level, int judge, boolean perfect, 
			Achievements achievements) {
		TextView introTitle = (TextView) findViewById(R.id.intro_title);
		if (perfect)
			introTitle.setText("Perfect Run!");
		else
			introTitle.setText("Almost perfect!");
		
		String text = "\n";
		text += judge+" points\n";
		text += gameFrame.getStrokesPerMinute()+" strokes/min\n";
		
		text += "\n";

		int achiCollectedCount = achievements.justCollectedCount();
		// With no new achievements only the score lines show; with more than 3 only their count is
		// shown; with 1 to 3, each one flagged justCollected is named.
		if (achiCollectedCount == 0) {
			text = text.toString();
		} else if (achiCollectedCount > 3) {
			text = text + achiCollectedCount + " achievements collected";
		} else {
			text += "You became a \n";
			for(int i=0; i<achievements.achies.length; i++) {
				if (achievements.achies[i].justCollected) {
					text += "*"+achievements.achies[i].name+"*\n";
				}
			}
		}
		TextView introText = (TextView) findViewById(R.id.intro_text);
		introText.setText(text);
	}

}
