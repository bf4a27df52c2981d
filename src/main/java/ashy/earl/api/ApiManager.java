/*
 * Runs ApiBase calls on the NETWORK message loop, sharing one OkHttpClient through a lazily
 * created singleton. request wraps an api in a RunAndReplyTask and posts it to that loop. The task
 * handler calls api.run and turns a value or any throwable into a Result that carries the api. The
 * result handler, on the loop that was current when request was called, passes that Result to
 * api.handleResult, which invokes the listener.
 */
package ashy.earl.api;

import ashy.earl.task.MessageLoop;
import ashy.earl.task.RunAndReplyTask;
import ashy.earl.task.TaskManager;

import com.squareup.okhttp.OkHttpClient;

public class ApiManager {
    private static final int TASK_API = 1;

    /**
     * volatile makes the lock-free first check in getInstance safe, so after creation no caller
     * takes the lock.
     */
    private static volatile ApiManager sSelf;
    private static boolean sEnableDebug = false;

    private RunAndReplyTask.TaskHandler mInnerTaskHandler = new RunAndReplyTask.TaskHandler() {
        @Override
        public RunAndReplyTask.Result<?, ?> onHandleTask(int taskType, Object taskInfo) throws Throwable {
            return handleTaskInner((ApiBase<?>) taskInfo);
        }
    };

    private RunAndReplyTask.ResultHandler mInnerResultHandler = new RunAndReplyTask.ResultHandler() {
        @Override
        @SuppressWarnings("unchecked")
        public void onResult(int taskType, RunAndReplyTask.Result<?, ?> resultInfo) {
            // The cast depends on requestArgs having been set to the api in handleTaskInner.
            ApiBase<Object> api = (ApiBase<Object>) resultInfo.requestArgs;
            api.handleResult(taskType, (RunAndReplyTask.Result<Object, ApiBase.ErrorInfo>) resultInfo);
        }
    };

    private OkHttpClient mOkHttpClient;
    private MessageLoop mNetworkLoop;

    private ApiManager() {
        mOkHttpClient = new OkHttpClient();
        mNetworkLoop = TaskManager.getInstance().obtainMessageLoop(TaskManager.Intent.NETWORK);
    }

    public static ApiManager getInstance() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (ApiManager.class) {
            if (sSelf == null) {
                sSelf = new ApiManager();
            }
            return sSelf;
        }
    }

    public static boolean isDebugEnable() {
        return sEnableDebug;
    }

    public OkHttpClient obtainInnerClient() {
        return mOkHttpClient;
    }

    /**
     * Every throwable is caught, so the task handler always yields a Result; requestArgs is set on
     * both the ok and the error path.
     */
    private <T> RunAndReplyTask.Result<?, ?> handleTaskInner(ApiBase<T> api) {
        RunAndReplyTask.Result<?, ?> rst;
        try {
            rst = RunAndReplyTask.Result.newOk(api.run(mOkHttpClient));
        } catch (Throwable throwable) {
            rst = RunAndReplyTask.Result.newError(throwable);
        }

        rst.requestArgs = api;

        return rst;
    }

    @SuppressWarnings("unchecked")
    public <T> ApiBase<T> request(ApiBase<T> api, int taskId, ApiBase.ApiListener apiListener) {
        RunAndReplyTask task = new RunAndReplyTask(
                TASK_API, api, mInnerTaskHandler,
                taskId, mInnerResultHandler,
                MessageLoop.current()
        );

        // Task and listener are attached before posting, so cancel can reach the task and
        // handleResult finds the listener even if the task finishes immediately.
        api.setRunTask(task);
        api.setApiListener(apiListener);

        mNetworkLoop.postTask(task);

        return api;

    }
}
