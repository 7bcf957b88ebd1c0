// Stand-in for play-services-auth's UserRecoverableAuthException (not served): the Drive
// client's GoogleAccountCredential catches it; the GoogleAuthUtil stand-in never throws it.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    UserRecoverableAuthException(String message) {
        super(message);
    }
}
