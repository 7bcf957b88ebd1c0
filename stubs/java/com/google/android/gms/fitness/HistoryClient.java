// Stand-in for the Google Fit API's history client (play-services-fitness, not served): as in
// Fit, sessions are deleted through deleteData. Deletes the kept sessions that lie within the
// request's interval when it asks for all sessions.
package com.google.android.gms.fitness;

import android.content.SharedPreferences;

import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    private final SharedPreferences store;

    HistoryClient(SharedPreferences store) {
        this.store = store;
    }

    public Task<Void> deleteData(DataDeleteRequest request) {
        TimeUnit ms = TimeUnit.MILLISECONDS;
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            Session session = new Gson().fromJson((String) entry.getValue(), Session.class);
            if (request.deleteAllSessions() && session.getStartTime(ms) >= request.getStartTime(ms)
                    && session.getEndTime(ms) <= request.getEndTime(ms)) editor.remove(entry.getKey());
        }
        editor.apply();
        return Tasks.forResult(null);
    }
}
