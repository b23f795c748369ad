// Stand-in for Fabric's Kit (no registry serves Fabric): a feature Fabric starts with the app.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Called by Fabric.with when the app starts the kit. */
    protected abstract void onStart(Context context);
}
