/*
 * doInBackground loads the catalog, its sublevels and its objects from the database, writes the
 * sheet in the row order the import reads, then zips the pictures. onPostExecute marks the task
 * FINISHED and reports the result to the observer if one was set. A missing catalog, a workbook
 * error or a zip error gives false. A zip error still leaves the .xls file written.
 */
package com.calmenia.mbc.task.catalogExportExcel;

import android.content.Context;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/** Writes the catalog's sheet (see CatalogExportExcel), then the zip of its pictures when it has some. */
class CatalogExportExcelTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private CatalogExportExcel.Observable observer;
    /**
     * volatile so that a status written while the export runs is visible to getStatus called from
     * another thread.
     */
    private volatile CatalogExportExcel.TaskStatus status = CatalogExportExcel.TaskStatus.PENDING;

    private final String sExcelFileName;
    private final String sCatalogReference;

    CatalogExportExcelTask(String excelFileName, String catalogReference) {
        sExcelFileName = excelFileName;
        sCatalogReference = catalogReference;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // FINISHED is set before the callback, so an observer that checks isInProgress from it
        // already sees false and can start another export.
        status = CatalogExportExcel.TaskStatus.FINISHED;
        // Boolean.TRUE.equals counts a null result as a failure.
        if (observer != null)
            observer.onCatalogExportExcelDone(Boolean.TRUE.equals(resultAsyncTask));
    }

    CatalogExportExcel.TaskStatus getStatus() {
        return status;
    }

    void setObservable(CatalogExportExcel.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = CatalogExportExcel.TaskStatus.RUNNING;
        // Only the first catalog with the reference is exported; with none, no file is written.
        ArrayList<CatalogBean> catalogs = CatalogBean.fetchFromCatalogReference(sCatalogReference);
        if (catalogs.isEmpty())
            return false;
        CatalogBean c = catalogs.get(0);
        ArrayList<SublevelBean> sublevels = SublevelBean.fetchFromCatalogReference(sCatalogReference);
        // Ordered by _id, so objects come out in the order they were stored.
        ArrayList<ObjectBean> objects = ObjectBean.CREATOR.fetch(Session._db, "object_catalog_reference=?", new String[] { sCatalogReference }, "_id");
        try {
            // Row 0 holds the mark, row 1 the catalog, rows 2 to 11 the ten params, then the
            // sublevels and the objects. The import requires the first two at exactly those rows.
            WritableWorkbook workbook = Workbook.createWorkbook(new File(sExcelFileName));
            WritableSheet sheet = workbook.createSheet("catalog", 0);
            int row = 0;
            add(sheet, row++, CatalogExportExcel.MARK);
            add(sheet, row++, CatalogExportExcel.CATALOG, c.reference, c.name, c.icon_filename, c.nb_object, c.nb_picture, c.nb_picture_perso, c.isCatalogPerso);
            for (int i = 0; i < 10; i++)
                add(sheet, row++, CatalogExportExcel.PARAM, c.param_name[i], c.param_unit[i], c.param_type[i], c.param_show[i]);
            for (SublevelBean s : sublevels)
                add(sheet, row++, CatalogExportExcel.SUBLEVEL, s.reference, s.name, s.icon_filename, s.nb_object, s.nb_picture, s.nb_picture_perso, s.isSublevelPerso);
            for (ObjectBean o : objects)
                add(sheet, row++, CatalogExportExcel.OBJECT, o.reference, o.sublevelReference, o.name, o.description, o.isObjectPerso,
                        o.picture_filename, o.picture_filename_2, o.picture_filename_3, o.picture_filename_4, o.picture_filename_5,
                        o.param_01, o.param_02, o.param_03, o.param_04, o.param_05, o.param_06, o.param_07, o.param_08, o.param_09, o.param_10);
            workbook.write();
            workbook.close();
            // Runs after the workbook is closed; an IOException here makes the whole export report
            // false.
            zipPictures(c, sublevels, objects);
            return true;
        } catch (IOException | WriteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The column is the argument's position. A null value is written as an empty label, which the
     * import reads back as "".
     */
    private static void add(WritableSheet sheet, int row, String... values) throws WriteException {
        for (int col = 0; col < values.length; col++)
            sheet.addCell(new Label(col, row, values[col] == null ? "" : values[col]));
    }

    /** The icons and the objects' pictures that exist, by their path under the picture folder; no zip when there is none. */
    private void zipPictures(CatalogBean catalog, ArrayList<SublevelBean> sublevels, ArrayList<ObjectBean> objects) throws IOException {
        Context ctx = Session.getAppContext();
        String icons = ctx.getString(R.string.folder_catalog_icons) + "/";
        // Icon and picture paths relative to the picture folder. An object's five pictures are
        // listed under both the regular and the perso folder, and the existence check below keeps
        // whichever is there. LinkedHashSet drops icons and pictures shared by several items.
        Set<String> paths = new LinkedHashSet<>();
        paths.add(icons + catalog.icon_filename);
        for (SublevelBean s : sublevels)
            paths.add(icons + s.icon_filename);
        for (ObjectBean o : objects)
            for (String folder : new String[] { ctx.getString(R.string.folder_catalog), ctx.getString(R.string.folder_catalog_perso) })
                for (String picture : new String[] { o.picture_filename, o.picture_filename_2, o.picture_filename_3, o.picture_filename_4, o.picture_filename_5 })
                    paths.add(folder + "/" + o.catalogReference + "/" + o.sublevelReference + "/" + picture);
        File zip = new File(CatalogExportExcel.zipFileName(sExcelFileName));
        // Removes a zip left by an earlier export, so a catalog with no pictures does not keep
        // stale pictures beside the new sheet.
        zip.delete();
        ZipOutputStream out = null;
        byte[] buffer = new byte[8192];
        for (String path : paths) {
            File file = new File(Session.getCurrentPictureFolder(), path);
            // Paths naming no existing file, such as an empty picture name that yields a folder
            // path, are skipped.
            if (!file.isFile())
                continue;
            // Opened on the first existing file only, which is why no zip exists when there are no
            // pictures.
            if (out == null)
                out = new ZipOutputStream(new FileOutputStream(zip));
            // The entry name is the relative path, so unzipping into the picture folder puts each
            // file back in place.
            out.putNextEntry(new ZipEntry(path));
            try (InputStream in = new FileInputStream(file)) {
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            out.closeEntry();
        }
        if (out != null)
            out.close();
    }
}
