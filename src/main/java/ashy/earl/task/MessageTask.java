/*
 * obtain builds a fresh task with a handler, a code and an argument; when the task runs it passes
 * itself to the handler unless it has been canceled.
 */
package ashy.earl.task;

/**
 * A task that hands itself to a {@link MessageHandler} when it runs, carrying a message code and
 * one argument. Each obtain makes a new task, because a tracked task must not be reused while a
 * job still holds it.
 */
public class MessageTask extends Task {

    public interface MessageHandler {
        void handleMessage(MessageTask task);
    }

    /**
     * The code the handler tells messages apart by; extraArg is carried along without being read
     * here.
     */
    public int what;
    public Object extraArg;

    /**
     * Set only by obtain; a task made with plain new has no handler.
     */
    private MessageHandler mHandler;

    public static MessageTask obtain(MessageHandler handler, int what) {
        return obtain(handler, what, null);
    }

    public static MessageTask obtain(MessageHandler handler, int what, Object arg) {
        final MessageTask task = new MessageTask();
        task.mHandler = handler;
        task.what = what;
        task.extraArg = arg;
        return task;
    }

    @Override
    public void run() {
        if (!isCanceled()) {
            mHandler.handleMessage(this);
        }
    }
}
