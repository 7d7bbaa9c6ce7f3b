/*
 * Keeps the single Excel export task, starting one only when none is unfinished, and passes the
 * observer to it.
 */
package com.calmenia.mbc.task.collectionExcelExport;

import java.io.File;

/**
 * Single holder for the export of the collection of every catalog in Session._CatalogBeans to
 * an .xls file.
 */
public class CollectionExcelExport {

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static CollectionExcelExport instance;
    private CollectionExcelExportTask task;

    private CollectionExcelExport() {
    }

    public static CollectionExcelExport getInstance() {
        if (instance == null)
            instance = new CollectionExcelExport();
        return instance;
    }

    public void startTask(File file) {
        // A PENDING task counts as in progress, so a second call before the first task runs is
        // ignored, even with another file.
        if (!isInProgress()) {
            task = new CollectionExcelExportTask(file);
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() != TaskStatus.FINISHED;
    }

    /** Does nothing before the first startTask (ExcelExportActivity sets it on every resume). */
    public void setObserver(Observable observer) {
        if (task != null)
            task.setObservable(observer);
    }

    public interface Observable {
        void onExcelExportDone(boolean bFinalResult);
    }
}
