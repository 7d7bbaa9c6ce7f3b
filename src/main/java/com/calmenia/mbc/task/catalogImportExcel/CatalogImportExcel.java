/*
 * Holds at most one import task in a lazily created singleton and keeps the file name, display
 * name and size of the last accepted start for the screens to read. The observer is handed to the
 * current task, so it must be set after startTask. The failure reason is read from the task once
 * it reports.
 */
package com.calmenia.mbc.task.catalogImportExcel;

import com.calmenia.mbc.R;

/**
 * Single holder for the import of a catalog from an .xls file written by CatalogExportExcel:
 * a local file (an absolute path), or one published on the web service (its bare file name),
 * which is downloaded first with its pictures' zip.
 */
public class CatalogImportExcel {

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static CatalogImportExcel instance;
    private CatalogImportExcelTask task;
    /**
     * Set only when startTask accepts a start; a call dropped while an import runs keeps the
     * previous values.
     */
    private String sExcelFileName, sInitialCatalogName, sInitialCatalogSize;

    private CatalogImportExcel() {
    }

    public static CatalogImportExcel getInstance() {
        if (instance == null)
            instance = new CatalogImportExcel();
        return instance;
    }

    /** The name and size (in KB, "" when unknown) are the ones shown while the import runs. */
    public void startTask(String excelFileName, String catalogName, String catalogSize) {
        if (!isInProgress()) {
            sExcelFileName = excelFileName;
            sInitialCatalogName = catalogName;
            sInitialCatalogSize = catalogSize;
            task = new CatalogImportExcelTask(excelFileName);
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        // False before any import and after the task has set FINISHED.
        return task != null && task.getStatus() != TaskStatus.FINISHED;
    }

    /** Does nothing before the first startTask. */
    public void setObserver(Observable observer) {
        if (task != null)
            task.setObservable(observer);
    }

    /** The string resource that tells why the last import failed. */
    public int getError() {
        // Before any import this returns the same resource the task starts with.
        return task == null ? R.string.import_excel_not_a_catalog : task.getError();
    }

    public String getExcelFileName() {
        return sExcelFileName;
    }

    public String getInitialCatalogName() {
        return sInitialCatalogName;
    }

    public String getInitialCatalogSize() {
        return sInitialCatalogSize;
    }

    public interface Observable {
        void onCatalogImportExcelDone(boolean success);
    }
}
