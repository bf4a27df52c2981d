/*
 * Collects timestamped, thread-tagged marks for one operation, plus the finished trackers of
 * sub-operations, and prints them to the log as an indented timeline. Marks and sub trackers are
 * accepted only until finish, which stamps the finish time, sorts the sub trackers by it and logs
 * once. While logging, each sub tracker is printed right after the first parent mark whose time is
 * not earlier than its finish time, with one more "..." in its prefix.
 */
package ashy.earl.task;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Records timed marks, together with finished sub trackers, and logs them
 * when the tracker is finished.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MarkTracker {
    private static final String PREFIX = "...";
    /**
     * Captured when the class loads; logInMainThread compares against it to decide whether it is
     * already on the main thread.
     */
    private static Thread sMainThread = Looper.getMainLooper().getThread();
    private static TrackerComparator sTrackerComparator = new TrackerComparator();

    private final String mTrackTag;
    private List<Mark> mMarks = new ArrayList<Mark>();
    private long mFinishTime;
    private boolean mFinished;
    private String mFinishTitle;
    private LinkedList<MarkTracker> mSubTrackers;

    public MarkTracker(String trackTag) {
        mTrackTag = trackTag;
    }

    /**
     * Time and thread are read outside the lock. Marks added after finish are logged as a warning
     * and dropped.
     */
    public void addMark(String mark) {
        final Mark markObj = new Mark();
        markObj.mark = mark;
        markObj.threadId = Thread.currentThread().getId();
        markObj.time = SystemClock.uptimeMillis();
        synchronized (this) {
            if (mFinished) {
                Log.w("MarkTracker", "add mark after finished, mark:" + mark);
            } else {
                mMarks.add(markObj);
            }
        }
    }
    
    public void addSubMarkTracker(MarkTracker tracker) {
        if (tracker != null) {
            // Sub trackers must already be finished, because their finish time decides where they
            // are printed.
            if (!tracker.mFinished) {
                throw new IllegalStateException("sub tracker not finish!");
            }
            // Sub trackers with no marks are skipped.
            if (tracker.mMarks.isEmpty()) {
                Log.w("MarkTracker", "add sub empty tracker - ignored");
                return;
            }
            synchronized (this) {
                if (mFinished) {
                    Log.w("MarkTracker", "add sub tracker after finished, track:" + tracker);
                    return;
                }
                if (mSubTrackers == null) {
                    mSubTrackers = new LinkedList<MarkTracker>();
                }
                mSubTrackers.add(tracker);
            }
        }
    }
    
    private long getTotalDuration() {
        long timeLapse;
        // The total spans the first to the last mark, e.g. marks at 100, 130 and 180 give 80 ms;
        // with no marks it is 0.
        if (mMarks.size() == 0) {
            timeLapse = 0; 
        } else {
            long firstTime = mMarks.get(0).time;
            long lastTime = mMarks.get(mMarks.size() - 1).time;
            timeLapse = lastTime - firstTime; 
        }
        return timeLapse;
    }

    public void logTracker(String prefix) {
        long timeLapse = getTotalDuration();
        String log = String.format(Locale.CHINA, "%s(%-4d ms) %s", prefix, timeLapse, mFinishTitle);
        Log.i(mTrackTag, log);
        if (mMarks.isEmpty()) {
            return;
        }
        // Each line shows the gap to the previous mark, so the marks above print +0, +30 and +50.
        long lastMarkTime = mMarks.get(0).time;
        for (Mark mark : mMarks) {
            long markTime = mark.time;
            log = String.format(Locale.CHINA, "%s(+%-4d) [%-4d] %s"
                              , prefix, (markTime -lastMarkTime), mark.threadId, mark.mark);
            Log.d(mTrackTag, log);
            // Prints every pending sub tracker that finished by this mark's time.
            logSubTracker(markTime, prefix);
            lastMarkTime = markTime;
        }
    }

    private void logSubTracker(long maxTime, String prefix) {
        // Relies on the list being sorted by finish time in finish. Printed sub trackers are
        // removed, so a later logTracker call does not repeat them, and any that finished after
        // the last mark stay unprinted.
        while (mSubTrackers != null && !mSubTrackers.isEmpty()) {
            MarkTracker tracker = mSubTrackers.getFirst();
            if (tracker.mFinishTime <= maxTime) {
                tracker.logTracker(prefix + PREFIX);
                mSubTrackers.pollFirst();
            } else {
                break;
            }
        }
    }

    public void finish(String finishTitle) {
        synchronized (this) {
            if (mFinished) {
                Log.w(mTrackTag, "already finished!");
                return;
            }
            // The flag and time are set under the lock, so a concurrent addMark or
            // addSubMarkTracker either lands before finish or is rejected.
            mFinished = true;
            mFinishTime = SystemClock.uptimeMillis();
        }
        mFinishTitle = finishTitle;
        if (mSubTrackers != null) {
            Collections.sort(mSubTrackers, sTrackerComparator);
        }
        logTracker("");
    }

    public void logInMainThread() {
        final Thread curThread = Thread.currentThread();
        if (curThread == sMainThread) {
            logTracker("");
        } else {
            // Off the main thread, the log call is posted to the main looper instead.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    logTracker("");
                }
            });
        }
    }

    private static class Mark {
        public long time;
        public long threadId;
        public String mark;

    }
    
    private static class TrackerComparator implements Comparator<MarkTracker> {

        @Override
        public int compare(MarkTracker lhs, MarkTracker rhs) {
            // Orders sub trackers by ascending finish time.
            return (int)(lhs.mFinishTime - rhs.mFinishTime);
        }
        
    }

    /**
     * Lets objects that own a tracker expose its mark, sub tracker and finish operations.
     */
    public interface Trackable {
        void finishTracker(String finishTitle);
        void addSubMarkTracker(MarkTracker subTracker);
        void addMark(String mark);
        MarkTracker getTracker();
    }
}
