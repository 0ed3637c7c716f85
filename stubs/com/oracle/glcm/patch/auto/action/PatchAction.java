// Stand-in for the host framework's action interface: what PatchSessionRunner calls.
package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.List;

public interface PatchAction extends Cloneable {

    List<Goal> getGoals();

    void setCurrentGoal(Goal goal);

    void setPatchSession(MutablePatchSession session);

    int getOrderingWeight(Goal goal);

    boolean isActionRequiredLocalOnly();

    boolean isRollbackSupported();

    boolean isAnalyzeSupported();

    boolean isActionRequired(PatchTarget target) throws PatchActionException;

    PatchActionResult execute(PatchTarget target);

    void postExecute(PatchTarget target, PatchActionResult result) throws OPatchAutoException;

    String getStatusMessage(PatchTarget target, PatchActionStatus status);

    PatchAction clone() throws CloneNotSupportedException;
}
