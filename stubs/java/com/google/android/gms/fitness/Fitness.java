// Stand-in for the Google Fit API (play-services-fitness, not served): hands out the clients
// the app calls. No Fit store is rebuilt: the app's sessions are kept in its private storage, by
// identifier, as JSON.
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {
    private Fitness() {
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient(store(context));
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(store(context));
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("fitness_sessions", Context.MODE_PRIVATE);
    }
}
