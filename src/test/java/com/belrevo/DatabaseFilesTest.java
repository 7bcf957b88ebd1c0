/*
 * Tests play command lines through js and check the answers either as whole strings or through
 * lines, which gives one Gson array per answer line so single fields of the long initialload
 * answer can be read. file resolves paths under the app's files folder to check what commands
 * wrote. The tests cover initialload, the SQLite database commands, saving and listing files,
 * downloading from a local HttpServer, sharing through a FileProvider, copying a Downloads folder
 * into the app, and the action log's rule of sending at most hourly. Several tests send
 * initialload before dbexec or copydata.
 */
package com.belrevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Jobs 1, 2, 3 and 13: initialload, the database, files and the action log. */
public class DatabaseFilesTest extends JsSide {
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every answer line must be a JSON array; an empty output, or any line that is not an array,
     * makes this throw.
     */
    static JsonArray[] lines(String out) {
        String[] l = out.split("\n");
        JsonArray[] a = new JsonArray[l.length];
        for (int i = 0; i < l.length; i++) a[i] = JsonParser.parseString(l[i]).getAsJsonArray();
        return a;
    }

    File file(String path) {
        return new File(app.getFilesDir(), path);
    }

    @Test
    public void initialloadHandsClickedNotificationOnceSettingsAndTagsOnceVersioned() throws Exception {
        // UTC fixes the date fields: seconds 0 format as 1/1/70.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The notification id 7, wakeup and cycles 5 in this intent come back in fields 7, 8 and
        // 13 of the first initialload.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("notificationid", 7)
                .putExtra("wakeup", 1700000000000L).putExtra("cycles", 5)).setup();
        // The answers arrive in this order: r[0] first load, r[1] save, r[2] and r[3] dbexec, r[4]
        // second load, r[5] setversion, r[6] third load.
        JsonArray[] r = lines(js("[\"initialload\", false, 0]", "[\"save\", \"data\", \"{\\\"a\\\":1}\"]",
                "[\"dbexec\", \"create table Tag (id, name, enabled)\"]",
                "[\"dbexec\", \"insert into Tag values (2, 'sport', 1), (1, 'coffee', 0)\"]",
                "[\"initialload\", false, 0]", "[\"dbsetversion\", 1]", "[\"initialload\", false, 86400]"));
        assertEquals("[\"1000\",0,\"en_US\",\"robolectric\",201,\"\",false,7,\"1700000000000\",true,\"\",0,false,5,false,\"1/1/70\",1,false,false,false,false,\"\"]", r[0].toString());
        // Field 5 returns the saved data with a trailing newline added.
        assertEquals("{\"a\":1}\n", r[4].get(5).getAsString());
        // The notification fields are back to 0 on the second load, so a clicked notification is
        // handed over only once.
        assertEquals(0, r[4].get(7).getAsInt());
        assertEquals("0", r[4].get(8).getAsString());
        assertEquals(0, r[4].get(13).getAsInt());
        // Tags stay empty while the database version is 0, even though the Tag table already
        // exists.
        assertEquals("", r[4].get(10).getAsString());
        // After dbsetversion, the tags come as id"name"enabled lines in id order, so coffee (1)
        // comes before sport (2).
        assertEquals("1\"coffee\"0\n2\"sport\"1\n", r[6].get(10).getAsString());
        assertEquals(1, r[6].get(11).getAsInt());
        // The third load's 86400 seconds is one day in UTC, so field 15 reads 1/2/70 instead of
        // 1/1/70.
        assertEquals("1/2/70", r[6].get(15).getAsString());
    }

    @Test
    public void initialloadReadsTimeFormatAndWeekStartOfTheLocaleAlsoAtMidnight() throws Exception {
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            // A zone where it is just past midnight: "HH:mm" shows 01..09 only 15 hours back.
            int offset = -(int) (System.currentTimeMillis() % 86400000L);
            // The offset is minus the milliseconds since UTC midnight, kept within 12 hours.
            // Example: at 18:00 UTC it is -18 h, which becomes +6 h, so local time is 00:00.
            TimeZone.setDefault(new SimpleTimeZone(offset < -43200000 ? offset + 86400000 : offset, "Midnight"));
            JsonArray r = lines(js("[\"initialload\", false, 0]"))[0];
            // Under the German locale, the first three fields read 0010, 1, de_DE; the default
            // locale gives 1000, 0, en_US.
            assertEquals("[\"0010\",1,\"de_DE\"]", "[" + r.get(0) + "," + r.get(1) + "," + r.get(2) + "]");
        } finally {
            // Default locale and zone are JVM-wide, so they are restored to keep them from leaking
            // into other tests.
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void databaseExecQueryVersionCloseAndExport() throws Exception {
        // replaceFirst drops initialload's long first line. The reopened database then answers 3,
        // the version set before dbclose.
        assertEquals("[0]\n[\"\"]\n[\"\"]\n[[[\"42\",null]]]\n[]\n[]\n[3]",
                js("[\"initialload\", false, 0]", "[\"dbopen\"]", "[\"dbexec\", \"create table T (a, b)\"]",
                        "[\"dbexec\", \"insert into T values (42, null)\"]", "[\"dbquery\", \"select a, b from T\"]",
                        "[\"dbsetversion\", 3]", "[\"dbclose\"]", "[\"dbopen\"]").replaceFirst("^.*\n", ""));
        // SQL errors come back as exception text in the answer instead of making the command
        // throw.
        assertTrue(js("[\"dbexec\", \"insert into Missing values (1)\"]").startsWith("[\"android.database.sqlite.SQLiteException: no such table"));
        // The exported base64 decodes to the exact bytes of data/data.sqlite.
        byte[] exported = Base64.decode(lines(js("[\"getdbbase64\"]"))[0].get(0).getAsString(), Base64.DEFAULT);
        assertArrayEquals(Files.readAllBytes(file("data/data.sqlite").toPath()), exported);
    }

    @Test
    public void dbqueryClosesItsCursor() throws Exception {
        js("[\"initialload\", false, 0]", "[\"dbexec\", \"create table T (a)\"]");
        // The count is taken before the query, so only a cursor left open by dbquery could raise
        // it.
        int open = ShadowCloseGuard.getErrors().size();
        assertEquals("[[]]", js("[\"dbquery\", \"select a from T\"]"));
        // an open cursor keeps its window, whose close guard stays open
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void filesSaveLoadListAndDelete() throws Exception {
        // Saving drops blank lines and ends each line with a newline. readfolder lists names with
        // a trailing comma, and after the delete both readfolder and load give empty text.
        assertEquals("[]\n[\"one\\ntwo\\n\"]\n[\"notes,\"]\n[]\n[\"\"]\n[\"\"]",
                js("[\"save\", \"notes\", \"one\\n\\ntwo\"]", "[\"load\", \"notes\"]", "[\"readfolder\", \"/data\"]",
                        "[\"delete\", \"data/notes\"]", "[\"readfolder\", \"/data\"]", "[\"load\", \"notes\"]"));
        long free = Long.parseLong(lines(js("[\"getavailablespace\"]"))[0].get(0).getAsString());
        // A 16 MiB (1 << 24) tolerance allows free space to change between the two readings.
        assertEquals(app.getFilesDir().getUsableSpace(), free, 1 << 24);
    }

    @Test
    public void downloadfileSavesWhatTheServerServesAndFailsOnMissing() throws Exception {
        // Port 0 takes any free port on loopback; the real port is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rain.ogg", ex -> {
            byte[] body = new byte[3000];
            // Each byte is its index modulo 256, so the last byte checks that all 3000 bytes
            // arrived: index 2999 gives byte (byte) 2999.
            for (int i = 0; i < body.length; i++) body[i] = (byte) i;
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
            // HttpServer has no context for none.ogg, so that download fails and answers false.
            assertEquals("[true]\n[false]", js("[\"downloadfile\", \"" + url + "/rain.ogg\", \"sounds\", \"rain.ogg\"]",
                    "[\"downloadfile\", \"" + url + "/none.ogg\", \"sounds\", \"none.ogg\"]"));
        } finally {
            server.stop(0);
        }
        byte[] got = Files.readAllBytes(file("sounds/rain.ogg").toPath());
        assertEquals(3000, got.length);
        assertEquals((byte) 2999, got[2999]);
    }

    @Test
    public void shareStartsChooserWithTheProvidersUri() throws Exception {
        File picture = file("picture.png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        assertEquals("[]", js("[\"share\", \"" + picture + "\", \"Sleep\"]"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream URI points at share/share.png through the app's FileProvider, not at the
        // original path.
        assertEquals("content://com.belrevo.sleepcalculator.fileprovider/share/share.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // share copies the picture to share/share.png before handing out the URI.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file("share/share.png").toPath()));
    }

    @Test
    public void copydataCopiesDownloadsIntoTheApp() throws Exception {
        // copydata reads from an sc24 folder in the public Downloads folder, with data, trackdata
        // and trackaudio below it.
        File sc24 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sc24");
        new File(sc24, "trackaudio/1700000000").mkdirs();
        new File(sc24, "trackdata").mkdirs();
        new File(sc24, "data").mkdirs();
        Files.write(new File(sc24, "trackdata/1700000000").toPath(), "track".getBytes());
        Files.write(new File(sc24, "trackaudio/1700000000/a.wav").toPath(), "wav".getBytes());
        Files.write(new File(sc24, "data/data").toPath(), "settings".getBytes());
        // An already existing trackaudio folder in the app still receives the copied audio.
        file("trackaudio").mkdirs();
        js("[\"initialload\", false, 0]", "[\"copydata\"]");
        assertEquals("track", new String(Files.readAllBytes(file("trackdata/1700000000").toPath())));
        assertEquals("wav", new String(Files.readAllBytes(file("trackaudio/1700000000/a.wav").toPath())));
        assertEquals("settings", new String(Files.readAllBytes(file("data/data").toPath())));
    }

    @Test
    public void logactionHandsPendingLogOnPostAndDeletelogfileWaitsAnHour() throws Exception {
        // Cleared so that NativeTasks looks up the ConnectivityManager again and sees the wifi
        // state set below.
        NativeTasks.connManager = null;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        JsonArray[] r = lines(js("[\"logaction\", 1, \"start\", false, false]", "[\"logaction\", 2, \"stop\", true, true]",
                "[\"logaction\", 3, \"later\", true, true]", "[\"deletelogfile\", \"prev\"]",
                "[\"logaction\", 4, \"next\", true, false]"));
        // The first entry answers two empty strings.
        assertEquals("[\"\",\"\"]", r[0].toString());
        // The answer pairs a log file name with entries written as number|id|text.
        assertEquals("prev", r[1].get(0).getAsString());
        // The first log holds only entry 1.
        assertTrue(r[1].get(1).getAsString().matches("\\d+\\|1\\|start\n"));
        // A pending log not deleted (not sent) goes out again with the next one.
        assertTrue(r[2].get(1).getAsString().matches("\\d+\\|1\\|start\n\n\\d+\\|2\\|stop\n"));
        // Unforced, on wifi, the log goes out only an hour after the last sending.
        assertEquals("[\"\",\"\"]", r[4].toString());
        // Backdating lastsent by two hours puts it past the one-hour rule, so the next unforced
        // call sends.
        assertTrue(file("log/lastsent").setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000));
        r = lines(js("[\"logaction\", 5, \"x\", true, false]"));
        // After deletelogfile, entries 1 and 2 are not sent again; the pending 3 and 4 go out
        // together.
        assertTrue(r[0].get(1).getAsString().matches("\\d+\\|3\\|later\n\\d+\\|4\\|next\n"));
    }
}
