// Stand-in for Google's OAuth token source on the device (play-services-auth, not served), as
// the Drive client's GoogleAccountCredential calls it: hands a token for the signed-in account
// when it granted every scope asked for. No token service is rebuilt; the token only says whose
// it is.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** scope is "oauth2:" then the scopes, space-separated. */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) throw new GoogleAuthException("not signed in: " + accountName);
        for (String uri : scope.substring(scope.indexOf(':') + 1).trim().split(" +")) {
            if (!GoogleSignIn.hasPermissions(account, new Scope(uri))) throw new GoogleAuthException("not granted: " + uri);
        }
        return "stand-in." + accountName;
    }

    /** Tokens are not kept: nothing to forget. */
    public static void clearToken(Context context, String token) {
    }
}
