/*
 * Holds per-process session state in one shared instance reached through getInstance: the cluster
 * node list, the map of hosts with active sessions, two progress flags, the station host and the
 * analyzed patch lists keyed by home. The setters store the list and map they are given, so the
 * caller and this instance share the same collections. Home keys lose their trailing slashes on
 * both read and write, so "/u01/db/" and "/u01/db" reach the same entry.
 */
package com.oracle.glcm.patch.auto.db.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * Runtime data of the patching session, shared by the actions.
 */
public class SessionData {
    private static final SessionData instance = new SessionData();

    /**
     * Starts empty, so isMultiNodeEnv is false before setClusterNodes runs. Order matters:
     * DBPatchingHelper.isFirstNodeGIPatching compares this host with the first entry.
     */
    private List<String> clusterNodes = new ArrayList<>();
    private HashMap<String, String> activeSessions = new HashMap<>();
    private boolean patchingCompletedOnAllNodes;
    private boolean selectedFinalHost;
    private String stationHost;
    private final Map<String, List<OPatchPatchInfo>> analyzedPatches = new HashMap<>();

    public static SessionData getInstance() {
        return instance;
    }

    public List<String> getClusterNodes() {
        return clusterNodes;
    }

    public void setClusterNodes(List<String> clusterNodes) {
        this.clusterNodes = clusterNodes;
    }

    /**
     * An empty list and a one-entry list both give false.
     */
    public boolean isMultiNodeEnv() {
        return clusterNodes.size() > 1;
    }

    public HashMap<String, String> getActiveSessions() {
        return activeSessions;
    }

    public void setActiveSessions(HashMap<String, String> activeSessions) {
        this.activeSessions = activeSessions;
    }

    public boolean isPatchingCompletedOnAllNodes() {
        return patchingCompletedOnAllNodes;
    }

    public void setPatchingCompletedOnAllNodes(boolean patchingCompletedOnAllNodes) {
        this.patchingCompletedOnAllNodes = patchingCompletedOnAllNodes;
    }

    public boolean isSelectedFinalHost() {
        return selectedFinalHost;
    }

    public void setSelectedFinalHost(boolean selectedFinalHost) {
        this.selectedFinalHost = selectedFinalHost;
    }

    public String getStationHost() {
        return stationHost;
    }

    public void setStationHost(String stationHost) {
        this.stationHost = stationHost;
    }

    // null when the home has no analyzed patch list.
    public List<OPatchPatchInfo> getAnalyzedPatchList(String home) {
        // The regex strips only trailing slashes, e.g. "/u01/db//" becomes "/u01/db", and a home
        // of "/" becomes the empty string.
        return analyzedPatches.get(home.replaceAll("/+$", ""));
    }

    public void setAnalyzedPatchList(String home, List<OPatchPatchInfo> patches) {
        analyzedPatches.put(home.replaceAll("/+$", ""), patches);
    }
}
