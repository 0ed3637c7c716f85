// Stand-in for the host framework's action statuses.
package com.oracle.glcm.patch.auto.action;

public enum PatchActionStatus {
    incomplete, success, warning, failure
}
