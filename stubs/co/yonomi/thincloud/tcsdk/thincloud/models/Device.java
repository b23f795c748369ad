// Stand-in for the ThinCloud SDK's device model (the SDK is served by no registry): a light or
// group kept in the user's cloud account, with its free-form custom state (name, power, colour...).
package co.yonomi.thincloud.tcsdk.thincloud.models;

import com.google.gson.JsonObject;

public class Device {
    private String deviceId;
    private String devicetypeId;
    private String physicalId;
    private String createdAt;
    private JsonObject custom;

    public String deviceId() {
        return deviceId;
    }

    public String devicetypeId() {
        return devicetypeId;
    }

    public Device devicetypeId(String devicetypeId) {
        this.devicetypeId = devicetypeId;
        return this;
    }

    public String physicalId() {
        return physicalId;
    }

    public Device physicalId(String physicalId) {
        this.physicalId = physicalId;
        return this;
    }

    public String createdAt() {
        return createdAt;
    }

    public JsonObject custom() {
        return custom;
    }

    public Device custom(JsonObject custom) {
        this.custom = custom;
        return this;
    }
}
