package com.calmenia.mbc.task.catalogExportExcel;

// TODO(#10): export one catalog to an .xls file and keep its parameters for the cloud upload that follows.
public class CatalogExportExcel {

    private static CatalogExportExcel instance;

    private CatalogExportExcel() {
    }

    public static CatalogExportExcel getInstance() {
        if (instance == null)
            instance = new CatalogExportExcel();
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

    public String getCatalogReference() {
        return null;
    }

    public String getCatalogName() {
        return null;
    }

    public String getCatalogIcon() {
        return null;
    }

    public String getCatalogNbObject() {
        return null;
    }

    public String getCatalogNbPicture() {
        return null;
    }

    public interface Observable {
        void onCatalogExportExcelDone(boolean success);
    }
}
