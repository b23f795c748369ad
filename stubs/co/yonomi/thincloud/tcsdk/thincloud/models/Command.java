// Stand-in for the ThinCloud SDK's device command (the SDK is served by no registry): a command a
// voice assistant sent through the cloud for a device (get_state, update_state, delta_state,
// batch_command), and the answer the app gives it: respond() makes the answer, which carries a
// state and a result back to the cloud.
package co.yonomi.thincloud.tcsdk.thincloud.models;

import com.google.gson.JsonObject;

public class Command {
    private String commandId;
    private String deviceId;
    private String name;
    private JsonObject request;
    private String state;
    private Response response;

    public String commandId() {
        return commandId;
    }

    public String deviceId() {
        return deviceId;
    }

    public String name() {
        return name;
    }

    public JsonObject request() {
        return request;
    }

    public String state() {
        return state;
    }

    public Command state(String state) {
        this.state = state;
        return this;
    }

    public Command response(Response response) {
        this.response = response;
        return this;
    }

    /** The answer to this command: same command and device, to be given a state and a result. */
    public Command respond() {
        Command answer = new Command();
        answer.commandId = commandId;
        answer.deviceId = deviceId;
        answer.name = name;
        answer.state = state;
        return answer;
    }

    /** What the device reports back for a command. */
    public static class Response {
        private JsonObject result;

        public Response result(JsonObject result) {
            this.result = result;
            return this;
        }
    }
}
