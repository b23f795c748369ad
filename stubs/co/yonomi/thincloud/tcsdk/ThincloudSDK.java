// Stand-in for the ThinCloud SDK's entry point (the SDK is served by no registry): started with the
// app's client id, it signs a user in and out of the cloud stand-in, keeps the session's token for
// ThincloudRequest, and delivers the user's queued device commands to the CommandHandler.
package co.yonomi.thincloud.tcsdk;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import co.yonomi.thincloud.tcsdk.cloud.Cloud;
import co.yonomi.thincloud.tcsdk.cq.CommandHandler;
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI;
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudRequest;
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudResponse;
import co.yonomi.thincloud.tcsdk.thincloud.exceptions.ThincloudException;
import co.yonomi.thincloud.tcsdk.thincloud.models.AccessToken;
import co.yonomi.thincloud.tcsdk.thincloud.models.Command;
import co.yonomi.thincloud.tcsdk.thincloud.models.TokenRequest;
import java9.util.concurrent.CompletableFuture;
import retrofit2.Call;
import retrofit2.Response;

public final class ThincloudSDK {
    private static String clientId;
    private static String accessToken;
    private static CommandHandler handler;

    private ThincloudSDK() {
    }

    public static void initialize(String clientId) {
        ThincloudSDK.clientId = clientId;
        Cloud.get().setCommandListener(ThincloudSDK::deliverCommands);
    }

    public static void setHandler(CommandHandler commandHandler) {
        handler = commandHandler;
        deliverCommands();
    }

    /** The signed-in session's token, or null. */
    public static String accessToken() {
        return accessToken;
    }

    /** Signs in; completes done with true, or exceptionally with the cloud's error text. */
    public static void login(String username, String password, CompletableFuture<Boolean> done) {
        TokenRequest request = new TokenRequest().clientId(clientId).username(username).password(password);
        new ThincloudRequest<AccessToken>().createWithoutAuth(
                ThincloudAPI.getInstance().getSpec().getTokens(request),
                new ThincloudResponse<AccessToken>() {
                    @Override
                    public void handle(Call<AccessToken> call, Response<AccessToken> response, Throwable error) {
                        if (response != null && response.isSuccessful() && response.body() != null) {
                            accessToken = response.body().access();
                            done.complete(true);
                            deliverCommands();
                        } else {
                            done.completeExceptionally(new ThincloudException(errorText(response, error)));
                        }
                    }
                });
    }

    public static void logout() throws ThincloudException {
        if (accessToken == null) {
            throw new ThincloudException("Not signed in");
        }
        accessToken = null;
    }

    private static String errorText(Response<?> response, Throwable error) {
        if (error != null || response == null) {
            return error == null ? "No response" : error.getMessage();
        }
        try {
            return response.errorBody() == null ? response.message() : response.errorBody().string();
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /** Hands the session's queued commands to the handler, on the main thread. */
    private static void deliverCommands() {
        CommandHandler target = handler;
        if (target == null || accessToken == null) {
            return;
        }
        for (Command command : Cloud.get().takeCommands(accessToken)) {
            new Handler(Looper.getMainLooper()).post(() -> target.onEventReceived(command));
        }
    }
}
