/*
 * Runs an AsyncTask on a ThreadPoolPriorityExecutor and lets its priority change while it waits.
 * The task keeps its executor and the Job the executor wraps it in. setPriority can then have the
 * executor pull that job from the queue, change the priority and queue it again.
 */
package uk.co.sysatro.picjoker.concurrent;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * AsyncTask run on a ThreadPoolPriorityExecutor: while it waits in the queue, a higher priority
 * is taken first and setPriority moves it.
 */
public abstract class PriorityAsyncTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

    /**
     * Volatile because the queue's comparator reads it on other threads while setPriority writes
     * it.
     */
    volatile int priority;
    private ThreadPoolPriorityExecutor executor;
    ThreadPoolPriorityExecutor.Job job;

    protected abstract R run(P... params);

    protected void onPost(R result) {
    }

    @Override
    protected R doInBackground(P... params) {
        return run(params);
    }

    @Override
    protected void onPostExecute(R result) {
        onPost(result);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        // Until executeOnPriorityExecutor runs there is nothing queued to move, so the value is
        // just stored and read once the job is queued.
        if (executor != null) {
            executor.reorder(this, priority);
        } else {
            this.priority = priority;
        }
    }

    public AsyncTask<P, Pr, R> executeOnPriorityExecutor(final ThreadPoolPriorityExecutor executor, P... params) {
        this.executor = executor;
        // AsyncTask hands its internal runnable to this adapter executor, which passes it on with
        // the task so the queue can order it by the task's priority.
        return executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                executor.execute(PriorityAsyncTask.this, command);
            }
        }, params);
    }
}
