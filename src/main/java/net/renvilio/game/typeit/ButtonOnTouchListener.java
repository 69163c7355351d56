/*
 * Swaps a view's background to the focus drawable on press and back on release, returning false so
 * the view still handles the touch itself.
 */
package net.renvilio.game.typeit;

import android.view.MotionEvent;
import android.view.View;

public final class ButtonOnTouchListener implements View.OnTouchListener {
	int back, backFocus;
	ButtonOnTouchListener(int b, int f) {
		back = b;
		backFocus = f;
	}
	@Override
	public boolean onTouch(View v, MotionEvent me) {
		switch(me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundResource(backFocus);
			break;
		case MotionEvent.ACTION_UP:
			v.setBackgroundResource(back);
			break;
		}
		return false;
	}
}
