// Stand-in for the outside installer driver: the real owner and group of a file.
package oracle.dbsysmodel.driver.sdk.productdriver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;

public class OUIDriver {

    public static String checkFileOwner(File file) {
        return attributes(file).owner().getName();
    }

    public static String checkFileGroup(File file) {
        return attributes(file).group().getName();
    }

    private static PosixFileAttributes attributes(File file) {
        try {
            return Files.readAttributes(file.toPath(), PosixFileAttributes.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
