package ashy.earl.task;

/** A simple implementation of the "Command" pattern. <br>
 */
public abstract class Task {

    /**
     * Volatile because cancel may come from any thread while the loop sets and clears the host
     * node.
     */
    private volatile MessageLoop.PendingTask mHostPendingTask;
    private volatile boolean mCanceled;

    /**
     * Guarded by this task's monitor; mRunner is the thread running the task.
     */
    private boolean mRunning;
    private Thread mRunner;

    void setHostTask(MessageLoop.PendingTask pendingTask) {
        mHostPendingTask = pendingTask;
    }

    /**
     * cancel task. the task should check by self
     * 
     * @param mayInterruptIfRunning 是否可以中断正在执行的task 如果task不在队列，该参数无效
     */
    public void cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            // Only the first cancel takes effect; later calls return before onCancel.
            if (mCanceled) {
                return;
            }

            mCanceled = true;
            if (mayInterruptIfRunning) {
                if (mRunning) {
                    /*can be only called in task running*/
                    mRunner.interrupt();
                }
            }
            mRunning = false;
        }

        // Clears the queued node's task, so the loop skips it even if resetCancel runs later.
        final MessageLoop.PendingTask pendingTask = mHostPendingTask;
        if (pendingTask != null) {
            // dont run it 
            pendingTask.cancel();
        }

        // Called outside the lock, once per cancel that takes effect.
        onCancel();
        mHostPendingTask = null;
    }

    protected void onCancel() {
        /*subclass overwirte*/
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * call this fun to reset canceled status
     * 
     * @see #isCanceled()
     * @see #cancel(boolean)
     * @see MessageLoop#postTask(Task)
     */
    protected void resetCancel() {
        // Does not restore the queued node. A task canceled while queued stays dropped and must be
        // posted again.
        mCanceled = false;
    }

    void execute() throws InterruptedException {
        // mRunning brackets run() so that cancel(true) knows whether the task is executing.
        synchronized (this) {
            mRunning = true;
            mRunner = Thread.currentThread();
        }

        run();

        // A cancel's interrupt is meant for this run only, so it is cleared before the thread
        // takes its next task.
        synchronized (this) {
            mRunning = false;
            mRunner = null;
            Thread.interrupted();
        }
    }

    /**
     * overwrite this method to do your work
     */
    public abstract void run();
}
