// Stand-in for the outside patch description: its ID and where it lies.
package oracle.opatchauto.core.binary;

public class OPatchPatchInfo {
    private final String patchID;
    private final String patchLocation;

    public OPatchPatchInfo(String patchID, String patchLocation) {
        this.patchID = patchID;
        this.patchLocation = patchLocation;
    }

    public String getPatchID() {
        return patchID;
    }

    public String getPatchLocation() {
        return patchLocation;
    }
}
