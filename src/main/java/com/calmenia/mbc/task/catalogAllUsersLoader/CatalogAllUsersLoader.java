package com.calmenia.mbc.task.catalogAllUsersLoader;

/**
 * Single holder for the catalog load task; only this class creates CatalogAllUsersLoaderTask
 * instances and replaces them.
 */
public class CatalogAllUsersLoader {

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private CatalogAllUsersLoaderTask task;
    private static CatalogAllUsersLoader instance;

    private CatalogAllUsersLoader() {
    }

    public void startTask() {
        // A task started here, PENDING until its background work begins, or RUNNING, is left
        // alone. A task that is FINISHED or absent is replaced by a new one.
        if (task == null || task.getStatus() == TaskStatus.FINISHED) {
            task = new CatalogAllUsersLoaderTask();
            task.executeAsync();
        }
    }

    /**
     * Needs startTask to have run at least once, since task is null until then.
     */
    public void cancelTask() {
        task.cancel(true);
    }

    public static CatalogAllUsersLoader getInstance() {
        if (instance == null)
            instance = new CatalogAllUsersLoader();
        return instance;
    }

    /**
     * Needs startTask first. The observer is set on the current task only, so it must be set again
     * after each restart.
     */
    public void setObserver(Observable observer) {
        task.setObservable(observer);
    }

    public boolean isInProgress() {
        // RUNNING is the only status that is neither FINISHED nor PENDING.
        return task != null && task.getStatus() != TaskStatus.FINISHED && task.getStatus() != TaskStatus.PENDING;
    }

    public interface Observable {
        void onCatalogAllUsersLoaderStarted();
        void onCatalogAllUsersLoaderDone(boolean result);
        void onCatalogAllUsersLoaderProgress(TaskStatus status, int stepPosition, int stepTotal, int filePosition);
        void onCatalogAllUsersLoaderFailed();
    }

}
