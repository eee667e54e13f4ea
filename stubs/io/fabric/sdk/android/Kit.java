// Stand-in for Fabric's kit base class (Fabric SDK, not served by any registry): what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
