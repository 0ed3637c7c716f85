/*
 * In the finalize goal of an out-of-place (OOP) patching session, this action marks the session
 * completed, saves the host's session cookie file under the opatchauto home, distributes it and
 * releases lock files. generateSteps does all of this work directly and always returns an empty
 * step list. isActionRequired limits the action to the local, non-remote target whose home is the
 * running opatchauto home, and skips it when only step commands are being generated. Which cleanup
 * path runs depends on SessionData: single node, nodes still unfinished, one active session, or
 * several parallel sessions where only the selected final host distributes. After a successful run
 * with tracking, postExecute stores an OOP summary for each supported target.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHelper;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.FinalizePhase;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class CopyOOPSessionFilePatchAction extends DBCommonPatchAction {
	Logger logger = Logger.getLogger(CopyOOPSessionFilePatchAction.class.getName());

	public CopyOOPSessionFilePatchAction() {
		super(FinalizePhase.Goal.finalize);
	}

	@Override
	public int getOrderingWeight(Goal goal) {
		// Fixed weight that the framework uses to order this action within the finalize goal.
		return 215;
	}

	@Override
	public Set<String> getSupportedProductTypes() {
		HashSet<String> targetList = new HashSet<String>();
		targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
		targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
		targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
		targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
		return targetList;
	}

	@Override
	protected void displayNoStepMessage(PatchTarget target) {}

	@Override
	public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
		// The base class decides first, and a false result skips the OOP checks.
		boolean isActionRequired = super.isActionRequired(patchTarget);
		if(!isActionRequired)
			return isActionRequired;

		OPatchAutoOptions options = getPatchSession().getOptions();
		String homeLocation = patchTarget.getHome(true).getLocation();
		boolean isGenerateStepCmd = DBPatchingHelper.isGenerateStepCommand(options);

		try{
			// Run this action from local from the nhome whose path in same as current opatchauto
			isActionRequired =
					DBPatchingHelper.isOOPPatchingSession(options) &&
					!isGenerateStepCmd &&
					DBPatchingHelper.compareFilePath(homeLocation, OPatchAutoHelper.getOPatchAutoHome()) &&
					!patchTarget.isRemote();

		} catch(OPatchAutoException e) {
			// Helper failures are wrapped so the method keeps its declared PatchActionException
			// contract.
			throw new PatchActionException(e);
		}
		return isActionRequired;
	}

	public boolean isActionRequiredLocalOnly() {
		return true;
	}

	public boolean isRollbackSupported() {
		return true;
	}

	@Override
	protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
		List<ExecutionStep> executionSteps = new ArrayList<>();

		SessionData sessionData = SessionData.getInstance();
		String baseHome = OPatchAutoHelper.getOPatchAutoHome();
		String localhost = DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());
		String sessionInfoFile = DBCommonPatchingConstants.OOP_SESSION_INFO_FILE;
		// The $HOST_NAME placeholder becomes the short host name, so each host writes its own
		// cookie file. The result is appended to baseHome as it stands, so the constant must
		// supply any separator.
		sessionInfoFile = sessionInfoFile.replace("$HOST_NAME", localhost);
		String oopSessionFilePath = baseHome + sessionInfoFile;
		OOPSessionInfoHandler oopSessionInfoHandler = OOPSessionInfoHandler.getInstance();

		boolean multi_node = sessionData.isMultiNodeEnv();
		// On a single node there are no remote sessions or cookies to coordinate, so this path
		// marks the session complete, saves and copies the cookie locally, and drops the local
		// active lock.
		if (!multi_node) {
			oopSessionInfoHandler.setSessionCompleted();
			oopSessionInfoHandler.saveOOPSessionCookie(oopSessionFilePath);
			oopSessionInfoHandler.distributeSessionFileLocal();
			DBPatchingHelper.deleteLocalActiveLock(baseHome, localhost, true);
			return executionSteps;
		}

		HashMap<String, String> parallel_sessions = sessionData.getActiveSessions();
		// More than one entry means other sessions are running in parallel. The map is keyed by
		// host, as the station_host lookup below shows.
		boolean active_remotes = (parallel_sessions.size() > 1);

		// Check if current weaver has completed patching on all the nodes.
		if (!sessionData.isPatchingCompletedOnAllNodes()) {
			// Patching is not yet finished everywhere, so this host only releases its own lock and
			// cached remote cookies. It neither marks the session completed nor saves a cookie.
			DBPatchingHelper.deleteLocalActiveLock(baseHome, localhost, true);
			OOPSessionInfoHelper.deleteLocalCopyOfRemoteCookies();
			return executionSteps;
		}

		// The session is marked before any save, so every cookie saved below records completion.
		oopSessionInfoHandler.setSessionCompleted();
		if (!active_remotes) {
			DBPatchingHelper.deleteLocalActiveLock(baseHome, localhost, true);
			OOPSessionInfoHelper.deleteLocalCopyOfRemoteCookies();
			oopSessionInfoHandler.saveOOPSessionCookie(oopSessionFilePath);
			oopSessionInfoHandler.distributeSessionFileLocal();
			oopSessionInfoHandler.distributeSessionFileRemote();
			return executionSteps;
		}

		// Multinode multiweaver case.
		String station_host = sessionData.getStationHost();

		// Hosts other than the selected final host only drop cached remote cookies. Their active
		// locks are removed by the final host through deleteRemoteActiveLocks.
		if (!sessionData.isSelectedFinalHost()) {
			OOPSessionInfoHelper.deleteLocalCopyOfRemoteCookies();
			return executionSteps;
		}

		// Only the selected final host distributes the session file and releases the locks.
		DBPatchingHelper.deleteLocalActiveLock(baseHome, localhost, true);
		OOPSessionInfoHelper.deleteLocalCopyOfRemoteCookies();
		oopSessionInfoHandler.saveOOPSessionCookie(oopSessionFilePath);
		oopSessionInfoHandler.distributeSessionFileLocal();
		oopSessionInfoHandler.distributeSessionFileRemote();
		// The transfer lock is identified by the local host, the station host and the station's
		// entry in the sessions map. If station_host has no entry, get returns null.
		OOPSessionInfoHelper.deleteTransferLock(localhost,
				station_host,
				parallel_sessions.get(station_host));
		// Delete the active locks of the remote sessions.
		DBPatchingHelper.deleteRemoteActiveLocks(parallel_sessions, localhost, true);

		return executionSteps;
	}

	@Override
	public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
		return "";
	}

	@Override
	public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult)
	throws OPatchAutoException {
		super.postExecute(patchTarget, patchActionResult);

		// Summaries are stored only after success and only when patch tracking exists.
		if (patchActionResult.isFailure()) {
			return;
		}

		if(null == getPatchSession().getPatchTracking()) {
			return;
		}

		Set<PatchTarget> patchTargetList =
				getPatchSession().getPatchPlanManager().getPatchTargets();
		DBPatchingSummaryCreator summaryCreator =
				getProductSupport().getDBPatchingSummaryCreator(getPatchSession().getCommand());

		for(PatchTarget target: patchTargetList) {
			// The same product-type set as for action selection is used here, rebuilt on each
			// iteration.
			if(getSupportedProductTypes().contains(target.getProductType().getType())) {
				summaryCreator.storePatchingSummary(
						0,
						SummaryID.oop_summary,
						target,
						"clone information");
			}
		}
	}

}
