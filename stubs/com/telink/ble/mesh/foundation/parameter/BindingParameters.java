// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation.parameter;

import com.telink.ble.mesh.entity.BindingDevice;

/** Bind the app key to a provisioned node. */
public class BindingParameters extends Parameters {
    public final BindingDevice bindingDevice;

    public BindingParameters(BindingDevice bindingDevice) { this.bindingDevice = bindingDevice; }
}
