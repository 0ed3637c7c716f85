/*
 * Keeps the session plan in one shared instance. init stores the primary patch version here and
 * the bundle location inside the nested environment object, which callers read back through
 * getOPlanEnv. Both values are null until init runs, and a later init overwrites them.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import java.io.File;

/**
 * The plan of the session: primary patch version and the patch location.
 */
public class PatchPlanner {
    private static final PatchPlanner instance = new PatchPlanner();

    private String primaryPatchVersion;
    private final OPlanEnv oPlanEnv = new OPlanEnv();

    public static PatchPlanner getInstance() {
        return instance;
    }

    public void init(File bundlePatchloc, String primaryPatchVersion) {
        oPlanEnv.bundlePatchloc = bundlePatchloc;
        this.primaryPatchVersion = primaryPatchVersion;
    }

    public String getPrimaryPatchVersion() {
        return primaryPatchVersion;
    }

    public OPlanEnv getOPlanEnv() {
        return oPlanEnv;
    }

    public static class OPlanEnv {
        private File bundlePatchloc;

        public File getBundlePatchloc() {
            return bundlePatchloc;
        }
    }
}
