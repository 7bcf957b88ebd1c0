// Stand-in for play-services-auth's GooglePlayServicesAvailabilityException (not served): the
// Drive client's GoogleAccountCredential catches it; the GoogleAuthUtil stand-in never throws it.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
