/*
 * Keeps at most one catalog download task in a lazily created singleton. The status, progress and
 * current catalog are read straight from the task's fields. Unlike the other holders, the observer
 * lives here, so it is kept across tasks and can be swapped or cleared while a task runs.
 * cancelTask only passes the request on to the task.
 */
package com.calmenia.mbc.task.catalogLoader;

import com.calmenia.mbc.data.CatalogToDownloadBean;

import java.util.List;

/**
 * Single holder for the task that downloads and installs catalog packages, one after the other
 * (see CatalogLoaderTask). The observer is kept here, so that a screen reopened while the task
 * runs gets its callbacks.
 */
public class CatalogLoader {

    public enum TaskStatus {
        PENDING,
        DOWNLOADING,
        INSTALLING,
        FINISHED
    }

    private static CatalogLoader instance;
    private CatalogLoaderTask task;
    /**
     * Package-private and held by the holder, not the task, so a task started later reports to the
     * same observer until it is cleared.
     */
    Observable observer;

    private CatalogLoader() {
    }

    public static CatalogLoader getInstance() {
        if (instance == null)
            instance = new CatalogLoader();
        return instance;
    }

    /** A running task is left alone. */
    public void startTask(List<CatalogToDownloadBean> catalogs) {
        // A start while a task is unfinished is dropped along with its list of catalogs.
        if (!isInProgress()) {
            task = new CatalogLoaderTask(catalogs);
            task.executeAsync();
        }
    }

    /** The task stops at its next step and reports onCatalogLoaderDone(false). */
    public void cancelTask() {
        if (task != null)
            task.cancel(true);
    }

    public boolean isInProgress() {
        // Reads the task's status field directly; false before any task.
        return task != null && task.status != TaskStatus.FINISHED;
    }

    public TaskStatus getStatus() {
        // PENDING both before any task and while a new task has not yet changed its status.
        return task == null ? TaskStatus.PENDING : task.status;
    }

    /** Progress of the current catalog, 0 to 100. */
    public int getProgress() {
        return task == null ? 0 : task.progress;
    }

    /** The catalog being downloaded or installed, or the last one; null before any task. */
    public CatalogToDownloadBean getCatalog() {
        return task == null ? null : task.catalog;
    }

    public void setObserver(Observable observer) {
        this.observer = observer;
    }

    public void clearObserver() {
        observer = null;
    }

    public interface Observable {
        void onCatalogLoaderStarted();
        void onCatalogLoaderProgress(TaskStatus status, int progress);
        void onCatalogLoaderDone(boolean success);
        void onCatalogLoaderFailed();
    }
}
