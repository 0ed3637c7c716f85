/*
 * Runs a DB patch action by asking the subclass for its ordered steps and running each step's
 * commands in turn as local shell processes under that step's user. The first nonzero exit ends
 * the action with a failure result and skips the remaining commands and steps. Any exception,
 * including one from generateSteps, is logged and also becomes a failure. A null or empty step
 * list is reported through displayNoStepMessage and counts as success.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.AbstractPatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Base of the DB patch actions: the steps a target needs are generated, then run on this machine.
 */
public abstract class DBCommonPatchAction extends AbstractPatchAction {
    private static final Logger logger = Logger.getLogger(DBCommonPatchAction.class.getName());
    private static final ResourceBundle messages = ResourceBundle.getBundle(
            "com.oracle.glcm.patch.auto.db.integration.controller.action.DBPatchActionMessages");

    protected DBCommonPatchAction(Goal... goals) {
        super(goals);
    }

    /**
     * Steps run in the returned order, and a null result is handled the same as an empty list.
     */
    protected abstract List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException;

    @Override
    public PatchActionResult execute(PatchTarget patchTarget) {
        try {
            List<ExecutionStep> steps = generateSteps(patchTarget);
            if (steps == null || steps.isEmpty()) {
                displayNoStepMessage(patchTarget);
                return new PatchActionResult();
            }
            for (ExecutionStep step : steps) {
                String user = step.getUser().getValue();
                for (ExecutionStep.Command command : step.getCommand()) {
                    // If the step's user is the JVM's own user, the command runs directly under
                    // sh. Otherwise it goes through su with /bin/sh as the shell. Every step needs
                    // a user: a null user throws here, and the catch below reports a failure.
                    ProcessBuilder builder = user.equals(System.getProperty("user.name"))
                            ? new ProcessBuilder("sh", "-c", command.getValue())
                            : new ProcessBuilder("su", "-s", "/bin/sh", "-c", command.getValue(), user);
                    // Merging stderr into stdout lets one read drain both. Reading the output
                    // fully before waitFor keeps the child from blocking on a full pipe.
                    Process process = builder.redirectErrorStream(true).start();
                    String output = new String(process.getInputStream().readAllBytes());
                    int exitCode = process.waitFor();
                    logger.info("Ran as " + user + " :: " + command.getValue() + " (exit " + exitCode + ")\n" + output);
                    if (exitCode != 0) {
                        return new PatchActionResult(PatchActionStatus.failure);
                    }
                }
            }
            return new PatchActionResult();
        } catch (Exception e) {
            logger.severe(getClass().getSimpleName() + " failed on " + patchTarget.toReportingString() + ": " + e);
            return new PatchActionResult(PatchActionStatus.failure);
        }
    }

    protected void displayNoStepMessage(PatchTarget target) {
        logger.info("No step to run for " + getClass().getSimpleName() + " on " + target.toReportingString());
    }

    /**
     * Looks up the key in the action message bundle and fills the {0}, {1} placeholders from args,
     * e.g. "Patched {0}" with "node1" gives "Patched node1". A missing key throws
     * MissingResourceException.
     */
    protected String getLocalizedString(String key, Object... args) {
        return MessageFormat.format(messages.getString(key), args);
    }

    protected DBProductSupport getProductSupport() {
        return DBProductSupport.getInstance();
    }
}
