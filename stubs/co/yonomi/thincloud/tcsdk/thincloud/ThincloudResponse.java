// Stand-in for the ThinCloud SDK's response callback (the SDK is served by no registry): receives
// a request's response, or the error that kept it from getting one, on the main thread.
package co.yonomi.thincloud.tcsdk.thincloud;

import retrofit2.Call;
import retrofit2.Response;

public abstract class ThincloudResponse<T> {
    public abstract void handle(Call<T> call, Response<T> response, Throwable error);
}
