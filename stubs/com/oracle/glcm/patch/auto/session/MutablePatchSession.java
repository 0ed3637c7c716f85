// Stand-in for the host framework's patch session.
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoOptions;

public class MutablePatchSession {
    private final String command;
    private final boolean analyze;
    private final OPatchAutoOptions options;
    private final PatchPlanManager patchPlanManager;
    private final PatchTracking patchTracking = new PatchTracking();

    public MutablePatchSession(String command, boolean analyze, OPatchAutoOptions options,
            PatchPlanManager patchPlanManager) {
        this.command = command;
        this.analyze = analyze;
        this.options = options;
        this.patchPlanManager = patchPlanManager;
    }

    // "apply" or "rollback"
    public String getCommand() {
        return command;
    }

    public boolean isRollback() {
        return "rollback".equals(command);
    }

    public boolean isAnalyze() {
        return analyze;
    }

    public OPatchAutoOptions getOptions() {
        return options;
    }

    public PatchTracking getPatchTracking() {
        return patchTracking;
    }

    public PatchPlanManager getPatchPlanManager() {
        return patchPlanManager;
    }
}
