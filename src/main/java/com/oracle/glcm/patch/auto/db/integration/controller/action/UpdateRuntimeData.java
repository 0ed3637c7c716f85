/*
 * Records, at the startup goal, how far patching has progressed across nodes, and which host
 * should close the session, in the shared SessionData singleton. isActionRequired limits the
 * action to a local target whose home matches the opatchauto home, and only when -generateStepCmd
 * is not given. generateSteps yields no steps; execute does the work and picks an out-of-place or
 * in-place flow from the session options. On a single node both flows mark patching complete and
 * this host as final at once. On multiple nodes they wait ten seconds, then gather parallel
 * session info into SessionData.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHelper;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class UpdateRuntimeData extends DBCommonPatchAction {

    Logger logger = Logger.getLogger(UpdateRuntimeData.class.getName());

    public UpdateRuntimeData() {
        super(StartupPhase.Goal.startup);
    }

    /**
     * 
     * @see com.oracle.glcm.patch.auto.action.AbstractPatchAction#getOrderingWeight(com.oracle.glcm.patch.auto.lifecycle.Goal)
     */
    @Override
    public int getOrderingWeight(Goal goal) {
        // The goal argument is ignored, so this action has weight 10 in every goal, including
        // those where the parent would return its own weight.
        return 10;
    }

    
    /**
     *  Specifies the SupportedProductTypes as RAC, CRS, SIHA and SIDB
     *  
     *  @see com.oracle.glcm.patch.auto.action.AbstractPatchAction#getSupportedProductTypes()
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;

    }

    /**
     * If there are no steps to execute, then we should display  no messages 
     * for this action.
     *     
     *@see com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction#displayNoStepMessage(com.oracle.glcm.patch.auto.session.PatchTarget)
     */
    @Override
    protected void displayNoStepMessage(PatchTarget target) {
    }
    
    /**
     * Check if action is required
     * 
     * <p> 
     * The actual check happens in the below condition, 
     * <br> DBPatchingHelper.compareFilePath(patchTarget.getHome().getLocation(), OPatchAutoHelper.getOPatchAutoHome()) and not patchTarget.isRemote()
     * <ul>
     * <li>Only the target whose home is the opatchauto home is concerned
     * <li>Remote targets are skipped
     *</ul> 
     *
     *@param patchTarget
     *@return true if action requires to be executed else false
     * @throws PatchActionException 
     *
     *@see com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction#isActionRequired(com.oracle.glcm.patch.auto.session.PatchTarget)
     */
    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // The parent's checks run first; if they reject the target, the checks below are never
        // evaluated.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }

        final OPatchAutoOptions options = getPatchSession().getOptions();
        final String homeLocation = patchTarget.getHome(true).getLocation();
        boolean isGenerateStepCmd = DBPatchingHelper.isGenerateStepCommand(options);

        // All three conditions must hold. For example, with -generateStepCmd passed the result is
        // false whatever the home path, and a remote target whose home equals the opatchauto home
        // is also rejected.
        try {
            /* The first condition restricts the action execution for the case where
             * -generateStepCmd option is passed
             */
            
            isActionRequired = !isGenerateStepCmd && DBPatchingHelper.compareFilePath(homeLocation,
                    OPatchAutoHelper.getOPatchAutoHome())
                    && !patchTarget.isRemote();
        } catch (OPatchAutoException e) {
           // Errors from the home lookup or path comparison are rethrown as PatchActionException,
           // the only checked type this method declares.
           throw new PatchActionException(e);
        }
        return isActionRequired;
    }
    
    /**
     * Returns true unconditionally, marking the requirement check as one to make on the local host
     * only.
     */
    public boolean isActionRequiredLocalOnly(){
        return true;
    }
    
    public boolean isRollbackSupported() {
        return true;
    }

    /**
     * We will not be executing any step from this function
     *  
     * @param patchTarget
     * @return an empty list of steps
     * 
     * @see com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction#generateSteps(com.oracle.glcm.patch.auto.session.PatchTarget)
     */
    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        // An empty list rather than null is returned, because the real work happens in the
        // overridden execute, which never consults these steps.
        return new ArrayList<>();
    }

    @Override
    public PatchActionResult execute(PatchTarget patchTarget) {
        // The out-of-place check is made first; any session it rejects takes the in-place flow.
        try {
            final OPatchAutoOptions options = getPatchSession().getOptions();
            
            //Execute OOP operations and exit.
            if (DBPatchingHelper.isOOPPatchingSession(options)) {
                return executeOOP(patchTarget);
            }
            
            return executeInPlace(patchTarget);
        }
        catch (OPatchAutoException e) {
            // Any OPatchAutoException from either flow becomes a plain failure result, so callers
            // never see the exception itself.
            return new PatchActionResult(PatchActionStatus.failure);
        }  
    }
    
    // In-place patching flow.
    private PatchActionResult executeInPlace(PatchTarget patchTarget) throws OPatchAutoException {
        PatchActionResult patchActionResult = new PatchActionResult();
        SessionData sessionData = SessionData.getInstance();
        // The domain-free local host name is what the parallel session lookups and the lock
        // deletion below receive.
        String localhost = DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());
        String baseHome = OPatchAutoHelper.getOPatchAutoHome();
        
        // With one node there is nothing to coordinate, so both flags are set true and the method
        // returns without waiting or reading session info.
        if (sessionData.isMultiNodeEnv() == false) {
            sessionData.setPatchingCompletedOnAllNodes(true);
            sessionData.setSelectedFinalHost(true);
            return patchActionResult;
        }
        
        Set<PatchTarget> patchTargetList = getPatchSession().getPatchPlanManager().getPatchTargets();
        try {
            logger.info("Waiting before identifying last session.");
            // The flow pauses ten seconds before reading session info; if interrupted, it only
            // logs this and carries on with the lookup.
            Thread.sleep(10000);
            logger.info("Preparing to identify last session.");
        } catch (InterruptedException e) {
            logger.info("Interrupted during the sleep.");
        }
        
        // The returned host-to-session map is stored as-is in SessionData, replacing any earlier
        // active-session map.
        HashMap<String, String> parallel_sessions = DBPatchingHelper.getIPParallelSessionInfo(patchTargetList, localhost, baseHome);
        
        sessionData.setActiveSessions(parallel_sessions);
        
        // The runtime patch map is updated before the local active lock for this host is deleted;
        // the multi-node in-place flow never sets the completed or final-host flags itself.
        DBPatchingHelper.updateRuntimePatchMap(patchTargetList, localhost);
        DBPatchingHelper.deleteLocalActiveLock(baseHome, localhost, false);
        return patchActionResult;
    }
    
    
    /**
     * Out-of-place patching flow.
     * 
     * @param patchTarget
     * @return Action Result.
     * 
     * @throws OPatchAutoException in case of any exception.
     */
    private PatchActionResult executeOOP(PatchTarget patchTarget) throws OPatchAutoException {
        PatchActionResult patchActionResult = new PatchActionResult();
        SessionData sessionData = SessionData.getInstance();
        String localhost = DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());
        String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
        // The $HOST_NAME placeholder in the constant becomes the domain-free local host name, and
        // the result is appended to the opatchauto home with no separator added.
        sessionInfoFile = sessionInfoFile.replace("$HOST_NAME", localhost);
        String oopSessionFilePath = OPatchAutoHelper.getOPatchAutoHome() + sessionInfoFile;
        OOPSessionInfoHandler oopSessionInfoHandler = OOPSessionInfoHandler.getInstance();
        
        //Identify local homes and establish their status in the cookie.
        Set<PatchTarget> patchTargetList = getPatchSession().getPatchPlanManager().getPatchTargets();
        
        logger.info("Updating status of local homes in the cookie.");
        // Every target in the plan, not just the one passed in, is marked in the cookie before the
        // cookie is saved.
        for (PatchTarget target : patchTargetList) {
            oopSessionInfoHandler.updateHomeSessionStatus(target, true);
        }
        
        logger.info("Successfully updated the status of local homes in the cookie.");
        
        //Save Cookie and distribute it.
        oopSessionInfoHandler.saveOOPSessionCookie(oopSessionFilePath);
        // The cookie is saved to disk before being distributed locally, then system info is
        // distributed with the rolling-mode flag, so these steps run even on a single node.
        oopSessionInfoHandler.distributeSessionFileLocal();
        
        //Distribute the system info.
        final OPatchAutoOptions options = getPatchSession().getOptions();
        boolean isNonRollingMode = DBPatchingHelper.isNonRollingMode(options);
        oopSessionInfoHandler.distributeSystemInfo(isNonRollingMode);
        
        //On a single node everything is done locally.
        if (sessionData.isMultiNodeEnv() == false) {
            // Unlike the in-place flow, a single-node out-of-place run returns here only after the
            // cookie and system info have been saved and distributed.
            sessionData.setPatchingCompletedOnAllNodes(true);
            sessionData.setSelectedFinalHost(true);
            return patchActionResult;
        }
        
        try {
            logger.info("Waiting before identifying last session.");
            Thread.sleep(10000);
            logger.info("Preparing to identify last session.");
        } catch (InterruptedException e) {
            logger.info("Interrupted during the sleep.");
        }
        
        //Identify the parallel sessions.
        HashMap<String, String> parallel_sessions = oopSessionInfoHandler.getParallelSessionInfo();
        
        sessionData.setActiveSessions(parallel_sessions);
        
        // If the runtime check reports unfinished nodes, neither flag is changed and the default
        // result is returned.
        if (OOPSessionInfoHelper.isSessionCompletedOnAllNodesAtRuntime() == true) {
            sessionData.setPatchingCompletedOnAllNodes(true);
            
            // More than one map entry is treated as other active sessions. For example, with keys
            // node1 and node2, a station host is chosen from them, this host registers with it,
            // and if the selected host is node2, node1 leaves its final-host flag unset.
            boolean active_remotes = (parallel_sessions.size() > 1);
            if (active_remotes == true) {
                Set<String> parallel_nodes   = parallel_sessions.keySet();
                String      station_host     = oopSessionInfoHandler.getStationHostForParallelPatching(parallel_nodes);
                
                sessionData.setStationHost(station_host);
                // The station host's own session entry from the map is passed both when
                // registering and when asking which host is selected.
                OOPSessionInfoHelper.registerWithStationHost(localhost, station_host, parallel_sessions.get(station_host));
                
                String selected_host = OOPSessionInfoHelper.getSelectedHost(localhost, station_host, parallel_sessions.get(station_host));
                if (localhost.equals(selected_host) == true) {
                    sessionData.setSelectedFinalHost(true);
                    logger.info("Localhost will handle the operations to close OOP session.");
                }
                else {
                    logger.info(selected_host + " will handle the operations to close OOP session.");
                }
            }
            else {
                //Local Host will be the selected host.
                sessionData.setSelectedFinalHost(true);
                logger.info("Localhost will handle the operations to close OOP session as this is the final and only active session.");
            }
        }
        // The same default result is returned whether or not this host was selected; the choice is
        // conveyed only through SessionData.
        return patchActionResult;
    }
    
    /**
     *  The messages returned by this function will be shown to the user 
     *  for the corresponding Action
     *        
     * @see com.oracle.glcm.patch.auto.action.AbstractPatchAction#getStatusMessage(com.oracle.glcm.patch.auto.session.PatchTarget, com.oracle.glcm.patch.auto.action.PatchActionStatus)
     */
    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        // An empty message for every status, matching the empty displayNoStepMessage, keeps this
        // action silent in user output.
        return "";
    }
}
