/*
 * Stand-in for Crashlytics (not served by any package registry here): a kit that reports nothing,
 * since crash reporting is a remote service.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
