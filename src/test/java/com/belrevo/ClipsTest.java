/*
 * Tests the commands for recorded audio clips stored under trackaudio/<id> in the app's files
 * folder: listing the raw clips, keeping chosen ones (louder, renamed, summarised as points) while
 * deleting the rest, removing the raw-indicator file, and playing the kept clip. clip writes a
 * clip file, and ShadowMediaPlayer is given a duration for the renamed file so playwav can open
 * it.
 */
package com.belrevo;

import static com.belrevo.TrackingTest.write;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class ClipsTest extends JsSide {
    /** A clip as the service saves it: a 44-byte header, then 16-bit little-endian samples. */
    static void clip(String path, short... samples) throws Exception {
        // The length is 44 header bytes plus two bytes per sample. The header stays all zero,
        // because only the position moves past it.
        ByteBuffer bytes = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.position(44);
        for (short s : samples) bytes.putShort(s);
        // write creates the file in app storage, and the buffer's bytes then replace its contents.
        Files.write(write(path, "").toPath(), bytes.array());
    }

    @Test
    public void chosenClipsAreLouderAndRenamedTheRestDeletedAndTheKeptOnePlays() throws Exception {
        // The loudest sample is -600, so scaling to 6000 multiplies by 10. The eight samples make
        // four points, two samples each.
        clip("trackaudio/500/a.raw", (short) 100, (short) -200, (short) 300, (short) -400, (short) 500, (short) -600, (short) 0, (short) 0);
        // This clip is not chosen, so keepchosenwavs deletes it; the later listing is empty.
        clip("trackaudio/500/c.wav", (short) 1, (short) 1);
        // A raw-indicator file. After deleterawindicator, readfolder lists only the 500 folder.
        write("trackaudio/500-raw", "");
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "trackaudio/500/a_v1.wav");
        // Registers a 1000 ms duration for the renamed file's path. Without it, the shadow player
        // cannot prepare that file and playwav would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kept.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // volume times 10 (6000 over the loudest sample), averages of 2 samples for 4 points
        assertEquals("[\"a.raw\"]\n"
                        + "[\"a_v1.wav:1499,3499,5499,0\\n\"]\n[\"\"]\n"
                        + "[\"a_v1.wav:1499,3499,5499,0\\n\"]\n[]\n[\"500,\"]\n"
                        + "[]\n[]\n[]",
                js("[\"getrawaudiofileslist\", \"500\"]",
                        "[\"keepchosenwavs\", \"500-1\", \"a.raw\", \"v1\", 4]", "[\"getrawaudiofileslist\", \"500\"]",
                        "[\"getvisualization\", \"500\", 4]", "[\"deleterawindicator\", 500]", "[\"readfolder\", \"/trackaudio\"]",
                        "[\"playwav\", \"500\", \"a_v1.wav\"]", "[\"wait\", 2]", "[\"playwav\", \"500\", \"a_v1.wav\"]", "[\"stopwav\"]"));
    }
}
