// Stand-in for the host framework's action exception.
package com.oracle.glcm.patch.auto.action;

public class PatchActionException extends Exception {

    public PatchActionException(Throwable cause) {
        super(cause);
    }
}
