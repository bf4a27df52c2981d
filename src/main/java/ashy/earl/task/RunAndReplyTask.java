/*
 * Runs a handler call on the loop the task is posted to, then posts a relay task to a reply loop
 * that hands the Result to a result handler there. The handler's return value or thrown Throwable
 * becomes mResult, and cancel reaches both the work and a posted relay.
 */
package ashy.earl.task;

import java.util.Locale;

/**
 * Runs a {@link TaskHandler} on the loop this task is posted to and relays the result to a
 * {@link ResultHandler} on the reply loop.
 */
public class RunAndReplyTask extends Task {

    public interface TaskHandler {
        /**
         * handle task
         */
        Result<?, ?> onHandleTask(int taskType, Object args) throws Throwable;
    }

    public interface ResultHandler {
        void onResult(int replyType, Result<?, ?> result);
    }

    private class RelayTask extends Task {
        @Override
        public void run() {
            RunAndReplyTask.this.relay();
        }
    }

    /**
     * Carries either okRst or errorRst, told apart by isOk; newOk and newError fill one side and
     * leave the other null.
     */
    public static class Result<OkRst, ErrorRst> {

        public static <OkRst, ErrorRst> Result<OkRst, ErrorRst> newError(ErrorRst e) {
            return new Result<OkRst, ErrorRst>(null, e, false, null);
        }

        public static <OkRst, ErrorRst> Result<OkRst, ErrorRst> newOk(OkRst ok) {
            return new Result<OkRst, ErrorRst>(ok, null, true, null);
        }

        public final boolean isOk;
        public final OkRst okRst;
        public final ErrorRst errorRst;
        /**
         * Set by run() to the task's params before the reply is posted.
         */
        public Object requestArgs;

        public Result(OkRst ok, ErrorRst error, boolean isOk, Object requestArgs) {
            this.errorRst = error;
            this.okRst = ok;
            this.isOk = isOk;
        }

        @Override
        public String toString() {
            // Prints whichever value isOk selects.
            return String.format(Locale.CHINA, "isOk:%b, result:%s", isOk, isOk ? okRst : errorRst);
        }
    }

    private final Object mParam;
    private final MessageLoop mReplyLoop;
    private final int mTaskType;
    private final int mReplyType;

    private TaskHandler mTaskHandler;
    private ResultHandler mResultHandler;

    /**
     * Assigned in run() only when a reply is posted; cancel uses it to stop a reply that has not
     * been delivered yet.
     */
    private RelayTask mRelayTask;

    private Result<?, ?> mResult;

    public RunAndReplyTask(int taskType, Object params, TaskHandler taskHandler, int replyType,
            ResultHandler resultHandler, MessageLoop replyLoop) {
        mParam = params;
        mReplyLoop = replyLoop;
        mTaskType = taskType;
        mReplyType = replyType;
        mTaskHandler = taskHandler;
        mResultHandler = resultHandler;
    }

    @Override
    public void run() {
        if (isCanceled()) {
            return;
        }

        try {
            mResult = mTaskHandler.onHandleTask(mTaskType, mParam);
            // A cancel during the handler, or a null reply loop, drops the result without a reply.
            // A Throwable from the handler skips the cancel check and becomes an error Result.
            if (isCanceled()) {
                return;
            }

            if (mReplyLoop == null) {
                return;
            }

        } catch (Throwable e) {
            mResult = Result.newError(e);
            if (mReplyLoop == null) {
                return;
            }
        }

        // Attaches the params so the result handler can match the reply to its request.
        mResult.requestArgs = mParam;

        // continue finish work
        mRelayTask = new RelayTask();
        mReplyLoop.postTask(mRelayTask);
    }

    /**
     * Runs on the reply loop; a cancel made after the relay was posted still suppresses the
     * callback, since this check and the relay's own cancel both apply.
     */
    private void relay() {
        if (isCanceled() || mResultHandler == null) {
            return;
        }

        mResultHandler.onResult(mReplyType, mResult);
    }

    /**
     * Cancels this task and any posted relay; a relay not yet created is covered by the isCanceled
     * checks in run() and relay().
     */
    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        super.cancel(mayInterruptIfRunning);
        if (mRelayTask != null) {
            mRelayTask.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Unchecked cast to the caller's target type, e.g. String s = C.cast(result.okRst); a wrong
     * type fails with ClassCastException at the assignment, not inside cast.
     */
    public static class C {
        @SuppressWarnings("unchecked")
        public static <T> T cast(Object obj) {
            return (T) obj;
        }
    }

    /**
     * build() passes the stored fields to the constructor, with mRelayLoop as the reply loop.
     */
    public static class Builder {

        private Object mParam;
        private MessageLoop mRelayLoop;
        private int mTaskType;
        private int mReplyType;
        private TaskHandler mTaskHandler;
        private ResultHandler mResultHandler;

        public RunAndReplyTask build() {
            return new RunAndReplyTask(mTaskType, mParam, mTaskHandler, mReplyType, mResultHandler,
                    mRelayLoop);
        }

    }
}
