package com.oracle.glcm.patch.auto.db.product.summary;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * The patching summary of one command, shown at the end of the session.
 */
public class DBPatchingSummaryCreator {
    /**
     * Entries keep the order they were stored in, which is the order the summary prints them.
     */
    private final List<String> entries = new ArrayList<>();

    /**
     * The target must be non-null. The OOP tests expect lines like "oop_summary node1:<home>_2
     * (status 0): clone information".
     */
    public void storePatchingSummary(int status, SummaryID summaryID, PatchTarget target, String text) {
        entries.add(summaryID + " " + target.toReportingString() + " (status " + status + "): " + text);
    }

    /**
     * Gives an empty string when nothing was stored, and no trailing newline otherwise.
     */
    public String getSummaryText() {
        return String.join("\n", entries);
    }
}
