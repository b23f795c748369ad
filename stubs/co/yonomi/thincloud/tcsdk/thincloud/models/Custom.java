// Stand-in for the ThinCloud SDK's custom user fields (the SDK is served by no registry): the mesh
// network file's version, name and content kept with the account. Unset fields stay out of a
// request, so an update changes only the fields it sets.
package co.yonomi.thincloud.tcsdk.thincloud.models;

public class Custom {
    private Integer networkJsonVersion;
    private String networkJsonName;
    private String networkJson;

    public Integer networkJsonVersion() {
        return networkJsonVersion;
    }

    public Custom networkJsonVersion(Integer networkJsonVersion) {
        this.networkJsonVersion = networkJsonVersion;
        return this;
    }

    public Custom networkJsonName(String networkJsonName) {
        this.networkJsonName = networkJsonName;
        return this;
    }

    public Custom networkJson(String networkJson) {
        this.networkJson = networkJson;
        return this;
    }
}
