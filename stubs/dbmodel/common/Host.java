// Stand-in for the outside system model's host.
package dbmodel.common;

public class Host {
    private String name;
    private String displayName;

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
