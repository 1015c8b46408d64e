/*
 * Stand-in for the Fabric SDK (not served by any package registry here): the base of the kits
 * handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
