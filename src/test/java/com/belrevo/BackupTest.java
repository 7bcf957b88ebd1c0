/*
 * Tests call DriveServiceHelper and GoogleFit directly, without the JS layer, against a local
 * DriveServer and the sign-in API of the Robolectric environment. signIn requests one scope and
 * then turns an account-naming result into the signed-in account. getLastSignedInAccount then
 * returns that account, and the helpers take it from there. Drive and sign-in calls return Tasks,
 * which await polls on the test thread. GoogleFit results carry three flags, SignedIn,
 * HasPermission and Result, and the tests compare them with the scope that was granted.
 */
package com.belrevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import driveserver.DriveServer;

/**
 * The Robolectric runner supplies the application context and the Android classes these calls
 * need.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The Drive file scope. Signing in with only this scope grants no Fit permission, which
     * fitSaveWithoutFitnessScope relies on.
     */
    static final String DRIVE = "https://www.googleapis.com/auth/drive.file";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();

    /** Signs in as the app does: the sign-in screen's result names the chosen account. */
    Task<?> signIn(String scope) {
        // The intent itself is unused. The scope requested here decides whether the account
        // returned next has Fit permission, as the tests that compare DRIVE with SLEEP_WRITE show.
        GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(scope)).requestEmail().build()).getSignInIntent();
        return GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "sleeper@example.com"));
    }

    /** Waits on the test (main) thread, where Tasks.await refuses to. */
    static <T> T await(Task<T> task) throws InterruptedException {
        while (!task.isComplete()) Thread.sleep(5);
        // getResult throws when the task failed, so a failed Drive or sign-in call shows up as an
        // exception in the test.
        return task.getResult();
    }

    @Test
    public void driveUploadSearchDownloadDelete() throws Exception {
        DriveServer.start(temp.newFolder());
        await(signIn(DRIVE));
        // The helper is built from the last signed-in account, so the awaited signIn must come
        // first.
        DriveServiceHelper drive = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(context, GoogleSignIn.getLastSignedInAccount(context), "test"));
        // The payload holds CRLF, dashes, a NUL and non-ASCII bytes, so an upload or download that
        // changed any byte fails the comparison.
        byte[] data = "--\r\n\0\u00ff\u00e9 backup".getBytes("UTF-8");
        File file = temp.newFile(), back = temp.newFile();
        Files.write(file.toPath(), data);
        // The apostrophe in the name also has to survive the search query.
        GoogleDriveFileHolder sent = await(drive.uploadFile(file, "application/zip", "it's.sc", null));
        List<GoogleDriveFileHolder> found = await(drive.searchFile("it's.sc", "application/zip"));
        assertEquals(1, found.size());
        assertEquals(sent.id, found.get(0).id);
        // The size that search reports must match the byte count uploaded.
        assertEquals(data.length, (long) found.get(0).size);
        // Searching under another MIME type finds nothing, so the type takes part in the filter.
        assertTrue(await(drive.searchFile("it's.sc", "text/plain")).isEmpty());
        await(drive.downloadFile(back, sent.id));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        // After the delete, a search by the same name and type comes back empty.
        await(drive.deleteFolderFile(sent.id));
        assertTrue(await(drive.searchFile("it's.sc", "application/zip")).isEmpty());
    }

    @Test
    public void noAccountWithoutSignInOrAfterSignOut() throws Exception {
        // An intent that names no account gives a failed task.
        assertFalse(GoogleSignIn.getSignedInAccountFromIntent(new Intent()).isSuccessful());
        assertNull(GoogleSignIn.getLastSignedInAccount(context));
        await(signIn(GoogleFit.SLEEP_WRITE));
        assertTrue(new GoogleFit(context).HasPermission(GoogleFit.SLEEP_WRITE).Result);
        // The signOut task is not awaited; the next check shows the account is already gone.
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        assertNull(GoogleSignIn.getLastSignedInAccount(context));
        GoogleFit.ResultGeneric result = new GoogleFit(context).HasPermission(GoogleFit.SLEEP_WRITE);
        // Once signed out, all three flags are false.
        assertFalse(result.SignedIn || result.HasPermission || result.Result);
    }

    @Test
    public void fitSaveThenDeleteLeavesNoSession() throws Exception {
        await(signIn(GoogleFit.SLEEP_WRITE));
        GoogleFit fit = new GoogleFit(context);
        GoogleFit.ResultGeneric saved = fit.Save(1662081900, 1662110700);
        assertTrue(saved.SignedIn && saved.HasPermission && saved.Result);
        // A single Save leaves exactly one entry in the fitness_sessions preferences.
        assertEquals(1, context.getSharedPreferences("fitness_sessions", 0).getAll().size());
        assertTrue(fit.Delete(1662081900, 1662110700).Result);
        assertTrue(context.getSharedPreferences("fitness_sessions", 0).getAll().isEmpty());
    }

    @Test
    public void fitSaveWithoutFitnessScope() throws Exception {
        await(signIn(DRIVE));
        GoogleFit.ResultGeneric result = new GoogleFit(context).Save(1662081900, 1662110700);
        // With only the Drive scope, Save reports signed in but neither permission nor success.
        assertTrue(result.SignedIn);
        assertFalse(result.HasPermission || result.Result);
    }
}
