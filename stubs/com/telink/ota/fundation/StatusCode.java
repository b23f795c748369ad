// Stand-in for the Telink OTA library, which no registry serves: it updates the simulated bulbs (see SimulatedBulb).
package com.telink.ota.fundation;

/** Outcome of an update: SUCCESS completes it, every other code ends it as failed. */
public enum StatusCode {
    SUCCESS(0x00, "OTA success"),
    FAIL_UNCONNECTED(0x01, "device not connected"),
    NOT_SUPPORT(0x02, "OTA service not found"),
    UNKNOWN_DEVICE(0x03, "unknown device"),
    FAIL_GET_VERSION_NEW(0x04, "device already runs this version"),
    FAIL_FIRMWARE_CHECK(0x05, "firmware image rejected");

    private final int code;
    private final String desc;

    StatusCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() { return code; }
    public String getDesc() { return desc; }
    public boolean isComplete() { return this == SUCCESS; }
    public boolean isFailed() { return this != SUCCESS; }
}
