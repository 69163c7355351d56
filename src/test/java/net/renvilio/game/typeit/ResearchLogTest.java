package net.renvilio.game.typeit;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

public class ResearchLogTest extends HostTest {

    @Test
    public void logsReachTheServerOnlyAfterConsentAndFailedOnesAreSentFirstNextTime() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().pause().get();
        LevelLog.levelStart(1);
        LevelLog.storeAndReset(menu);
        // Before consent, neither the stored level log nor this line may show up; the 500 ms sleep
        // gives any send time to arrive before `logs()` is checked.
        Logger.getInstance().submitString(menu, "EE|before\n");
        Thread.sleep(500);
        assertEquals("", logs());
        // The menu's pause hands on a sensor chunk of its own; the one read below is the test's.
        Host.until("the menu's sensor chunk", () -> !StandInServer.sensorChunks.isEmpty(), 5000);
        // Emptying every list here means index 0 of `sensorChunks` below can only be the chunk
        // sent after consent.
        StandInServer.clear();

        Logger.getInstance().allowed(menu, true);
        // Waits for the header that consent triggers before logging a level, so the level lines
        // land after it.
        Host.until("the header", () -> logs().contains("AS|5.0|"), 5000);
        LevelLog.levelStart(3);
        LevelLog.log(LevelLog.KEY_EVENT, 'a', "a");
        LevelLog.storeAndReset(menu);
        Host.until("the level's log", () -> logs().contains("KE|"), 5000);
        // `(?s)` lets `.*` span newlines; the LS line for level 3 must be followed directly by the
        // KE line for key `a` and text `a`, each carrying a numeric field.
        assertTrue(logs().matches("(?s).*LS\\|\\d+\\|3\\nKE\\|\\d+\\|a\\|a\\n.*"));

        DataCollector.getInstance().up(menu);
        DataCollector.getInstance().setStatus(DataCollector.STATUS_MENU);
        // Setting a status and then calling `down()` is what makes a chunk arrive at the server.
        DataCollector.getInstance().down();
        Host.until("a sensor chunk", () -> !StandInServer.sensorChunks.isEmpty(), 5000);
        DataInputStream chunk = new DataInputStream(new ByteArrayInputStream(StandInServer.sensorChunks.get(0)));
        // The first int is -3 in every chunk (see the next test), and here a -1 marker record
        // comes right after it.
        assertEquals(-3, chunk.readInt());
        assertEquals(-1, chunk.readInt());
        // The part after the last underscore is read as the chunk's start time in the next test.
        assertTrue(StandInServer.sensorNames.get(0).startsWith(Logger.getInstance().getUniqueID(menu) + "_"));

        // With the server stopped, the send of `kept` fails; after the restart it must go out in
        // the same body as `next`, checked right after the submit with no polling.
        StandInServer.stop();
        Logger.getInstance().submitString(menu, "EE|kept\n");
        StandInServer.start();
        Logger.getInstance().submitString(menu, "EE|next\n");
        assertTrue(logs().endsWith("log=#" + Logger.getInstance().getUniqueID(menu) + "#\nEE|kept\nEE|next\n"));
    }

    /**
     * Floods one accelerometer with samples, then runs two status/`down()` cycles, and parses
     * every chunk the server received.
     */
    @Test
    public void everySensorChunkBeginsWithTheVersionAndCountsFromItsOwnStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registering a shadow accelerometer gives `up()` a sensor whose events can be sent to its
        // listener.
        shadowOf(sensors).addSensor(accelerometer);
        DataCollector.getInstance().up(app);
        // A full chunk's worth of samples makes it roll over to a new one.
        for (int i = 0; i < 15000; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f })
                    .setTimestamp(System.nanoTime()).build());
        }
        for (int i = 0; i < 2; i++) {
            Thread.sleep(300);
            DataCollector.getInstance().setStatus(DataCollector.STATUS_MENU);
            DataCollector.getInstance().down();
        }
        // The rollover plus the two `down()` calls should give at least three chunks; up to 10 s
        // is allowed.
        Host.until("three chunks", () -> StandInServer.sensorChunks.size() >= 3, 10000);
        for (int c = 0; c < StandInServer.sensorChunks.size(); c++) {
            String name = StandInServer.sensorNames.get(c);
            long start = Long.parseLong(name.substring(name.lastIndexOf('_') + 1));
            DataInputStream chunk = new DataInputStream(new ByteArrayInputStream(StandInServer.sensorChunks.get(c)));
            assertEquals(-3, chunk.readInt());
            while (chunk.available() > 0) {
                int offset = chunk.readInt();
                // A record other than a marker is a 4-byte offset plus 6 more bytes, 10 bytes in
                // all.
                if (offset != -1) {
                    chunk.skipBytes(6);
                    continue;
                }
                // A marker is the -1 word, an int offset, a long wall time and 12 skipped bytes,
                // 28 bytes in all.
                offset = chunk.readInt();
                long wall = chunk.readLong();
                chunk.skipBytes(12);
                // `offset / 10` must lie within 50 of wall minus start; with a wall time 1234
                // after start, the offset must be between 11840 and 12849, because of integer
                // division.
                assertEquals(wall - start, offset / 10, 50);
            }
        }
    }

    @Test
    public void compressGzipsAndLogReadsRecordedLines() throws Exception {
        ByteArrayOutputStream recorded = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(recorded);
        // Fourteen 4-byte ints and one 2-byte short make 58 bytes.
        for (int i = 0; i < 14; i++) out.writeInt(i);
        out.writeShort(7);
        byte[] bytes = recorded.toByteArray();

        GZIPInputStream unzipped = new GZIPInputStream(new ByteArrayInputStream(Logger.compress(bytes)));
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // Reads to -1, so the whole decompressed stream is compared.
        for (int c; (c = unzipped.read()) >= 0; ) back.write(c);
        assertArrayEquals(bytes, back.toByteArray());

        // Clearing first means only this call's lines are counted under the tag `Logger`.
        ShadowLog.clear();
        Logger.log(bytes);
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("Logger");
        // The 58 bytes must come out as exactly two lines, the second one at WARN level.
        assertEquals(2, lines.size());
        assertEquals("0 1.0 2.0 3.0 4.0 5.0 6.0 0", lines.get(0).msg);
        assertEquals("7 8.0 9.0 10.0 11.0 12.0 13.0 0", lines.get(1).msg);
        assertEquals(Log.WARN, lines.get(1).type);
    }
}
