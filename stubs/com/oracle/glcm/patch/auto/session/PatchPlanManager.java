// Stand-in for the host framework's patch plan: the targets in plan order.
package com.oracle.glcm.patch.auto.session;

import java.util.Set;

public class PatchPlanManager {
    private final Set<PatchTarget> patchTargets;

    public PatchPlanManager(Set<PatchTarget> patchTargets) {
        this.patchTargets = patchTargets;
    }

    public Set<PatchTarget> getPatchTargets() {
        return patchTargets;
    }
}
