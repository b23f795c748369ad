// Stand-in for the ThinCloud SDK's user model (the SDK is served by no registry): the account as
// the app sends it (email, password, name, custom fields) and as the cloud stand-in answers it.
package co.yonomi.thincloud.tcsdk.thincloud.models;

public class User {
    private String userId;
    private String email;
    private String name;
    private String password;
    private Custom custom;

    public String userId() {
        return userId;
    }

    public String email() {
        return email;
    }

    public User email(String email) {
        this.email = email;
        return this;
    }

    public String name() {
        return name;
    }

    public User name(String name) {
        this.name = name;
        return this;
    }

    public User password(String password) {
        this.password = password;
        return this;
    }

    public Custom custom() {
        return custom;
    }

    public User custom(Custom custom) {
        this.custom = custom;
        return this;
    }
}
