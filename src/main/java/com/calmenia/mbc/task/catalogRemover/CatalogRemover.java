/*
 * Keeps at most one catalog-removal task, in a lazily created singleton. startTask creates and
 * runs a CatalogRemoverTask; isInProgress and getCatalogName read that task, and setObserver hands
 * the observer to it.
 */
package com.calmenia.mbc.task.catalogRemover;

/**
 * Single holder of the task that deletes a catalog: its picture folders, then its rows.
 */
public class CatalogRemover {

    public enum TaskStatus {
        PENDING,    // the task exists but its background work has not begun
        RUNNING,
        FINISHED
    }

    private static CatalogRemover instance;

    private CatalogRemoverTask task;

    private CatalogRemover() {
    }

    public static CatalogRemover getInstance() {
        if (instance == null)
            instance = new CatalogRemover();
        return instance;
    }

    /** Starts removing the catalog, unless a removal is running. */
    public void startTask(String catalogName, String catalogReference) {
        // A PENDING task is replaced as well, since its background work has not begun; only
        // RUNNING blocks a new start.
        if (task == null
                || task.getStatus() == TaskStatus.FINISHED
                || task.getStatus() == TaskStatus.PENDING) {
            task = new CatalogRemoverTask(catalogName, catalogReference);
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() == TaskStatus.RUNNING;
    }

    /** The name of the catalog being removed, or last removed. */
    public String getCatalogName() {
        // Empty string before the first startTask.
        return task == null ? "" : task.catalogName;
    }

    public void setObserver(Observable observer) {
        // Does nothing before the first startTask; the observer goes to the current task only, so
        // it must be set again after each new start.
        if (task != null)
            task.setObservable(observer);
    }

    public void clearObserver() {
        setObserver(null);
    }

    public interface Observable {
        void onCatalogRemoverDone(boolean success);

        /** Percent of the catalog's files deleted so far. */
        default void onCatalogRemoverProgress(int progress) {
        }
    }
}
