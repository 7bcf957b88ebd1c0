/*
 * Checks the signed-in account's Google Fit permission to write sleep data and, when it is
 * granted, inserts or deletes sleep sessions, reporting sign-in, permission and outcome in one
 * ResultGeneric. Save and Delete both call HasPermission first and make no Fit call without the
 * scope. The Fit call uses the account from account() and blocks the caller through await, whose
 * single shared worker runs one wait at a time for at most 30 s.
 */
package com.belrevo;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Saves and deletes the signed-in account's sleep sessions in Google Fit and answers at once,
 * from any thread: the Fit task is awaited on a worker thread (Tasks.await refuses the main one).
 */
public class GoogleFit {

    static final String SLEEP_WRITE = "https://www.googleapis.com/auth/fitness.sleep.write";
    /**
     * Shared by every instance, so waits on Fit tasks from different callers queue one after
     * another.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;

    /**
     * SignedIn false always means HasPermission false; Result is false without permission and
     * otherwise says whether the Fit call finished in time without error.
     */
    public static class ResultGeneric {
        public boolean SignedIn;
        public boolean HasPermission;
        public boolean Result;
    }

    public GoogleFit(Context context) {
        this.context = context;
    }

    /** Whether an account is signed in and granted scopeUrl (Result too). */
    public ResultGeneric HasPermission(String scopeUrl) {
        ResultGeneric result = new ResultGeneric();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        result.SignedIn = account != null;
        result.HasPermission = account != null && GoogleSignIn.hasPermissions(account, new Scope(scopeUrl));
        result.Result = result.HasPermission;
        return result;
    }

    /** Inserts a sleep session from start to end (epoch seconds). */
    public ResultGeneric Save(int start, int end) {
        ResultGeneric result = HasPermission(SLEEP_WRITE);
        if (result.HasPermission) {
            // start * 1000L uses long arithmetic: 1700000000 s times 1000 would overflow an int,
            // whose limit is 2147483647. The identifier depends only on start, so two saves with
            // the same start share it.
            Session session = new Session.Builder()
                    .setName(DateFormat.getDateInstance().format(new Date(start * 1000L)))
                    .setIdentifier("sleep " + start)
                    .setStartTime(start, TimeUnit.SECONDS)
                    .setEndTime(end, TimeUnit.SECONDS)
                    .setActivity("sleep")
                    .build();
            result.Result = await(Fitness.getSessionsClient(context, account())
                    .insertSession(new SessionInsertRequest.Builder().setSession(session).build()));
        }
        return result;
    }

    /** Deletes the app's sessions from start to end (epoch seconds). */
    public ResultGeneric Delete(int start, int end) {
        ResultGeneric result = HasPermission(SLEEP_WRITE);
        if (result.HasPermission) {
            // deleteAllSessions removes the sessions within the interval along with the data
            // there.
            result.Result = await(Fitness.getHistoryClient(context, account()).deleteData(new DataDeleteRequest.Builder()
                    .setTimeInterval(start, end, TimeUnit.SECONDS)
                    .deleteAllSessions()
                    .build()));
        }
        return result;
    }

    private GoogleSignInAccount account() {
        return GoogleSignIn.getAccountForExtension(context,
                FitnessOptions.builder().accessSleepSessions(FitnessOptions.ACCESS_WRITE).build());
    }

    /**
     * Blocks the calling thread on get() until the worker's Tasks.await ends; a failed task, the
     * 30 s timeout and an interrupt all arrive as exceptions and give false.
     */
    private static boolean await(Task<Void> task) {
        try {
            executor.submit(() -> Tasks.await(task, 30, TimeUnit.SECONDS)).get();
            return true;
        } catch (Exception e) {
            Log.i("sc24", "Google Fit call failed", e);
            return false;
        }
    }
}
