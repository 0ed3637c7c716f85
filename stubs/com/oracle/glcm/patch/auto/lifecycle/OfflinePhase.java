// Stand-in for the host framework's lifecycle phase and its goals.
package com.oracle.glcm.patch.auto.lifecycle;

public class OfflinePhase {

    public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal {
        prepare, finalize;

        public String getName() {
            return name();
        }
    }
}
