package com.calmenia.mbc.task.catalogCloudUpload;

// TODO(#10): hold the single CatalogCloudUploadTask: start it, tell whether it runs and pass its observer on.
public class CatalogCloudUpload {

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static CatalogCloudUpload instance;

    private CatalogCloudUpload() {
    }

    public static CatalogCloudUpload getInstance() {
        if (instance == null)
            instance = new CatalogCloudUpload();
        return instance;
    }

    public void startTask(String urlUpload, String excelFilename, String zipFilename, String icon, String catalogName,
                          String catalogNbObject, String catalogNbPicture) {
    }

    public boolean isInProgress() {
        return false;
    }

    public void setObserver(Observable observer) {
    }

    public interface Observable {
        void onCatalogCloudUploadDone(boolean success);
    }
}
