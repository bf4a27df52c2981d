/*
 * run prepares the loop on the new thread, publishes it under mLock, then blocks in loop().
 * getMessageLoop waits on the same lock, so a caller on another thread receives the loop only
 * after it exists.
 */
package ashy.earl.task;

/**
 * A plain thread that prepares its own {@link MessageLoop} and drives it with loop(). With a
 * token, every LoopThread of that token drives the same shared loop.
 */
public class LoopThread extends Thread {
    /**
     * Null gives this thread a loop of its own; any other value passes the token to
     * MessageLoop.prepare.
     */
    private final String mToken;
    private final Object mLock = new Object();
    private MessageLoop mLoop;

    public LoopThread(String name) {
        this(name, null);
    }

    public LoopThread(String name, String token) {
        super(name);
        mToken = token;
    }

    @Override
    public void run() {
        final MessageLoop loop = mToken == null ? MessageLoop.prepare() : MessageLoop.prepare(mToken);
        synchronized (mLock) {
            mLoop = loop;
            // notifyAll wakes every getMessageLoop caller that is already waiting, not just one.
            mLock.notifyAll();
        }
        loop.loop();
    }

    /**
     * Blocks until run() has prepared the loop, so the thread must be started first.
     */
    public MessageLoop getMessageLoop() {
        synchronized (mLock) {
            while (mLoop == null) {
                try {
                    // An interrupt is swallowed and the wait resumes, so interrupting the caller
                    // does not end the wait before the loop is ready.
                    mLock.wait();
                } catch (InterruptedException e) {
                    /* nothing */
                }
            }
            return mLoop;
        }
    }
}
