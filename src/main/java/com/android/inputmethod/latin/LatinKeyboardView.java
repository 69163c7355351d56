/*
 * Keyboard view that, for each touch, takes a calibration offset from Shifter, logs the raw and
 * offset positions of finger-down and finger-up events, and moves the event by that offset only in
 * the Shifter touch mode. The event then passes through handleSuddenJump, which uses the threshold
 * and row height set in setKeyboard to split a fast slide across rows into two taps, before
 * reaching the stock KeyboardView. Long presses on the mode-change key, the shift key and the
 * phone keyboard's 0 key become custom codes for the listener.
 */
package com.android.inputmethod.latin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.List;

import net.renvilio.game.typeit.Config;
import net.renvilio.game.typeit.DataCollector;
import net.renvilio.game.typeit.LevelLog;

public class LatinKeyboardView extends KeyboardView {

	/**
	 * Custom codes are negative, so they fall outside the 0 to 255 range that findKeys maps to
	 * keys.
	 */
	static final int KEYCODE_OPTIONS = -100;
	static final int KEYCODE_SHIFT_LONGPRESS = -101;
	static final int KEYCODE_VOICE = -102;
	static final int KEYCODE_F1 = -103;
	static final int KEYCODE_NEXT_LANGUAGE = -104;
	static final int KEYCODE_PREV_LANGUAGE = -105;
	static final boolean DEBUG_AUTO_PLAY = false;
	static final boolean DEBUG_LINE = false;

	private boolean mExtensionVisible;

	private static final int MSG_TOUCH_DOWN = 1;
	private static final int MSG_TOUCH_UP = 2;

	Handler mHandler2;

	private Paint mPaint;
	private int mStringIndex;
	private String mStringToPlay;
	private boolean mPlaying;
	/**
	 * Starts at the largest int, so no move counts as a jump before setKeyboard sets the real
	 * threshold.
	 */
	private int mJumpThresholdSquare = Integer.MAX_VALUE;
	private int mLastX;
	private int mLastY;
	private boolean mDroppingEvents;
	/**
	 * Y where the bottom quarter begins; a jump is only filtered when either end of it lies above
	 * this line.
	 */
	private int mLastRowY;
	private Keyboard.Key[] mAsciiKeys = new Keyboard.Key[256];
	private boolean mDisableDisambiguation;
	private Keyboard mPhoneKeyboard;
	private boolean mIsExtensionType;

	public LatinKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPhoneKeyboard(Keyboard phoneKeyboard) {
		mPhoneKeyboard = phoneKeyboard;
	}

	@Override
	public void setKeyboard(Keyboard k) {
		super.setKeyboard(k);
		// One-seventh of the keyboard width, squared
		mJumpThresholdSquare = k.getMinWidth() / 7;
		mJumpThresholdSquare *= mJumpThresholdSquare;
		mLastRowY = k.getHeight() * 3 / 4;
		
		setKeyboardLocal(k);
	}

	private void setKeyboardLocal(Keyboard k) {
	}

	private void findKeys() {
		List<Keyboard.Key> keys = getKeyboard().getKeys();
		for (int i = 0; i < keys.size(); i++) {
			int code = keys.get(i).codes[0];
			if (code >= 0 && code <= 255) {
				mAsciiKeys[code] = keys.get(i);
			}
		}
	}

	@Override
	protected boolean onLongPress(Keyboard.Key popupKey) {
		if (popupKey.codes[0] == Keyboard.KEYCODE_MODE_CHANGE) {
			getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
		} else if (popupKey.codes[0] == Keyboard.KEYCODE_SHIFT) {
			getOnKeyboardActionListener().onKey(KEYCODE_SHIFT_LONGPRESS, null);
			invalidateAllKeys();
		} else if (popupKey.codes[0] == '0' 
				&& getKeyboard() == mPhoneKeyboard) {
			getOnKeyboardActionListener().onKey('+', null);
		} else {
			return super.onLongPress(popupKey);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// The offset is computed from the raw position before any shift is applied, so the logs
		// hold both raw and shifted coordinates even when the event itself is not moved.
		float[] xy = Shifter.shift(me.getX(), me.getY());
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			LevelLog.log(LevelLog.FINGER_DOWN, me.getX(), me.getY(), me.getX() + xy[0], me.getY() + xy[1]);
			DataCollector.getInstance().setStatus(DataCollector.STATUS_ACTION_DOWN);
		} else if (me.getAction() == MotionEvent.ACTION_UP) {
			LevelLog.log(LevelLog.FINGER_UP, me.getX(), me.getY(), me.getX() + xy[0], me.getY() + xy[1]);
			DataCollector.getInstance().setStatus(DataCollector.STATUS_ACTION_UP);
		}
		if (Config.getInstance(getContext()).shiftTouch == Config.SHIFT_SHIFTER) {
			me.offsetLocation(xy[0], xy[1]);
		}
		
		LatinKeyboard keyboard = (LatinKeyboard) getKeyboard();

		if (!mExtensionVisible && !mIsExtensionType) {
			// The jump filter sees the already shifted coordinates, and a move it swallows never
			// reaches the keyboard.
			if (handleSuddenJump(me)) return true;
		}
		
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			keyboard.keyReleased();
		}
		
		boolean result = true;
		if (keyboard.getExtension() == 0) {
			result = super.onTouchEvent(me);
		} else if (!(me.getY() < 0) || (!mExtensionVisible && me.getAction() == MotionEvent.ACTION_UP)) {
			result = super.onTouchEvent(me);
		}
		
		return result;
	}
	
	private boolean handleSuddenJump(MotionEvent me) {
		final int action = me.getAction();
		final int x = (int) me.getX();
		final int y = (int) me.getY();
		final boolean result;
		// More than one pointer turns the filter off until the next up event.
		if (me.getPointerCount() > 1) {
			mDisableDisambiguation = true;
		}
		if (mDisableDisambiguation) {
			if (action == MotionEvent.ACTION_UP) {
				mDisableDisambiguation = false;
			}
			return false;
		}
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				int distance = (mLastX - x) * (mLastX - x) + (mLastY - y) * (mLastY - y);
				if (distance > mJumpThresholdSquare) {
					if (mLastY < mLastRowY || y < mLastRowY ) {
						// Only the first jump sends a synthetic up at the last position, which
						// ends the press there; later moves, large or small, are swallowed until
						// the finger lifts.
						if (!mDroppingEvents) {
							mDroppingEvents = true;
							// Send an up event at the last position before dropping events
							MotionEvent translated = MotionEvent.obtain(me.getEventTime(), me.getEventTime(), 
									MotionEvent.ACTION_UP, mLastX, mLastY, me.getMetaState());
							super.onTouchEvent(translated);
							translated.recycle();
						}
						result = true;
					} else if (mDroppingEvents) {
						result = true;
					} else {
						result = false;
					}
				} else {
					if (mDroppingEvents) {
						result = true;
					} else {
						result = false;
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
				mDroppingEvents = false;
				mDisableDisambiguation = false;
				result = false;
				break;
			case MotionEvent.ACTION_UP:
				// After dropping, a synthetic down at the release point starts a new press.
				// Returning false lets the real up through, so the finger's final spot registers
				// as a tap.
				if (mDroppingEvents) {
					MotionEvent translated = MotionEvent.obtain(me.getEventTime(), me.getEventTime(), 
							MotionEvent.ACTION_DOWN, x, y, me.getMetaState());
					super.onTouchEvent(translated);
					translated.recycle();
					mDroppingEvents = false;
				}
				result = false;
				break;
			default:
				result = false;
		}
		mLastX = x;
		mLastY = y;
		return result;
	}
	
	@Override
	public void closing() {
		super.closing();
	}

	void startPlaying(String s) {
	}

	@Override
	public void draw(Canvas c) {
		super.draw(c);
	}
}
