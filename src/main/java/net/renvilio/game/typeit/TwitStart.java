/*
 * Finds installed activities that accept a plain-text ACTION_SEND and keeps those whose package,
 * and for one package also the activity name, is on a fixed list. startTwitter sends the text to
 * the first match in query order and does nothing if there is none. isTwitterAvailable reports
 * whether any entry matches, and getTwitterClient returns the first match's package name or
 * "none". All three repeat the same PackageManager query through getList.
 */
package net.renvilio.game.typeit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class TwitStart {

    public static void startTwitter(Activity act, String text) {
	List<ResolveInfo> pkgAppsList = getList(act);
	for (int i = 0; i < pkgAppsList.size(); i++) {
	    ResolveInfo rInfo = pkgAppsList.get(i);
	    if (isTwitter(pkgAppsList.get(i))) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.setType("text/plain");
		sendIntent.setPackage(rInfo.activityInfo.packageName);
		// Naming the exact component sends the intent straight to that activity instead of showing
		// a chooser.
		sendIntent.setComponent(new ComponentName(rInfo.activityInfo.packageName, rInfo.activityInfo.name));
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		act.startActivity(sendIntent);
		// Stops after the first match so only one activity is started.
		break;
	    }
	}
    }

    public static boolean isTwitterAvailable(Activity act) {
	Log.d("StoryMode", "isTwitterAvailable");
	List<ResolveInfo> pkgAppsList = getList(act);
	boolean avail = false;
	for (int i = 0; i < pkgAppsList.size(); i++) {
	    if (isTwitter(pkgAppsList.get(i)))
		avail = true;
	}
	return avail;
    }

    public static String getTwitterClient(Activity act) {
	List<ResolveInfo> pkgAppsList = getList(act);
	for (int i = 0; i < pkgAppsList.size(); i++) {
	    if (isTwitter(pkgAppsList.get(i))) {
		return pkgAppsList.get(i).activityInfo.packageName;
	    }
	}
	// Returns the string "none" rather than null when nothing matches.
	return "none";
    }

    private static boolean isTwitter(ResolveInfo rInfo) {
	String str = rInfo.activityInfo.packageName;
	// One listed package counts only for the single activity name given; for every other listed
	// package, any activity matches.
	return (str.equals("com.seesmic") || (str.equals("com.twidroid") && rInfo.activityInfo.name
		.equals("com.twidroid.SendTweet")) || str.equals("com.twitter.android")
		|| str.equals("com.handmark.tweetcaster") || str.equals("com.levelup.touiteur")
		|| str.equals("to.tanimo.android.twitterride") || str.equals("com.iappventures.twitprolite")
		|| str.equals("jp.r246.twicca") || str.equals("tice.twitterwalk") || str
		    .equals("com.sobees.sobees_mobile"));
    }

    private static List<ResolveInfo> getList(Activity act) {
	Intent mainIntent = new Intent(Intent.ACTION_SEND, null);
	mainIntent.setType("text/plain");
	mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
	PackageManager pManager = act.getPackageManager();
	// Flags 0 means results are not limited to activities marked as the default.
	return pManager.queryIntentActivities(mainIntent, 0);
    }

}
