/*
 * Deletes one catalog in the background. It collects every file and folder under the catalog's two
 * folders and deletes them deepest first, publishing a percent after each one. Then it deletes the
 * catalog's rows from six tables and refreshes Session._CatalogBeans. status moves from PENDING to
 * RUNNING in doInBackground, then to FINISHED in onPostExecute or onCancelled; CatalogRemover
 * reads it to decide whether a new task may start.
 */
package com.calmenia.mbc.task.catalogRemover;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.File;
import java.util.ArrayList;

/*
 *   Task - CatalogRemover
 *
 *   Deletes the catalog's folders under the picture folder (its pictures and the user's), then
 *   its rows in every table, reporting the share of files deleted.
 */
class CatalogRemoverTask extends AsyncTaskExecutor<Void, Integer, Boolean> {

    private CatalogRemover.Observable observer;
    private CatalogRemover.TaskStatus status = CatalogRemover.TaskStatus.PENDING;

    final String catalogName;
    private final String catalogReference;

    CatalogRemoverTask(String catalogName, String catalogReference) {
        this.catalogName = catalogName;
        this.catalogReference = catalogReference;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = CatalogRemover.TaskStatus.FINISHED;
        // Dropping the observer means a cancelled task never calls onCatalogRemoverDone.
        observer = null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (observer != null)
            observer.onCatalogRemoverProgress(values[0]);
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = CatalogRemover.TaskStatus.FINISHED;
        // A null result gives no callback.
        if (observer != null && resultAsyncTask != null) {
            observer.onCatalogRemoverDone(resultAsyncTask);
        }
    }

    CatalogRemover.TaskStatus getStatus() {
        return status;
    }

    void setObservable(CatalogRemover.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = CatalogRemover.TaskStatus.RUNNING;
        try {
            Context context = Session.getAppContext();
            // picture folder/folder_catalog/reference for the catalog's pictures and picture
            // folder/folder_catalog_perso/reference for the user's own.
            File[] folders = { new File(Session.getCurrentPictureFolder() + "/" + context.getString(R.string.folder_catalog), catalogReference),
                    new File(Session.getCurrentPictureFolder() + "/" + context.getString(R.string.folder_catalog_perso), catalogReference) };
            ArrayList<File> files = new ArrayList<>();
            // list adds each folder after its contents, so deleting in list order empties a folder
            // before deleting it.
            for (File folder : folders)
                list(folder, files);
            for (int i = 0; i < files.size(); i++) {
                files.get(i).delete();
                // Integer percent: with 4 entries it gives 25, 50, 75, 100; with none the loop
                // does not run, so nothing is published and nothing divides by zero.
                publishProgress(100 * (i + 1) / files.size());
            }

            SQLiteDatabase db = Session._db.getWritableDatabase();
            String[] reference = { catalogReference };
            // Rows are deleted even if some files stayed; the result reflects only the folders.
            db.delete("catalog_table", "catalog_reference=?", reference);
            db.delete("sublevel_table", "sublevel_catalog_reference=?", reference);
            db.delete("object_table", "object_catalog_reference=?", reference);
            db.delete("collection_table", "collection_catalog_reference=?", reference);
            db.delete("note_table", "note_catalog_reference=?", reference);
            db.delete("downloaded_catalog_table", "downloaded_catalog_reference=?", reference);
            Session._CatalogBeans = CatalogBean.fetchAll();
            // delete() results are not checked along the way: a file that stayed keeps its folder,
            // and that shows here as false.
            return !folders[0].exists() && !folders[1].exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The files under folder, each before the folder that holds it. */
    private static void list(File folder, ArrayList<File> files) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = folder.listFiles();
        if (children != null)
            for (File child : children)
                list(child, files);
        // A missing folder is not added, so a catalog without a personal folder contributes
        // nothing.
        if (folder.exists())
            files.add(folder);
    }
}
