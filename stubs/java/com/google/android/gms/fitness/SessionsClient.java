// Stand-in for the Google Fit API's sessions client (play-services-fitness, not served): keeps
// each inserted session, by its identifier, in the app's private storage.
package com.google.android.gms.fitness;

import android.content.SharedPreferences;

import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

public class SessionsClient {
    private final SharedPreferences store;

    SessionsClient(SharedPreferences store) {
        this.store = store;
    }

    public Task<Void> insertSession(SessionInsertRequest request) {
        Session session = request.getSession();
        store.edit().putString(session.getIdentifier(), new Gson().toJson(session)).apply();
        return Tasks.forResult(null);
    }
}
