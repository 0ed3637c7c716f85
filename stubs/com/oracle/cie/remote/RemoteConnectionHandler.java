// Stand-in for the outside remote-connection library: file access on a host. Every host's paths are
// reached on this machine's file system.
package com.oracle.cie.remote;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

public class RemoteConnectionHandler {
    private final String host;

    public RemoteConnectionHandler(String host) {
        this.host = host;
    }

    // null when the file is absent.
    public String readFile(String path) throws RemoteConnectionException {
        try {
            Path p = Path.of(path);
            return Files.exists(p) ? Files.readString(p) : null;
        } catch (IOException e) {
            throw new RemoteConnectionException(e);
        }
    }

    // Creates the file only when it is absent, atomically; false otherwise.
    public boolean createFile(String path, String content) throws RemoteConnectionException {
        try {
            Path p = Path.of(path);
            Files.createDirectories(p.getParent());
            Files.writeString(Files.createFile(p), content);
            return true;
        } catch (FileAlreadyExistsException e) {
            return false;
        } catch (IOException e) {
            throw new RemoteConnectionException(e);
        }
    }

    public void writeFile(String path, String content) throws RemoteConnectionException {
        try {
            Path p = Path.of(path);
            Files.createDirectories(p.getParent());
            Files.writeString(p, content);
        } catch (IOException e) {
            throw new RemoteConnectionException(e);
        }
    }

    public void deleteFile(String path) throws RemoteConnectionException {
        try {
            Files.deleteIfExists(Path.of(path));
        } catch (IOException e) {
            throw new RemoteConnectionException(e);
        }
    }
}
