// Stand-in for the ThinCloud SDK's password reset request (the SDK is served by no registry): asks
// for a reset code, or sets a new password with that code.
package co.yonomi.thincloud.tcsdk.thincloud.models;

public class ResetPassword {
    private String clientId;
    private String username;
    private String password;
    private String confirmationCode;

    public ResetPassword clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public ResetPassword username(String username) {
        this.username = username;
        return this;
    }

    public ResetPassword password(String password) {
        this.password = password;
        return this;
    }

    public ResetPassword confirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
        return this;
    }
}
