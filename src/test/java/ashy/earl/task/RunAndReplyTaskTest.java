/*
 * Checks the threading of the task classes under Robolectric. A storage call runs its work on the
 * db loop and replies on the caller's loop, tasks with no reply loop swallow both results and
 * exceptions, and cancel(true) interrupts only the thread running the task.
 */
package ashy.earl.task;

import static org.junit.Assert.*;

import com.calravia.data.WhxStorage;
import com.calravia.ui.TestUtil;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunAndReplyTaskTest {
    @Test
    public void runsOnDbLoopAndRepliesOnCallersLoop() {
        final Object[] reply = new Object[3];
        // The 5 passed here must come back unchanged as replyType, which the first assert checks.
        WhxStorage.getInstance().shouldShowChangeLogAsync(5, new RunAndReplyTask.ResultHandler() {
            @Override
            public void onResult(int replyType, RunAndReplyTask.Result<?, ?> result) {
                reply[0] = replyType;
                reply[1] = result;
                reply[2] = Thread.currentThread();
            }
        });
        TestUtil.waitFor(() -> reply[1] != null);
        assertEquals(5, reply[0]);
        RunAndReplyTask.Result<?, ?> result = (RunAndReplyTask.Result<?, ?>) reply[1];
        assertTrue(String.valueOf(result.errorRst), result.isOk);
        assertEquals(Boolean.TRUE, result.okRst);
        // The reply must run on the test thread, the same thread that made the call.
        assertSame(Thread.currentThread(), reply[2]);
        try {
            // The synchronous variant must throw IllegalAccessError when called off the db loop,
            // so calling it here tests that thread check.
            WhxStorage.getInstance().shouldShowChangeLog();
            fail("db-loop check passed on the main thread");
        } catch (IllegalAccessError expected) {
        }
    }

    /** Without a reply loop a task that fails, or finishes, drops its result and returns. */
    @Test
    public void noReplyLoopDropsTheResult() {
        // Each run() is called directly on the test thread. The test passes as long as none of
        // them throws.
        new RunAndReplyTask(0, null, (type, args) -> {
            throw new IOException("disk full");
        }, 0, null, null).run();
        new RunMultiAndReplyTask(0, null, null, 1, "failing") {
            @Override
            protected void handleTask() {
                throw new IllegalStateException("bad input");
            }
        }.run();
        new RunMultiAndReplyTask(0, null, null, 1, "finishing") {
            @Override
            protected void handleTask() {
                finishWithResult(RunAndReplyTask.Result.newOk(1), "done");
            }
        }.run();
    }

    /** cancel(true) from the main thread interrupts the loop thread running the task, not the main thread. */
    @Test
    public void cancelInterruptsTheRunningThread() throws Exception {
        final CountDownLatch started = new CountDownLatch(1), interrupted = new CountDownLatch(1);
        Task task = new Task() {
            @Override
            public void run() {
                started.countDown();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
            }
        };
        LoopThread thread = new LoopThread("cancel-test");
        thread.start();
        thread.getMessageLoop().postTask(task);
        // Waiting for started ensures the cancel lands during the sleep, not while the task is
        // still queued.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        task.cancel(true);
        // Thread.interrupted also clears the flag, so a stray interrupt can't leak into later
        // tests.
        assertFalse("the main thread was interrupted", Thread.interrupted());
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        // Quits the loop so its thread doesn't outlive the test.
        thread.getMessageLoop().quit();
    }
}
