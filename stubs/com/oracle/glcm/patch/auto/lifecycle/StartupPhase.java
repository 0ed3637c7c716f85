// Stand-in for the host framework's lifecycle phase and its goals.
package com.oracle.glcm.patch.auto.lifecycle;

public class StartupPhase {

    public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal {
        startup;

        public String getName() {
            return name();
        }
    }
}
