/*
 * Background thread that installs POS updates through an IRcExecutor, only on Windows or Mac.
 * Every 30 seconds the worker moves through a state cycle. checkUpdate sets IDLE to AVAILABLE when
 * update.pos exists and its hash differs from version.hash. An outside call to invokeUpdate sets
 * AVAILABLE to INSTALL and wakes the thread. executeUpdate runs RcExecutorTgPosUpdater and returns
 * to IDLE, or back to AVAILABLE on failure. shutdown stops the loop through the shared semaphore.
 */
package net.welrovan.service.mibetix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import net.cli.OperatingSystem;
import net.taldatec.rc.executor.IRcExecutor;
import net.taldatec.rc.executor.RcExecutorUtils;
import net.taldatec.rc.executor.tg.RcExecutorTgPosUpdater;

public class MibetixPosUpdate extends Thread {

    /**
     * locked is true while an update is pending (AVAILABLE) or running (INSTALL).
     */
    public static enum UpdateState {

        IDLE(false),
        AVAILABLE(true),
        INSTALL(true);

        private boolean locked;

        private UpdateState(boolean locked) {
            this.locked = locked;
        }

        public boolean isLocked() {
            return locked;
        }

    }

    /**
     * volatile so that a stop set by shutdown on another thread is seen by the run loop.
     */
    private volatile boolean stop = false;

    /**
     * Monitor for the 30-second sleep. invokeUpdate and shutdown notify it to cut the sleep short.
     */
    private Object semaphore = new Object();

    /**
     * Resolved once, when the class loads. If catalina.base is unset, File treats the null parent
     * as absent and the path becomes relative.
     */
    private static final File updateSourceDir = new File(System.getProperty("catalina.base"), "update/mibetix/pos");

    private UpdateWorker updateWorker = new UpdateWorker();

    private IRcExecutor executor;

    public MibetixPosUpdate(IRcExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void run() {

        // Each pass checks first and installs second. An INSTALL set while the thread sleeps is
        // therefore acted on in the pass after the wakeup.
        while (stop == false) {

            if (updateWorker.isUpdateSupported()) {

                // check for updates
                updateWorker.checkUpdate();

                // do update if possible
                updateWorker.executeUpdate();
            }

            // check if it's time to stop
            if (stop == true) {
                // Leaves at once if shutdown came during the update work, instead of sleeping
                // first.
                break;
            }

            // go to sleep
            synchronized (semaphore) {
                try {
                    // An interrupt is ignored and only shortens this one sleep; the loop ends only
                    // through stop.
                    semaphore.wait(30000L);
                } catch (InterruptedException ex) {
                }
            }
        }

    }

    /**
     * Synchronizes on the outer thread object, which is a different lock from the worker's own
     * monitor that guards updateState.
     */
    public synchronized UpdateWorker getUpdateWorker() {
        return updateWorker;
    }

    public class UpdateWorker {

        private UpdateState updateState = UpdateState.IDLE;

        /**
         * An IOException from the OS query counts as unsupported, so that pass only sleeps.
         */
        private boolean isUpdateSupported() {

            try {
                final OperatingSystem.Type os = executor.getOperatingSystem();
                if (os == OperatingSystem.Type.WINDOWS || os == OperatingSystem.Type.MAC) {
                    return true;
                }
            } catch (IOException ioe) {
                // ignore
            }
            return false;
        }

        /**
         * Acts only in IDLE. If version.hash exists and matches the hash of update.pos, it returns
         * false. Any read or hash error is printed and the code falls through, so an existing
         * update.pos is then marked AVAILABLE.
         */
        private boolean checkUpdate() {

            final boolean checkUpdate;
            synchronized (this) {
                checkUpdate = (updateState == UpdateState.IDLE);
            }

            if (checkUpdate == true) {
                final File versionFile = new File(updateSourceDir, "version.hash");
                final File updateFile = new File(updateSourceDir, "update.pos");

                // check version
                if (versionFile.exists() == true) {
                    try {

                        // read version hash
                        final byte[] data = executor.readFile(versionFile.getAbsolutePath());
                        if (data != null) {

                            // get hash
                            final String hash = new String(data, StandardCharsets.ISO_8859_1);
                            if (hash != null) {
                                // version.hash is compared byte for byte as ISO-8859-1 text. An
                                // extra trailing newline would cause a mismatch, and the update
                                // would count as available.
                                if (RcExecutorUtils.compareHashIfExists(executor, updateFile.getAbsolutePath(), hash) == true) {

                                    // no update
                                    return false;
                                }
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // check update
                if (updateFile.exists() == true) {
                    synchronized (this) {
                        updateState = UpdateState.AVAILABLE;
                    }

                    // update is available
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the file name of the first POS_SATELLITE_SERVICE config under
         * <base>/pos/possat-8080/conf/Catalina/localhost. It returns null when no base directory
         * exists, when nothing matches, or when any exception occurs.
         */
        public String readPosStringPath() {

            try {

                // read base dir
                String dir = "/mibetix";
                // /mibetix is tried first and /Users/Shared/mibetix second. executeUpdate()
                // uses the same order.
                if (executor.existsFile(dir) == false) {
                    dir = "/Users/Shared/mibetix";
                    if (executor.existsFile(dir) == false) {
                        return null;
                    }
                }

                // read pos dir
                final String posDir = dir + "/pos";

                // load pos configs
                final Collection<RcExecutorTgPosUpdater.PosConfig> posConfigs = RcExecutorTgPosUpdater.loadPosConfigs(executor, posDir + "/possat-8080" + "/conf" + "/Catalina" + "/localhost");

                // search config
                for (RcExecutorTgPosUpdater.PosConfig posConfig : posConfigs) {
                    if (posConfig.getConfigType() == RcExecutorTgPosUpdater.PosConfig.ConfigType.POS_SATELLITE_SERVICE) {
                        return posConfig.getFileName();
                    }
                }

            } catch (Exception ignore) {
            }

            return null;
        }

        /**
         * Only an AVAILABLE update can be started; any other state returns false. The semaphore is
         * notified so the install starts without waiting out the 30-second sleep.
         */
        public boolean invokeUpdate() {

            final boolean invokeUpdate;
            synchronized (this) {
                invokeUpdate = (updateState == UpdateState.AVAILABLE);
            }

            if (invokeUpdate == true) {
                synchronized (this) {
                    updateState = UpdateState.INSTALL;
                }

                // wakeup thread
                synchronized (semaphore) {
                    MibetixPosUpdate.this.semaphore.notifyAll();
                }
                return true;
            }
            return false;
        }

        /**
         * Runs only in INSTALL. If neither base directory exists, it returns false and leaves the
         * state at INSTALL, so the attempt repeats on every pass.
         */
        private boolean executeUpdate() {

            final boolean executeUpdate;
            synchronized (this) {
                executeUpdate = (updateState == UpdateState.INSTALL);
            }

            if (executeUpdate == true) {
                final File versionFile = new File(updateSourceDir, "version.hash");
                final File updateFile = new File(updateSourceDir, "update.pos");

                try {

                    // read base dir
                    String dir = "/mibetix";
                    if (executor.existsFile(dir) == false) {
                        dir = "/Users/Shared/mibetix";
                        if (executor.existsFile(dir) == false) {
                            return false;
                        }
                    }

                    // execute pos update
                    RcExecutorTgPosUpdater.execute(executor, dir);

                    // write hash
                    executor.writeFile(versionFile.getAbsolutePath(), RcExecutorUtils.hashFile(executor, updateFile.getAbsolutePath()).getBytes(StandardCharsets.ISO_8859_1));

                    // switch to idle
                    synchronized (this) {
                        // IDLE is set only after the hash of update.pos has been written to
                        // version.hash. The next checkUpdate then finds a match and reports
                        // nothing new.
                        updateState = UpdateState.IDLE;
                    }
                    return true;

                } catch (Exception ex) {
                    ex.printStackTrace();

                    // switch to available
                    synchronized (this) {
                        // After a failure the state returns to AVAILABLE, so installing again
                        // needs another invokeUpdate.
                        updateState = UpdateState.AVAILABLE;
                    }
                }

            }

            return false;
        }

        public UpdateState getUpdateState() {

            final UpdateState updateState;
            synchronized (this) {
                updateState = this.updateState;
            }
            return updateState;
        }

    }

    /**
     * stop is set before the notify so that the woken thread sees it. This method does not wait
     * for the thread to end, and an update already running finishes first.
     */
    public void shutdown() {
        stop = true;
        synchronized (semaphore) {
            semaphore.notifyAll();
        }
    }

}
