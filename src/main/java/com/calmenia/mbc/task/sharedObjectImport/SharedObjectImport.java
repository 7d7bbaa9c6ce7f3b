/*
 * Keeps at most one running SharedObjectImportTask behind a lazily created singleton; callers
 * start an import, read its status or attach an Observable that receives the final result.
 */
package com.calmenia.mbc.task.sharedObjectImport;

/**
 * Single holder of the SharedObjectImportTask, which fetches who matches the user's shared
 * objects into Session._SharedCatalogs.
 */
public class SharedObjectImport {

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static SharedObjectImport instance;
    private SharedObjectImportTask task;

    private SharedObjectImport() {
    }

    public static SharedObjectImport getInstance() {
        if (instance == null)
            instance = new SharedObjectImport();
        return instance;
    }

    /** Starts a new import unless one is running. */
    public void startTask() {
        // A PENDING or FINISHED task is replaced, so each call made after the last import ended
        // starts a fresh one.
        if (task == null || task.getStatus() != TaskStatus.RUNNING) {
            task = new SharedObjectImportTask();
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        // A task that is still PENDING does not count as in progress.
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
        void onSharedObjectImportDone(boolean bFinalResult);
    }
}
