/*
 * Base fragment that logs its lifecycle, can track Tasks in a TaskTracker, and tracks API requests
 * by a caller-chosen reply type. Requests go to ApiManager with an inner listener. That listener
 * drops the request from tracking, caches a successful result per reply type, and forwards to the
 * overridable onApiSucceed or onApiError only while the fragment is still attached. onDestroy
 * cancels tracked tasks and pending requests. trackTask and untrackTask do nothing until a
 * subclass calls initTaskTracker.
 */
package ashy.earl.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ashy.earl.api.ApiBase;
import ashy.earl.api.ApiManager;
import ashy.earl.task.Task;
import ashy.earl.task.TaskTracker;

public class BaseFragment extends Fragment implements ApiBase.ApiListener {

	private TaskTracker mTaskTracker;

	protected ApiManager apiManager;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		apiManager = ApiManager.getInstance();

		Log.d("dev", "dev-onCreate "+getClass().getSimpleName());
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d("dev", "dev-onStart "+getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.d("dev", "dev-onStop "+getClass().getSimpleName());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		Log.d("dev", "dev-onCreateView "+getClass().getSimpleName());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.d("dev", "dev-onDestroyView "+getClass().getSimpleName());
	}

	protected void initTaskTracker(int trackSize) {
		mTaskTracker = new TaskTracker(trackSize);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTaskTracker != null) {
			mTaskTracker.cancelAllTrackedTask();
		}
		
		// Pending requests are canceled and forgotten; cached results in mApiResult are kept.
		int n = mTrackedApis.size();
		for (int i = 0; i < n; i++) {
			ApiBase<?> api = mTrackedApis.valueAt(i);
			api.cancel();
		}
		mTrackedApis.clear();

		Log.d("dev", "dev-onDestroy "+getClass().getSimpleName());
	}

	@Override
	public void onApiError(int requestId, ApiBase<?> api, ApiBase.ErrorInfo error) {
		// Default handling only prints the error; subclasses override this to react.
		error.printStackTrace();
	}

	@Override
	public void onApiSucceed(int requestId, ApiBase<?> api, Object result) {
	}

	protected void trackTask(int type, Task task) {
		if (mTaskTracker != null) {
			mTaskTracker.trackTask(type, task);
		}
	}

	protected void untrackTask(int type) {
		if (mTaskTracker != null) {
			mTaskTracker.untrackTask(type);
		}
	}

	protected void toastShort(int res) {
		Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
	}

	private SparseArray<ApiBase<?>> mTrackedApis = new SparseArray<>();
	/**
	 * Last successful result per reply type. requestApiMaybeOldData replays it, while requestApi
	 * and error callbacks clear it.
	 */
	private SparseArray<Object> mApiResult = new SparseArray<>();
	private ApiBase.ApiListener mInnerApiListener = new ApiBase.ApiListener() {

		@Override
		public void onApiSucceed(int requestId, ApiBase<?> api, Object result) {
			// Removed before forwarding, so a subclass that requests the same reply type from
			// inside its callback keeps tracking that new request.
			mTrackedApis.remove(requestId);
			mApiResult.put(requestId, result);

			// 仅在Fragment仍然有效时回调
			if (!isDetached() && getActivity() != null && !isRemoving() && !getActivity().isFinishing()) {
				BaseFragment.this.onApiSucceed(requestId, api, result);
			}
		}

		@Override
		public void onApiError(int requestId, ApiBase<?> api, ApiBase.ErrorInfo error) {
			mTrackedApis.remove(requestId);
			mApiResult.remove(requestId);

			// Unlike the success path, this does not check isFinishing, so errors still reach a
			// finishing activity.
			if (!isDetached() && getActivity() != null && !isRemoving()) {
				BaseFragment.this.onApiError(requestId, api, error);
			}
		}
	};

	protected void cancelApi(int replyType) {
		ApiBase<?> api = mTrackedApis.get(replyType);
		if (api != null) {
			// Dropped from tracking before cancel, so onDestroy does not cancel it again; any
			// cached result stays.
			mTrackedApis.remove(replyType);
			api.cancel();
		}
	}

	/**
	 * 请求api，如果已有上一次成功的结果，则直接使用该结果
	 */
	protected void requestApiMaybeOldData(ApiBase<?> api, int replyType) {
		Object rst = mApiResult.get(replyType);
		// A cached hit goes synchronously to this fragment's onApiSucceed, bypassing the inner
		// listener and its attachment checks; api is not sent.
		if (rst != null) {
			// 可能缓存起来的结果是有问题的，但是我们先用着
			onApiSucceed(replyType, api, rst);
		} else {
			requestApi(api, replyType);
		}
	}

	protected void requestApi(ApiBase<?> api, int replyType) {
		// Clearing first means a canceled request leaves no earlier result for
		// requestApiMaybeOldData to replay.
		mApiResult.remove(replyType);
		apiManager.request(api, replyType, mInnerApiListener);
		// Keyed by reply type, so a second request with the same type replaces the first in
		// tracking; cancelApi and onDestroy then reach only the newer one.
		mTrackedApis.put(replyType, api);
	}


}
