/*
 * Draws a diagonal gradient backdrop with star bitmaps drifting left to right, optionally with a
 * title bitmap across the top. The view redraws itself continuously by calling invalidate at the
 * end of each onDraw. The constructor renders ten star bitmaps from one five-point path, scaled to
 * the width, and seeds 30 stars. Each frame moves the stars by elapsed time times speed, recycles
 * those that pass the right edge, and randomly thins the set when it holds more than 50. addStar
 * inserts stars near a given point, with a cap around 250. When updateBackground is set, the
 * gradient colours follow the time of day through getTime.
 */
package net.renvilio.game.typeit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class StarBackground extends View
{
	private Bitmap menuTitle;
	private boolean showTitle = false;
	private boolean updateBackground =false;
	private Rect titleRect;
	/**
	 * Only the top of 5 is fixed; right and bottom are recomputed on every draw.
	 */
	private Rect canTitleRect = new Rect ( 0, 5, 0, 0 );

	/**
	 * A horizontal fraction scaled by 1024, so 0.5 becomes 512.
	 */
	private int xOffset = 0;

	private Random randi = new Random ();

	private int speed = 1;
	private long lastUpdate = 0;
	private Paint starPaint = new Paint ();

	/**
	 * The path spans 100×100 units and is offset by -50 on both axes, so it is centred on the
	 * origin and can be scaled and then moved to a bitmap's centre.
	 */
	private Path star = buildPath ( 1, -50 );
	private Path transformed = new Path ();
	private Matrix m = new Matrix ();

	/**
	 * x is fixed point with 10 fractional bits, y is in plain pixels, and speed is multiplied into
	 * the frame step.
	 */
	class Star
	{
		int x;
		float y;
		int speed;
		Bitmap bitmap;

		public Star ( Bitmap bitmap, float x, float y, int speed )
		{
			this.bitmap = bitmap;
			// For example, a pixel x of 10 is stored as 10240.
			this.x = (int) ( 1024 * x );
			this.y = y;
			this.speed = speed;
		}
	}

	private ArrayList<Star> stars;
	private Bitmap[] starsBitmap = new Bitmap[10];

	/**
	 * getTime only returns values from 0 to about 1, so -1000 forces the first recomputation.
	 */
	private float lastBackgroundUpdate = -1000;

	private int width, height;
	
	private int color1, color2;

	public StarBackground ( Context context, boolean showTitle )
	{
		this ( context, showTitle, false, 400, 480 );
	}

	public StarBackground ( Context context, boolean showTitle, boolean updateBackground, int width, int height)
	{
		this ( context, showTitle, updateBackground, updateBackground, width, height, Color.rgb ( 0, 0, 0 ), Color.rgb ( 10, 21, 107 ), 50 );
	}
	
	public StarBackground ( Context context, boolean showTitle, boolean updateBackground, boolean yellowStars, int width, int height, int color1, int color2, int baseAlpha)
	{
		super ( context );
		this.showTitle = showTitle;
		this.width = width;
		this.height = height;
		this.updateBackground = updateBackground;
		if ( showTitle && menuTitle == null )
		{
			menuTitle = BitmapFactory.decodeResource ( context.getResources (), R.drawable.menu_title );
			titleRect = new Rect ( 0, 0, menuTitle.getWidth (), menuTitle.getHeight () );
		}
		// Star sizes scale with width relative to 480, so a width of 240 halves them.
		prepareStars ( width / 480f );
		if ( stars == null )
		{
			stars = new ArrayList<Star> ();
			for ( int i = 0; i < 30; i++ )
			{
				Bitmap bitmap = starsBitmap[randi.nextInt ( starsBitmap.length )];
				// x and y fall in [-bitmapWidth, size + bitmapWidth), so some stars start just off
				// screen; speed is an odd value from 51 to 4145.
				stars.add ( new Star ( bitmap, randi.nextInt ( width + bitmap.getWidth () * 2 ) - bitmap.getWidth (), randi.nextInt ( height + bitmap
						.getWidth () * 2 )
						- bitmap.getWidth (), ( randi.nextInt ( 2048 ) * 2 + 51 ) ) );
			}
		}
		this.color1 = color1;
		this.color2 = color2;
	}

	public void setSpeed ( float speed )
	{
		// For example, 1.0 gives 101 and 0.5 gives Math.round(50.5) = 51.
		this.speed = Math.round ( speed * 101 );
	}

	public void setOffset ( float x, float y )
	{
		xOffset = (int) ( 1024 * x );
	}

	public void sizeChanged ( int newWidth, int newHeight )
	{
		this.width = newWidth;
		this.height = newHeight;
	}

	private int oldCanWidth = -1;
	private Bitmap gradientBmp;
	private GradientDrawable gradient;

	@Override
	public void onDraw ( Canvas canvas )
	{
		int canWidth = canvas.getWidth ();
		// The gradient is cached in gradientBmp and rebuilt only on the first draw or when the
		// canvas width differs from the previous draw.
		if ( gradientBmp == null || oldCanWidth != canWidth )
		{
			oldCanWidth = canWidth;
			int canHeight = canvas.getHeight ();
			int colors[] = { color1, color2 };
			gradient = new GradientDrawable ( Orientation.TL_BR, colors );
			gradient.setSize ( canWidth, canHeight );
			gradient.setDither ( true );
			gradient.setBounds ( 0, 0, canWidth, canHeight );
			gradientBmp = Bitmap.createBitmap ( canWidth, canHeight, Config.RGB_565 );
			Canvas bmpCan = new Canvas ( gradientBmp );
			gradient.draw ( bmpCan );
		}

		
		if ( updateBackground )
		{
			float time = getTime ();
			// getTime changes only per minute, so the gradient is redrawn into the existing bitmap
			// at most once a minute.
			if ( time != lastBackgroundUpdate )
			{
				lastBackgroundUpdate = time;
				float iTime = 1f - time;
				// At 02:00 (time 0) the colours are black and (10,21,107); twelve hours later they
				// are about (20,37,110) and (140,210,220).
				int colors[] = { Color.rgb ( (int) ( 00 + 20 * time ), (int) ( 00 + 37 * time ), (int) ( 00 + 110 * time ) ),
						Color.rgb ( (int) ( 10 * iTime + 140 * time ), (int) ( 21 * iTime + 210 * time ), (int) ( 107 * iTime + 220 * time ) ) };
				gradient = new GradientDrawable ( Orientation.TL_BR, colors );
				gradient.setSize ( canWidth, canvas.getHeight () );
				gradient.setDither ( true );
				gradient.setBounds ( 0, 0, canWidth, canvas.getHeight () );
				Canvas bmpCan = new Canvas ( gradientBmp );
				gradient.draw ( bmpCan );
			}
		}
		canvas.drawBitmap ( gradientBmp, 0, 0, null );

		if ( lastUpdate == 0 ) lastUpdate = System.currentTimeMillis ();
		long now = System.currentTimeMillis ();
		// A gap over 2 s is treated as zero elapsed time, so stars don't jump after a pause; the
		// first frame also gets zero.
		if ( now - lastUpdate > 2000 ) lastUpdate = now;
		int speedFactor = (int) ( ( now - lastUpdate ) * speed );
		lastUpdate = now;

		// xMove is in fixed point because xOffset is scaled by 1024: width 480, canvas 320 and
		// offset 0.5 give 160 × 512 = 81920, which is 80 px after >> 10.
		int xMove = ( width - canWidth ) * xOffset;

		// star positions are fixed point with 10 fractional bits
		for ( int i = 0; i < stars.size (); i++ )
		{
			Star star = stars.get ( i );
			// Example: speed 101 and a 16 ms frame give a speedFactor of 1616; a star speed of
			// 1024 then moves 1616 units, about 1.58 px.
			star.x += ( star.speed * speedFactor ) >> 10;
			canvas.drawBitmap ( star.bitmap, ( star.x - xMove ) >> 10, star.y, null );
			if ( star.x > ( width << 10 ) )
			{
				// Above 50 stars, a star leaving the right edge is dropped with probability (size
				// − 51) / size, so about 49/100 at 100 stars; i-- keeps the star that shifts into
				// slot i from being skipped.
				if ( stars.size () > 50 && randi.nextInt ( stars.size () ) > 50 )
				{
					stars.remove ( i );
					i--;
					continue;
				}
				// Otherwise the star is reused with a fresh bitmap, placed just off the left edge
				// at a random height, vertically centred on that value.
				star.bitmap = starsBitmap[randi.nextInt ( starsBitmap.length )];
				star.x = -star.bitmap.getWidth () * 1024;
				star.y = randi.nextInt ( height ) - ( star.bitmap.getHeight () >> 1 );
			}
		}
		if ( showTitle )
		{
			// If height ≥ width, the title is stretched across the full canvas width, otherwise
			// across the left half; its height stays the bitmap's own height.
			if ( height >= width )
			{
				canTitleRect.right = canvas.getWidth ();
				canTitleRect.bottom = menuTitle.getHeight () + canTitleRect.top;
				canvas.drawBitmap ( menuTitle, titleRect, canTitleRect, null );
			}
			else
			{
				canTitleRect.right = canvas.getWidth () / 2;
				canTitleRect.bottom = menuTitle.getHeight () + canTitleRect.top;
				canvas.drawBitmap ( menuTitle, titleRect, canTitleRect, null );
			}
		}
		invalidate ();
	}

	public void addStar ( float x, float y, int canvasWidth )
	{
		if ( stars.size () > 250 )
			stars.remove ( randi.nextInt ( stars.size () >> 1 ) + ( stars.size () >> 1 ) );
		Bitmap bitmap = starsBitmap[randi.nextInt ( starsBitmap.length )];
		// Adds the current scroll shift in pixels so the star lands under the given screen point,
		// plus jitter from −15 to 14 on each axis, centred on the bitmap.
		stars.add ( new Star ( bitmap, ( ( ( width - canvasWidth ) * xOffset ) >> 10 ) + x + randi.nextInt ( 30 ) - 15 - ( bitmap.getWidth () >> 1 ),
				randi.nextInt ( 30 ) + y - 15 - ( bitmap.getHeight () >> 1 ), ( randi.nextInt ( 2048 ) * 2 + 51 ) ) );
	}

	/**
	 * Returns the time's distance from 02:00 as a value from 0 at 02:00 to 1 twelve hours away; the
	 * factor 0.00139 is about 1/720 minutes.
	 */
	private float getTime ()
	{
		Date d = new Date ();
		int minutes = d.getHours () * 60 + d.getMinutes ();
		minutes = 120 - minutes;
		int time = minutes;
		// minutes runs from −1319 to 120; adding 1440 to negatives gives the distance the other
		// way round the clock, and the smaller of the two is used. At 23:00, minutes = −1260 and
		// time = 180, so the result is 180 × 0.00139 ≈ 0.25.
		if ( time < 0 ) time += 1440;
		return Math.min ( Math.abs ( minutes ), time ) * 0.00139f;
	}

	protected void prepareStars ( float factor )
	{
		for ( int i = 0; i < starsBitmap.length; i++ )
		{
			// Base sizes run from 15 to 109 px, scaled by factor, and are never below 1.
			int size = Math.max ( 1, Math.round ( ( randi.nextInt ( 95 ) + 15 ) * factor ) );
			starsBitmap[i] = Bitmap.createBitmap ( size, size, Config.ARGB_8888 );
			Canvas can = new Canvas ( starsBitmap[i] );

			float scale = size / 100f;
			m.reset ();
			m.postScale ( scale, scale );
			star.transform ( m, transformed );
			// scale = size/100 fits the 100-unit path to the bitmap, and the offset moves its
			// centred origin to the bitmap centre.
			transformed.offset ( starsBitmap[i].getWidth () * 0.5f, starsBitmap[i].getHeight () * 0.5f );
			// Alpha 50–219, red 200–254, green 55–204 and blue 0 give semi-transparent
			// yellow-to-orange stars.
			int color = Color.argb ( randi.nextInt ( 170 ) + 50, randi.nextInt ( 55 ) + 200, randi.nextInt ( 150 ) + 55, 0 );
			starPaint.setColor ( color );
			can.drawPath ( transformed, starPaint );
		}
	}

	/**
	 * Traces a five-point star outline in a 100×100 box, then shifts it by −50·scale horizontally
	 * and by y vertically.
	 */
	private static Path buildPath ( float scale, float y )
	{
		Path path = new Path ();
		path.moveTo ( 50f * scale, 0f * scale );
		path.lineTo ( 62f * scale, 38f * scale );
		path.lineTo ( 99f * scale, 38f * scale );
		path.lineTo ( 71f * scale, 62f * scale );
		path.lineTo ( 82f * scale, 99f * scale );
		path.lineTo ( 50f * scale, 75f * scale );
		path.lineTo ( 18f * scale, 99f * scale );
		path.lineTo ( 28f * scale, 62f * scale );
		path.lineTo ( 0f * scale, 38f * scale );
		path.lineTo ( 38f * scale, 38f * scale );
		path.moveTo ( 50f * scale, 0f * scale );
		path.offset ( -50 * scale, y );

		return path;
	}
}
