// Stand-in for Play services location's FusedLocationProviderApi
// (com.google.android.gms.location); LocationServices.FusedLocationApi implements it.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);
}
