// Stand-in for the ThinCloud SDK's REST interface (the SDK is served by no registry): the calls the
// app makes, as a Retrofit interface; ThincloudAPI builds it against the in-process cloud stand-in.
package co.yonomi.thincloud.tcsdk.thincloud;

import java.util.List;

import co.yonomi.thincloud.tcsdk.thincloud.models.AccessToken;
import co.yonomi.thincloud.tcsdk.thincloud.models.BaseResponse;
import co.yonomi.thincloud.tcsdk.thincloud.models.Device;
import co.yonomi.thincloud.tcsdk.thincloud.models.ResetPassword;
import co.yonomi.thincloud.tcsdk.thincloud.models.TokenRequest;
import co.yonomi.thincloud.tcsdk.thincloud.models.User;
import co.yonomi.thincloud.tcsdk.thincloud.models.VerifyUser;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface APISpec {
    @POST("oauth/tokens")
    Call<AccessToken> getTokens(@Body TokenRequest request);

    @POST("users")
    Call<User> createUser(@Body User user);

    @POST("users/verify")
    Call<BaseResponse> verifyUser(@Body VerifyUser request);

    @POST("users/resend")
    Call<BaseResponse> resendCode(@Body VerifyUser request);

    @POST("users/reset")
    Call<BaseResponse> resetPassword(@Body ResetPassword request);

    @POST("users/reset/verify")
    Call<BaseResponse> verifyResetPassword(@Body ResetPassword request);

    @GET("users/@me")
    Call<User> getSelf();

    @PUT("users/{userId}")
    Call<User> updateUser(@Path("userId") String userId, @Body User user);

    @DELETE("users/{userId}")
    Call<BaseResponse> deleteUser(@Path("userId") String userId);

    @POST("devices")
    Call<Device> createDevice(@Body Device device);

    @GET("devices")
    Call<List<Device>> getDevices();

    @GET("devices/{deviceId}")
    Call<Device> getDevice(@Path("deviceId") String deviceId);

    @PUT("devices/{deviceId}")
    Call<BaseResponse> updateDevice(@Path("deviceId") String deviceId, @Body Device device);

    @DELETE("devices/{deviceId}")
    Call<BaseResponse> deleteDevice(@Path("deviceId") String deviceId);

    @GET("users/@me/files/{name}")
    Call<ResponseBody> getSelfFile(@Path("name") String name);

    @PUT("users/@me/files/{name}")
    Call<BaseResponse> putSelfFile(@Path("name") String name, @Body RequestBody file);
}
