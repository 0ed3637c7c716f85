// Stand-in for the host framework's lifecycle phase and its goals.
package com.oracle.glcm.patch.auto.lifecycle;

public class ShutdownPhase {

    public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal {
        shutdown;

        public String getName() {
            return name();
        }
    }
}
