/*
 * Handles uncaught exceptions as a singleton, writing a crash report and then passing the
 * exception to the handler that was the default when the instance was made. Each uncaught
 * exception starts a new thread that builds one pipe-separated line. The line holds the level,
 * tag, version, exception class, message and stack frames, followed by the direct cause's message
 * and frames. The line goes to the log and to Logger.submitString, and after a 50 ms pause the
 * saved handler is called.
 */
package net.renvilio.game.typeit;

import android.content.Context;
import android.util.Log;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static TopExceptionHandler instance;

    private Thread.UncaughtExceptionHandler defaultUEH;
    private Context context;

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static TopExceptionHandler getInstance(Context context) {
	if (instance == null)
	    instance = new TopExceptionHandler(context);
	return instance;
    }

    private TopExceptionHandler(Context context) {
	// Whatever default handler exists at the first getInstance call is the one every report is
	// forwarded to.
	this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	this.context = context;
    }
    
    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
	new Thread() {
	    @Override
	    public void run() {
		try {
		    StringBuilder builder = new StringBuilder();
		    builder.append(Logger.ERROR).append('|');
		    builder.append("TopExceptionHandler").append('|');
		    builder.append(Logger.VERSION).append('|');
		    builder.append(e.getClass().getName()).append('|');
		    if (e.getMessage() != null)
			builder.append(e.getMessage()).append('|');
		    StackTraceElement[] trace = e.getStackTrace();
		    if (trace != null && trace.length != 0) {
			for (int i = 0; i < trace.length; i++) {
			    builder.append(trace[i].toString()).append('|');
			}
		    }
		    // Only one level of cause is included, and without its class name.
		    Throwable c = e.getCause();
		    if (c != null) {
			if (c.getMessage() != null)
			    builder.append(c.getMessage()).append('|');
			trace = c.getStackTrace();
			if (trace != null && trace.length != 0) {
			    for (int i = 0; i < trace.length; i++) {
				builder.append(trace[i].toString()).append('|');
			    }
			}
		    }
		    Log.e("TopExceptionHandler", builder.toString());
		    Logger.getInstance().submitString(context, builder.toString());
		    sleep(50);
		} catch (Throwable ex) {
		}
		// Runs after the try whether or not building or submitting the report threw, since any
		// Throwable there is swallowed.
		defaultUEH.uncaughtException(t, e);
	    }
	}.start();
    }
}
