// Stand-in for the ThinCloud SDK's access token (the SDK is served by no registry): what the cloud
// stand-in answers to a token request.
package co.yonomi.thincloud.tcsdk.thincloud.models;

public class AccessToken {
    private String access;

    public String access() {
        return access;
    }
}
