/*
 * Tests run the cloud backup and Google Fit commands the way the JS side sends them, as JSON
 * command lines played through js, against a local DriveServer. A login call opens a sign-in
 * screen, and answerSignIn replies to it through the Robolectric shadow activity, then idles the
 * main looper so the callback's output reaches out. Drive calls finish asynchronously, so drive
 * keeps sending wait lines until an answer arrives. The JS-side order matters: login comes before
 * any Drive work, and the database is opened and versioned before backup, because restore reports
 * the saved version.
 */
package com.belrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;

import driveserver.DriveServer;

/** Cloud backup and Google Fit as the JS side calls them; BackupTest covers the Drive and Fit calls themselves. */
public class BackupJobsTest extends JsSide {
    /**
     * A fresh folder for each test holds the DriveServer's stored files, so backups never carry
     * over between tests.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Answers the sign-in screen the last call opened; returns what the JS side got meanwhile. */
    String answerSignIn(int result, Intent data) {
        ShadowActivity activity = shadowOf(NativeTasks.ReactContext.getCurrentActivity());
        // Taking the next started activity consumes that request, so each login can be answered
        // only once. A second call without a new login finds no request and fails.
        ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
        assertEquals(NativeTasks.REQUEST_CODE_SIGN_IN, asked.requestCode);
        // Clears earlier output so that the returned text holds only what this result caused.
        out.clear();
        activity.receiveResult(asked.intent, result, data);
        // The result's callback is posted to the main looper. Idling runs it before out is read;
        // without this the answer would be empty.
        shadowMainLooper().idle();
        return String.join("\n", out);
    }

    /**
     * Builds a sign-in result that names only an account, which the sign-in API accepts as the
     * chosen account.
     */
    static Intent account() {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "sleeper@example.com");
    }

    /** Plays the line, then lets time pass until the Drive call's callback comes (at most 30 s). */
    String drive(String line) throws Exception {
        String got = js(line);
        // Stops at the first non-empty answer or after 300 waits. An empty return therefore means
        // the callback never came.
        for (int i = 0; got.isEmpty() && i < 300; i++) got = js("[\"wait\", 1]");
        return got;
    }

    @Test
    public void loginBackupRestoreDeleteAndLogout() throws Exception {
        DriveServer.start(temp.newFolder());
        // Before login, loginstatus reports signed out with an empty name, and backup answers
        // false with empty text.
        assertEquals("[false,\"\",false]\n[false,\"\"]", js("[\"loginstatus\", 0]", "[\"backup\"]"));
        js("[\"login\", 0]");
        // The login callback receives the account name and true.
        assertEquals("[\"sleeper@example.com\",true]", answerSignIn(Activity.RESULT_OK, account()));
        assertEquals("[true,\"sleeper@example.com\",true]", js("[\"loginstatus\", 0]"));

        // One row and version 3 are stored, so restore can prove that both the data and the
        // version come back.
        js("[\"initialload\", false, 0]", "[\"dbopen\"]", "[\"dbexec\", \"create table T (a)\"]", "[\"dbexec\", \"insert into T values (42)\"]", "[\"dbsetversion\", 3]");
        String sent = drive("[\"backup\"]");
        assertTrue(sent, sent.startsWith("[true,"));
        // The second element of the answer is itself a JSON string, so it is parsed a second time
        // to reach the Drive file's id.
        String id = JsonParser.parseString(JsonParser.parseString(sent).getAsJsonArray().get(1).getAsString()).getAsJsonObject().get("id").getAsString();
        // Changes both the data and the version after the backup, so restore has to replace them.
        js("[\"dbexec\", \"delete from T\"]", "[\"dbsetversion\", 4]");
        // backupstatus gives its file list as JSON inside a string, which is why the quotes around
        // the id appear escaped.
        assertTrue(drive("[\"backupstatus\"]").contains("\\\"id\\\":\\\"" + id + "\\\""));
        // restore answers with the version stored in the backup (3), not the current 4.
        assertEquals("[true,3]", drive("[\"restore\", \"" + id + "\"]"));
        assertEquals("[[[\"42\"]]]", js("[\"dbquery\", \"select a from T\"]"));
        assertEquals("[true]", drive("[\"deletebackup\", \"" + id + "\"]"));
        // After the delete, the listing is an empty JSON array held in a string.
        assertEquals("[true,\"[]\"]", drive("[\"backupstatus\"]"));

        // logout gives an empty answer, and loginstatus then shows the signed-out state again.
        assertEquals("[]\n[false,\"\",false]", js("[\"logout\"]", "[\"loginstatus\", 0]"));
    }

    @Test
    public void signInCancelledOrWithoutAccountAnswersNoAccount() throws Exception {
        js("[\"login\", 0]");
        // A cancelled screen and an OK result without an account both give an empty name and
        // false.
        assertEquals("[\"\",false]", answerSignIn(Activity.RESULT_CANCELED, null));
        js("[\"login\", 0]");
        assertEquals("[\"\",false]", answerSignIn(Activity.RESULT_OK, new Intent()));
        // testbackup asks for a sign-in when signed out; its answer signs in without a callback.
        assertEquals("[]", js("[\"testbackup\"]"));
        // Nothing reaches the JS side from this sign-in, but loginstatus afterwards shows it took
        // effect.
        assertEquals("", answerSignIn(Activity.RESULT_OK, account()));
        assertEquals("[true,\"sleeper@example.com\",true]", js("[\"loginstatus\", 0]"));
    }

    @Test
    public void fitSavesAndDeletesSleepOnceSignedInForFit() throws Exception {
        // While signed out, fitsave reports all three flags as false.
        assertEquals("[false,false,false]", js("[\"fitsave\", 1662081900, 1662110700]"));
        js("[\"testfit\"]"); // without the Fit scope it asks for a sign-in
        answerSignIn(Activity.RESULT_OK, account());
        assertEquals("[true,\"sleeper@example.com\",true]", js("[\"loginstatus\", 1]"));
        // With the Fit scope granted, fitsave reports signed in, permitted and done.
        assertEquals("[true,true,true]\n[]", js("[\"fitsave\", 1662081900, 1662110700]", "[\"testfit\"]"));
        // The save and testfit together leave two entries in the fitness_sessions preferences. The
        // delete over the same range below leaves none.
        assertEquals(2, NativeTasks.ReactContext.getSharedPreferences("fitness_sessions", 0).getAll().size());
        assertEquals("[true,true,true]", js("[\"fitdelete\", 1662081900, 1662110700]"));
        assertTrue(NativeTasks.ReactContext.getSharedPreferences("fitness_sessions", 0).getAll().isEmpty());
    }
}
