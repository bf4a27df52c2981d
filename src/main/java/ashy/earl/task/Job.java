/*
 * Base for a cancellable unit of work that keeps the tasks it started in fixed, caller-indexed
 * slots and records its lifecycle in a MarkTracker. Subclasses track and untrack tasks while
 * running, then call finishJob once. cancel cancels every tracked task and then finishes the job.
 * After finishing, most of the tracking and finishing calls throw IllegalAccessError.
 */
package ashy.earl.task;

public class Job {
    private Task[] mTrackedTasks;
    private boolean mCanceled;
    private boolean mFinished;
    protected MarkTracker mTracker;

    public Job(int trackerSize, String trackName) {
        mTracker = new MarkTracker(trackName);
        // The slot count is fixed here, so index arguments must lie in 0..trackerSize-1.
        mTrackedTasks = new Task[trackerSize];
        mTracker.addMark("job-create");
    }
    
    protected void trackTask(int index, Task task) {
        // Null or already cancelled tasks leave the slot unchanged.
        if (task == null || task.isCanceled()) {
            return;
        }
        throwIfFinished();
        mTrackedTasks[index] = task;
    }
    
    protected synchronized void trackTaskSynced(int index, Task task) {
        if (task == null || task.isCanceled()) {
            return;
        }
        throwIfFinished();
        mTrackedTasks[index] = task;
    }
    
    protected void untrackTask(int index) {
        mTrackedTasks[index] = null;
    }

    protected synchronized void untrackTaskSynced(int index) {
        throwIfFinished();
        mTrackedTasks[index] = null;
    }
    
    protected void cancelAllTrackedTask() {
        throwIfFinished();
        mTracker.addMark("cancel-all-tracked-tasks");
        final int size = mTrackedTasks.length;
        for (int i = 0; i < size; i++) {
            final Task task = mTrackedTasks[i];
            if (task != null) {
                // Each tracked task is cancelled with true and its slot is cleared.
                task.cancel(true);
                mTrackedTasks[i] = null;
            }
        }
    }
    
    protected synchronized void cancelAllTrackedTaskSynced() {
        cancelAllTrackedTask();
    }

    public void finishJob(String finishTag) {
        throwIfFinished();
        mTracker.addMark(finishTag);
        mTracker.finish(finishTag);
        mFinished = true;
    }

    public void cancel() {
        // The flag makes a second cancel a no-op. The first cancels tracked tasks under the job's
        // lock, then finishes with the tag "finish-by-cancel".
        if (!mCanceled) {
            mCanceled = true;
            cancelAllTrackedTaskSynced();
            finishJob("finish-by-cancel");
        }
    }

    public boolean isCanceled() {
        return mCanceled;
    }
    
    public boolean isFinished() {
        return mFinished;
    }

    private void throwIfFinished() {
        if (mFinished) {
            // Dumps the tracker with a "---" prefix before throwing, so the job's marks so far
            // appear in the log.
            mTracker.logTracker("---");
            throw new IllegalAccessError("Job already finished!");
        }
    }
}
