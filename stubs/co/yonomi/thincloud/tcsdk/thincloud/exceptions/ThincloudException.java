// Stand-in for the ThinCloud SDK's exception (the SDK is served by no registry): a sign-in or
// session failure, its message the cloud's error text.
package co.yonomi.thincloud.tcsdk.thincloud.exceptions;

public class ThincloudException extends Exception {
    public ThincloudException(String message) {
        super(message);
    }
}
