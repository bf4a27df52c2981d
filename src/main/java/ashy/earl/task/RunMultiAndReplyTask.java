/*
 * Base for tasks whose work may end later or across several other tasks: the subclass's handleTask
 * starts the work and eventually calls finishWithResult, which posts a relay to the reply loop to
 * hand the Result to the result handler. Sub-tasks can be stored in numbered slots so that cancel
 * cancels them too, and progress marks are recorded on mTracker.
 */
package ashy.earl.task;

public abstract class RunMultiAndReplyTask extends Task {
    private class RelayTask extends Task {

        @Override
        public void run() {
            relay();
        }
    }

    private final MessageLoop mReplyLoop;
    private final int mReplyType;

    private RunAndReplyTask.ResultHandler mResultHandler;

    private RelayTask mRelayTask;

    private String mFinishTitle;

    private RunAndReplyTask.Result<?, ?> mResult;
    /**
     * Fixed-size slots, indexed by the subclass, holding sub-tasks to cancel along with this task.
     */
    private Task[] mTrackedTasks;
    protected MarkTracker mTracker;

    public RunMultiAndReplyTask(int replyType, RunAndReplyTask.ResultHandler resultHandler,
            MessageLoop replyLoop, int taskTrackSize, String trackTag) {
        mReplyLoop = replyLoop;
        mReplyType = replyType;
        mResultHandler = resultHandler;

        mTracker = new MarkTracker(trackTag);
        mTrackedTasks = new Task[taskTrackSize];
        mTracker.addMark("task-created");
    }

    /**
     * index must be below taskTrackSize. Null or already-canceled tasks are not stored.
     */
    protected synchronized void trackTask(int index, Task task) {
        if (task == null || task.isCanceled()) {
            return;
        }
        mTrackedTasks[index] = task;
    }

    protected synchronized void untrackTask(int index) {
        mTrackedTasks[index] = null;
    }

    /**
     * Unlike RunAndReplyTask, a normal return posts no reply; only a Throwable from handleTask
     * finishes the task here, with an error Result.
     */
    @Override
    public void run() {
        if (isCanceled()) {
            return;
        }

        try {
            handleTask(); // do the real work

            if (isCanceled()) {
                return;
            }

            if (mReplyLoop == null) {
                return;
            }
        } catch (Throwable e) {
            finishWithResult(RunAndReplyTask.Result.newError(e), "handle-task-error");
        }
    }

    protected abstract void handleTask();

    /**
     * finish this task with result, which is posted to the reply loop
     * 
     * @param rst
     * @param finishTitle
     */
    protected void finishWithResult(RunAndReplyTask.Result<?, ?> rst, String finishTitle) {
        // mResult and mFinishTitle are set before the relay is posted so the reply loop reads them.
        // Without a reply loop nothing is posted.
        mResult = rst;
        mFinishTitle = finishTitle;

        if (mReplyLoop != null) {
            mReplyLoop.postTask(new RelayTask());
        }

        if (rst.isOk) {
            mTracker.addMark("finish-with-ok");
        } else {
            mTracker.addMark("finish-with-error");
        }
    }

    /**
     * Runs on the reply loop; a canceled task ends without marks or callback, since cancel already
     * finished the tracker.
     */
    private void relay() {
        if (isCanceled()) {
            return;
        }

        mTracker.addMark("finish-in-callback");
        mTracker.finish(mFinishTitle);

        if (mResultHandler == null) {
            return;
        }

        mResultHandler.onResult(mReplyType, mResult);
    }

    /**
     * Interrupts and cancels each stored sub-task and clears its slot; it is synchronized with
     * trackTask and untrackTask so slots do not change during the sweep.
     */
    protected synchronized void cancelAllTrackedTask() {
        for (int i = 0, n = mTrackedTasks.length; i < n; i++) {
            Task task = mTrackedTasks[i];
            if (task != null) {
                task.cancel(true);
                mTrackedTasks[i] = null;
            }

        }
    }

    /**
     * Cancels this task, any relay and every tracked sub-task, then finishes the tracker under the
     * title finish-by-cancel.
     */
    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        super.cancel(mayInterruptIfRunning);
        if (mRelayTask != null) {
            mRelayTask.cancel(mayInterruptIfRunning);
        }

        cancelAllTrackedTask();

        mTracker.finish("finish-by-cancel");
    }
}
