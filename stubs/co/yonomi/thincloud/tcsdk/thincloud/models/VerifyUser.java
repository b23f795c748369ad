// Stand-in for the ThinCloud SDK's verification request (the SDK is served by no registry): the
// code sent to a new account, or a request for a new one.
package co.yonomi.thincloud.tcsdk.thincloud.models;

public class VerifyUser {
    private String clientId;
    private String username;
    private String confirmationCode;

    public VerifyUser clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public VerifyUser username(String username) {
        this.username = username;
        return this;
    }

    public VerifyUser confirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
        return this;
    }
}
