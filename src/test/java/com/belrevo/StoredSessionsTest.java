/*
 * Checks session listing, sample data, audio pruning and deletion through the js bridge, in UTC so
 * the day labels and the 4 am day boundary fall at fixed times. It reuses TrackingTest's setup
 * commands and file helper. row builds a dbexec insert into Sleep from a start, a data string
 * (whose length fills length) and an is_sample flag.
 */
package com.belrevo;

import static com.belrevo.TrackingTest.setup;
import static com.belrevo.TrackingTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StoredSessionsTest extends JsSide {
    TimeZone zone = TimeZone.getDefault();

    @Before
    public void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * For example, row(5, "01", 0) inserts start 5, length 2, data '01' and is_sample 0, with
     * every other column fixed.
     */
    static String row(long start, String data, int isSample) {
        return "[\"dbexec\", \"insert into Sleep values (" + start + ", " + data.length() + ", '" + data + "', 2, 0, 0, 0, 0, 0, " + isSample + ", 1, 0, '', 0, 0)\"]";
    }

    @Test
    public void sampleSessionGetsItsClipsAndIsOfferedWhenNothingElseIsStored() throws Exception {
        js(setup(true));
        // After createsampleaudio, a sample row at 1700002800 is listed as SAMPLE, and
        // gettrackfile returns its two clips.
        String got = js("[\"createsampleaudio\"]", row(1700002800, "0120", 1), "[\"gettrackfileslist\", 7, 4]",
                "[\"gettrackfile\", 1700002800, false, false]");
        // The regex accepts the two clip names in either order.
        assertTrue(got, got.matches("\\[]\n\\[\"\"]\n\\[\"1700002800\\|SAMPLE\\|0\\|0\"]\n"
                + "\\[\"0120\",\"\",\"(1700004060_6_44.wav,1700005140_4_81.wav|1700005140_4_81.wav,1700004060_6_44.wav)\",false,2,\"\",1,0,\"\",0,0]"));
    }

    @Test
    public void listGroupsByDayPrunesOldAudioAndDeleteRemovesTheSession() throws Exception {
        js(setup(true));
        // Friday 05:46 processed, its raw file kept, with clips not yet chosen
        write("trackdata/1700200000.raw", "x");
        write("trackaudio/1700200000/1700201000_5.raw", "clip");
        write("trackaudio/1700200000-raw", "");
        // Friday 00:13 raw only (before 4 am: Thursday), Thursday 15:53 processed, Tuesday processed with clips
        write("trackdata/1700180000.raw", ":0:0\n0|0.5");
        write("trackdata/1700150000.raw", "x");
        write("trackaudio/1700150000/a.wav", "clip");
        write("trackaudio/1700000000/b.wav", "clip");
        // A trackdata file without .raw is returned with its contents by gettrackfilesfordb.
        write("trackdata/1699000000", "older format");
        // Only the 1700002800 row is a sample, so it stays out of the non-sample query at the end.
        js(row(1700200000, "01", 0), row(1700150000, "10", 0), row(1700000000, "11", 0), row(1700002800, "0", 1));
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        // b.wav is listed before gettrackfileslist and gone after it, so listing pruned Tuesday's
        // clips. Two Thursday entries carry their times until deleting 1700150000 leaves one,
        // which then drops the time. The final query shows that row removed.
        assertEquals("[\"b.wav,\"]\n[\"1700200000|Friday, November 17, 2023|1|0\\n"
                        + "1700180000|Thursday, November 16, 2023 (" + time.format(new Date(1700180000000L)) + ")|0|1\\n"
                        + "1700150000|Thursday, November 16, 2023 (" + time.format(new Date(1700150000000L)) + ")|0|0\"]\n"
                        + "[\"\"]\n"
                        + "[\":0:0\\n0|0.5\",\"\"]\n"
                        + "[\"1699000000|older format\\n\\n\"]\n[]\n"
                        + "[\"1700200000|Friday, November 17, 2023|1|0\\n1700180000|Thursday, November 16, 2023|0|1\"]\n"
                        + "[[[\"1700000000\"],[\"1700200000\"]]]",
                js("[\"readfolder\", \"/trackaudio/1700000000\"]", "[\"gettrackfileslist\", 2, 4]", "[\"readfolder\", \"/trackaudio/1700000000\"]",
                        "[\"getrawtrackdata\", 1700180000, false]", "[\"gettrackfilesfordb\"]",
                        "[\"deletetrackfile\", 1700150000]", "[\"gettrackfileslist\", 2, 4]",
                        "[\"dbquery\", \"select start from Sleep where is_sample = 0 order by start\"]"));
    }
}
