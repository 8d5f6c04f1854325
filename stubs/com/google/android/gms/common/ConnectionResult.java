// Stand-in for Google Play services' ConnectionResult (not served by Maven Central): the outcome
// of a check or connection; services are always there in this stand-in, so it is SUCCESS.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
