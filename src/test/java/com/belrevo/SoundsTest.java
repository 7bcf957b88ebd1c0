/*
 * Checks ringtone listing and preview, sleep-sound playback with its fade-out, and that older
 * com.belrevo.sleepcalculator module instances stop what they replace, all observed through
 * ShadowMediaPlayer. playersLast records every MediaPlayer in creation order and gives each source
 * the given duration, so tests pick players by index. forgetSleepSound clears the static
 * sleep-sound player and the DataSource mappings after each test.
 */
package com.belrevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SoundsTest extends JsSide {
    final List<MediaPlayer> players = new ArrayList<>();
    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void forgetSleepSound() {
        // mSleepSoundPlayer is static, so a player left by one test would be seen by the next.
        NativeTasks.mSleepSoundPlayer = null;
        DataSource.reset();
    }

    /** The device's media store: one internal alarm sound. */
    public static class MediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (uri.getPath().startsWith("/internal/")) cursor.addRow(new Object[]{7, "Bells", "Bells", "bells"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    void playersLast(long durationMs) {
        // The listener fires on each creation, so players.get(0) is the first player the module
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source reports durationMs and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo((int) durationMs, 0));
    }

    @Test
    public void ringtonesListedAndDefaultPlaysInCallAlarmOnAlarmStreamTillTheNextPreview() throws Exception {
        Robolectric.setupContentProvider(MediaStore.class, "media");
        playersLast(30000);
        // Asset file descriptors map to a string keyed by their offset, so the raw resource's
        // DataSource compares equal below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        assertEquals("[[[\"Bells\",\"content://media/internal/audio/media/7\"]]]", js("[\"getavailableringtones\"]"));
        // "sleepcalculator" selects the bundled in_call_alarm, and the second preview must end the
        // first.
        js("[\"playringtone\", \"sleepcalculator\"]", "[\"playringtone\", \"content://media/internal/audio/media/7\"]");
        AssetFileDescriptor raw = app.getResources().openRawResourceFd(R.raw.in_call_alarm);
        assertEquals(DataSource.toDataSource(raw.getFileDescriptor(), raw.getStartOffset(), raw.getLength()), shadowOf(players.get(0)).getDataSource());
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), shadowOf(players.get(1)).getSourceUri());
        // The first preview's player reached END once the second one started.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
        for (MediaPlayer player : players) {
            assertTrue(player.isLooping());
            // Every preview loops on the alarm stream.
            assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
        }
    }

    @Test
    public void pinkNoisePlaysStopsAndFadesOutToItsEnd() throws Exception {
        playersLast(180000);
        assertEquals("[]", js("[\"createpinknoise\"]"));
        // createpinknoise must copy the raw resource byte for byte to files/sleepsounds/pink.ogg.
        Path pink = app.getFilesDir().toPath().resolve("sleepsounds/pink.ogg");
        try (InputStream raw = app.getResources().openRawResource(R.raw.pink_noise)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(pink));
        }
        js("[\"playsleepsound\", \"pink.ogg\", 3, 180]");
        assertEquals(DataSource.toDataSource(pink.toString()), shadowOf(players.get(0)).getDataSource());
        // Field 14 of the comma-split initialload reply tells whether a sleep sound is playing.
        assertEquals("true", js("[\"initialload\", false, 0]").split(",")[14]);
        assertEquals("[]", js("[\"stopsleepsound\"]"));
        assertEquals(State.STOPPED, shadowOf(players.get(0)).getState());
        assertEquals("false", js("[\"initialload\", false, 0]").split(",")[14]);

        // Three minutes of a three-minute sound: it fades from 110 s before its end, 0.025 each 2.5 s.
        int started = players.size();
        js("[\"playsleepsound\", \"pink.ogg\", 3, 180]");
        MediaPlayer player = players.get(started);
        // After 99 s, which is 29 s into a fade that begins at 70 s, the expected volume is 1 - 12
        // × 0.025 = 0.7.
        assertEquals("", js("[\"wait\", 99]"));
        assertEquals(1 - 12 * 0.025f, shadowOf(player).getLeftVolume(), 0.001);
        // The next 82 s pass the 180 s end, so onSleepSoundFinished is sent and the player is
        // released.
        assertEquals("event onSleepSoundFinished {\"test\":1}", js("[\"wait\", 82]"));
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void aNewSleepSoundStopsTheOneStillPlaying() throws Exception {
        playersLast(180000);
        js("[\"createpinknoise\"]", "[\"playsleepsound\", \"pink.ogg\", 3, 180]");
        MediaPlayer first = players.get(0);
        js("[\"playsleepsound\", \"pink.ogg\", 3, 180]", "[\"stopsleepsound\"]");
        assertEquals(State.STOPPED, shadowOf(first).getState());
        // After the stop, nothing reaches the JS side for 200 s, so neither player reports
        // finishing.
        assertEquals("", js("[\"wait\", 200]"));
    }

    @Test
    public void olderModuleStopsTheRingtoneAndSleepSoundItReplaces() throws Exception {
        playersLast(180000);
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        js("[\"createpinknoise\"]");
        // This older module shares the React context, and each round starts a ringtone and a sleep
        // sound, with idle() letting their posted work run.
        com.belrevo.sleepcalculator.NativeTasks older = new com.belrevo.sleepcalculator.NativeTasks(NativeTasks.ReactContext);
        for (int i = 0; i < 2; i++) {
            older.playringtone("sleepcalculator", args -> { });
            older.playsleepsound("pink.ogg", 3, 180);
            shadowMainLooper().idle();
        }
        // The list holds every player's state in creation order; each new ringtone or sleep sound
        // from the older module must end or stop the one it replaces.
        assertEquals("[END, STOPPED, PREPARED, STARTED, STARTED, PREPARED]", players.stream().map(p -> shadowOf(p).getState()).collect(Collectors.toList()).toString());
    }
}
