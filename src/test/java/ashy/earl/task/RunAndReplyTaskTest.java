package ashy.earl.task;

import static org.junit.Assert.*;

import com.calravia.data.WhxStorage;
import com.calravia.ui.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunAndReplyTaskTest {
    @Test
    public void runsOnDbLoopAndRepliesOnCallersLoop() {
        final Object[] reply = new Object[3];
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
        assertSame(Thread.currentThread(), reply[2]);
        try {
            WhxStorage.getInstance().shouldShowChangeLog();
            fail("db-loop check passed on the main thread");
        } catch (IllegalAccessError expected) {
        }
    }
}
