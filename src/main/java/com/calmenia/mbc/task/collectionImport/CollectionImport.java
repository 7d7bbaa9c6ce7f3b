package com.calmenia.mbc.task.collectionImport;

// TODO(#12): import a collection file, or restore an archive when isRestore().
public class CollectionImport {

    public enum TaskStatus {
    }

    private static CollectionImport instance;

    private CollectionImport() {
    }

    public static CollectionImport getInstance() {
        if (instance == null)
            instance = new CollectionImport();
        return instance;
    }

    public boolean isInProgress() {
        return false;
    }

    public boolean isRestore() {
        return false;
    }

    public void setObserver(Observable observer) {
    }

    public void clearObserver() {
    }

    public interface Observable {
        void onCollectionImportStarted();
        void onCollectionImportProgress(TaskStatus status, int progress);
        void onCollectionImportFailed();
        void onCollectionImportDone(boolean success);
    }
}
