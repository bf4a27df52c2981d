/*
 * Runs one HTTP API call and reports how it ended. Subclasses build the OkHttp Request and parse
 * the Response. run executes the call synchronously on the calling thread, checks the cancel flag
 * before sending and again before parsing, and wraps each failure in an ErrorInfo tagged with the
 * stage that failed. ApiManager drives run on a network loop and then calls handleResult, which
 * notifies the listener and clears listener, task and tracker. cancel is synchronized and the flag
 * is volatile, so a run in progress on another thread sees the cancel.
 */
package ashy.earl.api;

import android.util.Log;

import ashy.earl.task.MarkTracker;
import ashy.earl.task.RunAndReplyTask;
import ashy.earl.task.Task;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public abstract class ApiBase<ApiResult> {

    public static interface ApiListener {
        void onApiSucceed(int type, ApiBase<?> api, Object okResult);
        void onApiError(int type, ApiBase<?> api, ErrorInfo errorResult);
    }

    /**
     * Unchecked so it can leave run and parseResult freely; request and response are null when the
     * failure came before they existed, for example a buildRequest failure carries neither.
     */
    public static class ErrorInfo extends RuntimeException {
        public static enum ErrorType {
            network,
            request,
            parse,
            parseBody,
            buildRequest,
            api,
        }

        public final ErrorType errorType;
        public final Request request;
        public final Response response;

        public ErrorInfo(Request request, Response response, ErrorType errorType, Throwable t) {
            super(t);
            this.request = request;
            this.response = response;
            this.errorType = errorType;
        }
    }

    protected MarkTracker mTracker;
    private ApiListener mApiListener;
    private Task mTask;
    private Call mCall;
    private volatile boolean mCanceled;

    public ApiBase(String tag) {
        mTracker = new MarkTracker(tag);
        mTracker.addMark("api-birth");
    }

    public abstract Request buildRequest();
    public abstract ApiResult parseResult(Response response) throws ErrorInfo;

    public void setApiListener(ApiListener apiListener) {
        mApiListener = apiListener;
    }

    /**
     * Reports only while a listener is set, and the listener is then cleared, so a second call
     * does nothing; because mTracker is nulled here, cancel has to check it for null.
     */
    void handleResult(int type, RunAndReplyTask.Result<ApiResult, ErrorInfo> rst) {
        if (mApiListener != null) {
            if (rst.isOk) {
                mTracker.finish("finish-with-ok");
                mApiListener.onApiSucceed(type, this, rst.okRst);
            } else {
                mTracker.finish("finish-with-error");
                mApiListener.onApiError(type, this, rst.errorRst);
            }
            mApiListener = null;
            mTask = null;
            mTracker = null;
        }
    }

    void setRunTask(Task task) {
        mTask = task;
    }

    /**
     * Lets a caller run the call synchronously with its own client, without ApiManager's task or
     * listener.
     */
    public ApiResult exportRun(OkHttpClient innerClient) throws ErrorInfo {
        return run(innerClient);
    }

    /**
     * Returns null instead of throwing when cancel lands before the call is sent or before
     * parsing.
     */
    ApiResult run(OkHttpClient innerClient) throws ErrorInfo {
        mTracker.addMark("api-start");

        ApiResult rst = null;
        Request request = null;
        Response response = null;

        try {
            request = buildRequest();

            if (ApiManager.isDebugEnable()) {
                Log.d("", "Request:" + request);
            }

        } catch (Throwable t) {
            throw new ErrorInfo(null, null, ErrorInfo.ErrorType.buildRequest, t);
        }

        mTracker.addMark("api-build-request");

        // A cancel that arrives during buildRequest skips the network call and leaves rst null.
        if (!mCanceled) {
            mCall = innerClient.newCall(request);
            try {
                response = mCall.execute();
                mTracker.addMark("api-got-response-" + response.code());

                if (ApiManager.isDebugEnable()) {
                    Log.d("", "Response:" + response);
                }

            } catch (IOException e) {
                // execute threw, so response is still null and the ErrorInfo carries only the
                // request.
                mTracker.addMark("api-got-response-error-" + e);
                throw new ErrorInfo(request, response, ErrorInfo.ErrorType.network, e);
            }

            if (!mCanceled) {
                // A status outside 200–299 becomes a request error with no cause attached.
                if (!response.isSuccessful()) {
                    throw new ErrorInfo(request, response, ErrorInfo.ErrorType.request, null);
                }

                try {
                    rst = parseResult(response);
                    mTracker.addMark("api-parse-result");
                } catch (ErrorInfo e) {
                    throw e;
                } catch (Throwable t) {
                    throw new ErrorInfo(request, response, ErrorInfo.ErrorType.parse, t);
                }
            }
        }

        return rst;
    }

    public synchronized void cancel() {
        // Only the first cancel acts, so the task is cancelled and the tracker is finished at most
        // once.
        if (!mCanceled) {
            mCanceled = true;
            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }
            if (mTracker != null) {
                mTracker.finish("finish-by-canceled");
            }
        }
    }

    public synchronized boolean isCanceled() {
        return mCanceled;
    }

}
