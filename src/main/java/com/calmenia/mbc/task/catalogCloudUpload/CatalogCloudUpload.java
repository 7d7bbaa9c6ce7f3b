/*
 * Holds at most one active CatalogCloudUploadTask in a lazily created singleton. startTask builds
 * a new task only when the previous one is FINISHED or none exists. The observer is handed to the
 * current task and not kept here, so setObserver must follow startTask, and it must be called
 * again for each new task.
 */
package com.calmenia.mbc.task.catalogCloudUpload;

/**
 * Single holder for the catalog upload task (the Excel file and the pictures' zip, then the
 * registration on the web service); only this class creates CatalogCloudUploadTask instances.
 */
public class CatalogCloudUpload {

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static CatalogCloudUpload instance;
    private CatalogCloudUploadTask task;

    private CatalogCloudUpload() {
    }

    public static CatalogCloudUpload getInstance() {
        if (instance == null)
            instance = new CatalogCloudUpload();
        return instance;
    }

    /** A task that is started and not FINISHED is left alone. */
    public void startTask(String urlUpload, String excelFilename, String zipFilename, String icon, String catalogName,
                          String catalogNbObject, String catalogNbPicture) {
        // A start requested while an upload is running is dropped with its parameters; nothing
        // queues it.
        if (!isInProgress()) {
            task = new CatalogCloudUploadTask(urlUpload, excelFilename, zipFilename, icon, catalogName, catalogNbObject, catalogNbPicture);
            task.executeAsync();
        }
    }

    /** True from startTask until the task is FINISHED. */
    public boolean isInProgress() {
        // Reads the status the task itself keeps; a task that has not yet set RUNNING still counts
        // as in progress.
        return task != null && task.getStatus() != TaskStatus.FINISHED;
    }

    /** Does nothing before the first startTask. */
    public void setObserver(Observable observer) {
        if (task != null)
            task.setObservable(observer);
    }

    public interface Observable {
        void onCatalogCloudUploadDone(boolean success);
    }
}
