package uk.co.sysatro.picjoker.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool whose queue hands out the waiting PriorityAsyncTask with the highest current
 * priority first.
 */
public class ThreadPoolPriorityExecutor extends ThreadPoolExecutor {

    public static final ThreadPoolPriorityExecutor DEFAULT_EXECUTOR =
            new ThreadPoolPriorityExecutor(Runtime.getRuntime().availableProcessors() + 1);

    public ThreadPoolPriorityExecutor(int threads) {
        super(threads, threads, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11,
                new Comparator<Runnable>() {
                    @Override
                    public int compare(Runnable a, Runnable b) {
                        return Integer.compare(((Job) b).task.getPriority(), ((Job) a).task.getPriority());
                    }
                }));
        allowCoreThreadTimeOut(true);
    }

    /**
     * Queues the runnable of a task; only PriorityAsyncTask.executeOnPriorityExecutor calls it.
     */
    void execute(PriorityAsyncTask task, Runnable command) {
        task.job = new Job(task, command);
        execute(task.job);
    }

    /**
     * Takes a waiting task out of the queue so that its priority can change, then queues it again.
     */
    void reorder(PriorityAsyncTask task, int priority) {
        boolean queued = task.job != null && getQueue().remove(task.job);
        task.priority = priority;
        if (queued) {
            execute(task.job);
        }
    }

    static class Job implements Runnable {
        private final PriorityAsyncTask task;
        private final Runnable command;

        Job(PriorityAsyncTask task, Runnable command) {
            this.task = task;
            this.command = command;
        }

        @Override
        public void run() {
            command.run();
        }
    }
}
