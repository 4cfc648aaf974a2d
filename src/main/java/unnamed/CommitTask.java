package unnamed;

import java.util.TimerTask;

// timer task that auto-commits the multi-tap session
final class CommitTask extends TimerTask {
    private MultiTapInput owner;

    public CommitTask(MultiTapInput owner) {
        this.owner = owner;
    }

    /**
     * Runs on the Timer's thread once the scheduled delay passes without a cancel.
     */
    public final void run() {
        this.owner.commit();
    }
}
