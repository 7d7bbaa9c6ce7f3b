/*
 * Process-wide single holder of the import task, created lazily by getInstance. Screens start the
 * import, ask about it and attach an observer only through this class. startTask replaces the task
 * unless the current one is RUNNING. isRestore and setObserver always apply to the last task
 * created. Before any task exists, isRestore is false and setObserver does nothing.
 */
package com.calmenia.mbc.task.collectionImport;

/**
 * Imports a collection file, adding its rows to the collection (a row of the same object, or the
 * same reference, is replaced), or restores the user's archive, replacing the collection, its
 * notes, personal rows and personal pictures with the archive's. Both files are archives written
 * by CollectionArchiver.
 */
public class CollectionImport {

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static CollectionImport instance;
    private CollectionImportTask task;

    private CollectionImport() {
    }

    public static CollectionImport getInstance() {
        if (instance == null)
            instance = new CollectionImport();
        return instance;
    }

    public void startTask(String filePath, boolean restore) {
        // A running task is left alone.
        if (task == null || task.getStatus() == TaskStatus.FINISHED || task.getStatus() == TaskStatus.PENDING) {
            task = new CollectionImportTask(filePath, restore);
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        // Only RUNNING counts as in progress: a task that is created but not yet started is
        // PENDING and reads as idle, the same rule startTask uses.
        return task != null && task.getStatus() != TaskStatus.FINISHED && task.getStatus() != TaskStatus.PENDING;
    }

    /** True when the last task started is a restore. */
    public boolean isRestore() {
        return task != null && task.isRestore();
    }

    public void setObserver(Observable observer) {
        // Before the first startTask there is no task, so the observer is dropped rather than kept
        // for later.
        if (task != null)
            task.setObservable(observer);
    }

    public void clearObserver() {
        setObserver(null);
    }

    /**
     * The task calls onCollectionImportStarted for its progress value -1 and
     * onCollectionImportProgress for values 1 to 80 while rows are stored. It calls
     * onCollectionImportDone with the final result.
     */
    public interface Observable {
        void onCollectionImportStarted();
        void onCollectionImportProgress(TaskStatus status, int progress);
        void onCollectionImportFailed();
        void onCollectionImportDone(boolean success);
    }
}
