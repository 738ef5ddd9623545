import net.taldatec.rc.executor.RcLocalExecutor;
import net.welrovan.service.mibetix.MibetixPosUpdate;

/**
 * Plays the library's caller: starts the POS update service, waits until an update is offered,
 * installs it, waits until the service is idle again and prints the POS satellite context file.
 */
public class PosUpdateExample {

    public static void main(String[] args) throws Exception {
        MibetixPosUpdate posUpdate = new MibetixPosUpdate(new RcLocalExecutor());
        posUpdate.start();
        MibetixPosUpdate.UpdateWorker worker = posUpdate.getUpdateWorker();
        try {
            await(worker, MibetixPosUpdate.UpdateState.AVAILABLE);
            System.out.println("update available: " + worker.invokeUpdate());
            await(worker, MibetixPosUpdate.UpdateState.IDLE);
            System.out.println("installed; POS satellite context: " + worker.readPosStringPath());
        } finally {
            posUpdate.shutdown();
        }
    }

    private static void await(MibetixPosUpdate.UpdateWorker worker, MibetixPosUpdate.UpdateState state) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (worker.getUpdateState() != state) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("still " + worker.getUpdateState() + ", not " + state);
            }
            Thread.sleep(100);
        }
        System.out.println(state);
    }
}
