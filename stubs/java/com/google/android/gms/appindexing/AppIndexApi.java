/*
 * Stand-in for Google Play services' App Indexing AppIndexApi: reports the start and end of a
 * user action to App Indexing; here a no-op.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    AppIndexApi() {
    }

    public void start(GoogleApiClient client, Action action) {
    }

    public void end(GoogleApiClient client, Action action) {
    }
}
