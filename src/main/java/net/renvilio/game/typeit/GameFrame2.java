package net.renvilio.game.typeit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.renvilio.effects.NativeWrapper;

public class GameFrame2 extends SurfaceView implements SurfaceHolder.Callback, GameFrameInterface {

	private static final int MAX_ERRORS = 3;
	
	/** static counter to create a new id for each target **/
	private static int targetIdCounter = 0;

	/**
	 * class to store the target
	 * 
	 */
	class Target {
		/** id of the target **/
		int id;
		/** x position **/
		int x;
		/** y position **/
		int y;
		/** time duration **/
		int duration;
		/** text to type **/
		String text;
		/** time when the target was created **/
		long start;
		/** time when the target was destroyed by completing the current text **/
		long hitTime;
		/** constant value for running **/
		public static final int RUNNING = 0;
		/** constant value for completed **/
		public static final int HIT = 1;
		/** status of the target **/
		int status;

		/**
		 * Constructor to create a target (gets a unique id)
		 */
		Target() {
			// Ids come from one static counter shared by every GameFrame2 instance, so they stay
			// unique across levels and frames in this process but restart from zero when the
			// process starts again.
			id = targetIdCounter++;
		}

		/**
		 * Checks if a target is hit.
		 * 
		 * @param x
		 *            X-coordiante of the tapped point
		 * @param y
		 *            Y-coordinate of the tapped point
		 * @return return true if the target was hit, otherwise false
		 */
		boolean hit(final int x, final int y) {
			// Squared distance from the tap to the centre; it is compared against a squared value
			// so no square root is needed.
			final int dist = (this.x - x) * (this.x - x) + (this.y - y)
					* (this.y - y);
			// The threshold is INNER_RADIUS * RADIUS, which lies between the squared inner and
			// outer radius. A tap counts if it falls within about sqrt(55*70), roughly 62 unscaled
			// pixels, of the centre.
			return dist < INNER_RADIUS * RADIUS;
		}

		/**
		 * Checks if two targets overlap.
		 * 
		 * @param target
		 *            Target to check with
		 * @return true if the two targets overlaping. False otherwise.
		 */
		boolean hit(final Target target) {
			// This uses the true distance, unlike the tap test, because it is compared with a sum
			// of two radii.
			final float dist = FloatMath.sqrt((this.x - target.x)
					* (this.x - target.x) + (this.y - target.y)
					* (this.y - target.y));
			// Two targets overlap when their centres are no further apart than INNER_RADIUS +
			// RADIUS, so only an outer ring may overlap another target's inner circle. Touching at
			// exactly that distance still counts as an overlap.
			return !(dist > INNER_RADIUS + RADIUS);
		}

		/**
		 * Returns true if this target overlaps any target in the list. An empty list gives false.
		 * Called before this target is added, so it is never compared with itself.
		 */
		boolean hit(final ArrayList<Target> targets) {
			for (int i = 0; i < targets.size(); i++) {
				if (hit(targets.get(i)))
					return true;
			}
			return false;
		}
	}

	/**
	 * Holds a score popup: position, start time, display text and numeric value.
	 */
	class Scored {
		int x;
		int y;
		long start;
		String score;
		int intScore;
	}

	/** vibrate the device on errors */
	private boolean vibrate = true;

	/** the volume of the backround music **/
	private float musicVolume = 100.0f;
	/** the volume of the game effects **/
	private float effectVolume = 100.0f;
	/** internal counter to select the effect which gets played **/
	private int effectCounter = 0;

	/**
	 * The keyboard height is subtracted from the canvas height in several places to find the free
	 * area above the keyboard. It is 0 until the view has been laid out.
	 */
	private KeyboardView myKeyboardView;

	/** outer radius of target **/
	private int RADIUS = 70;

	/** inner radius of target **/
	private float INNER_RADIUS = 55;

	/** width of the userfields **/
	private float TEXT_BOX_LEFT = 300;

	/** height of the userfields **/
	private int TEXT_BOX_HEIGHT = 65;

	/** stores the current level **/
	private Level level;

	/** with of canvas **/
	private int canvasWidth = -1;
	/** height of canvas **/
	private int canvasHeight = -1;

	/** flag to notice if game is running **/
	private boolean gameRunning = false;

	/** request a stop on the game loop **/
	private volatile boolean threadRunning = false;

	/** flag to notice if screen should flash **/
	private boolean damn = false;

	/** paint for the score text **/
	private Paint scoreTextPaint;

	/** paint for the background of the text input **/
	private Paint whitePaint = new Paint();

	/** storage place of Bitmaps of the stars in decreasing sizes **/
	Bitmap[] stars = new Bitmap[14];

	/**
	 * Create the game frame
	 * 
	 * @param activity
	 *            The current activity - needed for initialisation
	 * @param level
	 *            Current level - needed because the level specifies the
	 *            background image
	 * @param finishedCallback
	 *            callback which is called if the game is completed
	 */
	public GameFrame2(Activity activity, Level level,
			GameFinishedCallback finishedCallback) {
		// The fields below depend on activity. It must be assigned before initPaints, initKeyboard
		// and initBackground, which all read it.
		super(activity);

		this.activity = activity;
		this.level = level;

		// get the preferences from the settings menu
		getPrefs(activity);

		// event for "rotate display" on the screen
		oriListener = new OrientationEventListener(activity) {

			@Override
			public void onOrientationChanged(int orientation) {
				// Stores the raw device angle. It is only written to the level log and does not
				// change the layout.
				GameFrame2.this.orientation = orientation;

			}
		};

		// activate the display rotation and accelerometer
		oriListener.enable();
		sensorListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			public void onSensorChanged(SensorEvent event) {
				// The values are cloned because the sensor framework may reuse the event's array
				// after this callback returns.
				accelerometer = event.values.clone();
			}
		};

		SensorManager sensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Registers with at most the first accelerometer. surfaceDestroyed unregisters with the
		// same bound.
		for (int i = 0; i < Math.min(sensors.size(), 1); i++) {
			sensorManager.registerListener(sensorListener, sensors.get(i),
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		this.finishedCallback = finishedCallback;

		// Register our interest in hearing about changes to our surface
		surfaceHolder = getHolder();
		// surfaceCreated and surfaceDestroyed start and stop the game loop thread.
		surfaceHolder.addCallback(this);

		// Create the vibrator
		vibrator = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);

		// Paints must be set up before the keyboard and background, because they size from the
		// scaled fields set here.
		initPaints();

		prepareStars();

		Log.d("GameFrame", "init stuff");

		// The keyboard must exist before initBackground, which reads its height.
		initKeyboard(activity);

		initBackground(activity);
	}

	/**
	 * Initalise the paints frame work.
	 */
	private void initPaints() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The scale comes from the screen diagonal in pixels divided by the reference value
		// 932.95. For an 800x480 display the diagonal is about 932.95, giving a scale of 1.0.
		scaleFactor = FloatMath.sqrt(metrics.widthPixels
				* metrics.widthPixels + metrics.heightPixels
				* metrics.heightPixels);
		scaleFactor = scaleFactor / 932.95f;
		Log.e("GameFrame", "scaleFactor " + scaleFactor);

		// Every SCALED_n starts at its unscaled pixel value. It is multiplied here exactly once,
		// so calling initPaints again would scale a second time.
		SCALED_3 = SCALED_3 * scaleFactor;
		SCALED_4 = SCALED_4 * scaleFactor;
		SCALED_5 = SCALED_5 * scaleFactor;
		SCALED_10 = SCALED_10 * scaleFactor;
		SCALED_15 = SCALED_15 * scaleFactor;
		SCALED_20 = SCALED_20 * scaleFactor;
		SCALED_30 = SCALED_30 * scaleFactor;
		SCALED_35 = SCALED_35 * scaleFactor;
		// RADIUS is an int and is rounded, while INNER_RADIUS stays a float. A large scale can
		// make RADIUS round past INNER_RADIUS * scale.
		RADIUS = Math.round(RADIUS * scaleFactor);
		INNER_RADIUS = INNER_RADIUS * scaleFactor;

		TEXT_BOX_LEFT = TEXT_BOX_LEFT * scaleFactor;
		TEXT_BOX_HEIGHT = Math.round(TEXT_BOX_HEIGHT * scaleFactor);

		targetTextPaint.setColor(Color.BLACK);
		targetTextPaint.setTextSize(SCALED_30);
		targetTextPaint.setTextAlign(Paint.Align.CENTER);

		whiteTransparentPaint.setColor(Color.argb(128, 255, 255, 255));
		usersTextPaint.setColor(Color.BLACK);
		usersTextPaint.setTextAlign(Paint.Align.LEFT);
		usersTextPaint.setTextSize(SCALED_35);
		// Copies usersTextPaint so the score text shares its settings, then overrides alignment
		// and typeface. It must come after usersTextPaint is configured.
		scoreTextPaint = new Paint(usersTextPaint);
		scoreTextPaint.setColor(Color.BLACK);
		scoreTextPaint.setTextAlign(Paint.Align.RIGHT);
		scoreTextPaint.setTextSize(SCALED_35);
		scoreTextPaint.setTypeface(Typeface.MONOSPACE);

		orangeBorderPaint.setColor(Color.rgb(255, 165, 0));

		// light blue background for hits
		orangeBorderPaint.setStyle(Paint.Style.STROKE);
		orangeBorderPaint.setStrokeWidth(SCALED_3);
		blueTransparentPaint.setColor(Color.argb(128, 196, 196, 255));
		whitePaint.setColor(Color.WHITE);

		// The background bitmap is copied every frame; dither, anti-aliasing and filtering are
		// turned off for that draw.
		waterPaint.setDither(false);
		waterPaint.setAntiAlias(false);
		waterPaint.setFilterBitmap(false);

		targetOutlinePaint.setColor(Color.BLACK);
		targetOutlinePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Initialise the keyboard to control the game.
	 * 
	 * @param activity
	 *            Activity which uses the keyboard.
	 */
	void initKeyboard(Activity activity) {
		Log.e("GameFrame", "initKeyboard");

		// Create a keyboard with the keys provided in the kbd_qwerty xml
		// file matching the orientation setting.
		Keyboard myLatinKeyboard;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(activity.getBaseContext());
		// The keyboard layout is chosen from the orientation preference, defaulting to portrait.
		// Any value other than "portrait" selects the landscape layout.
		if (settings.getString("orientationPref", "portrait").equals("portrait"))
			myLatinKeyboard = new Keyboard(activity, R.xml.kbd_qwerty,
					R.id.mode_webentry);
		else
			myLatinKeyboard = new Keyboard(activity,
					R.xml.kbd_qwerty_landscape, R.id.mode_webentry);
		// Create the keyboard view.
		myKeyboardView = new KeyboardView(activity, null);

		// Apply the keyboard to the keyboard view.
		myKeyboardView.setKeyboard(myLatinKeyboard);

		// Disables long-press on the keyboard view.
		myKeyboardView.setLongClickable(false);

		// Create the layout parameters for the keyboard and canvas view. In
		// this case
		// the keyboard is placed at the bottom.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// Create a linear layout which holds the keyboard at the bottom
		LinearLayout ll = new LinearLayout(activity);
		// Both views get fill-parent parameters. The second content view is stacked on top of the
		// game surface, with its child kept at the bottom by gravity.
		ll.addView(myKeyboardView, layout);
		ll.setGravity(Gravity.BOTTOM);

		// Add the canvas view to the activity.
		activity.setContentView(this, layout);

		// Add the linear layout which holds the keyboard to the activity.
		activity.addContentView(ll, layout);

		// enable the keyboard
		myKeyboardView.setEnabled(true);

		// Show a popup when a key is pressed
		myKeyboardView.setPreviewEnabled(true);

		// set the listener for key presses
		myKeyboardView
				.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
					public void swipeUp() {
					}

					public void swipeRight() {
					}

					public void swipeLeft() {
					}

					public void swipeDown() {
					}

					public void onText(CharSequence text) {
					}

					public void onRelease(int primaryCode) {
					}

					public void onPress(int primaryCode) {
					}

					// Only onKey is handled; the other keyboard callbacks are left empty.
					public void onKey(int primaryCode, int[] keyCodes) {
						keyPressed(primaryCode, keyCodes);
					}
				});
	}

	/**
	 * Called when the user hits a key on the on-screen keyboard. If the user
	 * hits enter or space this routine checks if the text in the input fields
	 * matches one of the targets. If the user hits a normal key this routine
	 * adds this key to the text in the input fields.
	 * 
	 * 
	 * @param primaryCode
	 *            Key code which is pressed by the user. If it is -5 he hit
	 *            back space. If it is 32 or 10 he hit space resp. enter
	 *            otherwise it is the code of the char he hit.
	 * @param keyCodes
	 *            Code which characters he hit - unused
	 */
	synchronized void keyPressed(int primaryCode, int[] keyCodes) {
		// Synchronized with updateField, so targets and currentText are not changed while a frame
		// is being updated.
		Log.d("Keyboard", "size " + myKeyboardView.getWidth() + "/"
				+ myKeyboardView.getHeight());

		// the user entered backspace
		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			// check if there is a character we can delete
			if (this.currentText.length() > 0) {
				// Backspace on empty text changes nothing and is not counted, but it is still
				// logged.
				this.currentText = this.currentText.substring(0,
						this.currentText.length() - 1);
				levelBackspace++;
			}
			LevelLog.log(LevelLog.DELETE_EVENT, this.currentText, orientation);
		} else if (primaryCode == 10 || primaryCode == 32) {
			// user hit the enter or space key
			// assume that the user missed
			// the current word
			boolean found = false;

			// get the current system time - all strokes must end at one time
			final long now = System.currentTimeMillis();

			// Only the first running target whose text matches is hit, because of the break below.
			// Targets that are already hit are skipped.
			for (int i = 0; i < targets.size(); i++) {
				// check if the current text is a running target
				if (targets.get(i).status == Target.RUNNING
						&& currentText.equals(targets.get(i).text)) {
					// set the status to "hit" to draw the target green.
					targets.get(i).status = Target.HIT;
					found = true;
					Target t = targets.get(i);
					// On a hit the remaining lifetime shrinks to one third. The start time is
					// moved so the elapsed fraction stays the same: with duration 3000, start 1000
					// and now 2500, this gives duration 1000 and start 2000, so the ring stays 50%
					// used.
					t.duration /= 3;
					t.start = now - (now - t.start) / 3;
					t.hitTime = now;

					if (currentText.length() == 5)
						this.level5Chars++;
					else if (currentText.length() == 6)
						this.level6Chars++;
					else if (currentText.length() == 7)
						this.level7Chars++;

					// Adds the remaining time on the shortened clock, in milliseconds, to the
					// bonus total.
					this.levelBonusTime += t.duration - (now - t.start);

					this.score += 1300;
					this.levelScore += 1300;

					// The +1 counts the space or enter key that submitted the word toward the
					// typing speed.
					levelCompletedChars += t.text.length() + 1;

					LevelLog.log(LevelLog.RETURN_EVENT, LevelLog.RETURN_HIT, t.id, orientation);

					// play the next effect in turn
					Media.effect[effectCounter % Media.effect.length]
							.setVolume(effectVolume, effectVolume);
					// Effects play in rotation, so each hit uses a different MediaPlayer and rapid
					// hits do not cut each other off.
					Media.effect[effectCounter % Media.effect.length].start();
					effectCounter++;

					break;
				}
			}
			// A wrong word flashes the screen, vibrates and plays a sound, but it does not add to
			// levelMissedWords. Only expired targets count toward MAX_ERRORS.
			if (found == false) {
				LevelLog.log(LevelLog.RETURN_EVENT, LevelLog.RETURN_MISS, orientation);

				// flash screen
				damn = true;

				// vibrate the device if preference is enabled
				if (vibrate)
					vibrator.vibrate(100);

				// play critical effect
				try {
					// Errors from the media player are swallowed so a sound problem cannot break
					// input handling.
					Media.criticalEffect.setVolume(effectVolume, effectVolume);
					Media.criticalEffect.start();
				} catch (Exception e) {
				}
			}

			// a new try --> reset field
			currentText = "";
			// After space or enter the input is always cleared, whether or not a target was hit.
			return;
		} else {
			// the user hit a "normal" key
			char key = (char) primaryCode;

			// add the new key to the current text
			currentText += key;

			// if the current path is to long delete the first character
			if (currentText.length() > level.maxChars) {
				// When the input is longer than level.maxChars, the oldest character is dropped,
				// so the field works like a sliding window.
				currentText = currentText.substring(1);
			}
			LevelLog.log(LevelLog.KEY_EVENT, key, currentText, orientation);

		}
	}

	/**
	 * Preferences for the game.
	 * 
	 * */
	private void getPrefs(Activity activity) {
		// Volumes are stored as 0 to 100 and mapped to the 0.0 to 1.0 range MediaPlayer expects,
		// so 100 becomes 1.0.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(activity.getBaseContext());
		vibrate = settings.getBoolean("vibrate", true);
		musicVolume = settings.getInt("musicVolume", 100) * 0.01f;
		effectVolume = settings.getInt("effectVolume", 100) * 0.01f;

	}

	private int levelCreatedTargets = 0;
	private int levelCompletedChars = 0;

	private boolean levelPermanentTicker = true;

	/**
	 * Draw the background image (fire, water or stars)
	 * 
	 * @param canvas
	 *            The canvas we have to draw on in this method
	 * @param time
	 *            The time elapsed since the last frame.
	 */
	protected void drawBackground(Canvas canvas, long time) {
		// check if the star background is selected
		if (level.levelBackground == Level.BACKGROUND_STARS) {
			// draw the star background
			starBackground.draw(canvas);
		} else {
			// Elapsed time is accumulated so the effect advances one step per 30 ms. The remainder
			// carries over to the next frame instead of being lost.
			backgroundTime += time;

			// fact is the factor we need here to draw the background without
			// drawing it behind the keyboard
			float fact = (float) (canvasHeight - myKeyboardView.getHeight())
					/ canvasHeight;

			// check if levels background is water
			if (level.levelBackground == Level.BACKGROUND_WATER) {
				// we refresh the background every 30ms
				if (backgroundTime > 30) {
					// While playing, only the rows above the keyboard are computed; the +1 covers
					// rounding. When the game is not running, the full height is computed.
					if (gameRunning) {
						NativeWrapper.water(waterTexture, water,
								waterBitmap.getWidth(),
								Math.round(waterBitmap.getHeight() * fact + 1));
					} else
						NativeWrapper.water(waterTexture, water,
								waterBitmap.getWidth(), waterBitmap.getHeight());
					// At most one simulation step runs per frame. If frames are slower than 30 ms,
					// backgroundTime keeps growing and each later frame still steps only once.
					backgroundTime -= 30;
				}
			} else if (level.levelBackground == Level.BACKGROUND_FIRE) {
				// check if levels background is fire
				if (backgroundTime > 30) {
					if (gameRunning) {
						NativeWrapper.fire(waterTexture, water, waterBitmap
								.getWidth(), Math.round(waterBitmap.getHeight()
								* fact + 1));
					} else
						NativeWrapper.fire(waterTexture, water, waterBitmap
								.getWidth(), waterBitmap.getHeight());
					backgroundTime -= 30;
				}
			}

			// The buffer must be rewound before copying, because the native step or the previous
			// copy left its position at the end.
			water.rewind();
			// now draw the water/fire on the screen
			waterBitmap.copyPixelsFromBuffer(water);
			if (gameRunning) {
				waterRect.set(0, 0, waterBitmap.getWidth(), Math
						.round(waterBitmap.getHeight() * fact + 1));
				// The destination is cropped with the same fraction as the source, so the visible
				// part is not stretched behind the keyboard.
				canRect.set(0, 0, canvasWidth, Math.round(canvasHeight * fact
						+ 1));
			} else {
				waterRect.set(0, 0, waterBitmap.getWidth(), waterBitmap
						.getHeight());
				canRect.set(0, 0, canvasWidth, canvasHeight);
			}
			canvas.drawBitmap(waterBitmap, waterRect, canRect, waterPaint);
		}
	}

	/**
	 * Runs once per frame on the game loop thread. It counts time-outs, removes expired targets,
	 * switches the ticker sound, spawns targets and detects the end of the level.
	 */
	private synchronized void updateField(long now) {
		// check if the maximal number of bad events is reached
		if (levelMissedWords >= MAX_ERRORS) {
			// The game does not return here, so the rest of this frame's update still runs.
			// gameEnded only acts the first time because it checks gameRunning.
			levelEnd = now;
			gameEnded(true);
		}

		// init counter variables - not running target, run a ticker
		int activeTargets = 0;
		boolean tickerStillRunning = false;

		// check all targets
		for (int i = 0; i < targets.size(); i++) {
			Target t = targets.get(i);

			// check if we have hit tragets
			if (t.status == Target.HIT) {
				tickerStillRunning = true;
				if (levelEnds) {
					// The level is over - points are still added
					this.score += Math.round((now - t.hitTime) / 75);
					this.levelScore += Math.round((now - t.hitTime) / 75);
				} else {
					// The level is running - add points to level and total
					// score
					this.score += Math.round((now - t.hitTime) / 75);
					this.levelScore += Math.round((now - t.hitTime) / 75);
				}
			}

			// check if still running target is made out of time
			if (t.start + t.duration < now) {

				// check if the target expired without being hit
				if (t.status != Target.HIT) {
					// counts as error
					damn = true;
					levelMissedWords++;

					// vibrate the phone if wanted
					if (vibrate)
						vibrator.vibrate(100);

					// play a critical sound if already loaded
					if (Media.criticalEffect != null) {
						// play the critical sound
						Media.criticalEffect
								.setVolume(effectVolume, effectVolume);
						Media.criticalEffect.start();
					}
					LevelLog.log(LevelLog.WORD_MISSED, t.id);

				} else {
					// target was not missed
					levelCompletedTargets++;

				}
				// we are going to remove the target
				levelPlayedTargets++;

				// removing the target from arraylist
				targets.remove(i);
				// Steps the index back because remove shifts the following targets down one place.
				i--;
			} else if (t.status != Target.HIT) {
				// count the targets which are still running
				activeTargets++;
			}
		}

		// check if we had to change the ticker
		if (tickerRunning && !tickerStillRunning) {
			// levelPermanentTicker is cleared if the ticker ever stops before the level ends.
			// Keeping it set earns bonus 4.
			Media.ticker.pause();
			if (!levelEnds)
				levelPermanentTicker = false;
		} else if (!tickerRunning && tickerStillRunning) {
			Media.ticker.setVolume(effectVolume, effectVolume);
			Media.ticker.setLooping(true);
			Media.ticker.start();
		}
		tickerRunning = tickerStillRunning;

		// check if the player completed the level
		if (levelCompletedTargets < level.minHits) {
			// level not completed
			if (activeTargets == 0 || targets.size() < level.maxTargets) {
				// we have no more targets or the user has to few
				// create new target
				generateTargets(1);
			}
		} else {
			// The player completes the level
			if (targets.size() == 0)
				// game ends if all targets are finished
				gameEnded(false);
			// The level ends once: hit targets have their remaining time halved, and the start
			// time moves halfway toward now, so they clear sooner.
			if (!levelEnds) {
				// mark the level as ending
				levelEnds = true;
				// levelEnd is set here, or where the game ends through errors; the speed checks in
				// gameEnded rest on it.
				levelEnd = now;

				// shorten the remaining time of the hit targets

				for (int i = 0; i < targets.size(); i++) {
					Target t = targets.get(i);

					if (t.status == Target.HIT) {
						t.duration = t.duration / 2;
						t.start = t.start + (now - t.start) / 2;
						t.hitTime = now;
					}
				}
			}
		}

	}

	/**
	 * The gameRunning check makes this run at most once per level, even though updateField may
	 * call it on several frames.
	 */
	protected void gameEnded(boolean interrupted) {
		if (gameRunning) {
			gameRunning = false;
			Achievements achievements = new Achievements(activity);
			achievements.addToAchievement(Achievements.ACH_SPELL_CHECKER, levelCompletedTargets);
			achievements.addToAchievement(Achievements.ACH_ENDURER, levelPlayedTargets);
			achievements.addToAchievement(Achievements.ACH_SCORER, levelScore);
			achievements.addToAchievement(Achievements.ACH_BONUS_MASTER, levelBonusTime);
			achievements.addToAchievement(Achievements.ACH_FIVE_LETTER, level5Chars);
			achievements.addToAchievement(Achievements.ACH_SIX_LETTER, level6Chars);
			achievements.addToAchievement(Achievements.ACH_SEVEN_LETTER, level7Chars);
			achievements.addToAchievement(Achievements.ACH_ELAPSER, levelMissedWords);
			achievements.addToAchievement(Achievements.ACH_ERASER, levelBackspace);
			achievements.store(activity);

			if (levelMissedWords == 0)
				bonuses.setBonus(Bonuses.BON_PERFECT, true);

			final long levelDuration = levelEnd - levelStart;
			// Typing speed in characters per minute over the level: 600 characters in 240000 ms
			// gives 150. A zero duration divides by zero as a float, giving Infinity or NaN, and
			// rounds to Integer.MAX_VALUE or 0.
			int charsPerMinute = Math
					.round((float) (levelCompletedChars * 60000)
							/ levelDuration);

			if (charsPerMinute > 100)
				bonuses.setBonus(Bonuses.BON_SPEEDY_100, true);

			if (charsPerMinute > 125)
				bonuses.setBonus(Bonuses.BON_SPEEDY_125, true);

			if (charsPerMinute > 150)
				bonuses.setBonus(Bonuses.BON_SPEEDY_150, true);

			if (levelPermanentTicker)
				bonuses.setBonus(Bonuses.BON_PERMA_TICKER, true);

			// check if the game is not completed
			if (levelMissedWords >= MAX_ERRORS) {
				LevelLog.log(LevelLog.LEVEL_END, level.levelIndex, LevelLog.LEVEL_LOST, score);
			} else {
				LevelLog.log(LevelLog.LEVEL_END, level.levelIndex, LevelLog.LEVEL_WON, score);
			}
			LevelLog.storeAndReset(activity);

			mediaPlayer.pause();
			Media.ticker.pause();

			// The keyboard view may only be changed on the UI thread; this method runs on the game
			// loop thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					myKeyboardView.setVisibility(View.GONE);
					finishedCallback.onGameFinished(0, achievements,
							interrupted);
				}
			});
		}
	}

	private void drawTextfield(long now, Canvas canvas) {

		// draw the fields for the text input
		final float fracTargetsFinished = Math.min(1.0f,
				(1.0f / level.minHits) * levelCompletedTargets);

		// the text field is located right above the keyboard
		int bottom = canvasHeight - myKeyboardView.getHeight();

		// user text field is scaled according to the game progress
		canvas.drawRect(0, bottom - TEXT_BOX_HEIGHT, TEXT_BOX_LEFT
				* fracTargetsFinished, bottom, blueTransparentPaint);
		canvas.drawRect(TEXT_BOX_LEFT * fracTargetsFinished, bottom
				- TEXT_BOX_HEIGHT, TEXT_BOX_LEFT, bottom,
				whiteTransparentPaint);

		// draw the field to show the current target text
		canvas.drawRect(TEXT_BOX_LEFT, bottom - TEXT_BOX_HEIGHT, canvasWidth,
				bottom, whiteTransparentPaint);

		// draw the white background for the actual text input
		textRect.set(TEXT_BOX_LEFT, bottom - TEXT_BOX_HEIGHT + SCALED_4,
				canvasWidth - SCALED_4, bottom - SCALED_4);
		canvas.drawRect(textRect, whitePaint);

		// draw a orange rectangle around the current text input
		canvas.drawRoundRect(textRect, SCALED_4, SCALED_4, orangeBorderPaint);

		// draw the human readable text "Score"
		canvas.drawText("Score ", SCALED_5, bottom - SCALED_20, usersTextPaint);

		// draw the human readable text with the score
		canvas.drawText("" + score, TEXT_BOX_LEFT - SCALED_10, bottom
				- SCALED_20, scoreTextPaint);

		// draw the current input by the user
		canvas.drawText(currentText, TEXT_BOX_LEFT + SCALED_5, bottom
				- SCALED_20, usersTextPaint);

		// draw the cursor in the text field
		long phase = (now % 1000);
		try {
			if (phase < 500) {

				if (currentText.length() > 0) {
					usersTextPaint.getTextBounds(currentText, 0, currentText
							.length(), textBounds);
					canvas
							.drawLine(TEXT_BOX_LEFT + SCALED_10
									+ textBounds.right, bottom
									- TEXT_BOX_HEIGHT + SCALED_15,
									TEXT_BOX_LEFT + SCALED_10 + textBounds.right,
									bottom - SCALED_15, usersTextPaint);
				} else
					canvas.drawLine(TEXT_BOX_LEFT + SCALED_10 + 0, bottom
							- TEXT_BOX_HEIGHT + SCALED_15, TEXT_BOX_LEFT
							+ SCALED_10 + 0, bottom - SCALED_15,
							usersTextPaint);
			}
		} catch (Exception e) {
		}

	}

	private void drawFrame(Canvas canvas) {
		canvasHeight = canvas.getHeight();
		canvasWidth = canvas.getWidth();

		final long now = System.currentTimeMillis();
		// The first frame only records the time and draws nothing, so the first background step
		// does not get a huge delta.
		if (lastUpdate == 0)
			// initialise the last update
			lastUpdate = now;
		else {
			final int time = (int) (now - lastUpdate);
			lastUpdate = now;

			drawBackground(canvas, time);

			if (gameRunning) {

				updateField(now);

				drawTextfield(now, canvas);

				// The flash lasts exactly one frame. It is drawn over the text field and under the
				// targets.
				if (damn) {
					canvas.drawColor(Color.WHITE);
				}
				damn = false;
				for (int i = 0; i < targets.size(); i++) {
					drawTarget(targets.get(i), now, canvas);
				}
			}
		}
	}

	private boolean wordInGame(String word) {
		for (int i = 0; i < targets.size(); i++) {
			if (word.equals(targets.get(i).text))
				return true;
		}
		return false;
	}

	private void drawTarget(Target t, final long now, Canvas canvas) {
		// the time the target is alive
		final long time = now - t.start;

		// calculate the angle of the arch of the target outer ring
		final int startArc = Math.round(((float) time / t.duration) * 36) * 10;

		// if arc angle is 360 draw nothing
		if (startArc >= 360)
			return;

		// set the rect pos and size of the target ar of target
		targetArcRect.set(t.x - RADIUS, t.y - RADIUS, t.x + RADIUS, t.y
				+ RADIUS);

		// draw the outer ring of target
		for (int i = startArc; i < 360; i += 10) {
			// The colour fades from green to red as the angle grows. The -90 offset starts the
			// segments at 12 o'clock.
			targetPaint
					.setColor(Color.rgb(i * 255 / 360,
							(360 - i) * 255 / 360, 0));
			canvas.drawArc(targetArcRect, i - 90, 10.0f, true, targetPaint);
			canvas.drawArc(targetArcRect, i - 90, 10.0f, true, targetOutlinePaint);
		}

		// draw the inner ring of the target
		if (t.status == Target.HIT)
			targetPaint.setColor(Color.GREEN);
		else
			targetPaint.setColor(Color.WHITE);

		canvas.drawCircle(t.x, t.y, INNER_RADIUS, targetPaint);
		canvas.drawCircle(t.x, t.y, INNER_RADIUS, targetOutlinePaint);

		// draw the charachters of the target in the inner ring of the target
		canvas.drawText(t.text, t.x, t.y + SCALED_5, targetTextPaint);
	}

	private void generateTargets(int count) {

		// Targets are placed only above the text box and keyboard. If this area is not taller than
		// two radii, nextInt throws on a non-positive bound.
		int bottom = canvasHeight - (myKeyboardView.getHeight() + TEXT_BOX_HEIGHT);
		// number of targets actually added
		int created = 0;
		// create the requested number of targets
		for (int i = 0; i < count; i++) {
			int tries = 0;

			Target t = new Target();

			// create two random coordinates to place the target

			t.x = randi.nextInt(canvasWidth - (RADIUS << 1)) + RADIUS;
			t.y = randi.nextInt(bottom - (RADIUS << 1)) + RADIUS;

			// do not create overlaying targets
			while (t.hit(targets) && tries++ < 10) {
				t.x = randi.nextInt(canvasWidth - (RADIUS << 1)) + RADIUS;
				t.y = randi.nextInt(bottom - (RADIUS << 1)) + RADIUS;
			}

			// this while is unbroken after 10 tries - to much targets
			if (tries >= 10)
				break;

			// gets a random text from our level text
			t.text = level.testText[randi.nextInt(level.testText.length)]
					.toLowerCase();

			// do not create targets with too long texts
			// new targets text
			// - are not longer than the maxChars
			// - are not shoter than minChars
			// - or the new target text is not unique
			tries = 0;
			// The first pass also requires a word that is not already on screen. All three checks
			// are bounded by tries.
			while (tries < 100 && (t.text.length() > level.maxChars
					|| (t.text.length() < level.minChars) || wordInGame(t.text))) {
				t.text = level.testText[randi.nextInt(level.testText.length)]
						.toLowerCase();
				tries++;
			}
			// Fallback pass that accepts duplicate words, again limited to 100 tries.
			if (tries >= 100) {
				tries = 0;
				while (tries < 100 && (t.text.length() > level.maxChars
						|| t.text.length() < level.minChars)) {
					t.text = level.testText[randi
							.nextInt(level.testText.length)].toLowerCase();
					tries++;
				}
			}
			if (tries >= 100) {
				// no more texts to display --> break
				break;
			}

			// calculates the time which will be displayed on the circle
			t.duration = level.initCharDuration * (t.text.length() + 1)
					+ level.initAddDuration - level.speedFactor
					* levelCreatedTargets;

			// adding the target into our target list
			targets.add(t);

			levelCreatedTargets++;
			created++;
		}

		// start the timer of the new targets
		final long now = System.currentTimeMillis();
		// The start time is set only after every placement attempt, so the time spent on retries
		// is not charged to the new targets.
		for (int i = targets.size() - created; i < targets.size(); i++) {
			Target t = targets.get(i);
			t.start = now;
			LevelLog.log(LevelLog.WORD_APPEARS, t.id, t.text, t.duration, t.x, t.y);
		}
	}

	protected void prepareStars() {
		Path transformed = new Path();
		Matrix m = new Matrix();
		Paint starPaint = new Paint();

		for (int i = 0; i < stars.length; i++) {
			// Sizes run from 128 pixels down to 24 in steps of 8. Alpha grows with size:
			// 128*256/160 = 204.
			int size = 8 * (16 - i);
			stars[i] = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas can = new Canvas(stars[i]);
			float scale = size / 100.0f;
			m.reset();
			m.postScale(scale, scale);
			// The star path is centred on the origin, so it is scaled first and then moved to the
			// bitmap centre.
			star.transform(m, transformed);
			transformed.offset(0.5f * stars[i].getWidth(), 0.5f * stars[i]
					.getHeight());
			starPaint.setColor(Color.argb((size * 256) / 160, 255, 255, 0));
			can.drawPath(transformed, starPaint);
		}
	}

	private Path buildStarPath(float scale) {
		Path path = new Path();

		// five pointed star in a 100x100 box, moved to be centred on the origin
		float upperY = 38.0f * scale;
		float topY = 0f * scale;

		float lowerY = 62.0f * scale;
		float bottomY = 99.0f * scale;

		float innerBottomY = 75.0f * scale;

		float centerX = 50.0f * scale;

		float upperRightX = 62.0f * scale;
		float rightX = 99.0f * scale;
		float lowerRightX = 71.0f * scale;
		float bottomRightX = 82.0f * scale;
		float bottomLeftX = 18.0f * scale;
		float lowerLeftX = 28.0f * scale;
		float leftX = 0.0f * scale;
		float upperLeftX = 38.0f * scale;

		path.moveTo(centerX, topY);
		path.lineTo(upperRightX, upperY);
		path.lineTo(rightX, upperY);
		path.lineTo(lowerRightX, lowerY);
		path.lineTo(bottomRightX, bottomY);
		path.lineTo(centerX, innerBottomY);
		path.lineTo(bottomLeftX, bottomY);
		path.lineTo(lowerLeftX, lowerY);
		path.lineTo(leftX, upperY);
		path.lineTo(upperLeftX, upperY);
		path.moveTo(centerX, topY);

		// Moves the 100x100 star so it is centred on the origin, which is what prepareStars relies
		// on.
		path.offset(-50.0f * scale, -50.0f * scale);

		return path;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceHolder = holder;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (this) {
			// A new loop thread is started each time a surface is created. surfaceDestroyed stops
			// it through threadRunning.
			threadRunning = true;
			gameLoop = new Thread() {
				public void run() {
					int canvasNull = 0;
					while (threadRunning) {
						Canvas c = null;
						try {
							c = surfaceHolder.lockCanvas();
							if (c != null) {
								drawFrame(c);
								canvasNull = 0;
							} else {
								canvasNull++;
								// give up after too many null canvases
								if (canvasNull >= 5) {
									canvasNull = 0;
									throw new Error("canvasNull>=5");
								}
								sleep(25);
							}
						} catch (Throwable t) {
							StringBuilder sb = new StringBuilder();
							sb.append(Logger.ERROR).append('|');
							sb.append("GameFrame").append(
									'|');
							sb.append(Logger.VERSION).append('|');
							sb.append(t.getClass().getName()).append('|');
							if (t.getMessage() != null)
								sb.append(t.getMessage()).append('|');
							StackTraceElement[] st = t.getStackTrace();
							if (st != null && st.length != 0)
								for (int i = 0; i < st.length; i++)
									sb.append(st[i].toString()).append('|');
							Logger.getInstance().submitString(activity,
									sb.toString());
						} finally {
							// A canvas is only posted if it was locked, even when the frame threw.
							if (c != null)
								surfaceHolder.unlockCanvasAndPost(c);
						}
					}
				}
			};
			gameLoop.start();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// we lost the surface (back to main menue)
		if (gameRunning) {
			LevelLog.log(LevelLog.LEVEL_END, level.levelIndex, LevelLog.LEVEL_STOPPED, score);
			LevelLog.storeAndReset(activity);
		}

		boolean retry = true;
		synchronized (this) {
			threadRunning = false;
		}

		// Retries until join returns without being interrupted. join waits at most 500 ms, so
		// the thread may still be running afterwards. It waits outside the lock, which the loop's
		// frame may need.
		while (retry) {
			try {
				SensorManager sensorManager = (SensorManager) activity
						.getSystemService(Context.SENSOR_SERVICE);
				List<Sensor> sensors = sensorManager
						.getSensorList(Sensor.TYPE_ACCELEROMETER);
				for (int i = 0; i < Math.min(sensors.size(), 1); i++) {
					sensorManager.unregisterListener(sensorListener,
							sensors.get(i));
				}
				oriListener.disable();
				gameLoop.join(500);
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	// a valid holder for the surface (we need to lock the image and stuff)
	private SurfaceHolder surfaceHolder;
	private int orientation;
	private float SCALED_3 = 3;
	private float SCALED_4 = 4;
	private float SCALED_5 = 5;
	private float SCALED_10 = 10;
	private float SCALED_15 = 15;
	private float SCALED_20 = 20;
	private float SCALED_30 = 30;
	private float SCALED_35 = 35;

	private boolean levelEnds = false;
	private Vibrator vibrator;
	private ByteBuffer waterTexture;
	private ByteBuffer water;
	private Bitmap waterBitmap;

	/**
	 * Built during field initialisation, before the constructor body calls prepareStars, which
	 * reads it.
	 */
	private Path star = buildStarPath(1.0f);
	private Rect waterRect = new Rect();
	private Rect canRect = new Rect();
	private Paint waterPaint = new Paint();
	private long backgroundTime = 0;

	private long levelStart;

	private long levelEnd;
	private long lastUpdate = 0;
	Bonuses bonuses;

	private Paint targetTextPaint = new Paint();
	private Paint whiteTransparentPaint = new Paint();
	private Paint usersTextPaint = new Paint();
	private Paint orangeBorderPaint = new Paint();
	private Paint blueTransparentPaint = new Paint();
	private Rect textBounds = new Rect();
	private RectF textRect = new RectF();

	private Paint targetPaint = new Paint();
	private Paint targetOutlinePaint = new Paint();
	private RectF targetArcRect = new RectF();
	private float scaleFactor = 1.0f;

	private ArrayList<Target> targets = new ArrayList<Target>();

	// text for the field
	private String currentText = "";

	/** score of the player */
	int score = 0;
	private int levelScore = 0;
	/** number of targets completed in the level */
	private int levelCompletedTargets = 0;
	private int levelPlayedTargets = 0;
	private int levelBonusTime = 0;
	private int level5Chars = 0;
	private int level6Chars = 0;
	private int level7Chars = 0;
	int levelMissedWords = 0;
	private int levelBackspace = 0;

	private static boolean shotted = false;

	private Activity activity;

	/** handler to run code on the ui thread **/
	private Handler uiHandler;

	/** thread to create and draw the game **/
	private Thread gameLoop;

	private static Random randi = new Random();

	/** called when the player has solved a level **/
	private GameFinishedCallback finishedCallback;

	/** latest values of the accelerometer **/
	float[] accelerometer = new float[3];

	/** listener for the accelerometer **/
	private SensorEventListener sensorListener;

	private StarBackground starBackground;

	private OrientationEventListener oriListener;

	
	private MediaPlayer mediaPlayer;
	
	/** flag to notice if the ticker music is running **/
	private boolean tickerRunning = false;

	/**
	 * uiHandler is created here, so start must be called on the UI thread, before gameEnded can
	 * post to it.
	 */
	public void start(Level l) {
		uiHandler = new Handler();
		this.levelMissedWords = 0;
		this.damn = false;

		// setLevel chooses mediaPlayer, so it must come before the playback calls below.
		this.setLevel(l);
		getPrefs(activity);

		mediaPlayer.setLooping(true);

		mediaPlayer.setVolume(musicVolume, musicVolume);

		mediaPlayer.start();

		// Set the keyboard and canvas visible
		myKeyboardView.setVisibility(View.VISIBLE);
		levelCompletedTargets = 0;
		// gameRunning is set before the level counters are reset, so the loop thread may run one
		// update with the previous level's counters.
		gameRunning = true;

		levelStart = System.currentTimeMillis();
		levelScore = 0;
		levelCompletedTargets = 0;
		levelPlayedTargets = 0;
		levelBonusTime = 0;
		level5Chars = 0;
		level6Chars = 0;
		level7Chars = 0;
		levelMissedWords = 0;
		levelBackspace = 0;
		levelEnds = false;
		levelCompletedChars = 0;
		levelCreatedTargets = 0;

		levelPermanentTicker = true;

		bonuses = new Bonuses();

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(activity.getBaseContext());
		String orientation = settings.getString("orientationPref", "portrait");
		LevelLog.levelStart(level.levelIndex);
		Config config = Config.getInstance(getContext());
		LevelLog.log(LevelLog.EXP_CONFIG, config.shiftLabels, config.shiftTouch, config.showDots);
		LevelLog.log(LevelLog.KEYBOARD_SIZE, myKeyboardView.getWidth(), myKeyboardView.getHeight(),
				canvasWidth, canvasHeight, orientation);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.canvasWidth = w;
		canvasHeight = h;
	}

	@Override
	public int getStrokesPerMinute() {
		// Same formula as in gameEnded. It is only meaningful after levelEnd has been set for the
		// current level.
		final long levelDuration = levelEnd - levelStart;
		int charsPerMinute = Math.round((float) (levelCompletedChars * 60000)
				/ levelDuration);
		return charsPerMinute;
	}

	@Override
	public int getScore() {
		return score;
	}

	@Override
	public int getLevelMissedWords() {
		return levelMissedWords;
	}

	@Override
	public void gameExited() {
		try {
			if (mediaPlayer != null)
				mediaPlayer.pause();
			Media.ticker.pause();
		} catch (Exception e) {
		}
	}

	@Override
	public void setLevel(Level l) {
		this.level = l;

		// background 1 is fire, 2 is stars, 0 is water
		if (level.levelBackground == Level.BACKGROUND_FIRE)
			mediaPlayer = Media.musicStory3;
		if (level.levelBackground == Level.BACKGROUND_STARS)
			mediaPlayer = Media.musicStory1;
		if (level.levelBackground == Level.BACKGROUND_WATER)
			mediaPlayer = Media.musicStory2;
	}

	void initBackground(Activity context) {
		
		BitmapFactory.Options opts565 = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel, which is why both buffers are width * height * 2 bytes.
		// The native effects read and write this format.
		opts565.inPreferredConfig = Bitmap.Config.RGB_565;
		opts565.inDither = false;

		waterBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.water, opts565);
		waterTexture = ByteBuffer.allocateDirect(waterBitmap.getWidth()
				* waterBitmap.getHeight() * 2);
		waterBitmap.copyPixelsToBuffer(waterTexture);
		// Rewound so the native code reads from the first pixel.
		waterTexture.rewind();

		water = ByteBuffer.allocateDirect(waterBitmap.getWidth()
				* waterBitmap.getHeight() * 2);
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The star area excludes the keyboard height, which the keyboard knows before its view is
		// laid out.
		starBackground = new StarBackground(context, false, false, true,   metrics.widthPixels,
				metrics.heightPixels - myKeyboardView.getKeyboard().getHeight(), Color.rgb(0, 0, 0),
				Color.rgb(10, 21, 107), 0);
		starBackground.setSpeed(0.25f);
		
	}
}
