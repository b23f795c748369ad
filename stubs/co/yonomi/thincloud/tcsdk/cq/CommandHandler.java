// Stand-in for the ThinCloud SDK's command queue handler (the SDK is served by no registry): the
// app's subclass, set with ThincloudSDK.setHandler, receives the signed-in user's device commands
// on the main thread and answers each with onEventProcessed, which sends the answer to the cloud.
package co.yonomi.thincloud.tcsdk.cq;

import co.yonomi.thincloud.tcsdk.cloud.Cloud;
import co.yonomi.thincloud.tcsdk.thincloud.models.Command;

public abstract class CommandHandler {
    public abstract void onEventReceived(Command command);

    public void onEventProcessed(Command command) {
        if (command != null) {
            Cloud.get().answer(command);
        }
    }
}
