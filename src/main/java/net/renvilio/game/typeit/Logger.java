/*
 * Sends gameplay and device log text to a remote server and uploads gzip-compressed binary data,
 * all tagged with a per-install hashed device id. Callers get the single instance from
 * getInstance; nothing goes out until allowed(true) is called, and allowed(true) itself sends a
 * header line built by constructStaticString. Each async method only builds its text and hands it
 * to a new thread that calls submitString. submitString is synchronized and shares the
 * "loggingData" preferences with getUniqueID: that file holds the cached id and a queue of lines
 * that failed to send, which are replayed in front of the next line that succeeds.
 */
package net.renvilio.game.typeit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Logger {


    public static final String APP_STARTED = "AS";

    public static final String VERSION = "5.0";
    
    public static final String LOGGING_ALLOWED = "LA";
    
    public static final String ERROR = "EE";
    
    public static final String SHIFT_IMPOSSIBLE = "SI";

    public static final char SEPARATOR = '|';
    
    /**
     * Preferences file holding the cached id under "ID" and the retry queue: a count under "aid"
     * plus entries keyed "0", "1", and so on.
     */
    private static final String LOGGING_SETTING_NAME = "loggingData";
    
    private static final String UNIQUE_ID = "ID";
    
    private static final String ACTION_ID = "aid";
    
    /**
     * Process-wide cache of the id, filled on the first successful getUniqueID call and then
     * returned without touching preferences.
     */
    private static String staticUniqueID = null;
    
    private static final String SERVER_url="http://typeit.example/TypeIt/PHP/typeit-exp.php";
    
    private static final String SERVER_VIB_url="http://typeit.example/TypeIt/PHP/typeit-vib2.php";
    
    private static final String DATA_url="http://typeit.example/TypeIt/PHP/sensor_data.php";

    /**
     * Gate checked by submitString; while false, lines are dropped rather than queued.
     */
    private boolean allowed = false;

    private static Logger instance = null;

    private Logger() {
        // Exists only to defeat instantiation.
    }


    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static Logger getInstance() {
        if(instance == null) {
            instance = new Logger();
        }
        return instance;
    }
    
    
    /**
     * Looks the id up in three steps: the static cache, then the stored preference, then a fresh
     * MD5 of the Android id, which is cached and stored.
     */
    String getUniqueID(Context context)
    {
        if(staticUniqueID!=null){
            return staticUniqueID;
        }
        SharedPreferences settings = context.getSharedPreferences(LOGGING_SETTING_NAME, Context.MODE_PRIVATE);
        if(settings.contains(UNIQUE_ID)){
            staticUniqueID = settings.getString(UNIQUE_ID, null);
            if(staticUniqueID != null) {
                return staticUniqueID;
            }
        }
        String uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // With no Android id, the text "null_" plus a random non-negative long is hashed, so the
        // id differs between installs.
        if(uniqueID==null){
            uniqueID = "null_";
            Random randi = new Random();
            uniqueID+=Math.abs(randi.nextLong());
        }else if(uniqueID.equals("9774d56d682e549c")){
            Random randi = new Random();
            uniqueID+=Math.abs(randi.nextLong());
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(uniqueID.getBytes());
            byte[] result=md.digest();
            StringBuffer hexMd5 = new StringBuffer();
            // toHexString does not pad, so a byte 0x0A adds "a" and 0xFF adds "ff"; the result can
            // be shorter than 32 characters.
            for (int i = 0; i < result.length; i++) {
                hexMd5.append(Integer.toHexString(0xFF & result[i]));
            }
            staticUniqueID= hexMd5.toString();
            // Stored so later runs reuse the same id through the preference branch above.
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(UNIQUE_ID, staticUniqueID);
            edit.commit();
            return staticUniqueID;
        } catch (NoSuchAlgorithmException e) {
        }
        // Placeholder id, not cached, when MD5 is unavailable
        return "noSuchAlgorithm";
    }

    /**
     * Joins the entries with no separator, so each entry must carry its own delimiters; unlike
     * submitStringAsync, no "#id#," prefix is added here.
     */
    public void submitLevel(final Activity activity,
            ArrayList<String>logList) {
        StringBuilder builder = new StringBuilder();
        
        for (int i = 0; i < logList.size(); i++) {
            builder.append(logList.get(i));
        }
        
        final String submitString=builder.toString();

        new Thread(){
            public void run() {
                submitString(activity, submitString);
            }
        }.start();
    }
    
    /**
     * Builds one '|'-separated header line ending in the current time in milliseconds and a
     * newline, for example
     * "AS|5.0|en_US|<model>|<device>|<product>|<maker>|<sdk>|<zone>|<client>|<millis>".
     */
    StringBuilder constructStaticString(Activity activity){
        StringBuilder builder = new StringBuilder();
        
        builder.append(APP_STARTED);
        builder.append(SEPARATOR);
        builder.append(VERSION);
        builder.append(SEPARATOR);
        builder.append(activity.getResources().getConfiguration().locale.toString());
        builder.append(SEPARATOR);
        builder.append(Build.MODEL);
        builder.append(SEPARATOR);
        builder.append(Build.DEVICE);
        builder.append(SEPARATOR);
        builder.append(Build.PRODUCT);
        builder.append(SEPARATOR);
        builder.append(Build.MANUFACTURER);
        builder.append(SEPARATOR);
        builder.append(Build.VERSION.SDK);
        builder.append(SEPARATOR);
        builder.append(TimeZone.getDefault().getID());
        builder.append(SEPARATOR);
        builder.append(TwitStart.getTwitterClient(activity));
        builder.append(SEPARATOR);
        builder.append(System.currentTimeMillis()+"\n");
        return builder;
    }
    
    /**
     * Prefixes the text with "#<id>#," before sending it on a background thread.
     */
    public void submitStringAsync(final Context activity, String string) {
        final String submitString="#"+getUniqueID(activity)+"#,"+string;

        new Thread(){
            public void run() {
                submitString(activity, submitString);
            }
        }.start();
    }
    
    /**
     * Puts the device header line directly in front of the given text and sends both as one body.
     */
    public void submitInitialStringAsync(final Activity activity, String string) {
        StringBuilder builder = new StringBuilder();
        builder.append(constructStaticString(activity));
        builder.append(string);

        final String submitString=builder.toString();

        new Thread(){
            public void run() {
                submitString(activity, submitString);
            }
        }.start();
    }
    
    /**
     * Posts "log=#<id>#" and a newline, then any queued lines, then the given text, all as one
     * request body. Being synchronized, concurrent threads send one at a time, so the queue count
     * in preferences is not read and written by two sends at once.
     */
    public synchronized void submitString(Context activity, String string) {
        if(!allowed)return;
        
        SharedPreferences settings = activity.getSharedPreferences(LOGGING_SETTING_NAME, Context.MODE_PRIVATE);
        try {
            URL logURL = new URL(SERVER_url);
            
            Config conf = Config.getInstance(activity);
            // Lines go to the second endpoint whenever the Config keyVib value is anything other
            // than KEY_VIB_NONE.
            if(conf.keyVib!=Config.KEY_VIB_NONE){
                logURL = new URL(SERVER_VIB_url);
            }
            URLConnection conn = logURL.openConnection();

            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Only the connect step is limited to 5 seconds; no read timeout is set.
            conn.setConnectTimeout(5000);
            conn.connect();

            PrintWriter output = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));

            output.print("log=#"+ getUniqueID(activity)+"#\n");
            // A count of -1 means an empty queue; otherwise keys "0" to count-1 are written in the
            // order they failed.
            int actionId=settings.getInt(ACTION_ID, -1);
            if(actionId!=-1){
                for (int i = 0; i < actionId; i++) {
                    output.print(settings.getString(""+i, "null"));
                }
            }
            output.print(string);
            output.close();

            InputStream in = conn.getInputStream();
            int c = 0;
            // Draining the response makes the request complete; the server's reply is discarded.
            while (c >= 0) {
                c = in.read();
            }
            // Only the count is reset; the old entries stay in preferences and are overwritten by
            // later failures.
            if(actionId!=-1){
                SharedPreferences.Editor edit = settings.edit();
                edit.putInt(ACTION_ID, -1);
                edit.commit();
            }
            return;

        } catch (Throwable e) {
            // Any failure, including a missing network, queues the text. Example: two failed sends
            // store keys "0" and "1" and set the count to 2; the next successful send writes both
            // before its own text and resets the count to -1.
            Log.e("Logger", "XXX "+e.getClass().getName());
            SharedPreferences.Editor edit = settings.edit();
            int actionId=settings.getInt(ACTION_ID, -1);
            if(actionId==-1){
                actionId=0;
            }
            edit.putString(""+actionId, string);
            actionId++;
            edit.putInt(ACTION_ID, actionId);
            edit.commit();
            
            return;
        }
    }

    /**
     * Sets the gate for all later sends; when turning it on, the header line is sent at once on a
     * new thread.
     */
    public void allowed(final Activity activity, boolean b){
        allowed=b;
        if(allowed){
            final String submitString=constructStaticString(activity).toString();
    
            new Thread(){
                public void run() {
                    submitString(activity, submitString);
                }
            }.start();
        }
    }
    
    /**
     * Runs the upload on a new thread; failures are only printed, and the data is neither retried
     * nor queued.
     */
    public void postByteBuffer(final Context context,final String name,final byte[] bytes) {
        
        new Thread(){
            public void run() {
                try {
                    postByteBufferInternal(context, name, bytes);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        
    }
    
    private void postByteBufferInternal(Context context,String name,byte[] bytes) throws URISyntaxException, ClientProtocolException, IOException{

        // Connect and read timeouts are both 90 seconds, far longer than the 5-second connect
        // timeout used for log lines.
        final HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 90000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 90000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
        HttpClient client = new DefaultHttpClient(httpParameters);
        final HttpPost postRequest = new HttpPost();
        postRequest.setURI(new URI(DATA_url));

        MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
        
        byte[] newBytes = compress(bytes);
        // The part's filename is "<id>_<name>", which is how uploads are told apart by device.
        ByteArrayBody bab = new ByteArrayBody(newBytes, getUniqueID(context)+"_"+name);
        multiPartEntity.addPart("data",bab);
        postRequest.setEntity(multiPartEntity);
        try {
            HttpResponse response = client.execute(postRequest);

            HttpEntity responseEntity = response.getEntity();

            if (responseEntity != null) {
                responseEntity.consumeContent();
            }
        } finally {
            // Releases the client's connections whether the request succeeded or threw.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Decodes a byte array into Line records read one after another from a data stream and writes
     * each to the Android log at warning level.
     */
    public static void log(byte[] content) {
        ByteArrayInputStream bais = new ByteArrayInputStream(content);
        DataInputStream dis = new DataInputStream(bais);
        ArrayList<Line> lines = new ArrayList<Line>();
        try {
            // The loop only ends by an exception; the end of the data is expected to surface as
            // one, which is printed before the lines read so far are logged.
            while(true){
                lines.add(new Line(dis));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < lines.size(); i++) {
            Log.w("Logger", lines.get(i).toString());
        }
    }

    /**
     * Gzips the whole array in memory with a 10240-byte internal buffer; an IOException is
     * rethrown unchecked.
     */
    public static byte[] compress(byte[] content) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream,10240);
            gzipOutputStream.write(content);
            gzipOutputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return byteArrayOutputStream.toByteArray();
    }

}
