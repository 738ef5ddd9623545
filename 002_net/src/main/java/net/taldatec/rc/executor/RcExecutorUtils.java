/*
 * Static helpers that sit on top of any IRcExecutor. Each action helper turns a false result from
 * the executor into IOException("failed"). The IfExists/IfNoExists variants first ask existsFile
 * and then call the matching action helper. killPid and readPidsByPort pick a shell command for
 * Windows or Mac, run it through executeCommand and, for ports, pass its output lines to a
 * platform parser.
 */
package net.taldatec.rc.executor;

import java.io.IOException;
import java.util.Collection;

import net.cli.OperatingSystem;
import net.cli.pid.PidGrabberMac;
import net.cli.pid.PidGrabberWindows;

public class RcExecutorUtils {

    /**
     * The existence check and the delete are two separate executor calls. If the file disappears
     * in between, deleteFile returns false and this throws.
     */
    public static void deleteFileIfExists(final IRcExecutor executor, final String file) throws IOException {
        if (executor.existsFile(file) == true) {
            deleteFile(executor, file);
        }
    }

    public static void deleteFile(final IRcExecutor executor, final String file) throws IOException {
        if (executor.deleteFile(file) == false) {
            throw new IOException("failed");
        }
    }

    /**
     * existsFile also returns true for a plain file, so a file path reaching this method is passed
     * on to deleteDirectory as well.
     */
    public static void deleteDirectoryIfExists(final IRcExecutor executor, final String directory) throws IOException {
        if (executor.existsFile(directory) == true) {
            deleteDirectory(executor, directory);
        }
    }

    public static void deleteDirectory(final IRcExecutor executor, final String directory) throws IOException {
        if (executor.deleteDirectory(directory) == false) {
            throw new IOException("failed");
        }
    }

    /**
     * A path that already exists as a regular file counts as present, so nothing is created and no
     * error is raised.
     */
    public static void createDirectoryIfNoExists(final IRcExecutor executor, final String directory) throws IOException {
        if (executor.existsFile(directory) == false) {
            createDirectory(executor, directory);
        }
    }

    public static void createDirectory(final IRcExecutor executor, final String directory) throws IOException {
        if (executor.makeDirectory(directory) == false) {
            throw new IOException("failed");
        }
    }

    public static void createDirectoriesIfNoExists(final IRcExecutor executor, final String directory) throws IOException {
        if (executor.existsFile(directory) == false) {
            createDirectories(executor, directory);
        }
    }

    public static void createDirectories(final IRcExecutor executor, final String directory) throws IOException {
        if (executor.makeDirectories(directory) == false) {
            throw new IOException("failed");
        }
    }

    public static void renameFileIfExists(final IRcExecutor executor, final String sourcePath, final String targetPath) throws IOException {
        if (executor.existsFile(sourcePath) == true) {
            renameFile(executor, sourcePath, targetPath);
        }
    }

    public static void renameFile(final IRcExecutor executor, final String sourcePath, final String targetPath) throws IOException {
        if (executor.renameFile(sourcePath, targetPath) == false) {
            throw new IOException("failed");
        }
    }

    /**
     * A missing file returns false, the same result as a hash mismatch, so callers cannot tell the
     * two cases apart.
     */
    public static boolean compareHashIfExists(final IRcExecutor executor, final String sourcePath, final String hash) throws IOException {
        if (executor.existsFile(sourcePath) == true) {
            return compareHash(executor, sourcePath, hash);
        }
        return false;
    }

    /**
     * The comparison is an exact, case-sensitive String.equals. A null from hashFile would raise
     * NullPointerException here.
     */
    public static boolean compareHash(final IRcExecutor executor, final String sourcePath, final String hash) throws IOException {
        return (hashFile(executor, sourcePath).equals(hash));
    }

    public static String hashFile(final IRcExecutor executor, final String sourcePath) throws IOException {
        return executor.hashFile(sourcePath);
    }

    /**
     * The downloaded file is left in place whether or not the hashes match. Only the boolean
     * reports the mismatch.
     */
    public static boolean compareDownloadHash(final IRcExecutor executor, final String sourcePath, final String targetUrl, final String hash)
            throws IOException {
        return executor.downloadFile(sourcePath, targetUrl).equals(hash);
    }

    /**
     * Windows uses a forced taskkill and Mac uses kill -9. Any other OS aborts before a command
     * runs. The command's output is discarded; only a null result counts as a failure here.
     */
    public static void killPid(final IRcExecutor executor, final int pid) throws IOException {

        Collection<String> lines = null;

        // get os
        final OperatingSystem.Type os = executor.getOperatingSystem();
        if (os == OperatingSystem.Type.WINDOWS) {
            lines = executor.executeCommand("taskkill /PID " + pid + " /F");
        } else if (os == OperatingSystem.Type.MAC) {
            lines = executor.executeCommand("kill -9 " + pid);
        } else {
            throw new IOException("os not supported: abort");
        }

        if (lines == null) {
            throw new IOException("no lines found: abort");
        }

    }

    /**
     * On Windows, netstat -ano lists every connection and the parser filters by proto and port. On
     * Mac, lsof is asked only for tcp:port, so proto does not narrow that command.
     */
    public static int[] readPidsByPort(final IRcExecutor executor, final String proto, final int port) throws IOException {

        Collection<String> lines = null;

        // get os
        final OperatingSystem.Type os = executor.getOperatingSystem();
        if (os == OperatingSystem.Type.WINDOWS) {
            lines = executor.executeCommand("netstat -ano");
        } else if (os == OperatingSystem.Type.MAC) {
            lines = executor.executeCommand("lsof -i tcp:" + port);
        } else {
            throw new IOException("os not supported: abort");
        }

        if (lines == null) {
            throw new IOException("no lines found: abort");
        }

        // The parsers take an array, so the lines are copied in the collection's iteration order.
        final String[] array = new String[lines.size()];
        int p = 0;
        for (String x : lines) {
            array[p++] = x;
        }

        if (os == OperatingSystem.Type.WINDOWS) {
            return PidGrabberWindows.parse(proto, port, array);
        }
        if (os == OperatingSystem.Type.MAC) {
            return PidGrabberMac.parse(proto, port, array);
        }

        throw new IOException("os not supported: abort");
    }

}
