// Stand-in for the host framework's base action.
package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public abstract class AbstractPatchAction implements PatchAction {
    protected Logger _logger = Logger.getLogger(getClass().getName());
    private final List<Goal> goals;
    private Goal currentGoal;
    private MutablePatchSession patchSession;

    protected AbstractPatchAction(Goal... goals) {
        this.goals = List.of(goals);
    }

    public abstract Set<String> getSupportedProductTypes();

    public List<Goal> getGoals() {
        return goals;
    }

    public Goal getCurrentGoal() {
        return currentGoal;
    }

    public void setCurrentGoal(Goal goal) {
        currentGoal = goal;
    }

    public MutablePatchSession getPatchSession() {
        return patchSession;
    }

    public void setPatchSession(MutablePatchSession session) {
        patchSession = session;
    }

    public int getOrderingWeight(Goal goal) {
        return 100;
    }

    public boolean isActionRequiredLocalOnly() {
        return false;
    }

    public boolean isRollbackSupported() {
        return false;
    }

    public boolean isAnalyzeSupported() {
        return true;
    }

    public boolean isActionRequired(PatchTarget target) throws PatchActionException {
        return getSupportedProductTypes().contains(target.getProductType().getType());
    }

    public void postExecute(PatchTarget target, PatchActionResult result) throws OPatchAutoException {
    }

    public String getStatusMessage(PatchTarget target, PatchActionStatus status) {
        return getClass().getSimpleName() + " " + status + " on " + target.toReportingString();
    }

    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,
            PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
    }

    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
            PatchActionExecutorContainer container) throws PatchActionException {
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        return (PatchAction) super.clone();
    }
}
