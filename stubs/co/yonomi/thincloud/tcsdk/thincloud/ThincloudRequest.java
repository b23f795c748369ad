// Stand-in for the ThinCloud SDK's request runner (the SDK is served by no registry): runs an
// APISpec call and hands the answer to its ThincloudResponse on the main thread, as the app's
// handlers expect. create() needs a signed-in session; without one it fails with a
// NotAuthorizedException, as when the session can no longer be renewed.
package co.yonomi.thincloud.tcsdk.thincloud;

import android.os.Handler;
import android.os.Looper;

import co.yonomi.thincloud.tcsdk.ThincloudSDK;
import co.yonomi.thincloud.tcsdk.thincloud.exceptions.ThincloudException;
import retrofit2.Call;
import retrofit2.Response;

public class ThincloudRequest<T> {

    public void create(Call<T> call, ThincloudResponse<T> handler) {
        if (ThincloudSDK.accessToken() == null) {
            deliver(call, handler, null, new ThincloudException("NotAuthorizedException: no signed-in session"));
        } else {
            createWithoutAuth(call, handler);
        }
    }

    public void createWithoutAuth(Call<T> call, ThincloudResponse<T> handler) {
        Response<T> response = null;
        Throwable error = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            error = e;
        }
        deliver(call, handler, response, error);
    }

    private void deliver(Call<T> call, ThincloudResponse<T> handler, Response<T> response, Throwable error) {
        new Handler(Looper.getMainLooper()).post(() -> handler.handle(call, response, error));
    }
}
