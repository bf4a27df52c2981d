/*
 * Loader that runs loadInBackground as a Task on a given MessageLoop and hands the result back on
 * TaskManager's UI loop. forceLoad cancels any current load, creates a fresh LTask and posts it.
 * The post is delayed when the update throttle has not yet elapsed since the last completion. The
 * result is delivered only if the finishing task is still current and the loader is not abandoned;
 * otherwise onCanceled receives it.
 */
package ashy.earl.util;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.content.Loader;
import android.support.v4.util.TimeUtils;

import ashy.earl.task.MessageLoop;
import ashy.earl.task.Task;
import ashy.earl.task.TaskManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class MessageLoopLoader<D> extends Loader<D> {

	static final boolean DEBUG = false;
	static final String TAG = "MessageLoopLoader";

	volatile MessageLoopLoader<D>.LTask mTask;

	/**
	 * 在哪个looper执行
	 */
	MessageLoop mRunLoop;

	/**
	 * 加载完毕之后的更新限制
	 */
	long mUpdateThrottle;

	/**
	 * 上一次加载完毕之后的时间
	 */
	long mLastLoadCompleteTime = -10000;

	public MessageLoopLoader(Context context, MessageLoop loop) {
		super(context);
		mRunLoop = loop;

	}

	/**
	 * A value of 0 or less turns throttling off. The starting completion time of -10000 lets the
	 * first load run at once for delays up to 10000 ms.
	 */
	public void setUpdateThrottle(long delayMS) {
		mUpdateThrottle = delayMS;
	}

	/* Runs on mRunLoop */
	public abstract D loadInBackground();

	public void onCanceled(D data) {
	}

	@Override
	protected void onForceLoad() {
		super.onForceLoad();
		// Canceling first keeps at most one live task, so a slower earlier load cannot deliver
		// over the new one.
		cancelLoad();
		mTask = new LTask();
		executePendingTask();
	}

	@Override
	public boolean cancelLoad() {
		boolean tasked = false;
		if (mTask != null) {
			tasked = true;
			mTask.cancel(true);
			mTask = null;
		}
		return tasked;
	}

	void executePendingTask() {
		if (mTask != null) {
			//有等待中的任务，干掉...
			if (mTask.waiting) {
				mTask.waiting = false;
				mTask.cancel(true);
				mTask = new LTask();
			}

			if (mUpdateThrottle > 0) {
				long now = SystemClock.uptimeMillis();
				// Example: throttle 2000 ms, last completion at 5000 and a request at 6000; 6000 <
				// 7000, so the task is marked waiting and posted for 7000.
				if (now < mLastLoadCompleteTime + mUpdateThrottle) {
					mTask.waiting = true;
					mRunLoop.postTaskAtTime(mTask, MessageLoop.Priority.NORMAL,mLastLoadCompleteTime + mUpdateThrottle);
					return;
				}
			}
			mRunLoop.postTask(mTask);
		}
	}

	/**
	 * 取消加载完成时的通知
	 */
	void dispatchOnCancelled(LTask task, D data) {
		onCanceled(data);
		rollbackContentChanged();
		mLastLoadCompleteTime = SystemClock.uptimeMillis();
	}

	/**
	 * 加载完成
	 */
	void dispatchOnLoadComplete(LTask task, D data) {
		// A task that was superseded after it finished still has its data passed to onCanceled,
		// and its content change is rolled back.
		if (mTask != task) {
			dispatchOnCancelled(task, data);
		} else if (isAbandoned()) {
			onCanceled(data);
		} else {
			commitContentChanged();
			mLastLoadCompleteTime = SystemClock.uptimeMillis();
			mTask = null;
			deliverResult(data);
		}
	}

	protected D onLoadInBackground() {
		return loadInBackground();
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(prefix, fd, writer, args);
		if (mTask != null) {
			writer.print(prefix); writer.print("mTask="); writer.print(mTask);
			writer.print(" waiting="); writer.println(mTask.waiting);
		}
		if (mUpdateThrottle != 0) {
			writer.print(prefix); writer.print("mUpdateThrottle=");
			TimeUtils.formatDuration(mUpdateThrottle, writer);
			writer.print(" mLastLoadCompleteTime=");
			TimeUtils.formatDuration(mLastLoadCompleteTime,
					SystemClock.uptimeMillis(), writer);
			writer.println();
		}
	}

	final class LTask extends Task {

		boolean waiting;
		D result;

		RelayTask mRelayTask = new RelayTask();

		@Override
		public void cancel(boolean mayInterruptIfRunning) {
			super.cancel(mayInterruptIfRunning);
			// The relay is canceled too, so a result already posted to the UI loop is not
			// delivered.
			if (mRelayTask != null) {
				mRelayTask.cancel(mayInterruptIfRunning);
			}
		}

		private void relay() {
			// Only dispatches the result if the task has not been canceled
			if (!isCanceled()) {
				dispatchOnLoadComplete(this, result);
			}
		}

		@Override
		public void run() {
			result = onLoadInBackground();
			// Checked after loading because the task may be canceled while loadInBackground runs;
			// relay() checks once more on the UI loop.
			if (!isCanceled()) {
				TaskManager.getInstance().obtainMessageLoop(TaskManager.Intent.UI).postTask(mRelayTask);
			}
		}

		@Override
		protected void onCancel() {
			super.onCancel();
			// Cancellation reports null data, never a partial result.
			dispatchOnCancelled(this, null);
		}

		private class RelayTask extends Task {
			@Override
			public void run() {
				relay();
			}
		}
	}
}
