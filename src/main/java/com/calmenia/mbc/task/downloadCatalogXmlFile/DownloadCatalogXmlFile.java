/*
 * Holds the single catalog-list download task, created lazily by getInstance. startTask begins a
 * new task only once the previous one has set finished, which happens in its onPostExecute.
 * setObserver writes the package-private field of the current task directly, so a task has to
 * exist.
 */
package com.calmenia.mbc.task.downloadCatalogXmlFile;

/**
 * Single holder for the task that downloads the list of catalogs the server offers and parses it
 * into Session._allCatalogsToDownload (see DownloadCatalogXmlFileTask for the format).
 */
public class DownloadCatalogXmlFile {

    private DownloadCatalogXmlFileTask task;
    private static DownloadCatalogXmlFile instance;

    private DownloadCatalogXmlFile() {
    }

    public static DownloadCatalogXmlFile getInstance() {
        if (instance == null)
            instance = new DownloadCatalogXmlFile();
        return instance;
    }

    /** A running task is left alone. */
    public void startTask(String url) {
        if (!isInProgress()) {
            task = new DownloadCatalogXmlFileTask(url);
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        // finished becomes true only in onPostExecute, so a task that is created but still waiting
        // already counts as in progress.
        return task != null && !task.finished;
    }

    /** Needs startTask first; the observer is the current task's. */
    public void setObserver(Observable observer) {
        task.observer = observer;
    }

    public interface Observable {
        void onDownloadCatalogXmlFileDone(boolean success);
    }
}
