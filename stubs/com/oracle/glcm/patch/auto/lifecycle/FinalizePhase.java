// Stand-in for the host framework's lifecycle phase and its goals.
package com.oracle.glcm.patch.auto.lifecycle;

public class FinalizePhase {

    public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal {
        finalize;

        public String getName() {
            return name();
        }
    }
}
