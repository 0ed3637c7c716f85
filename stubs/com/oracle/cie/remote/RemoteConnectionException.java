// Stand-in for the outside remote-connection exception.
package com.oracle.cie.remote;

public class RemoteConnectionException extends Exception {

    public RemoteConnectionException(Throwable cause) {
        super(cause);
    }
}
