// Stand-in for the ThinCloud SDK's token request (the SDK is served by no registry): sign-in with
// the app's client id, the user's email and password.
package co.yonomi.thincloud.tcsdk.thincloud.models;

public class TokenRequest {
    private String clientId;
    private String username;
    private String password;

    public TokenRequest clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public TokenRequest username(String username) {
        this.username = username;
        return this;
    }

    public TokenRequest password(String password) {
        this.password = password;
        return this;
    }
}
