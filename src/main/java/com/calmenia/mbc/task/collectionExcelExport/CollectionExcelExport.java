package com.calmenia.mbc.task.collectionExcelExport;

import java.io.File;

// TODO(#10): write the whole collection of every catalog to an .xls file.
public class CollectionExcelExport {

    private static CollectionExcelExport instance;

    private CollectionExcelExport() {
    }

    public static CollectionExcelExport getInstance() {
        if (instance == null)
            instance = new CollectionExcelExport();
        return instance;
    }

    public void startTask(File file) {
    }

    public boolean isInProgress() {
        return false;
    }

    public void setObserver(Observable observer) {
    }

    public interface Observable {
        void onExcelExportDone(boolean bFinalResult);
    }
}
