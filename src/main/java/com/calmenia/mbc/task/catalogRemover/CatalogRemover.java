package com.calmenia.mbc.task.catalogRemover;

// TODO(#7): delete a catalog's pictures and database rows in the background.
public class CatalogRemover {

    private static CatalogRemover instance;

    private CatalogRemover() {
    }

    public static CatalogRemover getInstance() {
        if (instance == null)
            instance = new CatalogRemover();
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
        void onCatalogRemoverDone(boolean success);
    }
}
