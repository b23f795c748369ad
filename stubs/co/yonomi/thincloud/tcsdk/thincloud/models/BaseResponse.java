// Stand-in for the ThinCloud SDK's plain response body (the SDK is served by no registry); the app
// reads nothing from it.
package co.yonomi.thincloud.tcsdk.thincloud.models;

public class BaseResponse {
}
