/*
 * Holds at most one Task per caller-chosen slot in a fixed-size array so that all of them can be
 * canceled together. The Synced variants lock the tracker; the plain ones do not.
 */
package ashy.earl.task;

/**
 * 用来跟踪一个Activity或者Fragment的Task,这样能更方便的去取消Task
 */
public class TaskTracker {

	private Task[] mTrackedTasks;

	public TaskTracker(int trackerSize) {
		mTrackedTasks = new Task[trackerSize];
	}

	public void trackTask(int index, Task task) {
		// Null or already canceled tasks leave the slot unchanged; an index outside the
		// constructor's size throws.
		if (task != null && !task.isCanceled()) {
			mTrackedTasks[index] = task;
		}
	}

	public synchronized void trackTaskSynced(int index, Task task) {
		if (task != null && !task.isCanceled()) {
			mTrackedTasks[index] = task;
		}
	}

	public void untrackTask(int index) {
		mTrackedTasks[index] = null;
	}

	public synchronized void untrackTaskSynced(int index) {
		mTrackedTasks[index] = null;
	}

	public void cancelAllTrackedTask() {
		int n = mTrackedTasks.length;
		for (int i = 0; i < n; i++) {
			Task task = mTrackedTasks[i];
			if (task != null) {
				task.cancel(true);
				mTrackedTasks[i] = null;
			}
		}
	}

	public synchronized void cancelAllTrackedTaskSynced() {
		cancelAllTrackedTask();
	}
}
