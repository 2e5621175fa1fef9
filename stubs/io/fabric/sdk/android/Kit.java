// Stand-in for Fabric's kit type (the crash-report service is not served): a kit that Fabric.with is given.
package io.fabric.sdk.android;

public abstract class Kit {
}
