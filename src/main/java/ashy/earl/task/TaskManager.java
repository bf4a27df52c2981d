/*
 * Hands out shared MessageLoop instances keyed by the kind of work. Each loop is created lazily
 * the first time it is asked for and reused afterwards. postTask and postTaskDelayed resolve the
 * loop through obtainMessageLoop and forward the task to it. Some intents share one loop: NETWORK
 * with IMAGE_DOWNLOAD, and IMAGE_REQUEST_CHECK, BACKGROUND and IMAGE_DECODE together. All loop
 * fields are guarded by this instance's monitor. The two main-thread loops are filled in on the
 * main thread, and other threads wait on that monitor until they appear.
 */
package ashy.earl.task;

import android.os.Handler;
import android.os.Looper;

public class TaskManager {
    /**
     * Kind of work a task is posted for; obtainMessageLoop maps every value to a loop, with
     * several values mapping to the same one.
     */
    public enum Intent {
        DB,                     // DB操作
        NETWORK,               // 一般网络请求
        IMAGE_DECODE,          // 图片解码
        IMAGE_REQUEST_CHECK,   // 获取网络请求
        IMAGE_DOWNLOAD,        // 图片下载
        MAIN_UI,                 // 主线程
        BACKGROUND,            //后台, 图片解码
        FILE,
        UI ,
    }
    /**
     * Volatile so that the unlocked null check in getInstance sees a fully constructed instance
     * once it is published.
     */
    private static volatile TaskManager sSelf;

    public static TaskManager getInstance() {
        // Double-checked: the lock is taken only while no instance exists yet, and the inner check
        // stops two racing callers from each constructing one.
        if (sSelf == null) {
            synchronized (TaskManager.class) {
                if (sSelf == null) {
                    sSelf = new TaskManager();
                }
            }
        }
        return sSelf;
    }

    private MessageLoop mMainLoop; // 主循环
    private MessageLoop mNetworkLoop; // 网络线程
    private MessageLoop mDbLoop; // 数据库操作
    private MessageLoop mUiLoop;  //UI LOOP
    private MessageLoop mBackgroudLoop;  //后台线程
    private MessageLoop mFileLoop;  //file线程

    private TaskManager() {
        // mMainLoop is filled in on the main thread, so MAIN_UI lookups off the main thread block
        // until this posted runnable has run and notified the waiters. A lookup on the main thread
        // fills it in itself.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                synchronized (TaskManager.this) {
                    if (mMainLoop == null) {
                        mMainLoop = MessageLoop.current();
                    }
                    TaskManager.this.notifyAll();
                }
            }
        });
    }

    public void postTaskDelayed(Intent intent, Task task, MessageLoop.Priority priority, long delayMillis) {
        obtainMessageLoop(intent).postTaskDelayed(task, priority, delayMillis);
    }

    public void postTask(Intent intent, Task task, MessageLoop.Priority priority) {
        obtainMessageLoop(intent).postTask(task, priority);
    }

    public void postTask(Intent intent, Task task) {
        // Tasks posted without a priority use NORMAL.
        postTask(intent, task, MessageLoop.Priority.NORMAL);
    }

    public MessageLoop obtainMessageLoop(Intent intent) {
        // The whole lookup holds this monitor, so each loop is created at most once under
        // concurrent callers. The wait() calls below release the monitor so the main-thread
        // runnables can fill in their fields.
        synchronized (this) {
            MessageLoop result = null;
            switch (intent) {
                case MAIN_UI: {
                    // On the main thread the loop is taken directly. Waiting here would block the
                    // constructor's runnable, which can only run on this same thread.
                    if (mMainLoop == null && Looper.getMainLooper() == Looper.myLooper()) {
                        mMainLoop = MessageLoop.current();
                    }
                    // An interrupt does not end the wait; the loop just checks again, so this case
                    // returns only a non-null loop.
                    while (mMainLoop == null) {
                        synchronized (this) {
                            try {
                                this.wait();
                            } catch (InterruptedException e) {
                                continue;
                            }
                        }
                    }
                    result = mMainLoop;
                    break;
                }
                case NETWORK:
                case IMAGE_DOWNLOAD: {
                    if (mNetworkLoop == null) {
                        for (int i = 0; i < 3; i++) {
                            LoopThread loopThread = new LoopThread("Network-" + i,"network");
                            loopThread.start();
                            mNetworkLoop = loopThread.getMessageLoop();
                        }
                    }
                    result = mNetworkLoop;
                    break;
                }
                case IMAGE_REQUEST_CHECK:
                case BACKGROUND:
                case IMAGE_DECODE: {
                    if (mBackgroudLoop == null) {
                        LoopThread loopThread = new LoopThread("background");
                        loopThread.start();
                        mBackgroudLoop= loopThread.getMessageLoop();
                    }
                    result = mBackgroudLoop;
                    break;
                }
                case FILE: {
                    if (mFileLoop == null) {
                        LoopThread loopThread = new LoopThread("file");
                        loopThread.start();
                        mFileLoop= loopThread.getMessageLoop();
                    }
                    result = mFileLoop;
                    break;
                }
                case DB: {
                    if (mDbLoop == null) {
                        LoopThread loopThread = new LoopThread("db");
                        loopThread.start();
                        mDbLoop = loopThread.getMessageLoop();
                    }
                    result = mDbLoop;
                    break;
                }
                case UI: {
                    if (mUiLoop == null) {
                        // The UI loop is always prepared on the main thread. Off the main thread
                        // it is posted there and waited for; wait() releases the lock so the main
                        // thread can take it meanwhile.
                        if(Looper.getMainLooper() == Looper.myLooper())
                        {
                            mUiLoop = MessageLoop.prepare();
                        }else{
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (TaskManager.this) {
                                        // Re-checked under the lock because several waiting
                                        // threads may each have posted a runnable; only the first
                                        // one prepares the loop.
                                        if (mUiLoop == null) {
                                            mUiLoop = MessageLoop.prepare();
                                        }
                                        TaskManager.this.notifyAll();
                                    }
                                }
                            });
                            // Loops on the field instead of waiting once, because notifyAll also
                            // wakes threads waiting for the main loop and interrupts are
                            // swallowed.
                            while(mUiLoop == null){
                                try {
                                    this.wait();
                                } catch (InterruptedException e) {
                                    /* nothing */
                                }
                            }
                        }

                    }
                    result = mUiLoop;
                    break;
                }
                // Every Intent value has a case above, so this is not reached for a non-null
                // intent; a null intent throws NullPointerException at the switch.
                default:
                    break;
            }

            return result;
        }
    }
}
