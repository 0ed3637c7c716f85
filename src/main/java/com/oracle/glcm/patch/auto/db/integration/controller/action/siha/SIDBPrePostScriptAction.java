/*
 * Runs the custom prepatch.sh or postpatch.sh script shipped with each patch against a
 * single-instance database home, in the offline prepare and finalize goals. getScriptName picks
 * the script from the current goal. generateSteps builds one execution step for each analyzed
 * patch whose script file exists, passing the target home through -dbhome and running as the home
 * owner on the target host. isActionRequired turns the action off for rollback by patch ID and for
 * OOP switch sessions. getStatusMessage maps each status to a localized message keyed by goal
 * name.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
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
import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class SIDBPrePostScriptAction extends DBCommonPatchAction {
    Logger logger = Logger.getLogger(SIDBPrePostScriptAction.class.getName());
    /**
     * Both names are looked up under each patch's custom/scripts directory.
     */
    private static final String POSTPATCH_SH = "postpatch.sh";
    private static final String PREPATCH_SH = "prepatch.sh";

    public SIDBPrePostScriptAction() {
        // The action registers for both goals, and getScriptName tells them apart at run time.
        super(OfflinePhase.Goal.prepare, OfflinePhase.Goal.finalize);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }
        // Rollback by patch ID turns the action off. The OOP switch check runs only while the
        // action is still required, and turns it off too.
        isActionRequired = !DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
        if(isActionRequired && DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions()))
            isActionRequired = false;
        return isActionRequired;
    }

    protected String getScriptName()
    {
        String prePostScriptCommandStr;
        // Any goal other than prepare, finalize included, selects postpatch.sh.
        if (OfflinePhase.Goal.prepare.equals(getCurrentGoal()))
            prePostScriptCommandStr = PREPATCH_SH;
        else
            prePostScriptCommandStr = POSTPATCH_SH;
        return prePostScriptCommandStr;
    }


    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
            throws OPatchAutoException {
        // The getHome(true) location keys the analyzed-patch lookup and the oraInst.loc owner
        // check, while the getHome() location is what the script receives.
        String sourceHome = patchTarget.getHome(true).getLocation();
        logger.info("sourceHome ::" + sourceHome);
        String targetHome = patchTarget.getHome().getLocation();
        logger.info("targetHome ::" + targetHome);
        // Trailing slashes are stripped so that "/u01/db/" and "/u01/db" give the same lookup key.
        // targetHome is passed on unchanged.
        sourceHome = sourceHome.replaceAll("/+$", "");

        ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();

        String mainPatchLoc = PatchPlanner.getInstance().getOPlanEnv().getBundlePatchloc().getAbsolutePath();
        for(OPatchPatchInfo patchInfo : SessionData.getInstance().getAnalyzedPatchList(sourceHome))
        {
            String patchLocation = patchInfo.getPatchLocation();
            String patchId = patchInfo.getPatchID();
            // On rollback, the script is looked for under the bundle location's patch-ID
            // directory: for bundle "/stage/bp" and ID "101" that is "/stage/bp/101", and if that
            // path is missing, "/stage/bp" itself.
            if(getPatchSession().isRollback()) {
                patchLocation = mainPatchLoc + File.separator + patchId;
                File f = new File(patchLocation);
                if(!f.exists()) {
                    patchLocation = mainPatchLoc;
                }
            }
            logger.info("PatchRoot: " + patchLocation);
            String path = patchLocation+ File.separator +"custom"+ File.separator +"scripts"+ File.separator + getScriptName();
            File f = new File(path);
            // A patch with no script, or where the path is a directory, gets no step, so the
            // returned list can be empty.
            if(f.exists() && !f.isDirectory())
            {
                logger.info("path: " + path);
                // The command takes the form "<patch>/custom/scripts/prepatch.sh -dbhome
                // <targetHome>".
                StringBuilder cmd = new StringBuilder(path);
                cmd.append(" ");
                cmd.append("-dbhome");
                cmd.append(" ");
                cmd.append(targetHome);
                logger.info("SIDB PrePost script command generated ::"+cmd);
                ActionType actionType = new ActionType();
                ExecutionStep executionStep = new ExecutionStep(actionType);
                executionStep.getCommand().add(new ExecutionStep.Command(cmd.toString()));
                String ohOwner = null;
                // Unless the configuration is static, the step runs as the owner of the home's
                // oraInst.loc; otherwise it runs as the JVM's current user.
                if(!DBPatchingHelper.isStaticConfiguration(this.getPatchSession().getOptions())) {
                    ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
                } else {
                    ohOwner = System.getProperty("user.name");
                }
                User user = new User();
                user.setValue(ohOwner);
                executionStep.setUser(user);
                Host host = new Host();
                // The step runs on the target's host, with the display name and the name set to
                // the same host string.
                host.setDisplayName(patchTarget.getHost().getHost());
                host.setName(patchTarget.getHost().getHost());
                executionStep.setHost(host);
                executionList.add(executionStep);
            }
        }
        return executionList;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        return targetList;
    }

    public boolean isAnalyzeSupported() {
        // The action never runs during analyze.
        return false;
    }

    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    public boolean isRollbackSupported() { return true; }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        // The message key is built as PrePostScriptAction.<goal>.<start|failure|success>.message.
        // A warning shows an empty message, and other statuses fall back to the base class.
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("PrePostScriptAction."
                                + this.getCurrentGoal().getName()
                                + ".start.message",
                        patchTarget.toReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("PrePostScriptAction."
                                + this.getCurrentGoal().getName()
                                + ".failure.message",
                        patchTarget.toReportingString());
                break;
            case warning:
                statusMsg = "";
                break;
            case success:
                statusMsg = getLocalizedString("PrePostScriptAction."
                                + this.getCurrentGoal().getName()
                                + ".success.message",
                        patchTarget.toReportingString());
                break;
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
        }
        return statusMsg;
    }
}
