package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * <p>
 * Action to lock the GIHome post GI patching
 * 
 * <p>
 * The owner group of the home is read through the OUIDriver and root commands
 * are generated to lock the home and its jdk directory.
 * 
 * <p>
 * For a shared home the action runs only on the first node.
 * 
 * <p>
 * The lock will be done only if the following conditions are met:
 * <ul>
 *  <li>The action will be skipped, if an out-of-place patching session is running
 *  <li>The action will be executed, if the flag -analyze is not passed
 *  <li>The action will be executed, if it finds a valid patch in going to be installed or rolledback
 * </ul>
 * 
 * @see com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper#isJDKPatchingSession
 */
public class GILockPatchAction extends DBCommonPatchAction {

    Logger logger = Logger.getLogger(GILockPatchAction.class.getName());

    public GILockPatchAction() {
        super(StartupPhase.Goal.startup);
    }

    /**
     *  Specifies the SupportedProductTypes as CRS and SIHA , other
     *  products got not need of the step
     *  
     *  @see com.oracle.glcm.patch.auto.action.AbstractPatchAction#getSupportedProductTypes()
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        return targetList;
    }

    /**
     * Generate the root steps required for running the GI home lock action
     * 
     * @param patchTarget
     * @return List of root steps to be executed 
     * 
     * @see com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction#generateSteps(com.oracle.glcm.patch.auto.session.PatchTarget)
     */
    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
            throws OPatchAutoException {

        List<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
        String sourceHome = patchTarget.getHome(true).getLocation();
        // Strips trailing slashes so the paths built below have no doubled separator;
        // "/u01/grid//" becomes "/u01/grid".
        sourceHome = sourceHome.replaceAll("/+$", "");
        File src = new File(sourceHome, "oraInst.loc");
        // The group is read from the home's oraInst.loc file, so that file must exist under the
        // home; whatever the two OUIDriver checks throw stops the method before any step is built.
        OUIDriver.checkFileOwner(src);
        String group = OUIDriver.checkFileGroup(src);

        StringBuilder jdkLockCmd = new StringBuilder();
        // Recursive, forced ownership change of the jdk directory to root and the home's group,
        // for example "chown -Rf root:oinstall /u01/grid/jdk/" when the group is oinstall.
        jdkLockCmd.append("chown -Rf root:"+group+" "+sourceHome+"/jdk/");
        String cmd = jdkLockCmd.toString();

        // The command is built from a literal prefix, so this test never fails here and the null
        // return below is not reached.
        if (!StringUtil.isNullOrEmpty(cmd, true)) {

            logger.info("Command generated ::" + cmd);

            ActionType actionType = new ActionType();
            ExecutionStep executionStep = new ExecutionStep(actionType);
            executionStep.getCommand().add(new ExecutionStep.Command(cmd));

            // Both steps share this User and Host, so each runs as root on the host of the target
            // being patched.
            User user = new User();
            // By default execute in root mode.
            user.setValue("root");
            executionStep.setUser(user);

            Host host = new Host();
            host.setDisplayName(patchTarget.getHost().getHost());
            host.setName(patchTarget.getHost().getHost());
            executionStep.setHost(host);

            executionList.add(executionStep);

            // Second step changes only the home directory itself, with no -R, after the jdk step;
            // both steps are returned in that order.
            cmd = "chown root:"+group+" "+sourceHome;
            ActionType actionType2 = new ActionType();
            ExecutionStep executionStep2 = new ExecutionStep(actionType2);
            executionStep2.getCommand().add(new ExecutionStep.Command(cmd));

            executionStep2.setUser(user);
            executionStep2.setHost(host);
            executionList.add(executionStep2);

            return executionList;

        } else {
            logger.info("Skipping action to run JDK lock command since no step got generated");
            // A null return, not an empty list, is what the caller gets when no step is generated.
            return null;
        }

    }

    /**
     * Check if action is required
     * 
     *<p>
     * Action required to be executed will be
     *  <ul>
     * <li>The action will be skipped, if the primary patch version is lower than 19.0.0.0.0
     * <li>The action will be skipped, if an out-of-place patching session is running
     * <li>The action will be executed, if the flag -analyze is not passed
     * <li>The action will be executed, if it finds a valid patch in going to be installed or rolledback
     * <li>IsSharedhome check is done to avoid the multiple times execution of the action
     *</ul> 
     *
     *@param patchTarget
     *@return true if action requires to be executed else false
     *
     *@see com.oracle.glcm.patch.auto.action.AbstractPatchAction#isActionRequired(com.oracle.glcm.patch.auto.session.PatchTarget)
     */
    @Override
    public boolean isActionRequired(PatchTarget patchTarget)
            throws PatchActionException {
        // The base class decides first; when it declines, none of the checks below run.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }

        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();

        // do not run the action for versions < 19c
        if(!DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion, "19.0.0.0.0")){
        return false;
        }

        final OPatchAutoOptions options = getPatchSession().getOptions();
        String home_loc = patchTarget.getHome().getLocation();

        // Out-of-place sessions and -analyze runs never lock the home.
        if((DBPatchingHelper.isOOPPatchingSession(options)) || (getPatchSession().isAnalyze())) {
        isActionRequired = false;
        } else {

        // Without analyzed patches for this home there is nothing to lock after, so a null or
        // empty list means the action is skipped.
        if((SessionData.getInstance().getAnalyzedPatchList(home_loc) == null) || (SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty())) {
         isActionRequired = false;
         } else {
         isActionRequired  = DBPatchingHelper.isJDKPatchingSession(patchTarget.getHome().getLocation(),
         getPatchSession(),
         SessionData.getInstance().getAnalyzedPatchList(home_loc));
         logger.info("OH/jdk lock action required : " + isActionRequired);
         }
         }


        // A shared home is visible from every node, so the lock runs only when this is the first
        // node, to avoid repeating it.
        if (patchTarget.getHome().isSharedHome()) {
            isActionRequired = isActionRequired && DBPatchingHelper.isFirstNodeGIPatching();
        }

        return isActionRequired;
    }
    
    public boolean isAnalyzeSupported() {
        // Always false, so this action does not take part in an -analyze run.
        return false;
    }

    @Override
    public int getOrderingWeight(Goal goal) {
        // Only the shutdown goal gets its own weight, 58; every other goal falls back to the base
        // class ordering.
        if (goal.equals(ShutdownPhase.Goal.shutdown)){
            return 58;
        }
        return super.getOrderingWeight(goal);
    }

    /**
     *  The messages returned by this function will be shown to the user 
     *  for the corresponding Action
     *  
     *  @see com.oracle.glcm.patch.auto.action.AbstractPatchAction#getStatusMessage(com.oracle.glcm.patch.auto.session.PatchTarget, com.oracle.glcm.patch.auto.action.PatchActionStatus)
     */
    @Override
    public String getStatusMessage(PatchTarget patchTarget,
            PatchActionStatus status) {

        String statusMsg = null;
        String formatStr = "\n********************\n";

        switch (status) {
        case incomplete:
            statusMsg = getLocalizedString("GILockPatchAction.start.message", patchTarget.toReportingString());
            // The start and end banners go to the log only for the incomplete and success
            // statuses; warning and failure only return a message.
            _logger.info(formatStr + "Begin GI home locking on " + patchTarget.toReportingString() + formatStr);
            break;

        case success:
            statusMsg = getLocalizedString("GILockPatchAction.success.message", patchTarget.toReportingString());
            _logger.info(formatStr + "End GI home locking on " + patchTarget.toReportingString() + formatStr);
            break;

        case warning:
            statusMsg = getLocalizedString("GILockPatchAction.warning.message", patchTarget.toReportingString());
            break;

        case failure:
            statusMsg = getLocalizedString("GILockPatchAction.failure.message", patchTarget.toReportingString());
            break;

        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
            break;
        }

        return statusMsg;
    }
    
    public boolean isRollbackSupported() {
        return true;
    }
    
    public boolean isLocalParallelExecutionSupported() {
        return true;
    }
    
    @Override
    public void prepareRemoteActionExecutionHost(
            RemoteConnectionHandler handler,
            PatchActionExecutorContainer container)
            throws RemoteConnectionException, PatchActionException {
        super.prepareRemoteActionExecutionHost(handler, container);
    }
    
    @Override
    public void setupRemoteActionExecutionEnvironment(
            MutablePatchSession patchSession,
            PatchActionExecutorContainer container)
            throws PatchActionException {
        super.setupRemoteActionExecutionEnvironment(patchSession, container);
    }
    
    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
