// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), handed to
// GoogleApiClient.OnConnectionFailedListener. The stand-in client never fails to connect.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
