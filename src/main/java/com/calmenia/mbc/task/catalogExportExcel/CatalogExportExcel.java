/*
 * Holds at most one export task in a lazily created singleton and keeps the parameters of the last
 * accepted start. The task receives only the file name and catalog reference; the name, icon and
 * counts are stored here for the getters. A start made while an export runs changes nothing. The
 * observer is handed to the current task, so it must be set after startTask.
 */
package com.calmenia.mbc.task.catalogExportExcel;

/**
 * Single holder for the export of one catalog to an .xls file, with its pictures in a zip beside
 * it. It keeps the parameters of its last export, which the cloud upload that follows reads.
 *
 * The file's one sheet: a first cell MARK, then one row per item, its kind in the first column:
 * CATALOG reference, name, icon, nb_object, nb_picture, nb_picture_perso, is_perso;
 * ten PARAM rows name, unit, type, show;
 * SUBLEVEL reference, name, icon, nb_object, nb_picture, nb_picture_perso, is_perso;
 * OBJECT reference, sublevel reference, name, description, is_perso, pictures 1 to 5, params 1 to 10.
 * The zip holds the pictures by their path under the picture folder.
 */
public class CatalogExportExcel {

    /**
     * The import checks for MARK in the first cell of row 0 and for CATALOG in row 1. The other
     * constants are the values written in the first column of each row.
     */
    public static final String MARK = "MBC_CATALOG", CATALOG = "CATALOG", PARAM = "PARAM", SUBLEVEL = "SUBLEVEL", OBJECT = "OBJECT";

    public enum TaskStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static CatalogExportExcel instance;
    private CatalogExportExcelTask task;
    /**
     * Set only when startTask accepts a start, so a call dropped because an export runs leaves the
     * previous values. They are null before the first export.
     */
    private String sExcelFileName, sCatalogReference, sCatalogName, sCatalogIcon, sCatalogNbObject, sCatalogNbPicture;

    private CatalogExportExcel() {
    }

    public static CatalogExportExcel getInstance() {
        if (instance == null)
            instance = new CatalogExportExcel();
        return instance;
    }

    /** "a/b.xls" gives "a/b.zip". */
    public static String zipFileName(String excelFileName) {
        // The anchored, case-sensitive pattern removes only a trailing ".xls", so "a/b.XLS" gives
        // "a/b.XLS.zip" and "a/b" gives "a/b.zip".
        return excelFileName.replaceFirst("\\.xls$", "") + ".zip";
    }

    public void startTask(String excelFileName, String catalogReference, String catalogName, String catalogIcon,
                          String catalogNbObject, String catalogNbPicture) {
        if (!isInProgress()) {
            sExcelFileName = excelFileName;
            sCatalogReference = catalogReference;
            sCatalogName = catalogName;
            sCatalogIcon = catalogIcon;
            sCatalogNbObject = catalogNbObject;
            sCatalogNbPicture = catalogNbPicture;
            task = new CatalogExportExcelTask(excelFileName, catalogReference);
            task.executeAsync();
        }
    }

    public boolean isInProgress() {
        // False before any export and after the task has set FINISHED.
        return task != null && task.getStatus() != TaskStatus.FINISHED;
    }

    /** Does nothing before the first startTask. */
    public void setObserver(Observable observer) {
        if (task != null)
            task.setObservable(observer);
    }

    public String getExcelFileName() {
        return sExcelFileName;
    }

    public String getCatalogReference() {
        return sCatalogReference;
    }

    public String getCatalogName() {
        return sCatalogName;
    }

    public String getCatalogIcon() {
        return sCatalogIcon;
    }

    public String getCatalogNbObject() {
        return sCatalogNbObject;
    }

    public String getCatalogNbPicture() {
        return sCatalogNbPicture;
    }

    public interface Observable {
        void onCatalogExportExcelDone(boolean success);
    }
}
