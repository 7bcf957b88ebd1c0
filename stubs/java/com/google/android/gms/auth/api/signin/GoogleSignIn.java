// Stand-in for Google Sign-In (play-services-auth, not served on Maven Central): no sign-in
// service is rebuilt. The signed-in account (email, granted scopes) is kept in the app's private
// storage. The sign-in screen is not rebuilt either: its result Intent names the chosen account
// under AccountManager.KEY_ACCOUNT_NAME, and that account is signed in with the scopes the
// client's options asked for.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    static final String EMAIL = "email", SCOPES = "scopes";
    /** The client whose sign-in intent was made last: its options name the scopes to grant. */
    static GoogleSignInClient pending;

    private GoogleSignIn() {
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = store(context);
        String email = store.getString(EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email, store.getStringSet(SCOPES, new HashSet<>()));
    }

    /** The signed-in account, as the Fit clients take it. */
    public static GoogleSignInAccount getAccountForExtension(Context context, FitnessOptions options) {
        return getLastSignedInAccount(context);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        for (Scope scope : scopes) if (!account.getGrantedScopes().contains(scope)) return false;
        return true;
    }

    /** Signs in the account the sign-in screen's result names; fails when it names none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null || pending == null) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "no account chosen")));
        SharedPreferences store = store(pending.context);
        Set<String> scopes = new HashSet<>(pending.options.scopes);
        if (email.equals(store.getString(EMAIL, null))) scopes.addAll(store.getStringSet(SCOPES, new HashSet<>()));
        store.edit().putString(EMAIL, email).putStringSet(SCOPES, scopes).apply();
        return Tasks.forResult(new GoogleSignInAccount(email, scopes));
    }
}
