package com.calmenia.mbc.task.catalogImportExcel;

// TODO(#10): import a catalog from an .xls file, possibly downloaded from the cloud.
public class CatalogImportExcel {

    private static CatalogImportExcel instance;

    private CatalogImportExcel() {
    }

    public static CatalogImportExcel getInstance() {
        if (instance == null)
            instance = new CatalogImportExcel();
        return instance;
    }

    public boolean isInProgress() {
        return false;
    }

    public void setObserver(Observable observer) {
    }

    public String getExcelFileName() {
        return null;
    }

    public String getInitialCatalogName() {
        return null;
    }

    public String getInitialCatalogSize() {
        return null;
    }

    public interface Observable {
        void onCatalogImportExcelDone(boolean success);
    }
}
