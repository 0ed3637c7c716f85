/*
 * Shared entry point for the DB product. startSession fills SessionData and PatchPlanner for a new
 * session and then writes this host's active lock. getDBPatchingSummaryCreator hands out one
 * summary creator per command string, created on first request and reused after that.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * The DB product's part of a patching session: its start and its summaries.
 */
public class DBProductSupport {
    private static final DBProductSupport instance = new DBProductSupport();

    /**
     * One creator per command string. Because this is a HashMap, a null command is accepted as its
     * own key.
     */
    private final Map<String, DBPatchingSummaryCreator> summaryCreators = new HashMap<>();

    public static DBProductSupport getInstance() {
        return instance;
    }

    public DBPatchingSummaryCreator getDBPatchingSummaryCreator(String command) {
        return summaryCreators.computeIfAbsent(command, c -> new DBPatchingSummaryCreator());
    }

    // Sets the cluster nodes, the plan and the analyzed patches (each sub-directory of the patch
    // location) of the session, and takes this host's active lock.
    public void startSession(MutablePatchSession session, String primaryPatchVersion) throws OPatchAutoException {
        String baseHome = OPatchAutoHelper.getOPatchAutoHome();
        String localhost = DBPatchingHelper.getLocalHost();
        // The cluster nodes are the distinct target hosts in short form, in first-seen order,
        // because getHostHomes keeps insertion order.
        SessionData.getInstance().setClusterNodes(new ArrayList<>(
                DBPatchingHelper.getHostHomes(session.getPatchPlanManager().getPatchTargets(), localhost, baseHome).keySet()));

        String patchLoc = session.getOptions().getOption(ValidationParamKey.PATCH_LOC.name());
        // With no patch location the bundle is null, so the plan gets a null location and the
        // patch list below stays empty.
        File bundle = patchLoc == null ? null : new File(patchLoc);
        PatchPlanner.getInstance().init(bundle, primaryPatchVersion);

        List<OPatchPatchInfo> patches = new ArrayList<>();
        // listFiles returns null when the location is not a readable directory. Only
        // subdirectories are kept.
        File[] patchDirs = bundle == null ? null : bundle.listFiles(File::isDirectory);
        if (patchDirs != null) {
            // Sorting by path makes the patch order independent of the file system's listing
            // order, e.g. directories 3002 and 1001 become 1001 then 3002.
            Arrays.sort(patchDirs);
            for (File patchDir : patchDirs) {
                // Each entry is built from the directory's name and its absolute path.
                patches.add(new OPatchPatchInfo(patchDir.getName(), patchDir.getAbsolutePath()));
            }
        }
        for (PatchTarget target : session.getPatchPlanManager().getPatchTargets()) {
            // Every target home is given the same list object, keyed by its getHome(true)
            // location.
            SessionData.getInstance().setAnalyzedPatchList(target.getHome(true).getLocation(), patches);
        }

        // The lock is written only after the session data is set. The OOP option picks the
        // ".oop.active" or the ".active" file name.
        DBPatchingHelper.createLocalActiveLock(baseHome, localhost, DBPatchingHelper.isOOPPatchingSession(session.getOptions()));
    }
}
