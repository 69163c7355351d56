/*
 * Runs one level of a typing game on a SurfaceView. Words appear in rings that count down, and the
 * player types them on an on-screen keyboard that lies over the lower part of the surface. A
 * background thread started in surfaceCreated locks the canvas, draws the background, then calls
 * updateField to expire, score and spawn targets, then draws the text field and the targets.
 * Keyboard callbacks feed keyPressed, which edits currentText or, on Enter or space, turns a
 * running target with equal text into a hit. The loop thread and the keyboard callbacks share
 * targets, currentText and the counters through methods synchronized on this instance. start
 * resets the per-level counters and creates the Handler that gameEnded later uses to hand the
 * result back to the calling thread.
 */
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
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.android.inputmethod.latin.LatinKeyboard;
import com.android.inputmethod.latin.LatinKeyboardView;
import com.android.inputmethod.latin.Shifter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.renvilio.effects.NativeWrapper;

/**
 * Both draws and takes input. It registers itself as its own surface callback, so the render
 * thread lives only from surfaceCreated until surfaceDestroyed.
 */
public class GameFrame extends SurfaceView implements SurfaceHolder.Callback,GameFrameInterface {
	
	
	/**
	 * Ratio of the screen diagonal to 932.95 px, set once in initPaints. Every sized value below
	 * is multiplied by it.
	 */
	private float scaleFactor=1;
	/**
	 * Base pixel sizes for a scale factor of 1. initPaints multiplies each one exactly once, so
	 * calling it again would scale them twice.
	 */
	private float SCALED_3=3f;
	private float SCALED_4=4f;
	private float SCALED_5=5f;
	private float SCALED_10=10f;
	private float SCALED_15=15f;
	private float SCALED_20=20f;
	private float SCALED_30=30f;
	private float SCALED_35=35f;
	/**
	 * Outer radius of a target's countdown ring. INNER_RADIUS is the word disc drawn inside it.
	 */
	private int RADIUS=70;
	private float INNER_RADIUS=55f;
	/**
	 * Horizontal start of the typing box. The score and the progress bar fill the space to its
	 * left.
	 */
	private float TEXT_BOX_LEFT=300;
	private int TEXT_BOX_HEIGHT=65;
	/**
	 * Stay -1 until onSizeChanged or the first frame sets them.
	 */
	private int canvasWidth=-1;
	private int canvasHeight=-1;
	private boolean gameRunning=false;
	/**
	 * Millisecond timestamps. levelEnd is set when the last required hit lands or when the level
	 * is lost, and both feed the chars-per-minute figure.
	 */
	private long levelStart;
	private long levelEnd;
	/**
	 * Milliseconds not yet used by the water or fire effect, which advances one step per 30 ms.
	 */
	private long backgroundTime=0;
	/**
	 * Zero means no frame has run yet, so the first frame only records the time.
	 */
	private long lastUpdate=0;
	/**
	 * Set by a miss. The next frame paints the screen white once and then clears the flag.
	 */
	private boolean damn=false;
	/**
	 * Never reset in start, so it adds up across levels; levelScore is the per-level share.
	 */
	int score=0;
	private int levelScore=0;
	private int levelCompletedTargets=0;
	private int levelPlayedTargets=0;
	private int levelBonusTime=0;
	private int level5Chars=0;
	private int level6Chars=0;
	private int level7Chars=0;
	int levelMissedWords=0;
	private int levelBackspace=0;
	private boolean levelEnds=false;
	private int levelCreatedTargets=0;
	private int levelCompletedChars=0;
	/**
	 * Stays true unless the ticker sound stops before the level starts ending. gameEnded turns it
	 * into a bonus.
	 */
	private boolean levelPermanentTicker=true;
	static private Random randi=new Random();
	
	Bonuses bonuses;
	static private boolean shotted=false;
	/**
	 * Words that expire unhit count toward this limit. A wrong Enter flashes and buzzes but does
	 * not count.
	 */
	private final static int MAX_ERRORS=3;

	

	private LatinKeyboardView myKeyboardView;

	private StarBackground starBackground;


	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) { 
		canvasWidth=w;
		canvasHeight=h;
	}
	private SurfaceHolder surfaceHolder;
	/**
	 * Volatile so the loop thread sees the clear written by surfaceDestroyed.
	 */
	private volatile boolean threadRunning=false;
	private Thread gameLoop;
	private Activity activity;
	private Level level;
	private GameFinishedCallback finishedCallback;
	private Handler uiHandler;
	/**
	 * Field initializers run before the constructor body, so the path already exists when
	 * prepareStars uses it.
	 */
	private Path star=buildStarPath(1);
	/**
	 * Source pixels of the effect in RGB_565, two bytes per pixel. The native effect writes into
	 * water, which is copied into waterBitmap every frame.
	 */
	private ByteBuffer waterTexture;
	private Rect waterRect=new Rect();
	private Rect canRect=new Rect();
	private Paint waterPaint=new Paint();
	private Bitmap waterBitmap;
	private ByteBuffer water;
	/**
	 * Live targets, in creation order. They are added and removed only inside updateField.
	 */
	private ArrayList<Target> targets=new ArrayList<Target>();
	private Paint targetTextPaint=new Paint();
	private Paint whiteTransparentPaint=new Paint();
	private Paint usersTextPaint=new Paint();
	/**
	 * Copies usersTextPaint while that paint is still unconfigured. Its own settings are made in
	 * initPaints.
	 */
	private Paint scoreTextPaint=new Paint(usersTextPaint);
	private Paint orangeBorderPaint=new Paint();
	private Paint blueTransparentPaint=new Paint();
	private Paint whitePaint=new Paint();
	private Rect textBounds=new Rect();
	private RectF textRect=new RectF();
	private Paint targetPaint=new Paint();
	private Paint targetOutlinePaint=new Paint();
	private RectF targetArcRect=new RectF();
	/**
	 * What the player has typed so far. It is cut to level.maxChars by dropping the oldest
	 * character.
	 */
	private String currentText="";
	/**
	 * Sums of orientation-sensor values and the number of events since the last key. keyPressed
	 * swaps them out under accSynchro and logs them.
	 */
	float[] oriVals=new float[3];
	int oriValsCount=0;
	Object accSynchro=new Object();
	private boolean vibrate=true;
	private Vibrator vibrator;
	/**
	 * The default is replaced in the constructor by getPrefs with a 0 to 1 fraction.
	 */
	private float effectVolume=100f;
	/**
	 * Cycles through Media.effect, so hits close together use different players. For example, with
	 * three players the fifth hit (counter 4) uses index 1.
	 */
	private int effectCounter=0;
	private float musicVolume=100f;
	/**
	 * Whether the looping ticker was running after the previous updateField.
	 */
	private boolean tickerRunning=false;
	private SensorEventListener sensorListener;
	private MediaPlayer mediaPlayer;
	/**
	 * Filled by prepareStars with stars from 128 px down to 24 px.
	 */
	Bitmap stars[]=new Bitmap[14];
		
	/**
	 * The order matters: initPaints needs the activity field, and initBackground reads the
	 * keyboard height, so initKeyboard must run first.
	 */
	public GameFrame(Activity activity,Level level,GameFinishedCallback finishedCallback) {
		super(activity);
		/* Initialize the sensors */
		DataCollector.getInstance().initSensors(activity);
		this.activity=activity;
		this.level=level;
		getPrefs(activity);
		this.finishedCallback=finishedCallback;
		surfaceHolder=getHolder();
		surfaceHolder.addCallback(this);
		
		vibrator=(Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		initPaints();
		prepareStars();
		initKeyboard(activity);
		initBackground(activity);
	}

	private void initPaints() {
		DisplayMetrics metrics=new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Scale all sizes relative to a reference screen diagonal
		scaleFactor=FloatMath.sqrt(metrics.widthPixels*metrics.widthPixels+
				metrics.heightPixels*metrics.heightPixels);
		// For example, 480x800 has a diagonal of about 932.95, giving factor 1; 720x1280 has about
		// 1468.6, giving about 1.57, so RADIUS 70 becomes 110.
		scaleFactor=scaleFactor/932.95f;
		SCALED_3=SCALED_3*scaleFactor;
		SCALED_4=SCALED_4*scaleFactor;
		SCALED_5=SCALED_5*scaleFactor;
		SCALED_10=SCALED_10*scaleFactor;
		SCALED_15=SCALED_15*scaleFactor;
		SCALED_20=SCALED_20*scaleFactor;
		SCALED_30=SCALED_30*scaleFactor;
		SCALED_35=SCALED_35*scaleFactor;
		// Rounded to int because these feed integer coordinates and Random bounds in
		// generateTargets.
		RADIUS=Math.round(RADIUS*scaleFactor);
		INNER_RADIUS=INNER_RADIUS*scaleFactor;
		TEXT_BOX_LEFT=TEXT_BOX_LEFT*scaleFactor;
		TEXT_BOX_HEIGHT=Math.round(TEXT_BOX_HEIGHT*scaleFactor);
		targetTextPaint.setColor(Color.BLACK);
		targetTextPaint.setTextSize(SCALED_30);
		targetTextPaint.setTextAlign(Paint.Align.CENTER);
		whiteTransparentPaint.setColor(Color.argb(128,255,255,255));
		usersTextPaint.setColor(Color.BLACK);
		usersTextPaint.setTextAlign(Paint.Align.LEFT);
		usersTextPaint.setTextSize(SCALED_35);
		scoreTextPaint.setColor(Color.BLACK);
		scoreTextPaint.setTextAlign(Paint.Align.RIGHT);
		scoreTextPaint.setTextSize(SCALED_35);
		scoreTextPaint.setTypeface(Typeface.MONOSPACE);
		orangeBorderPaint.setColor(Color.rgb(255,165,0));
		orangeBorderPaint.setStyle(Paint.Style.STROKE);
		orangeBorderPaint.setStrokeWidth(SCALED_3);
		blueTransparentPaint.setColor(Color.argb(128, 196, 196, 255));
		whitePaint.setColor(Color.WHITE);
		waterPaint.setDither(false);
		waterPaint.setAntiAlias(false);
		waterPaint.setFilterBitmap(false);
		targetOutlinePaint.setColor(Color.BLACK);
		targetOutlinePaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Any orientationPref other than "portrait" selects the landscape layout. The surface becomes
	 * the content view and the keyboard is laid over it at the bottom, which is why drawing code
	 * subtracts the keyboard height.
	 */
	void initKeyboard(Activity activity) {
		LatinKeyboard myLatinKeyboard;
		if(PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).getString("orientationPref", "portrait").equals("portrait")) {
			myLatinKeyboard=new LatinKeyboard(activity,R.xml.kbd_qwerty,R.id.mode_webentry);
		}
		else {
			myLatinKeyboard=new LatinKeyboard(activity,R.xml.kbd_qwerty_landscape,R.id.mode_webentry);
		}
		myKeyboardView = new LatinKeyboardView(activity,null);
	    myKeyboardView.setKeyboard(myLatinKeyboard);
	    myKeyboardView.setLongClickable(false);
	    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
	    		LinearLayout.LayoutParams.FILL_PARENT);
	    LinearLayout ll=new LinearLayout(activity);
	    ll.addView(myKeyboardView, layout);
	    ll.setGravity(Gravity.BOTTOM);
	    activity.setContentView(this,layout);
	    activity.addContentView(ll, layout);
	    myKeyboardView.setEnabled(true);
        myKeyboardView.setPreviewEnabled(true);
	    // Only onPress and onKey do anything: onPress gives haptic feedback, onKey drives the
	    // game.
	    myKeyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
			
			@Override
			public void swipeUp() {}
			
			@Override
			public void swipeRight() {}
			
			@Override
			public void swipeLeft() {}
			
			@Override
			public void swipeDown() {}
			
			@Override
			public void onText(CharSequence text) {}
			
			@Override
			public void onRelease(int primaryCode) {}
			
			@Override
			public void onPress(int primaryCode) {
				keyPressedForFeedback(primaryCode);
			}
			
			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				GameFrame.this.keyPressed(primaryCode, keyCodes);
			}
		});
	}

	/**
	 * Predicts whether a key would be correct, for vibration only, without changing any game
	 * state. Delete always counts as correct. Enter (10) and space (32) are correct when
	 * currentText equals a running target. Any other key is correct when some target of any status
	 * has that character at the position it would fill. For example, with "ca" typed, 't' matches
	 * "cat" at index 2. Only that one position is compared, not the whole prefix.
	 */
	synchronized void keyPressedForFeedback(int primaryCode) {
		Config config=Config.getInstance(activity);
		boolean found=false;
		if (primaryCode==Keyboard.KEYCODE_DELETE) {
			found=true;
		} else if (primaryCode==10 || primaryCode==32) {
			for(int i=0;i<targets.size();i++) {
				if(targets.get(i).status==Target.RUNNING) {
					if(currentText.equals(targets.get(i).text)) {
						found=true;
					}
				}
			}
		} else {
			char key=(char)primaryCode;
			String locCurrentText=currentText+key;
			if(locCurrentText.length()>level.maxChars) {
				locCurrentText=locCurrentText.substring(1);
			}
			int currentIndex=locCurrentText.length()-1;
			for(int i=0;i<targets.size();i++) {
				if(targets.get(i).text.length()>currentIndex) {
					if (targets.get(i).text.charAt(currentIndex)==key) {
						found=true;
					}
				}
			}
		}
		// ON always vibrates, RIGHT only on a correct key, WRONG only on a wrong one, NONE never.
		// The flag makes it ignore the system haptic setting.
		if (config.keyVib!=Config.KEY_VIB_NONE&&(config.keyVib==Config.KEY_VIB_ON||(config.keyVib==Config.KEY_VIB_RIGHT&&found)||(config.keyVib==Config.KEY_VIB_WRONG&&!found))) {
			performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
	}
	/**
	 * Synchronized with updateField, so a commit cannot interleave with expiry or scoring on the
	 * loop thread.
	 */
	synchronized void keyPressed(int primaryCode,int[] keyCodes) {
		if (primaryCode==Keyboard.KEYCODE_DELETE) {
			if (currentText.length()>0) {
				currentText=currentText.substring(0,currentText.length()-1);
				levelBackspace++;
			}
			LevelLog.log(LevelLog.DELETE_EVENT,currentText);
		} else if(primaryCode==10||primaryCode==32) {
			long now=System.currentTimeMillis();
			boolean found=false;
			// The break means only the first matching running target is hit, even if two show the
			// same word.
			for (int i=0;i<targets.size();i++) {
				if(targets.get(i).status==Target.RUNNING) {
					if(currentText.equals(targets.get(i).text)) {
						Target t=targets.get(i);
						found=true;
						t.status=Target.HIT;
						// Shortens the remaining countdown threefold but keeps the elapsed
						// fraction. With start 0, now 900 and duration 3000, the result is
						// duration 1000 and start 600: 30% in both cases.
						t.duration/=3;
						t.start=now-(now-t.start)/3;
						t.hitTime=now;
						if (currentText.length()==5) {
							level5Chars++;
						} else if (currentText.length()==6) {
							level6Chars++;
						} else if (currentText.length()==7) {
							level7Chars++;
						}
						// Bonus is the remaining time on the shortened ring: 1000 - 300 = 700 ms
						// in the example above.
						levelBonusTime+=t.duration-(now-t.start);
						score+=1300;
						levelScore+=1300;
						// The +1 counts the committing key as a typed character.
						levelCompletedChars+=t.text.length()+1;
						LevelLog.log(LevelLog.RETURN_EVENT, LevelLog.RETURN_HIT, t.id);
						Media.effect[effectCounter%Media.effect.length].setVolume(effectVolume, effectVolume);
						Media.effect[effectCounter%Media.effect.length].start();
						effectCounter++;
						break;
					}
				}
			}
			if (!found) {
				LevelLog.log(LevelLog.RETURN_EVENT, LevelLog.RETURN_MISS);
				damn=true;
				if (vibrate) {
					vibrator.vibrate(100);
					DataCollector.getInstance().setStatus(DataCollector.STATUS_VIBRATE);
				}
				try {
					Media.criticalEffect.setVolume(effectVolume, effectVolume);
					Media.criticalEffect.start();
				} catch (Exception e) {
					
				}
			}
			// Cleared on hit and on miss alike.
			currentText="";
		} else {
			// Any other code is cast to a character and appended. With maxChars 7, "abcdefg" plus
			// 'h' becomes "bcdefgh".
			char key=(char) primaryCode;
			currentText+=key;
			if(currentText.length()>level.maxChars) {
				currentText=currentText.substring(1);
			}
			LevelLog.log(LevelLog.KEY_EVENT,key,currentText);
			int currentIndex=currentText.length()-1;
			for(int i=0;i<targets.size();i++) {
				if(targets.get(i).text.length()>currentIndex) {
					if (targets.get(i).text.charAt(currentIndex)==key) {
					}
				}
			}
			Config.getInstance(activity);
		}
		// The sums are copied and reset under the lock, so each log line covers the sensor events
		// since the previous key.
		float[] myOri;
		int myOriCount;
		synchronized (accSynchro) {
			myOri=oriVals.clone();
			myOriCount=oriValsCount;
			oriVals=new float[3];
			oriValsCount=0;
		}
		LevelLog.log(LevelLog.ORIENTATION_VAL,myOri[0],myOri[1],myOri[2],myOriCount);
	}

	/**
	 * Volumes are stored as 0 to 100 and scaled to the 0 to 1 range that MediaPlayer.setVolume
	 * takes; 60 becomes 0.6.
	 */
	private void getPrefs(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		vibrate=prefs.getBoolean("vibrate", true);
		musicVolume=prefs.getInt("musicVolume", 100)*0.01f;
		effectVolume=prefs.getInt("effectVolume", 100)*0.01f;
	}

	/**
	 * RGB_565 gives two bytes per pixel, which matches the width*height*2 buffers. Dither is off
	 * so the pixels are copied as decoded.
	 */
	void initBackground(Activity context) {
		BitmapFactory.Options opts565=new BitmapFactory.Options();
		opts565.inPreferredConfig=Bitmap.Config.RGB_565;
		opts565.inDither=false;
		waterBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.water,opts565);
		waterTexture=ByteBuffer.allocateDirect(waterBitmap.getWidth()*waterBitmap.getHeight()*2);
		waterBitmap.copyPixelsToBuffer(waterTexture);
		// copyPixelsToBuffer advances the buffer position; rewinding returns it to 0 for the
		// native reader.
		waterTexture.rewind();
		water=ByteBuffer.allocateDirect(waterBitmap.getWidth()*waterBitmap.getHeight()*2);
		DisplayMetrics metrics=new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The star field covers the screen height minus the keyboard height, which the keyboard
		// knows before its view is laid out.
		starBackground=new StarBackground(context,false,false,true,metrics.widthPixels, metrics.heightPixels-myKeyboardView.getKeyboard().getHeight(),Color.rgb(0, 0, 0),Color.rgb(10,21,107),0);
		starBackground.setSpeed(0.25f);
	}

	/**
	 * Only keeps the newest holder for the loop thread.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceHolder=holder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each surface creation starts a fresh thread. threadRunning is set under the same lock
		// that surfaceDestroyed uses to clear it.
		synchronized (this) {
			threadRunning=true;
			gameLoop=new Thread() {
				public void run() {
					int canvasNull=0;
					// A null canvas is retried every 25 ms. Five in a row raise an Error that is
					// caught and logged like any other throwable, the count starts again, and the
					// loop keeps running until threadRunning is cleared.
					while(threadRunning) {
						Canvas c=null;
						try {
						    c=surfaceHolder.lockCanvas();
							if (c!=null) {
								
								drawFrame(c);
								canvasNull=0;
							}
							else {
								canvasNull++;
								if (canvasNull>=5) {
									canvasNull=0;
									throw new Error("canvasNull>=5");
								}
								Thread.sleep(25);
							}
						} catch(Throwable e){
							StringBuilder buffer=new StringBuilder();
							buffer.append(Logger.ERROR).append('|');
							buffer.append("GameFrame").append('|');
							buffer.append(Logger.VERSION).append('|');
							buffer.append(e.getClass().getName()).append('|');
							if (e.getMessage()!=null)
								buffer.append(e.getMessage()).append('|');
							StackTraceElement[] stackTraceElements=e.getStackTrace();
							if (stackTraceElements!=null&&stackTraceElements.length!=0) {
								for(int i=0;i<stackTraceElements.length;i++) {
									buffer.append(stackTraceElements[i].toString()).append('|');
								}
							}
							Logger.getInstance().submitString(activity,buffer.toString());
						} finally {
							// The canvas is unlocked and posted whenever it was locked, even if
							// drawFrame threw.
							if (c!=null) {
								surfaceHolder.unlockCanvasAndPost(c);
							}
						}
					}
				}
			};
			gameLoop.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// An interrupted level is logged as stopped and its log stored here. gameEnded is not
		// called.
		if (gameRunning) {
			LevelLog.log(LevelLog.LEVEL_END, level.levelIndex,LevelLog.LEVEL_STOPPED, score);
			LevelLog.storeAndReset(activity);
		}
		synchronized (this) {
			threadRunning=false;
		}
		boolean retry=true;
		// join is retried after an interrupt. A plain 500 ms timeout also ends the wait, even if
		// the thread is still alive. It runs outside the lock, which the loop's frame may need.
		while (retry) {
			try {
				gameLoop.join(500);
				retry=false;
			} catch (InterruptedException e) {

			}
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasWindowFocus) {
		// Only the first orientation sensor is used. The listener is removed on every focus change
		// and added back only on gain, so sums collect only while the window has focus.
		SensorManager sensorManager = (SensorManager) this.activity.getSystemService(Activity.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION); 
		for (int i = 0; i < Math.min(sensors.size(),1); i++) {
			sensorManager.unregisterListener(sensorListener,sensors.get(i));
		}
		if(sensorListener==null) {
			// Created once and reused across focus changes, so unregister and register refer to
			// the same object.
			sensorListener=new SensorEventListener() {
				
				@Override
				public void onSensorChanged(SensorEvent evt) {
					float myOri[]=evt.values.clone();
					oriVals[0]+=myOri[0];
					oriVals[1]+=myOri[1];
					oriVals[2]+=myOri[2];
					oriValsCount++;
				}
				
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					
				}
			};
		}
		if ( hasWindowFocus ) {
			for (int i = 0; i < Math.min(sensors.size(),1); i++) {
				sensorManager.registerListener(sensorListener,sensors.get(i), SensorManager.SENSOR_DELAY_UI); 
			}
		}
	}
	
	@Override
	public void setLevel(Level level) {
		this.level=level;
		if (this.level.levelBackground==Level.BACKGROUND_FIRE) {
			mediaPlayer=Media.musicStory3;
		}
		if (this.level.levelBackground==Level.BACKGROUND_STARS) {
			mediaPlayer=Media.musicStory1;
		}
		if (this.level.levelBackground==Level.BACKGROUND_WATER) {
			mediaPlayer=Media.musicStory2;
		}
	}
	
	@Override
	public void start(Level l) {
		// The Handler binds to the calling thread's looper. gameEnded posts the keyboard hide and
		// the finish callback to it.
		uiHandler=new Handler();
		DataCollector.getInstance().up(activity);
		DataCollector.getInstance().setStatus(DataCollector.STATUS_LEVEL);
		levelMissedWords=0;
		this.damn=false;
		setLevel(l);
		getPrefs(activity);
		mediaPlayer.setLooping(true);
		mediaPlayer.setVolume(musicVolume, musicVolume);
		mediaPlayer.start();
		myKeyboardView.setVisibility(View.VISIBLE);
		levelCompletedTargets=0;
		gameRunning=true;
		levelStart=System.currentTimeMillis();
		levelScore=0;
		levelCompletedTargets=0;
		levelPlayedTargets=0;
		levelBonusTime=0;
		level5Chars=0;
		level6Chars=0;
		level7Chars=0;
		levelMissedWords=0;
		levelBackspace=0;
		levelEnds=false;
		levelCreatedTargets=0;
		levelCompletedChars=0;
		levelPermanentTicker=true;
		bonuses=new Bonuses();
		/* Info logging */
		String orientationPref=PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).getString("orientationPref", "portrait");
		// Reads the keyboard and canvas sizes, so the values logged depend on layout having
		// happened before start.
		boolean shifterInited=Shifter.init(Build.MODEL,Build.DEVICE,myKeyboardView.getWidth(),myKeyboardView.getHeight(),canvasWidth,canvasHeight);
		LevelLog.levelStart(level.levelIndex);
		Config config=Config.getInstance(getContext());
		LevelLog.log(LevelLog.EXP_CONFIG,config.shiftLabels,config.shiftTouch,config.showDots);
		LevelLog.log(LevelLog.VIB_CONFIG,config.keyVib);
		LevelLog.log(LevelLog.KEYBOARD_SIZE,myKeyboardView.getWidth(),myKeyboardView.getHeight(),this.canvasWidth,this.canvasHeight,orientationPref);
		if (shifterInited) {
			LevelLog.log(LevelLog.SHIFT_POSSIBLE,"true",Shifter.shiftName,Shifter.shiftType,Shifter.shiftDefault);
		} else {
			LevelLog.log(LevelLog.SHIFT_POSSIBLE,"false",Shifter.shiftName,Shifter.shiftType,Shifter.shiftDefault);
		}
	}
	
	protected void gameEnded(final boolean interrupted) {
		// Runs on every call, but the rest runs only once per level because gameRunning is cleared
		// just below.
		DataCollector.getInstance().down();
		if (!gameRunning)
			return;
		gameRunning=false;
		final Achievements a=new Achievements(activity);
		a.addToAchievement(Achievements.ACH_SPELL_CHECKER,levelCompletedTargets);
		a.addToAchievement(Achievements.ACH_ENDURER,levelPlayedTargets);
		a.addToAchievement(Achievements.ACH_SCORER, levelScore);
		a.addToAchievement(Achievements.ACH_BONUS_MASTER, levelBonusTime);
		a.addToAchievement(Achievements.ACH_FIVE_LETTER,level5Chars);
		a.addToAchievement(Achievements.ACH_SIX_LETTER,level6Chars);
		a.addToAchievement(Achievements.ACH_SEVEN_LETTER,level7Chars);
		a.addToAchievement(Achievements.ACH_ELAPSER,levelMissedWords);
		a.addToAchievement(Achievements.ACH_ERASER,levelBackspace);
		a.store(activity);
		
		if (levelMissedWords==0) {
			bonuses.setBonus(Bonuses.BON_PERFECT, true);
		}
		// For example, 700 characters in 300000 ms gives 700*60000/300000 = 140, which earns the
		// 100 and 125 bonuses but not 150.
		long duration=levelEnd-levelStart;
		int charsPerMinute=Math.round((float)(levelCompletedChars*60000)/duration);
		if(charsPerMinute>100) {
			bonuses.setBonus(Bonuses.BON_SPEEDY_100, true);
		}
		if(charsPerMinute>125) {
			bonuses.setBonus(Bonuses.BON_SPEEDY_125, true);
		}
		if(charsPerMinute>150) {
			bonuses.setBonus(Bonuses.BON_SPEEDY_150, true);
		}
		if(levelPermanentTicker) {
			bonuses.setBonus(Bonuses.BON_PERMA_TICKER, true);
		}
		// Three or more expired words record the level as lost; otherwise it is won.
		if(levelMissedWords>=MAX_ERRORS) {
			LevelLog.log(LevelLog.LEVEL_END,level.levelIndex,LevelLog.LEVEL_LOST,score);
		} else {
			LevelLog.log(LevelLog.LEVEL_END,level.levelIndex,LevelLog.LEVEL_WON,score);
		}
		LevelLog.storeAndReset(activity);
		mediaPlayer.pause();
		Media.ticker.pause();
		// gameEnded is reached from updateField on the render thread, so view changes and the
		// callback go through the Handler from start.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				myKeyboardView.setVisibility(View.GONE);
				finishedCallback.onGameFinished(0,a,interrupted);
			}
		});
	}
	
	@Override
	public int getStrokesPerMinute() {
		// Same formula as in gameEnded, using the same timestamps.
		long duration=levelEnd-levelStart;
		int charsPerMinute=Math.round((float)(levelCompletedChars*60000)/duration);
		return charsPerMinute;
	}
	
	@Override
	public void gameExited() {
		// Pauses both sounds and ignores any exception they throw.
		try {
			if (mediaPlayer!=null)
				mediaPlayer.pause();
			Media.ticker.pause();
		} catch (Exception e) {
			
		}
	}

	/**
	 * The star background draws itself. Water and fire run one native step whenever more than 30
	 * ms have built up and keep the remainder, so at most one step happens per frame.
	 */
	protected void drawBackground(Canvas canvas,long time) {
		if (level.levelBackground==Level.BACKGROUND_STARS) {
			starBackground.draw(canvas);
		} else {
			backgroundTime+=time;
			// Fraction of the canvas above the keyboard. For example, an 800 px canvas with a 320
			// px keyboard gives 0.6. While playing, only that top part of the texture is computed
			// and drawn, stretched over the area above the keyboard.
			float fact=(float) (canvasHeight-myKeyboardView.getHeight())/canvasHeight;
			if(level.levelBackground==Level.BACKGROUND_WATER) {
				if (backgroundTime>30) {
					if (gameRunning) {
						NativeWrapper.water(waterTexture,water,waterBitmap.getWidth(),Math.round(waterBitmap.getHeight()*fact+1));
					} else {
						NativeWrapper.water(waterTexture,water,waterBitmap.getWidth(),waterBitmap.getHeight());
					}
					backgroundTime-=30;
				}
			} else {
				if(level.levelBackground==Level.BACKGROUND_FIRE) {
					if (backgroundTime>30) {
						if (gameRunning) {
							NativeWrapper.fire(waterTexture,water,waterBitmap.getWidth(),Math.round(waterBitmap.getHeight()*fact+1));
						} else {
							NativeWrapper.fire(waterTexture,water,waterBitmap.getWidth(),waterBitmap.getHeight());
						}
						backgroundTime-=30;
					}
				}
			}
			// The bitmap is refreshed from water every frame, even when no step ran.
			water.rewind();
			waterBitmap.copyPixelsFromBuffer(water);
			if (gameRunning) {
				waterRect.set(0, 0,waterBitmap.getWidth(),Math.round(waterBitmap.getHeight()*fact+1));
				canRect.set(0, 0,canvasWidth,Math.round(canvasHeight*fact+1));
			} else {
				waterRect.set(0, 0,waterBitmap.getWidth(),waterBitmap.getHeight());
				canRect.set(0, 0,canvasWidth,canvasHeight);
			}			
			canvas.drawBitmap(waterBitmap, waterRect, canRect, waterPaint);
		}
	}

	private synchronized void updateField(long now) {
		// Checked at the top of every update, so the level is lost on the first frame after the
		// third miss.
		if(levelMissedWords>=MAX_ERRORS) {
			/* You lose! */
			levelEnd=now;
			gameEnded(true);
		}
		int activeTargets=0;
		boolean tickerStillRunning=false;
		for(int i=0;i<targets.size();i++) {
			Target t=targets.get(i);
			if(t.status==Target.HIT) {
				if (levelEnds) {
					// hitTime is not advanced, so a hit target earns more points each frame it
					// stays up. For example, 700 ms after the hit it adds 10 in that frame.
					score+=Math.round((now-t.hitTime)/70);
					levelScore+=Math.round((now-t.hitTime)/70);
				} else {
					score+=Math.round((now-t.hitTime)/70);
					levelScore+=Math.round((now-t.hitTime)/70);
				}
				tickerStillRunning=true;
			}
			// Expired targets are removed. i is stepped back so the element that slides into slot
			// i is not skipped.
			if(t.start+t.duration<now) {
				if(t.status!=Target.HIT) {
					damn=true;
					levelMissedWords++;
					if (vibrate) {
						vibrator.vibrate(100);
						DataCollector.getInstance().setStatus(DataCollector.STATUS_VIBRATE);
					}
					if (Media.criticalEffect!=null) {
						Media.criticalEffect.setVolume(effectVolume,effectVolume);
						Media.criticalEffect.start();
					}
					LevelLog.log(LevelLog.WORD_MISSED, t.id);
				} else{
					levelCompletedTargets++;
				}
				levelPlayedTargets++;
				targets.remove(i);
				i--;
			} else {
				if (t.status!=Target.HIT) {
					activeTargets++;
				}
			}
		}
		// The looping ticker plays exactly while some hit target is still counting down.
		if (tickerRunning&&!tickerStillRunning) {
			Media.ticker.pause();
			if(!levelEnds) {
				levelPermanentTicker=false;
			}
		} else if (!tickerRunning&&tickerStillRunning) {
			Media.ticker.setVolume(effectVolume, effectVolume);
			Media.ticker.setLooping(true);
			Media.ticker.start();
		}
		tickerRunning=tickerStillRunning;
		// Until level.minHits hits are reached, at most one target spawns per frame: when nothing
		// unhit is active or the list is below level.maxTargets.
		if (levelCompletedTargets<level.minHits) {
			if(activeTargets==0||targets.size()<level.maxTargets) {
				generateTargets(1);
			}
		} else {
			if (targets.size()==0) {
				gameEnded(false);
			}
			// On the first frame after the last required hit, remaining hit targets get half their
			// duration with the same elapsed fraction (start 0, now 600, duration 1000 becomes
			// start 300, duration 500: 60%). The level then ends when the list is empty.
			if(!levelEnds) {
				levelEnds=true;
				levelEnd=now;
				for(int i=0;i<targets.size();i++) {
					Target t=targets.get(i);
					if(t.status==Target.HIT) {
						t.duration/=2;
						t.start+=(now-t.start)/2;
						t.hitTime=now;
					}
				}
			}
		}
	}
	
	/**
	 * Canvas size is read every frame. The draw order is background, update, text field, white
	 * flash, then targets, so targets stay visible over a flash.
	 */
	private void drawFrame(Canvas canvas) {
		canvasHeight=canvas.getHeight();
		canvasWidth=canvas.getWidth();
		long now=System.currentTimeMillis();
		if (lastUpdate==0) {
			lastUpdate=now;
			return;
		}
		int time=(int) (now-lastUpdate);
		lastUpdate=now;
		drawBackground(canvas,time);
		if (gameRunning) {
			updateField(now);
			drawTextfield(now, canvas);
			if (damn) {
				canvas.drawColor(Color.WHITE);
			}
			damn=false;
			for(int i=0;i<targets.size();i++) {
				drawTarget(targets.get(i),now,canvas);
			}
		}
	}
	private void drawTextfield(long now, Canvas canvas) {
		// Width of the progress bar. For example, 5 of 20 required hits fills 0.25 of
		// TEXT_BOX_LEFT in blue, capped at full.
		float fracTargetsFinished=Math.min(1, (1f/level.minHits)*levelCompletedTargets); 
		int bottom=canvasHeight-myKeyboardView.getHeight();
		canvas.drawRect(0, bottom-TEXT_BOX_HEIGHT, TEXT_BOX_LEFT*fracTargetsFinished, bottom, blueTransparentPaint);
		canvas.drawRect(TEXT_BOX_LEFT*fracTargetsFinished, bottom-TEXT_BOX_HEIGHT, TEXT_BOX_LEFT, bottom, whiteTransparentPaint);
		canvas.drawRect(TEXT_BOX_LEFT, bottom-TEXT_BOX_HEIGHT, 
				canvasWidth, bottom, whiteTransparentPaint);
		textRect.set(TEXT_BOX_LEFT, bottom-TEXT_BOX_HEIGHT+SCALED_4, canvasWidth-SCALED_4, bottom-SCALED_4);
		canvas.drawRect(textRect, whitePaint);
		canvas.drawRoundRect(textRect, SCALED_4, SCALED_4, orangeBorderPaint);
		canvas.drawText("Score ", SCALED_5, bottom-SCALED_20, usersTextPaint);
		canvas.drawText(""+score, TEXT_BOX_LEFT-SCALED_10, bottom-SCALED_20, scoreTextPaint);
		canvas.drawText(currentText, TEXT_BOX_LEFT+SCALED_5, bottom-SCALED_20, usersTextPaint);
		// The cursor shows during the first 500 ms of each second. It sits just right of the typed
		// text's bounds, or at the box start when nothing is typed.
		long millisInSecond=now%1000;
		try {
			if(millisInSecond<500) {
				if(currentText.length()>0) {
					usersTextPaint.getTextBounds(currentText, 0, currentText.length(),textBounds);
					canvas.drawLine(TEXT_BOX_LEFT+SCALED_10+textBounds.right, bottom-TEXT_BOX_HEIGHT+SCALED_15, TEXT_BOX_LEFT+SCALED_10+textBounds.right, bottom-SCALED_15, usersTextPaint);
				} else {
					canvas.drawLine(TEXT_BOX_LEFT+SCALED_10+0f, bottom-TEXT_BOX_HEIGHT+SCALED_15, TEXT_BOX_LEFT+SCALED_10+0f, bottom-SCALED_15, usersTextPaint);
				}
			}
		} catch (Exception e) {
			
		}
	}
	private void drawTarget(Target t,long now,Canvas canvas) {
		long time=now-t.start;
		// Rounds the elapsed fraction to whole 10° steps. At 45% elapsed, round(16.2)*10 = 160, so
		// the wedges from 160° to 350° remain. The target is skipped once 98.6% or more has
		// passed.
		int startArc=Math.round(((float)time/t.duration)*36f)*10;
		if (startArc >=360)
			return;
		targetArcRect.set(t.x-RADIUS, t.y-RADIUS, t.x+RADIUS,	t.y+RADIUS);
		// The -90 starts the ring at 12 o'clock. Wedge color runs from green at 0° to nearly red
		// at 350°, so the ring turns redder as time runs out.
		for(int i=startArc;i<360;i+=10) {
			targetPaint.setColor(Color.rgb(255*i/360,255*(360-i)/360,0));
			canvas.drawArc(targetArcRect,i-90,10, true, targetPaint);
			canvas.drawArc(targetArcRect,i-90,10, true, targetOutlinePaint);
			
		}
		// A hit target's disc turns green while its shortened ring runs out.
		if (t.status==Target.HIT) {
			targetPaint.setColor(Color.GREEN);
		} else {
			targetPaint.setColor(Color.WHITE);
		}
		canvas.drawCircle(t.x,t.y,INNER_RADIUS,targetPaint);
		canvas.drawCircle(t.x,t.y,INNER_RADIUS,targetOutlinePaint);
		canvas.drawText(t.text, t.x, t.y+SCALED_5, targetTextPaint);
	}

	/**
	 * An inner class, so it reads the scaled RADIUS and INNER_RADIUS of this view. Its id comes
	 * from a static counter that is never reset, so ids stay unique within the process.
	 */
	class Target {
		public static final int HIT=1;
		public static final int RUNNING=0;
		String text;
		int x,y;
		long start;
		int duration;
		int status;
		int id;
		long hitTime;
		
		Target() {
			 id=targetIdCounter++;
		}
		
		/**
		 * Compares the squared distance with INNER_RADIUS*RADIUS, a radius of about 62 px at scale
		 * 1.
		 */
		boolean hit(int x,int y) {
			int dist=(this.x-x)*(this.x-x)+(this.y-y)*(this.y-y);
			return dist<INNER_RADIUS*RADIUS;
		}
		
		/**
		 * Two targets collide when their centers are within INNER_RADIUS+RADIUS, 125 px at scale
		 * 1.
		 */
		boolean hit(Target t) {
			float dist=FloatMath.sqrt((x-t.x)*(x-t.x)+(y-t.y)*(y-t.y));
			if(dist<=INNER_RADIUS+RADIUS)
				return true;
			else
				return false;
				
		}

		boolean hit(ArrayList<Target> t) {
			for(int i=0;i<t.size();i++) {
				if (hit(t.get(i))) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Matches targets of any status, hit ones included.
	 */
	private boolean wordInGame(String text) {
		for(int i=0;i<targets.size();i++) {
			if(text.equals(targets.get(i).text)) {
				return true;
			}
		}
		return false;
	}
	
	private static int targetIdCounter=0;
	
	/**
	 * Spawns up to count targets inside the area above the text box and keyboard, with their full
	 * rings on screen. For example, width 480 and RADIUS 70 give x = nextInt(340)+70, so x runs
	 * from 70 to 409.
	 */
	private void generateTargets(int count) {
		int h=canvasHeight-(myKeyboardView.getHeight()+TEXT_BOX_HEIGHT);
		int w=canvasWidth;
		int first=targets.size();
		for(int i=0;i<count;i++) {
			Target t=new Target();
			t.x=randi.nextInt(w-(RADIUS<<1))+RADIUS;
			t.y=randi.nextInt(h-(RADIUS<<1))+RADIUS;
			int c=0;
			// Up to ten new positions are tried to avoid overlap. If all overlap, generation stops
			// for this call and nothing is added.
			while(t.hit(targets) && c<10) {
				t.x=randi.nextInt(w-(RADIUS<<1))+RADIUS;
				t.y=randi.nextInt(h-(RADIUS<<1))+RADIUS;
				c++;
			}
			if(c>=10) {
				break;
			}
			t.text=level.testText[randi.nextInt(level.testText.length)].toLowerCase();
			c=0;
			// First up to 100 draws for a word within the length limits that is not on screen. If
			// none is found, up to 100 more draws ignore duplicates. If those fail too, generation
			// stops.
			while(c<100 && (t.text.length()>level.maxChars||t.text.length()<level.minChars ||
					wordInGame(t.text))) {
				t.text=level.testText[randi.nextInt(level.testText.length)].toLowerCase();
				c++;
			}
			if(c>=100) {
				c=0;
				while (c<100 && (t.text.length()>level.maxChars||t.text.length()<level.minChars)) {
					t.text=level.testText[randi.nextInt(level.testText.length)].toLowerCase();
					c++;
				}
			}
			if (c>=100) {
				break;
			}
			// Each target created in the level makes the next one shorter. For example, 500*(4+1)
			// + 2000 - 20*10 = 4300 ms.
			t.duration=level.initCharDuration*(t.text.length()+1)+level.initAddDuration-level.speedFactor*levelCreatedTargets;
			targets.add(t);
			levelCreatedTargets++;
		}
		// All targets from this call share one start time, set after placement.
		long now=System.currentTimeMillis();
		for (int i=first;i<targets.size();i++) {
			Target t=targets.get(i);
			t.start=now;
			LevelLog.log(LevelLog.WORD_APPEARS, t.id,t.text,t.duration,t.x,t.y);
		}
	}

	protected void prepareStars() {
		Path tmp=new Path();
		Matrix matrix=new Matrix();
		Paint paint=new Paint();
		for (int i=0;i<stars.length;i++) {
			// Sizes run from 128 px down to 24 px. Alpha grows with size: 204 for the largest, 38
			// for the smallest.
			int size=(16-i)*8;
			stars[i]=Bitmap.createBitmap(size, size,Bitmap.Config.ARGB_8888);
			Canvas canvas=new Canvas(stars[i]);
			float scaleFact=size/100f;
			matrix.reset();
			matrix.postScale(scaleFact,scaleFact);
			star.transform(matrix, tmp);
			// The path is centered on the origin, so offsetting by half the bitmap size puts the
			// star in the middle.
			tmp.offset(stars[i].getWidth()*0.5f,stars[i].getHeight()*0.5f);
			paint.setColor(Color.argb(size*256/160,255,255,0));
			canvas.drawPath(tmp, paint);
		}
	}
	
	private Path buildStarPath(float scale) {
		// A ten-vertex star outline in a 100 by 100 box. The final offset moves its center to the
		// origin.
		Path p=new Path();
		p.moveTo(50f*scale, 0*scale);
		p.lineTo(62f*scale, 38f*scale);
		p.lineTo(99f*scale, 38f*scale);
		p.lineTo(71f*scale, 62f*scale);
		p.lineTo(82f*scale, 99f*scale);
		p.lineTo(50f*scale, 75f*scale);
		p.lineTo(18f*scale, 99f*scale);
		p.lineTo(28f*scale, 62f*scale);
		p.lineTo(0f*scale, 38f*scale);
		p.lineTo(38f*scale, 38f*scale);
		p.moveTo(50f*scale, 0f*scale);
		p.offset(-50f*scale,-50f*scale);
		return p;
	}

	// Interface

	@Override
	public int getScore() {
		// The running total across levels, not just the current level.
		return this.score;
	}

	@Override
	public int getLevelMissedWords() {
		// Counts only words that expired unhit in the current level.
		return this.levelMissedWords;
	}
	
	class Scored {
		int x,y;
		String score;
		int intScore;
		long start;
	}

}
