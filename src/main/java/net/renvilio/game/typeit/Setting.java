/*
 * Shows the settings from R.xml.setting_prefs as a full-screen list on a partly transparent dark
 * background, and keeps the screen orientation matched to the stored "orientationPref" value. The
 * orientation and the preference summary are set once from the saved value when the screen opens,
 * and again by a change listener each time the user picks a new value.
 */
package net.renvilio.game.typeit;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class Setting extends PreferenceActivity
{

	@Override
	protected void onCreate ( Bundle icicle )
	{
		super.onCreate ( icicle );

		Window window = getWindow ();
		window.setFlags ( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences ( getBaseContext () );
		if ( prefs == null )
			Log.e ( "Setting", "prefs==null" );
		// A missing key reads as "portrait"; any other stored value selects landscape.
		String orientation = prefs.getString ( "orientationPref", "portrait" );
		if ( orientation.equals ( "portrait" ) )
			setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		else
			setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

		DisplayMetrics dm = new DisplayMetrics ();
		getWindowManager ().getDefaultDisplay ().getMetrics ( dm );

		getListView ().bringToFront ();
		getListView ().setBackgroundColor ( 0xAA101010 );
		addPreferencesFromResource ( R.xml.setting_prefs );

		// Must come after addPreferencesFromResource, since the key only exists once the XML has
		// been loaded.
		final Preference prefCustom = findPreference ( "orientationPref" );
		if ( orientation.equals ( "portrait" ) )
			prefCustom.setSummary ( "Portrait mode" );
		else
			prefCustom.setSummary ( "Landscape mode" );
		prefCustom.setOnPreferenceChangeListener ( new OnPreferenceChangeListener ()
		{
			@Override
			public boolean onPreferenceChange ( Preference preference, Object newValue )
			{
				if ( newValue.equals ( "portrait" ) )
				{
					preference.setSummary ( "Portrait mode" );
					setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				}
				else
				{
					preference.setSummary ( "Landscape mode" );
					setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
				}
				// Returning true accepts the change so it is saved; the listener runs before the
				// save, which is why it tests newValue rather than reading prefs.
				return true;
			}
		} );
	}

}
