/*
 * Describes one unit of work for DBCommonPatchAction: an action type, the user to run as, a host
 * and an ordered list of shell command strings. Commands are added by appending to the live list
 * that getCommand returns.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.exec.api;

import dbmodel.common.Host;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * Commands run together as one user on one host.
 */
public class ExecutionStep {
    private final ActionType actionType;
    private final List<Command> commands = new ArrayList<>();
    private User user;
    private Host host;

    public ExecutionStep(ActionType actionType) {
        this.actionType = actionType;
    }

    public List<Command> getCommand() {
        return commands;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public static class Command {
        private final String value;

        public Command(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
