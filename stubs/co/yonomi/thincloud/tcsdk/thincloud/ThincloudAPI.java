// Stand-in for the ThinCloud SDK's API holder (the SDK is served by no registry): the Retrofit
// APISpec, its requests carrying the signed-in session's token and answered in-process by the
// cloud stand-in (no request leaves the process).
package co.yonomi.thincloud.tcsdk.thincloud;

import co.yonomi.thincloud.tcsdk.ThincloudSDK;
import co.yonomi.thincloud.tcsdk.cloud.Cloud;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ThincloudAPI {
    private static ThincloudAPI instance;
    private final APISpec spec;

    private ThincloudAPI() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    String token = ThincloudSDK.accessToken();
                    Request request = chain.request();
                    return chain.proceed(token == null ? request
                            : request.newBuilder().header("Authorization", "Bearer " + token).build());
                })
                .addInterceptor(Cloud.get())
                .build();
        spec = new Retrofit.Builder()
                .baseUrl(Cloud.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(APISpec.class);
    }

    public static synchronized ThincloudAPI getInstance() {
        if (instance == null) {
            instance = new ThincloudAPI();
        }
        return instance;
    }

    public APISpec getSpec() {
        return spec;
    }
}
