/*
 * doInBackground imports an absolute path directly. Any other name is downloaded into the picture
 * folder with its zip; the pictures are unzipped there, the sheet is imported, and the downloaded
 * sheet is deleted. importCatalog reads the whole sheet into beans and closes the workbook, and
 * only then replaces the database rows in one transaction. A file that fails the checks leaves the
 * database untouched. The observer gets the result once onPostExecute has marked the task
 * FINISHED.
 */
package com.calmenia.mbc.task.catalogImportExcel;

import android.database.sqlite.SQLiteDatabase;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.task.catalogExportExcel.CatalogExportExcel;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * Downloads a published catalog when the name is not an absolute path, then reads the sheet and
 * replaces the catalog of that reference, its sublevels and objects by the file's. A file
 * without the mark and a catalog row is refused and nothing changes.
 */
class CatalogImportExcelTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private CatalogImportExcel.Observable observer;
    private volatile CatalogImportExcel.TaskStatus status = CatalogImportExcel.TaskStatus.PENDING;
    /**
     * Stays at this value for every failure except a failed sheet download, including a file that
     * cannot be opened or is not a catalog.
     */
    private int error = R.string.import_excel_not_a_catalog;

    private final String sExcelFileName;

    CatalogImportExcelTask(String excelFileName) {
        sExcelFileName = excelFileName;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = CatalogImportExcel.TaskStatus.FINISHED;
        if (observer != null)
            observer.onCatalogImportExcelDone(Boolean.TRUE.equals(resultAsyncTask));
    }

    CatalogImportExcel.TaskStatus getStatus() {
        return status;
    }

    void setObservable(CatalogImportExcel.Observable observer) {
        this.observer = observer;
    }

    int getError() {
        return error;
    }

    @Override
    protected Boolean doInBackground() {
        status = CatalogImportExcel.TaskStatus.RUNNING;
        File file = new File(sExcelFileName);
        // A local file is imported as it is and never deleted.
        if (file.isAbsolute())
            return importCatalog(file);
        String folder = Session.getCurrentPictureFolder();
        String zip = CatalogExportExcel.zipFileName(sExcelFileName);
        // Without the sheet nothing can be imported. This is the only failure that reports a
        // download error.
        if (!download(sExcelFileName)) {
            error = R.string.import_excel_download_failed;
            return false;
        }
        // The zip is optional. If it cannot be downloaded, the import still runs, only without
        // pictures.
        if (download(zip)) {
            // Entries are paths relative to the picture folder, as the export wrote them, so this
            // puts the pictures back under their folders; the zip is then removed.
            Utils.unzip(folder + "/" + zip, folder);
            new File(folder, zip).delete();
        }
        file = new File(folder, sExcelFileName);
        boolean done = importCatalog(file);
        // The downloaded sheet is removed whether or not the import succeeded.
        file.delete();
        return done;
    }

    /** Fetches the published file into the picture folder. */
    private static boolean download(String fileName) {
        try {
            // URLEncoder uses form encoding, which turns a space into "+". The replace makes it
            // %20 for a URL path, so "My cat.xls" becomes "My%20cat.xls".
            String url = Session.getAppContext().getString(R.string.url_cloud_catalogs) + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
            return Utils.downloadFileFromWeb(url, fileName, null, 0, 0, 0);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    private boolean importCatalog(File file) {
        Workbook workbook;
        try {
            // An unreadable file returns false with error still set to not_a_catalog.
            workbook = Workbook.getWorkbook(file);
        } catch (BiffException | IOException e) {
            e.printStackTrace();
            return false;
        }
        Sheet sheet = workbook.getSheet(0);
        String[] r = row(sheet, 1);
        // Row 0 must start with MARK, and row 1 must be CATALOG with a non-empty reference. row()
        // fills missing cells with "", so an empty or short sheet fails here instead of throwing.
        if (!CatalogExportExcel.MARK.equals(row(sheet, 0)[0]) || !CatalogExportExcel.CATALOG.equals(r[0]) || r[1].isEmpty()) {
            workbook.close();
            return false;
        }
        CatalogBean catalog = new CatalogBean();
        catalog.reference = r[1];
        catalog.name = r[2];
        catalog.icon_filename = r[3];
        catalog.nb_object = r[4];
        catalog.nb_picture = r[5];
        catalog.nb_picture_perso = r[6];
        catalog.isCatalogPerso = r[7];
        ArrayList<SublevelBean> sublevels = new ArrayList<>();
        ArrayList<ObjectBean> objects = new ArrayList<>();
        Map<String, String> sublevelNames = new HashMap<>();
        // Index of the next param. PARAM rows fill slots in sheet order, and any past the tenth
        // are ignored.
        int param = 0;
        // Rows whose first cell names another kind are skipped, and SUBLEVEL and OBJECT rows may
        // come in any order.
        for (int i = 2; i < sheet.getRows(); i++) {
            r = row(sheet, i);
            if (CatalogExportExcel.PARAM.equals(r[0]) && param < 10) {
                catalog.param_name[param] = r[1];
                catalog.param_unit[param] = r[2];
                catalog.param_type[param] = r[3];
                catalog.param_show[param++] = r[4];
            } else if (CatalogExportExcel.SUBLEVEL.equals(r[0])) {
                sublevels.add(new SublevelBean(r[1], catalog.reference, catalog.name, r[2], r[3], r[4], r[5], r[6], r[7]));
                // Sublevel reference mapped to name, used to fill in each object's sublevel name;
                // with a repeated reference the last row wins.
                sublevelNames.put(r[1], r[2]);
            } else if (CatalogExportExcel.OBJECT.equals(r[0])) {
                ObjectBean o = new ObjectBean();
                o.reference = r[1];
                o.sublevelReference = r[2];
                o.name = r[3];
                o.description = r[4];
                o.isObjectPerso = r[5];
                o.picture_filename = r[6];
                o.picture_filename_2 = r[7];
                o.picture_filename_3 = r[8];
                o.picture_filename_4 = r[9];
                o.picture_filename_5 = r[10];
                o.param_01 = r[11];
                o.param_02 = r[12];
                o.param_03 = r[13];
                o.param_04 = r[14];
                o.param_05 = r[15];
                o.param_06 = r[16];
                o.param_07 = r[17];
                o.param_08 = r[18];
                o.param_09 = r[19];
                o.param_10 = r[20];
                objects.add(o);
            }
        }
        // The workbook is closed before any database work, and every check is already passed by
        // this point.
        workbook.close();
        SQLiteDatabase db = Session._db.getWritableDatabase();
        String[] reference = { catalog.reference };
        // Every row of this reference in the three tables is deleted and then rewritten from the
        // file. If a step throws before setTransactionSuccessful, endTransaction rolls the deletes
        // back.
        db.beginTransaction();
        try {
            db.delete("catalog_table", "catalog_reference=?", reference);
            db.delete("sublevel_table", "sublevel_catalog_reference=?", reference);
            db.delete("object_table", "object_catalog_reference=?", reference);
            catalog.persist();
            for (SublevelBean s : sublevels)
                s.persist();
            for (ObjectBean o : objects) {
                // Objects take the catalog's reference and name from the catalog row. Their
                // sublevel name is null when no SUBLEVEL row has their sublevel reference.
                o.catalogReference = catalog.reference;
                o.catalogName = catalog.name;
                o.sublevelName = sublevelNames.get(o.sublevelReference);
                o.persist();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /** The row's 21 first cells' text, "" past its end. */
    private static String[] row(Sheet sheet, int i) {
        // 21 cells cover the widest row, OBJECT: its kind and 20 fields at indexes 0 to 20. Any
        // further cells are ignored, so the fixed indexes above never go out of bounds.
        String[] values = new String[21];
        // A row past the sheet's end reads as 21 empty strings.
        Cell[] cells = i < sheet.getRows() ? sheet.getRow(i) : new Cell[0];
        for (int c = 0; c < values.length; c++)
            values[c] = c < cells.length ? cells[c].getContents() : "";
        return values;
    }
}
