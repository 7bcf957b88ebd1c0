/*
 * Runs whole tracking sessions through the js bridge with Robolectric shadows for the
 * accelerometer, the microphone and wake locks, then checks the Sleep rows, raw files and events
 * that result. setup gives initialload plus the tables the JS side creates, and write puts files
 * under the app's files directory; StoredSessionsTest uses both. Audio sources pause or block on
 * latches so the recording thread keeps reading until stoptracking. is_flat is static and is reset
 * after each test.
 */
package com.belrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingTest extends JsSide {
    /** initialload, then the tables the JS side creates for sessions. */
    static String[] setup(boolean debug) {
        // debug is passed as initialload's first argument, and with true the raw session file is
        // kept, as the first session test checks.
        return new String[]{"[\"initialload\", " + debug + ", 0]", "[\"dbopen\"]",
                "[\"dbexec\", \"create table Sleep (start integer primary key, length integer, data text, quality integer, deep_len integer, rem_len integer, light_len integer, snore_len integer, cycles integer, is_sample integer, listened integer, method integer, data2 text, mic_failed integer, integrated integer)\"]",
                "[\"dbexec\", \"create table SleepTag (sleep_start integer, tag_id integer)\"]",
                "[\"dbexec\", \"create table Tag (id integer primary key, name text, enabled integer)\"]"};
    }

    @After
    public void resetModes() {
        // TrackingService.is_flat is static, so a flat reading would otherwise leak into the next
        // test.
        TrackingService.is_flat = false;
    }

    @Test
    public void sensorAndMicrophoneSessionEndsInSleepRowAndSnoringClip() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The latch counts down when a local STOP_TRACKING broadcast arrives, which releases the
        // audio source blocked after read 41.
        CountDownLatch stopped = new CountDownLatch(1);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped.countDown();
            }
        }, new IntentFilter("STOP_TRACKING"));
        AtomicInteger reads = new AtomicInteger();
        // 41 reads of a loud 1 kHz square wave (about 10 s at 16 kHz), then nothing until the stop.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // read, x, time in ms: lying flat, moved 3 on x (a reading within 200 ms is
                    // dropped), then still in the second and third 3 s blocks
                    for (float[] v : new float[][]{{1, 0, 1000}, {2, 3, 1500}, {2, 9, 1600}, {13, 3, 4000}, {25, 3, 7000}})
                        if (v[0] == reads.get() + 1) shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                                .setSensor(accelerometer).setValues(new float[]{v[1], 0, 9.81f}).setTimestamp((long) v[2] * 1000000L).build());
                    reads.incrementAndGet();
                    // After read 41 the source waits for the stop (30 s at most), then returns 0
                    // samples.
                    if (reads.get() > 41) stopped.await(30, TimeUnit.SECONDS);
                    // The 20 ms pause per read paces the session in real time.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                if (reads.get() > 41) return 0;
                // The period is 16 samples, 8 high and 8 low, which is 1 kHz at 16 kHz.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 16 < 8 ? 3000 : -3000);
                return size;
            }
        });
        js(setup(true));
        // "3+7" reappears both as the raw header and as SleepTag ids 3 and 7.
        String got = js("[\"starttracking\", false, -1, -1, true, 10, 0, 0, \"3+7\", \"\", 0, 9]", "[\"wait\", 30]",
                "[\"stoptracking\"]", "[\"wait\", 30]",
                "[\"dbquery\", \"select start, length, data, method, mic_failed from Sleep\"]",
                "[\"dbquery\", \"select tag_id from SleepTag\"]");
        // The session start depends on the clock, so it is taken from the first dbquery row.
        Matcher m = Pattern.compile("\\[\\[\\[\"(\\d+)\",").matcher(got);
        assertTrue(got, m.find());
        String start = m.group(1);
        // onShake reports the 3.0 move for its block and 0 for still ones, and the 9-character
        // data matches the nine raw lines below.
        assertEquals("event onModes {\"is_airplane_mode\":false,\"is_flat\":false,\"is_plugged\":false}\n"
                + "event onShake {\"maxdiff\":0.0}\n"
                + "event onModes {\"is_airplane_mode\":false,\"is_flat\":true,\"is_plugged\":false}\n"
                + "event onShake {\"maxdiff\":3.0}\n"
                + "event onShake {\"maxdiff\":0.0}\n"
                + "event onShake {\"maxdiff\":0.0}\n"
                + "event onRecordAudio {\"fileexists\":true,\"result\":-2}\n"
                + "event onSleepSoundFinished {\"test\":1}\n"
                + "[[[\"" + start + "\",\"9\",\"111111000\",\"0\",\"0\"]]]\n"
                + "[[[\"3\"],[\"7\"]]]", got);
        // the raw session is kept in debug: its header and one line a second
        assertEquals("[\"3+7:0:0\\n1|0.0\\n1|0.0\\n1|3.0\\n1|0.0\\n1|0.0\\n1|0.0\\n0|0.0\\n0|0.0\\n0|0.0\",\"\"]",
                js("[\"getrawtrackdata\", " + start + ", false]"));
        // Exactly one clip remains, named digits followed by _6.raw.
        assertTrue(js("[\"getrawaudiofileslist\", \"" + start + "\"]").matches("\\[\"\\d+_6\\.raw\"\\]"));
    }

    @Test
    public void smartAlarmFilterPassesTheBandAloneToTheWakeUp() throws Exception {
        // 20 s at 16 kHz: a steady hum at 601.5625 Hz (8 kHz sampling: bin 77 of 1024, the first
        // above 600 Hz) and, in seconds 8 and 14, a 440 Hz tone that wakes the smart alarm
        AtomicInteger heard = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // After 20 × 16000 = 320000 samples the source returns nothing, pausing 20 ms per
                // read so the loop does not spin.
                if (heard.get() >= 20 * 16000) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    int t = heard.getAndIncrement(), second = t / 16000;
                    // t % 16384 restarts the hum every 16384 samples, and 601.5625 × 16384 / 16000
                    // = 616 whole cycles, so the restart leaves no jump.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 601.5625 * (t % 16384) / 16000)
                            + (second == 8 || second == 14 ? 2000 * Math.sin(2 * Math.PI * 440 * t / 16000) : 0));
                }
                return size;
            }
        });
        Calendar alarm = Calendar.getInstance();
        // The alarm is set three minutes ahead, and its hour and minute are passed to
        // starttracking.
        alarm.add(Calendar.MINUTE, 3);
        js(setup(true));
        js("[\"starttracking\", false, " + alarm.get(Calendar.HOUR_OF_DAY) + ", " + alarm.get(Calendar.MINUTE) + ", true, 10, 0, 30, \"\", \"\", 1, 9]",
                "[\"wait\", 30]", "[\"stoptracking\"]", "[\"wait\", 30]");
        // the filtered audio kept at the wake-up holds the tone, not the hum
        File[] kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data").listFiles((dir, name) -> name.endsWith("_wakeup_fft.wav"));
        assertEquals(1, kept.length);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(kept[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int max = 0;
        // The loop skips TrackingService.wavheader and reads 16-bit little-endian samples.
        for (int i = TrackingService.wavheader.length; i < wav.limit(); i += 2) max = Math.max(max, Math.abs(wav.getShort(i)));
        // The tone has peak 2000 and the hum 8000, so a maximum between 1500 and 3000 means the
        // hum was removed and the tone kept.
        assertTrue("" + max, max > 1500 && max < 3000);
    }

    /** A microphone that another app holds: the recorder does not initialize. */
    @Implements(AudioRecord.class)
    public static class ShadowBusyMicrophone {
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void unavailableMicrophoneEndsTheServiceAsAStopDoes() throws Exception {
        js(setup(false));
        // The service must send onStop itself and then the same closing events a user stop gives,
        // and runningservice reads empty afterwards.
        assertEquals("event onModes {\"is_airplane_mode\":false,\"is_flat\":false,\"is_plugged\":false}\n"
                        + "event onRecordAudio {\"fileexists\":false,\"result\":-1}\nevent onStop {}\n"
                        + "event onRecordAudio {\"fileexists\":false,\"result\":-2}\nevent onSleepSoundFinished {\"test\":1}\n[\"\"]",
                js("[\"starttracking\", false, -1, -1, true, 10, 0, 0, \"\", \"\", 0, 9]", "[\"wait\", 30]", "[\"load\", \"runningservice\"]"));
        // the CPU wake lock the session took is let go
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Parent folders are created and an existing file is overwritten; the File is returned so a
     * caller can set its modification time.
     */
    static File write(String path, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void serviceRestartedAfterProcessDeathPadsTheGapAndProcessesMethod1() throws Exception {
        js(setup(true));
        long startMs = System.currentTimeMillis() - 3600000L;
        int start = (int) (startMs / 1000);
        // What a killed method-1 session leaves: its status and a raw file last written 10 minutes ago.
        write("data/runningservice", "0|0|0|" + startMs + "|10|0|0||1|9");
        StringBuilder raw = new StringBuilder(":1:0\n");
        // The 70 lines have the first ten flagged 1 and values cycling through 100 to 160.
        for (int i = 0; i < 70; i++) raw.append(i < 10 ? 1 : 0).append("|").append(100 + i % 7 * 10).append("\n");
        // The last write ten minutes ago is the gap the restarted service must pad: 600 s plus the
        // few seconds the run takes.
        write("trackdata/" + start + ".raw", raw.toString()).setLastModified(System.currentTimeMillis() - 600000L);
        CountDownLatch stopped = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // The recording thread stays blocked until after stoptracking, so no audio
                    // samples enter the session.
                    stopped.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return 0;
            }
        });
        // Android restarts the sticky service with no intent.
        Robolectric.buildService(TrackingService.class, null).create().startCommand(0, 1);
        String got = js("[\"stoptracking\"]");
        stopped.countDown();
        got = js("[\"wait\", 30]", "[\"dbquery\", \"select start, length, data, method from Sleep\"]", "[\"load\", \"interruptions\"]");
        // The interruptions entry ends in "<number> <gap>\n", and the gap is read from it.
        Matcher m = Pattern.compile("\\[\"\\d+ (\\d+)\\\\n\"\\]$").matcher(got);
        assertTrue(got, m.find());
        int gap = Integer.parseInt(m.group(1));
        // The gap is about 600 s, allowing up to 10 s of run time.
        assertTrue(got, gap >= 600 && gap < 610);
        // length is the 70 raw lines plus the gap, and data is ten 1s then zeros for the other 60
        // lines and the padding, with method 1.
        assertEquals("event onRecordAudio {\"fileexists\":true,\"result\":-2}\nevent onSleepSoundFinished {\"test\":1}\n"
                + "[[[\"" + start + "\",\"" + (70 + gap) + "\",\"" + "1111111111" + "0".repeat(60 + gap) + "\",\"1\"]]]", got.substring(0, got.lastIndexOf("\n")));
    }

    @Test
    public void processRawFileDropsShortSessionsOutsideDebugAndMarksPeaks() throws Exception {
        js(setup(false));
        // Session 100 has two lines; outside debug, processrawfile answers false, and its raw file
        // and clip are gone from both folders.
        write("trackdata/100.raw", "2:0:0\n0|0.5\n1|0.7\n");
        write("trackaudio/100/1_3.raw", "clip");
        StringBuilder raw = new StringBuilder("5:0:0\n");
        for (int i = 0; i < 90; i++) raw.append(i % 2).append("|").append(i >= 30 && i <= 32 ? "5.0" : "0.1").append("\n");
        write("trackdata/200.raw", raw.toString());
        // The header "5:0:0" yields SleepTag id 5.
        assertEquals("[false]\n[true]\n[[[\"200\",\"90\",\"" + "01".repeat(15) + "03" + "01".repeat(29) + "\",\"0\"]]]\n"
                        + "[[[\"5\"]]]\n[\"\"]\n[\"\"]\n[]",
                js("[\"processrawfile\", 100]", "[\"processrawfile\", 200]",
                        "[\"dbquery\", \"select start, length, data, method from Sleep\"]", "[\"dbquery\", \"select tag_id from SleepTag\"]",
                        "[\"readfolder\", \"/trackdata\"]", "[\"readfolder\", \"/trackaudio\"]", "[\"testsmartalarm\"]"));
    }

    @Test
    public void olderProcessRawFileReadsTheGapPaddingOfAMethod1Session() throws Exception {
        js(setup(false));
        StringBuilder raw = new StringBuilder(":1:0\n");
        // These are 60 lines with value 300, then 10 with 0.0.
        for (int i = 0; i < 70; i++) raw.append("0|").append(i < 60 ? "300" : "0.0").append("\n");
        write("trackdata/300.raw", raw.toString());
        // The older ProcessRawFile must succeed and store length 70 and method 1; the older
        // dbclose releases its database before the query.
        assertTrue(com.belrevo.sleepcalculator.TrackingFile.ProcessRawFile(RuntimeEnvironment.getApplication(), 300));
        new com.belrevo.sleepcalculator.NativeTasks(NativeTasks.ReactContext).dbclose(args -> { });
        assertEquals("[[[\"300\",\"70\",\"1\"]]]", js("[\"dbquery\", \"select start, length, method from Sleep\"]"));
    }
}
