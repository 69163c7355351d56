/*
 * Records accelerometer readings and app status events into an in-memory binary buffer, and hands
 * each finished chunk to Logger.postByteBuffer under the chunk's start time in milliseconds. up()
 * registers the sensor listener and turns recording on. setStatus() can be called at any time, and
 * down() stops recording and posts what has been gathered. Every chunk starts with VERSION,
 * followed by sample records and by status records that begin with -1. monitor guards the shared
 * buffer, counter and start times between the sensor callback and the public methods.
 */
package net.renvilio.game.typeit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class DataCollector {
	
	/**
	 * SAMPLE_SECONDS times SAMPLE_FREQ, 15000, is the number of records after which the sensor
	 * callback posts a chunk; LINE_SIZE is used only in down()'s fill-ratio log.
	 */
	private static final int SAMPLE_SECONDS = 300;
	private static final int SAMPLE_FREQ = 50;
	private static final int LINE_SIZE = 7 * 4;
	
	static final String LOG_TAG = "DataCollector";

	private static DataCollector instance = null;

	/**
	 * Values are distinct bits, so several can be OR-ed into one setStatus code, which is written
	 * unchanged.
	 */
	public static final int STATUS_VIBRATE = 1;
	public static final int STATUS_ACTION_DOWN = 2;
	public static final int STATUS_ACTION_UP = 4;
	public static final int STATUS_LEVEL = 8;
	public static final int STATUS_MENU = 16;
	public static final int STATUS_PRE_VIBRATE = 32;

	private SensorEventListener sensorListener;
	
	private long startNano;
	private long startTime;
	private Context applicationContext;
	private static int VERSION= -3;
	private DataCollector() {
		
	}

	Object monitor = new Object();
	ByteArrayOutputStream byteArrayOutputStream;
	DataOutputStream dataOutputStream;
	/**
	 * Records in the current chunk, counting status records as well as samples; set back to 0
	 * whenever a chunk is posted.
	 */
	int counter = 0;
	/**
	 * Set only after up() has registered the listener and cleared by down(); readings that arrive
	 * while it is false are dropped.
	 */
	private boolean started = false;
	
	/**
	 * Creates the single shared instance on first use; the constructor is private.
	 */
	public static DataCollector getInstance() {
		if (instance == null) {
			instance = new DataCollector();
		}
		return instance;
	}
	public void initSensors(final Context context) {
		if (sensorListener == null) {
			sensorListener = new SensorEventListener() {
				
				@Override
				public void onSensorChanged(SensorEvent event) {
					synchronized (monitor) {
						try {
							if (started) {
								// Records are appended while counter is below 14999; the else
								// branch writes the 15000th record, then posts the chunk and
								// restarts it.
								if (counter < (SAMPLE_SECONDS * SAMPLE_FREQ)-1) {
									// A startTime of 0 means no chunk is open yet, so the first
									// write opens the buffer and takes this event's timestamp as
									// time zero.
									if (startTime == 0) {
										startTime = System.currentTimeMillis();
										startNano = event.timestamp;

										byteArrayOutputStream = new ByteArrayOutputStream();
										dataOutputStream = new DataOutputStream(byteArrayOutputStream);
										dataOutputStream.writeInt(VERSION);
									}

									// Event timestamps are nanoseconds, so dividing by 100000
									// gives 0.1 ms units; a reading 2.5 s after the chunk start is
									// stored as 25000.
									int offset = (int) ((event.timestamp - startNano) / 100000);
									dataOutputStream.writeInt(offset);
									
									// Scales by 32768/50, so a reading of 9.81 becomes about 6429;
									// only values of magnitude below 50 fit the short range.
									dataOutputStream.writeShort((short) (event.values[0] * 32768 / 50));
									dataOutputStream.writeShort((short) (event.values[1] * 32768 / 50));
									dataOutputStream.writeShort((short) (event.values[2] * 32768 / 50));

									counter++;

								} else  {
									
									// last chunk
									int offset = (int) ((event.timestamp - startNano) / 100000);
									dataOutputStream.writeInt(offset);
									
									dataOutputStream.writeShort((short) (event.values[0] * 32768 / 50));
									dataOutputStream.writeShort((short) (event.values[1] * 32768 / 50));
									dataOutputStream.writeShort((short) (event.values[2] * 32768 / 50));
									
									dataOutputStream.flush();
									dataOutputStream.close();
									
									byte[] bytes = byteArrayOutputStream.toByteArray();

									Logger.getInstance().postByteBuffer(applicationContext, "" + startTime, bytes);

									// The next chunk takes this event as time zero, so its offsets
									// restart near 0.
									startTime = System.currentTimeMillis();
									startNano = event.timestamp;
									byteArrayOutputStream.reset();
									
									// Like the first chunk and down(), this new chunk begins with
									// VERSION.
									dataOutputStream = new DataOutputStream(byteArrayOutputStream);
									dataOutputStream.writeInt(VERSION);
									
									counter = 0;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					
				}
			};
		}
	}
	public void setStatus(int code) {
		long tmpTimeMillis = System.currentTimeMillis();
		// Both clocks are read before the lock is taken, so the times describe the moment of the
		// call, not the moment the lock was acquired.
		long currentNanoTime = System.nanoTime();
		synchronized (monitor) {
			try {
				if (startTime == 0) {
					startTime = System.currentTimeMillis();
					startNano = currentNanoTime;

					byteArrayOutputStream = new ByteArrayOutputStream();
					dataOutputStream = new DataOutputStream(byteArrayOutputStream);
					dataOutputStream.writeInt(VERSION);
				}
				
				dataOutputStream.writeInt(-1); // negative indicates that this is a status not tilt
				
				int offset = (int) ((currentNanoTime - startNano) / 100000);
				dataOutputStream.writeInt(offset);
				// The record holds the wall-clock time read before the lock and a second one read
				// after the code is written.
				dataOutputStream.writeLong(tmpTimeMillis);
				dataOutputStream.writeInt(code);
				dataOutputStream.writeLong(System.currentTimeMillis());

			} catch (IOException e) {
				e.printStackTrace();
			}
			// Status records count toward the chunk limit but never post a chunk themselves; the
			// next sensor reading does that.
			counter++;
		}
	}
	
	public void down() {
		// Clearing started before unregistering means any reading delivered in between is dropped.
		started = false;
		if (sensorListener != null) {
			SensorManager sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(sensorListener);	
		}
		synchronized (monitor) {
			// If nothing has been written since startup, dataOutputStream is still null; the empty
			// catch then swallows the failure and nothing is posted.
			try {
				dataOutputStream.flush();
				dataOutputStream.close();
				
				byte[] bytes = byteArrayOutputStream.toByteArray();
				// Logs the chunk size as a fraction of a full chunk of 15000 × 28 = 420000 bytes.
				Log.d(LOG_TAG , (float)bytes.length/ (SAMPLE_SECONDS * SAMPLE_FREQ * LINE_SIZE)+ " "+bytes.length + " " + (SAMPLE_SECONDS * SAMPLE_FREQ * LINE_SIZE));
				Logger.getInstance().postByteBuffer(applicationContext, "" + startTime, bytes);
				Log.w(LOG_TAG, "store...");
				startTime = System.currentTimeMillis();
				// Opens the next chunk at once, timed from System.nanoTime(), so setStatus calls
				// after down() still have an open buffer.
				startNano = System.nanoTime();
				byteArrayOutputStream.reset();
				dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.writeInt(VERSION);
				
				counter = 0;

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Keeps the application context for the later system-service and Logger calls. Unregistering
	 * first means a second up() call does not register the listener twice.
	 */
	public void up(Context context) {
		this.applicationContext = context.getApplicationContext();
		initSensors(this.applicationContext);
		SensorManager sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(sensorListener);

		List<Sensor> lst = sensorManager.getSensorList(Sensor.TYPE_ALL);
		for (int i = 0; i < lst.size(); i++) {
			Sensor sensor = lst.get(i);

			// Registers every sensor in the list whose type is accelerometer, at the fastest
			// delivery rate.
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
		}

		started = true;
	}
	
}
