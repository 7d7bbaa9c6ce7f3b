/*
 * Keeps at most one SharedObjectRemoverTask behind a lazily created singleton: startTask builds
 * one and runs it when none exists or the last one is FINISHED, and callers read its status or
 * attach an Observable that is told whether the service confirmed.
 */
package com.calmenia.mbc.task.sharedObjectRemover;

/**
 * Single holder of the task that asks the web service to withdraw the user's shared objects.
 */
public class SharedObjectRemover {

    public enum TaskStatus {
        RUNNING,
        FINISHED
    }

    private static SharedObjectRemover instance;
    private SharedObjectRemoverTask task;

    private SharedObjectRemover() {
    }

    public static SharedObjectRemover getInstance() {
        if (instance == null)
            instance = new SharedObjectRemover();
        return instance;
    }

    /** Starts a withdrawal unless one is running. */
    public void startTask() {
        // A task starts RUNNING and can only turn FINISHED, so once a task exists this test is the
        // exact opposite of isInProgress.
        if (task == null || task.getStatus() == TaskStatus.FINISHED) {
            task = new SharedObjectRemoverTask();
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() == TaskStatus.RUNNING;
    }

    /** Needs startTask first. */
    public void setObserver(Observable observer) {
        task.setObservable(observer);
    }

    /** Null before the first start. */
    public TaskStatus getStatus() {
        return task == null ? null : task.getStatus();
    }

    public interface Observable {
        void onSharedObjectRemoverDone(boolean bFinalResult);
    }
}
