// Stand-in for the host framework's exception.
package com.oracle.glcm.patch.auto;

public class OPatchAutoException extends Exception {

    public OPatchAutoException(String message, Throwable cause) {
        super(message, cause);
    }
}
