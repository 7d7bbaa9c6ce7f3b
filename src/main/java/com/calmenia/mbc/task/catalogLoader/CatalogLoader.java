package com.calmenia.mbc.task.catalogLoader;

// TODO(#11): download a catalog package and install its pictures and database rows.
public class CatalogLoader {

    public enum TaskStatus {
    }

    private static CatalogLoader instance;

    private CatalogLoader() {
    }

    public static CatalogLoader getInstance() {
        if (instance == null)
            instance = new CatalogLoader();
        return instance;
    }

    public boolean isInProgress() {
        return false;
    }

    public void setObserver(Observable observer) {
    }

    public void clearObserver() {
    }

    public interface Observable {
        void onCatalogLoaderStarted();
        void onCatalogLoaderProgress(TaskStatus status, int progress);
        void onCatalogLoaderDone(boolean success);
        void onCatalogLoaderFailed();
    }
}
