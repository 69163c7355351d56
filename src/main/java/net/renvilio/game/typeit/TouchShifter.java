/*
 * Corrects raw touch coordinates on four exact screen sizes by adding a fifth-degree polynomial
 * offset. A coordinate is mapped onto a 30-cell grid (pos/size × 30 + 0.5; for x at 480x800 the
 * shift is −0.5), the polynomial is evaluated there, and the resulting pixel offset is added to
 * the raw coordinate and rounded. shiftX and shiftY choose the polynomial by the width and height
 * given at construction. Any other size, or shiftOn set to false, returns the input unchanged.
 */
package net.renvilio.game.typeit;

public class TouchShifter {
    /**
     * Public and checked on every call, so toggling it takes effect right away.
     */
    public boolean shiftOn = false;
    final static int GRID_WIDTH = 30;
    final static int GRID_HEIGHT = 30;
    int width;
    int height;

    public TouchShifter(int width, int height, boolean shiftOn) {
	this.width = width;
	this.height = height;
	this.shiftOn = shiftOn;
    }

    // per-resolution polynomial corrections of touch coordinates
    int shiftX_240x320(int xint) {
	double x = xint / (double) width * GRID_WIDTH + 0.5;
	x = -0.000057962 * x * x * x * x * x + 0.0044869777 * x * x * x * x
		- 0.1381111328 * x * x * x + 2.1127412397 * x * x - 15.8189089996 * x + 43.5936456894;
	return (int) Math.round(xint + x);
    }

    int shiftY_240x320(int yint) {
	double y = yint / (double) height * GRID_HEIGHT + 0.5;
	y = -0.0000770315 * y * y * y * y * y + 0.0059967651 * y * y * y * y - 0.1822695894 * y * y * y + 2.6953941598
		* y * y - 18.7892869337 * y + 44.2228839376;
	return (int) Math.round(yint + y);
    }

    int shiftX_320x480(int xint) {
	double x = xint / (double) width * GRID_WIDTH + 0.5;
	// Example: x = 0 maps to grid 0.5, where the polynomial is about 38.47, so the touch moves to
	// 38.
	x = -0.0000333080 * x * x * x * x * x + 0.0025314361 * x * x * x * x - 0.0835753025 * x * x * x
		+ 1.4861603774 * x * x - 13.4742886124 * x + 44.8480042548;
	return (int) Math.round(xint + x);
    }

    int shiftY_320x480(int yint) {
	double y = yint / (double) height * GRID_HEIGHT + 0.5;
	y = -0.0000906688 * y * y * y * y * y + 0.0070612907 * y * y * y * y - 0.2146217992 * y * y * y
		+ 3.1799040774 * y * y - 22.3301135763 * y + 52.7035179845;
	return (int) Math.round(yint + y);
    }
    
    int shiftX_480x800(int xint) {
	// Unlike the other variants, this grid position is offset by −0.5, which the coefficients
	// below expect.
	double x = xint / (double) width * GRID_WIDTH - 0.5;
	x = -0.00007*x*x*x*x*x + 0.0051*x*x*x*x - 0.153*x*x*x + 2.3585*x*x - 17.944*x + 46.499;
	return (int) Math.round(xint + x);
    }
    
    int shiftY_480x800(int yint) {
	double y = yint / (double) height * GRID_HEIGHT + 0.5;
	y = -0.0001037217*y*y*y*y*y+0.0080525037*y*y*y*y-0.2459925239*y*y*y+3.7052612174*y*y-26.4038363217*y+59.3440525651;
	return (int) Math.round(yint + y);
    }
    
    int shiftX_480x854(int xint) {
     double x = xint / (double) width * GRID_WIDTH + 0.5;
     x = 0.000015899*x*x*x*x*x-0.0012388598*x*x*x*x+0.0179543808*x*x*x+0.3559059795*x*x-8.9994326385*x
       +42.5494078461;
     return (int) Math.round(xint + x);
    }
    
    int shiftY_480x854(int yint) {
     double y = yint / (double) height * GRID_HEIGHT + 0.5;
     y = -0.0001160177*y*y*y*y*y+0.0090357625*y*y*y*y-0.2742033902*y*y*y+4.0481238936*y*y-27.968283832*y
       +61.1415654007;
     return (int) Math.round(yint + y);
    }

    int shiftX(int x) {
	int val = x;
	if (width == 240 && height == 320) {
	    val = shiftX_240x320(x);
	} else if (width == 320 && height == 480) {
	    val = shiftX_320x480(x);
	} else if (width == 480 && height == 800) {
	    val = shiftX_480x800(x);
	} else if (width == 480 && height == 854) {
	    val = shiftX_480x854(x);
	}
	// The shifted value is computed first and then discarded when shiftOn is false, so the raw
	// input is returned.
	if (!shiftOn)
	    val = x;
	return val;
    }

    int shiftY(int y) {
	int val = y;
	if (width == 240 && height == 320) {
	    val = shiftY_240x320(y);
	} else if (width == 320 && height == 480) {
	    val = shiftY_320x480(y);
	} else if (width == 480 && height == 800) {
	    val = shiftY_480x800(y);
	} else if (width == 480 && height == 854) {
	    val = shiftY_480x854(y);
	}
	if (!shiftOn)
	    val = y;
	return val;
    }
}
