// Stand-in for the host framework's start: the host's part of a patching session and no more. It
// builds the session from a properties file, starts the DB product's session, and runs the four DB
// actions goal by goal over the plan's targets.
package com.oracle.glcm.patch.auto;

import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.integration.controller.action.GILockPatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.UpdateRuntimeData;
import com.oracle.glcm.patch.auto.db.integration.controller.action.oop.CopyOOPSessionFilePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBPrePostScriptAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.lifecycle.FinalizePhase;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchPlanManager;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PatchSessionRunner {

    public static void main(String[] args) throws Exception {
        Properties session = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            session.load(reader);
        }
        System.exit(run(session));
    }

    // Runs the session and returns the number of failed actions.
    public static int run(Properties props) throws Exception {
        String command = props.getProperty("command", "apply");
        String home = props.getProperty("home");
        System.setProperty("opatchauto.home", home);
        if (props.getProperty("host") != null) {
            System.setProperty("opatchauto.host", props.getProperty("host"));
        } else {
            System.clearProperty("opatchauto.host");
        }
        String localhost = DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());

        Map<String, String> options = new HashMap<>();
        List<String> targetKeys = new ArrayList<>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("option.")) {
                options.put(key.substring("option.".length()), props.getProperty(key));
            } else if (key.startsWith("target.")) {
                targetKeys.add(key);
            }
        }
        targetKeys.sort(Comparator.comparingInt(key -> Integer.parseInt(key.substring("target.".length()))));
        // host home type [shared] [source=home]
        Set<PatchTarget> targets = new LinkedHashSet<>();
        for (String key : targetKeys) {
            String[] words = props.getProperty(key).trim().split("\\s+");
            String source = words[1];
            boolean shared = false;
            for (int i = 3; i < words.length; i++) {
                if (words[i].equals("shared")) {
                    shared = true;
                } else if (words[i].startsWith("source=")) {
                    source = words[i].substring("source=".length());
                }
            }
            boolean remote = !DBPatchingHelper.getHostNameWithoutDomain(words[0]).equals(localhost);
            targets.add(new PatchTarget(words[0], words[1], source, words[2], shared, remote));
        }

        MutablePatchSession session = new MutablePatchSession(command,
                Boolean.parseBoolean(props.getProperty("analyze")), new OPatchAutoOptions(options),
                new PatchPlanManager(targets));
        DBProductSupport.getInstance().startSession(session, props.getProperty("version"));

        List<PatchAction> actions = List.of(new GILockPatchAction(), new SIDBPrePostScriptAction(),
                new UpdateRuntimeData(), new CopyOOPSessionFilePatchAction());
        actions.forEach(action -> action.setPatchSession(session));
        int failed = 0;
        for (Goal goal : List.of(OfflinePhase.Goal.prepare, OfflinePhase.Goal.finalize, StartupPhase.Goal.startup,
                FinalizePhase.Goal.finalize)) {
            List<PatchAction> goalActions = new ArrayList<>();
            for (PatchAction action : actions) {
                if (action.getGoals().contains(goal)) {
                    goalActions.add(action);
                }
            }
            goalActions.sort(Comparator.comparingInt(action -> action.getOrderingWeight(goal)));
            for (PatchAction action : goalActions) {
                for (PatchTarget target : targets) {
                    if ((target.isRemote() && action.isActionRequiredLocalOnly())
                            || (session.isAnalyze() && !action.isAnalyzeSupported())
                            || (session.isRollback() && !action.isRollbackSupported())) {
                        continue;
                    }
                    action.setCurrentGoal(goal);
                    if (!action.isActionRequired(target)) {
                        continue;
                    }
                    print(action.getStatusMessage(target, PatchActionStatus.incomplete));
                    PatchActionResult result = action.execute(target);
                    action.postExecute(target, result);
                    print(action.getStatusMessage(target, result.getStatus()));
                    if (result.isFailure()) {
                        failed++;
                    }
                }
            }
        }
        print(DBProductSupport.getInstance().getDBPatchingSummaryCreator(command).getSummaryText());
        return failed;
    }

    private static void print(String message) {
        if (message != null && !message.isEmpty()) {
            System.out.println(message);
        }
    }
}
