// Stand-in for CC: Tweaked: a file operation a computer's file system refused, written from this project's calls; not the real API.
package dan200.computercraft.core.filesystem;

public class FileSystemException extends Exception {
    public FileSystemException(String message) {
        super(message);
    }
}
