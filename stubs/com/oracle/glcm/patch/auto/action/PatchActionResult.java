// Stand-in for the host framework's action result; the no-arg one is a success.
package com.oracle.glcm.patch.auto.action;

public class PatchActionResult {
    private final PatchActionStatus status;

    public PatchActionResult() {
        this(PatchActionStatus.success);
    }

    public PatchActionResult(PatchActionStatus status) {
        this.status = status;
    }

    public PatchActionStatus getStatus() {
        return status;
    }

    public boolean isFailure() {
        return status == PatchActionStatus.failure;
    }
}
