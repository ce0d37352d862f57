// Stand-in for Fabric (io.fabric.sdk.android, not served): the base of a kit. Init only.
package io.fabric.sdk.android;

/**
 * Declares only getIdentifier, unlike Fabric's generic Kit.
 */
public abstract class Kit {
    public abstract String getIdentifier();
}
