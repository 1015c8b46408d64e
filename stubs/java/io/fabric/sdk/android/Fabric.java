/*
 * Stand-in for the Fabric SDK (not served by any package registry here): crash reporting is a
 * remote service, so starting kits does nothing beyond letting the app's code run.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
