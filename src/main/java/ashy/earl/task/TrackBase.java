/*
 * Gives subclasses mark tracking by delegating every Trackable method to a per-instance
 * MarkTracker labeled with the runtime subclass's simple name.
 */
package ashy.earl.task;

/**
 * 启用跟踪的基类
 */
public class TrackBase implements MarkTracker.Trackable {

	private MarkTracker mTracker = new MarkTracker(getClass().getSimpleName());

	@Override
	public MarkTracker getTracker() {
		return mTracker;
	}

	@Override
	public void addMark(String msg) {
		mTracker.addMark(msg);
	}

	@Override
	public void addSubMarkTracker(MarkTracker subTracker) {
		mTracker.addSubMarkTracker(subTracker);
	}

	@Override
	public void finishTracker(String appendMsg) {
		mTracker.finish(appendMsg);
	}

}
