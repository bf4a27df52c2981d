/*
 * Schedules Task objects by priority and due time and runs them in one of three ways: on an
 * Android Looper thread by posting itself to a Handler and draining due tasks in short slices, on
 * plain threads that block in loop(), or on a pool of worker threads shared under a string token.
 * Each priority has its own time-ordered linked list of pooled PendingTask nodes, and takers scan
 * from the highest priority down. All queue state is guarded by the loop's own monitor, and posts
 * wake waiting threads with notifyAll or by reposting to the Handler. On worker pools, tasks that
 * share a sequence token never run at the same time.
 */
package ashy.earl.task;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements Runnable so a Handler-backed loop can post itself; run() drains one slice of due
 * tasks.
 */
public class MessageLoop implements Runnable {

    private static final String TAG = "MessageLoop";

    /**
     * Time budget for one Handler slice, measured with elapsedRealtime; it is checked only after
     * each task, so one long task can overrun it.
     */
    private static final int MAX_TIME_IN_LOOPER_THREAD = 3; // 3ms

    /**
     * Queue node pooled across all loops in the process; it links into a priority list through
     * next.
     */
    static class PendingTask {

        /**
         * Nodes recycled while the pool already holds this many are left for the garbage
         * collector.
         */
        private static final int MAX_POOL_SIZE = 50;

        private static final Object POOL_LOCK = new Object();

        private static PendingTask sPool = null;

        private static int sPoolSize = 0;

        /**
         * Tasks with equal tokens never overlap on a worker pool; postTaskAtTime always stores a
         * nonzero value here.
         */
        long sequenceToken;
        Task task;

        /**
         * Due time in SystemClock.uptimeMillis(); the node can be taken once now >= time.
         */
        long time;

        private PendingTask next;

        /**
         * Pops the pool head under POOL_LOCK, or allocates a new node when the pool is empty; the
         * returned node has next cleared.
         */
        public static PendingTask obtain() {
            synchronized (POOL_LOCK) {
                PendingTask task;
                if (sPool != null) {
                    task = sPool;
                    sPool = task.next;
                    task.next = null;
                    sPoolSize--;
                } else {
                    task = new PendingTask();
                }
                return task;
            }
        }

        /**
         * Fields are cleared before pooling, so a pooled node holds no Task and a reused node
         * starts with token 0 and no link.
         */
        public void recycle() {
            clearForReuse();
            synchronized (POOL_LOCK) {
                if (sPoolSize < MAX_POOL_SIZE) {
                    next = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }

        /**
         * Only nulls the task so run() skips it; the node stays queued and counted in mTaskCount
         * until a taker removes and recycles it.
         */
        public void cancel() {
            task = null;
        }

        private void clearForReuse() {
            task = null;
            time = 0;
            next = null;
            sequenceToken = 0;
        }

        /**
         * Runs the task unless the node or the task was canceled; an InterruptedException from
         * execute is swallowed so the taking loop keeps going.
         */
        void run() {
            final Task task = this.task;
            if (task != null) {
                if (!task.isCanceled()) {
                    try {
                        task.execute();
                    } catch (InterruptedException e) {
                        /* nothing */
                    }
                }
                // The task is detached before the node is recycled; a reused node may carry
                // another task, which a late Task.cancel would otherwise drop.
                task.setHostTask(null);
            }
        }
    }

    /**
     * Quits whatever current() returns on the running thread, so it stops the loop bound to the
     * thread that takes it.
     */
    private static class QuitTask extends Task {

        @Override
        public void run() {
            MessageLoop.current().quit();
        }

    }

    /**
     * Worker for token-shared pools; it takes tasks through takeSequenceTask, which honors
     * sequence tokens.
     */
    private static class Worker extends Thread {

        private MessageLoop mLoop;

        public Worker(MessageLoop loop) {
            mLoop = loop;
        }

        @Override
        public void run() {
            mLoop.loopForSequenceTasks();
        }

    }

    /**
     * Ordinals are queue indexes and takers scan from the highest ordinal, so IMMEDIATE is served
     * first and LOW last; reordering the constants changes scheduling.
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    /**
     * Builds mMaxCount unstarted Worker threads named prefix plus index; prefix io- with count 2
     * gives io-0 and io-1.
     */
    private static class MaxCountThreadCreater implements ThreadCreater {

        private final int mMaxCount;
        private final String mNamePrefix;

        public MaxCountThreadCreater(int maxCount, String namePrefix) {
            mMaxCount = maxCount;
            mNamePrefix = namePrefix;
        }

        @Override
        public Thread[] createThreads(MessageLoop loop) {
            final Thread[] threads = new Thread[mMaxCount];
            for (int idx = 0, n = mMaxCount; idx < n; idx++) {
                threads[idx] = new Worker(loop);
                threads[idx].setName(mNamePrefix + idx);
            }
            return threads;
        }

    }

    public interface ThreadCreater {
        Thread[] createThreads(MessageLoop loop);
    }

    /**
     * Loop bound to this thread by prepare or by a worker; a taker clears it after seeing quit.
     */
    private static ThreadLocal<MessageLoop> sThreadLocal = new ThreadLocal<MessageLoop>();
    /**
     * Shared loops keyed by token and guarded by synchronizing on the map itself; quit removes the
     * entry, so the same token later creates a new loop.
     */
    private static Map<String, MessageLoop> sSharedMessageLoop = new HashMap<String, MessageLoop>();
    private String mToken;
    /**
     * Non-null only for loops built on a Looper; postTaskAtTime then reschedules through the
     * Handler instead of notifyAll.
     */
    private Handler mInnerHandler;

    private boolean mQuiting;
    /**
     * One list per Priority, each sorted by ascending time with equal times kept in post order.
     */
    private PendingTask[] mTaskQueues = new PendingTask[Priority.values().length];
    /**
     * Counts queued nodes, including canceled ones not yet taken.
     */
    private int mTaskCount;
    /**
     * -1 means nothing to wait for, 0 means takeTask just took a due task and its loop will scan
     * again, and a positive value is the uptime of the earliest future task; postTaskAtTime reads
     * it to decide whether to wake anyone.
     */
    private long mNextWakeupTime = -1;
    /**
     * Starts at 1 so generated tokens never equal 0, which marks both an empty running slot and a
     * request for a new token.
     */
    private long mCurrentSequenceToken = 1;
    /**
     * One slot per worker holding the token it is running, 0 when idle; allocated only for worker
     * pools.
     */
    private long[] mRunngingSequenceTokens;

    /**
     * Returns the thread's bound loop; on an unbound Looper thread it builds a Handler-backed loop
     * without binding it, and on other threads it returns null.
     */
    public static MessageLoop current() {
        MessageLoop loop = sThreadLocal.get();
        if (loop == null) {
            final Looper looper = Looper.myLooper();
            loop = looper != null ? prepareForLooper(looper) : null;
        }
        return loop;
    }

    /**
     * Binds a new loop to this thread; on a Looper thread tasks run through the Handler, otherwise
     * the caller must drive it with loop().
     */
    public static MessageLoop prepare() {
        if (sThreadLocal.get() != null) {
            throw new RuntimeException("Only one MessageLoop may be created per thread");
        }
        MessageLoop loop;
        final Looper looper = Looper.myLooper();
        if (looper != null) {
            loop = prepareForLooper(looper);
        } else {
            loop = new MessageLoop();
        }
        sThreadLocal.set(loop);
        return loop;
    }

    private static MessageLoop prepareForLooper(Looper looper) {
        MessageLoop loop;
        if (looper == null) {
            loop = null;
        } else {
            loop = new MessageLoop();
            loop.mInnerHandler = new Handler(looper);
        }
        return loop;
    }

    /**
     * Lets several plain threads share one loop: every caller with the same token gets and binds
     * the same instance, then calls loop() to consume from it. These takers use takeTask, so
     * sequence tokens are not enforced between them.
     */
    public static MessageLoop prepare(String token) {
        if (Looper.myLooper() != null) {
            throw new IllegalAccessError("For now, looper thread not support share message loop");
        }

        if (sThreadLocal.get() != null) {
            throw new RuntimeException("Only one MessageLoop may be created per thread");
        }

        // TextUtils.isEmpty is true for both null and the empty string.
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("token should not be null!");
        }

        MessageLoop loop;
        synchronized (sSharedMessageLoop) {
            loop = sSharedMessageLoop.get(token);
            if (loop == null) {
                loop = new MessageLoop();
                loop.mToken = token;
                sSharedMessageLoop.put(token, loop);
            }
            sThreadLocal.set(loop);
        }

        return loop;
    }

    /**
     * Creates a worker pool the first time a token is seen and starts threadCount workers; later
     * calls with the same token return the existing loop and ignore the name and count. The
     * calling thread is not bound to the loop.
     */
    public static MessageLoop prepare(String token, String threadName, int threadCount) {
        MessageLoop loop;

        boolean firstTime = false;

        synchronized (sSharedMessageLoop) {
            loop = sSharedMessageLoop.get(token);
            if (loop == null) {
                if (TextUtils.isEmpty(token)) {
                    throw new IllegalArgumentException("token should not be null!");
                }

                firstTime = true;
                loop = new MessageLoop();
                loop.mToken = token;
                sSharedMessageLoop.put(token, loop);
            }
        }

        // Threads are created and started outside the map lock; firstTime limits this to the
        // caller that created the loop.
        if (firstTime) {
            final ThreadCreater creater = new MaxCountThreadCreater(threadCount, threadName);
            final Thread[] threads = creater.createThreads(loop);
            // Sized to the thread count and set before start(), so every worker sees it and each
            // worker can hold one running token.
            loop.mRunngingSequenceTokens = new long[threads.length];
            for (Thread t : threads) {
                t.start();
            }
        }
        return loop;
    }

    /**
     * Gives callers a token to pass to postTask so a group of tasks runs one at a time on a worker
     * pool; two tasks posted with the same token never overlap even with four workers.
     */
    public synchronized long getNextSequenceToken() {
        return getNextSequenceTokenLocked();
    }

    /**
     * The Locked suffix means callers must already hold this loop's monitor.
     */
    private long getNextSequenceTokenLocked() {
        return mCurrentSequenceToken++;
    }

    private boolean isRunningLocked(long sequenceToken) {
        for (long token : mRunngingSequenceTokens) {
            if (token == sequenceToken) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the first zero slot and throws if every slot is taken; each worker holds at most one
     * slot at a time.
     */
    private void addRunningLocked(long sequenceToken) {
        final long[] tokens = mRunngingSequenceTokens;
        for (int idx = 0, n = tokens.length; idx < n; idx++) {
            if (tokens[idx] == 0) {
                tokens[idx] = sequenceToken;
                return;
            }
        }
        throw new IllegalStateException("addRunning too many tokens!");
    }

    /**
     * Clears the slot holding the token and throws if no slot holds it.
     */
    private void removeRunningLocked(long sequenceToken) {
        final long[] tokens = mRunngingSequenceTokens;
        for (int idx = 0, n = tokens.length; idx < n; idx++) {
            if (tokens[idx] == sequenceToken) {
                tokens[idx] = 0;
                return;
            }
        }
        throw new IllegalStateException("removeRunningLocked, no such token:" + sequenceToken);
    }

    /**
     * Worker taker: for each priority from highest down, walks the due prefix of the list and
     * takes the first node whose token is not running, unlinking it and marking the token running.
     * Due nodes blocked by a running token are skipped, so later tasks with other tokens can pass
     * them.
     */
    private synchronized PendingTask takeSequenceTask() {
        while (!mQuiting) {

            final long now = SystemClock.uptimeMillis();

            PendingTask result;
            PendingTask pre;

            long nextWakeupTime = -1;

            for (int i = mTaskQueues.length - 1; i >= 0; i--) {
                pre = null;
                result = mTaskQueues[i];
                // Lists are time-sorted, so the walk stops at the first future node, which is that
                // list's wake-up candidate.
                while (result != null && result.time <= now) {
                    if (!isRunningLocked(result.sequenceToken)) {
                        if (result == mTaskQueues[i]) {
                            mTaskQueues[i] = result.next;
                        } else {
                            pre.next = result.next;
                        }

                        result.next = null;
                        mTaskCount--;

                        addRunningLocked(result.sequenceToken);
                        return result;
                    }
                    pre = result;
                    result = result.next;
                }

                if (result != null) {
                    if (nextWakeupTime == -1 || nextWakeupTime > result.time) {
                        nextWakeupTime = result.time;
                    }
                }
            }

            mNextWakeupTime = nextWakeupTime;

            // With nothing to wait for, including when every due node is blocked by a running
            // token, it waits untimed; a post, a worker releasing a token, or quit wakes it to
            // rescan.
            if (nextWakeupTime == -1) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    /* nothing */
                }
                continue;
            } else if (mNextWakeupTime <= 0) {
                throw new IllegalStateException("mNextWakeupTime should not be 0"
                        + ", current is:" + mNextWakeupTime);
            }
            try {
                // Timed wait until the earliest future node is due, e.g. now 1000 and earliest
                // 1250 waits 250 ms and then rescans.
                wait(mNextWakeupTime - now);
            } catch (InterruptedException e) {
                /* nothing */
            }
        }

        // Reached only after quit; unbinds the loop from this worker.
        sThreadLocal.set(null);
        return null;
    }

    /**
     * Takes the head of the highest priority list whose head is due; only heads are checked
     * because each list is time-sorted. With waitInside false it returns null when nothing is due,
     * leaving mNextWakeupTime at -1 or the earliest future time for the caller.
     */
    private synchronized PendingTask takeTask(boolean waitInside) {
        while (!mQuiting) {
            mNextWakeupTime = -1;
            final long now = SystemClock.uptimeMillis();

            PendingTask result = null;
            int takeIndex = -1;
            for (int i = mTaskQueues.length - 1; i >= 0; i--) {
                result = mTaskQueues[i];
                if (result == null) {
                    continue;
                }

                // With now 800, a HIGH head at 1000 and a NORMAL head at 500, HIGH is skipped with
                // a wake-up of 1000 and the NORMAL task is taken: a due lower priority task beats
                // a future higher one.
                if (result.time > now) {
                    // for schedule 
                    if (mNextWakeupTime == -1 || mNextWakeupTime > result.time) {
                        mNextWakeupTime = result.time;
                    }
                    continue;
                } else {
                    // 0 tells postTaskAtTime that this taker will scan again, so a new post wakes
                    // nobody.
                    mNextWakeupTime = 0;
                    takeIndex = i;
                    break;
                }
            }

            if (takeIndex != -1) {
                mTaskCount--;
                result = mTaskQueues[takeIndex];
                mTaskQueues[takeIndex] = mTaskQueues[takeIndex].next;
                result.next = null;
                return result;
            }

            if (waitInside) {
                if (mNextWakeupTime == -1) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        /* nothing */
                    }
                } else if (mNextWakeupTime <= 0) {
                    throw new IllegalStateException("mNextWakeupTime should not be 0"
                            + ", current is:" + mNextWakeupTime);
                } else {
                    try {
                        wait(mNextWakeupTime - now);
                    } catch (InterruptedException e) {
                        /* nothing */
                    }
                }
            } else {
                // return directly
                return null;
            }
        }

        // Reset so a Handler loop that sees quit does not reschedule itself.
        mNextWakeupTime = -1;
        sThreadLocal.set(null);
        return null;
    }

    /**
     * Handler entry point; each posted run drains one time slice.
     */
    @Override
    public void run() {// for main thread
        loopInMainThread();
    }

    /**
     * Drains due tasks without blocking until none is due or the budget passes, then reschedules
     * from mNextWakeupTime: 0 posts itself again at once, a positive time posts it delayed until
     * then, and -1 leaves it idle until the next post.
     */
    private void loopInMainThread() {
        long now;
        long nextWakeupTime;
        final long startTime = SystemClock.elapsedRealtime();

        for (;;) {
            final PendingTask task = takeTask(false);
            if (task == null) {
                // nothing to do
                break;
            }

            task.run();
            task.recycle();

            now = SystemClock.elapsedRealtime();
            if (now - startTime >= MAX_TIME_IN_LOOPER_THREAD) {
                break;
            }
        }

        // Under the monitor, so a post from another thread either comes first (and has put its
        // earlier time here) or after the delayed run is scheduled (and replaces it with an
        // immediate one).
        synchronized (this) {
            nextWakeupTime = mNextWakeupTime;
            if (nextWakeupTime == 0) {
                mInnerHandler.post(this);
            } else if (nextWakeupTime == -1) {
                /* nothing */
            } else if (nextWakeupTime > 0) {
                // Removes any pending post of this runnable first, so only the delayed run
                // remains.
                mInnerHandler.removeCallbacks(this);
                mInnerHandler.postDelayed(this, nextWakeupTime
                        - SystemClock.uptimeMillis());
            }
        }
    }

    /**
     * Blocking loop for plain threads that returns after quit; on a Looper thread it only logs a
     * warning and still blocks that thread.
     */
    public void loop() {
        if (Looper.myLooper() != null) {
            final String msg = "You should NOT use loop() in a looper thread["
                    + Thread.currentThread() + "]";
            Log.w(TAG, msg, new IllegalAccessError(msg));
        }

        for (;;) {
            final PendingTask task = takeTask(true);
            if (task == null) {
                break;
            }

            task.run();
            task.recycle();
        }
    }

    /**
     * Binds the loop to the worker so current() and QuitTask work inside tasks.
     */
    void loopForSequenceTasks() {
        sThreadLocal.set(this);
        for (;;) {
            final PendingTask task = takeSequenceTask();
            if (task == null) {
                break;
            }

            task.run();

            // Releasing the token and notifying all waiters lets a worker blocked on that token
            // rescan; this must come before recycle, which zeroes sequenceToken.
            synchronized (this) {
                removeRunningLocked(task.sequenceToken);
                this.notifyAll();
            }

            task.recycle();
        }
    }

    /**
     * Sets the flag and wakes every waiting taker and waitForQuit caller; queued tasks are left
     * unrun. A shared loop also leaves the token map so prepare can make a fresh one.
     */
    public synchronized void quit() {
        mQuiting = true;
        this.notifyAll();

        if (mToken != null) {
            synchronized (sSharedMessageLoop) {
                sSharedMessageLoop.remove(mToken);
            }
        }
    }

    /**
     * Loops because other notifyAll calls on this monitor also wake it before quit.
     */
    public void waitForQuit() {
        while (true) {
            synchronized (this) {
                if (mQuiting) {
                    return;
                }
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    /* nothing */
                }
            }
        }
    }

    public Task getQuitTask() {
        return new QuitTask();
    }

    /**
     * The QuitTask is placed after LOW tasks due at or before now and is taken only when no higher
     * priority head is due; tasks due later stay queued and never run.
     */
    public void quitAfterAllTask() {
        postTask(new QuitTask(), Priority.LOW);
    }

    /**
     * Includes canceled nodes that are still queued.
     */
    public synchronized int getQueuedTaskCount() {
        return mTaskCount;
    }

    public void postTask(Task task) {
        postTaskAtTime(task, Priority.NORMAL, SystemClock.uptimeMillis(), 0);
    }

    public void postTask(Task task, long sequenceToken) {
        postTaskAtTime(task, Priority.NORMAL, SystemClock.uptimeMillis(), sequenceToken);
    }

    public void postTask(Task task, Priority priority) {
        postTaskAtTime(task, priority, SystemClock.uptimeMillis(), 0);
    }

    public void postTask(Task task, Priority priority, long sequenceToken) {
        postTaskAtTime(task, priority, SystemClock.uptimeMillis(), sequenceToken);
    }

    /**
     * The delay is added to the current uptime; a zero or negative delay makes the task due at
     * once.
     */
    public void postTaskDelayed(Task task, long delay) {
        postTaskAtTime(task, Priority.NORMAL, delay + SystemClock.uptimeMillis(), 0);
    }

    public void postTaskDelayed(Task task, long delay, long sequenceToken) {
        postTaskAtTime(task, Priority.NORMAL, delay + SystemClock.uptimeMillis(), sequenceToken);
    }

    public void postTaskDelayed(Task task, Priority priority, long delay) {
        postTaskAtTime(task, priority, delay + SystemClock.uptimeMillis(), 0);
    }

    public void postTaskDelayed(Task task, Priority priority, long delay, long sequenceToken) {
        postTaskAtTime(task, priority, delay + SystemClock.uptimeMillis(), sequenceToken);
    }

    public void postTaskAtTime(Task task, Priority priority, long time) {
        postTaskAtTime(task, priority, time, 0);
    }

    /**
     * add task to loop
     * 
     * @param task
     * @param priority queue the task is added to
     * @param time
     * @param sequenceToken tasks with the same token never run at the same time on a shared
     *            loop; 0 means a new token
     */
    public void postTaskAtTime(Task task, Priority priority, long time, long sequenceToken) {
        final PendingTask pendingTask = PendingTask.obtain();
        pendingTask.task = task;
        pendingTask.time = time;

        // Links task and node both ways so Task.cancel can reach the node before it runs.
        task.setHostTask(pendingTask);

        synchronized (this) {
            // A post after quit logs a warning and returns without queuing the task.
            if (mQuiting) {
                final RuntimeException e = new RuntimeException("post task [" + task
                        + "] on a dead loop");
                Log.w(TAG, e.getMessage(), e);
                return;
            }

            // 0 asks for a fresh token, so a task posted without a token never waits on another.
            if (sequenceToken == 0) {
                pendingTask.sequenceToken = getNextSequenceTokenLocked();
            } else {
                pendingTask.sequenceToken = sequenceToken;
            }

            final int priorityInt = priority.ordinal();
            if (mTaskQueues[priorityInt] == null) {
                mTaskQueues[priorityInt] = pendingTask;
            } else {
                PendingTask pre = null;
                PendingTask current = mTaskQueues[priorityInt];
                // Walks past entries with time <= the new time, so equal times keep post order:
                // with times 100, 200, 200, 300, a new 200 goes before 300.
                while (current != null && time >= current.time) {
                    pre = current;
                    current = current.next;
                }

                if (pre == null) {
                    pendingTask.next = current;
                    mTaskQueues[priorityInt] = pendingTask;
                } else {
                    pendingTask.next = pre.next;
                    pre.next = pendingTask;
                }
            }

            mTaskCount++;

            // Plain-thread and worker loops are woken by notifyAll. A Handler loop cancels any
            // delayed run and posts one now so the new task's time is checked, and keeps that time
            // if it is the earliest, so a drain that is just ending reschedules for it.
            if (mNextWakeupTime == 0) {
                /* should loop it */
            } else if (mInnerHandler == null) {
                /*should cancel current waiting*/
                this.notifyAll();
            } else {
                if (mNextWakeupTime > 0) {
                    mInnerHandler.removeCallbacks(this);
                }
                mInnerHandler.post(this);
                if (mNextWakeupTime == -1 || time < mNextWakeupTime) {
                    mNextWakeupTime = time;
                }
            }
        }
    }
}
