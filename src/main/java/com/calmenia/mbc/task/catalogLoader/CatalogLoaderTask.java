/*
 * Downloads, unpacks and installs a list of catalog packages one after another on a background
 * thread, and reports progress to CatalogLoader's observer. doInBackground walks a private copy of
 * the list and sets the volatile catalog field to the current entry. For each entry it downloads
 * the zip, unzips it into the picture folder, then calls install, which rebuilds that catalog's
 * rows in a single transaction. onProgressUpdate keeps status and progress and fires the started
 * callback on the first update. onPostExecute and onCancelled both call finish, which refreshes
 * Session._CatalogBeans, before they notify the observer.
 */
package com.calmenia.mbc.task.catalogLoader;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.CatalogToDownloadBean;
import com.calmenia.mbc.data.DownloadedCatalogBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Installs each catalog in turn. Its package, catalogsUrl/folder_catalog/package_filename, is a zip
 * laid out as the picture folder: folder_catalog/reference/sublevel reference/pictures,
 * folder_catalog_icons/icons, and at its root the data file bd_filemane. That file holds one
 * element per row, <catalog/>, <sublevel/> or <object/>, whose attributes are the columns of
 * catalog_table, sublevel_table or object_table. The rows replace those of the same catalog, and
 * the package is recorded in downloaded_catalog_table, in one transaction. Stops at the first
 * catalog that fails.
 */
class CatalogLoaderTask extends AsyncTaskExecutor<Void, Integer, Boolean> {

    /**
     * Element names that become rows; each one maps to its table by appending "_table", so <object
     * .../> is inserted into object_table, and any other element, the document root included, is
     * skipped.
     */
    private static final List<String> ROWS = Arrays.asList("catalog", "sublevel", "object");

    private final List<CatalogToDownloadBean> catalogs;
    /**
     * Written on the background thread at the start of each catalog; volatile so that a read from
     * another thread sees the latest one.
     */
    volatile CatalogToDownloadBean catalog;
    /**
     * PENDING until the first progress update, which is how onProgressUpdate tells that loading
     * has started; finish sets it to FINISHED.
     */
    CatalogLoader.TaskStatus status = CatalogLoader.TaskStatus.PENDING;
    int progress;

    CatalogLoaderTask(List<CatalogToDownloadBean> catalogs) {
        // Copied so that later changes to the caller's list cannot alter the running loop.
        this.catalogs = new ArrayList<>(catalogs);
    }

    @Override
    protected Boolean doInBackground() {
        Context context = Session.getAppContext();
        // Base address of the packages; each package_filename is appended to it for the download.
        String url = context.getString(R.string.catalogsUrl) + "/" + context.getString(R.string.folder_catalog) + "/";
        String folder = Session.getCurrentPictureFolder();
        for (CatalogToDownloadBean c : catalogs) {
            catalog = c;
            // Reports DOWNLOADING at 0 before the transfer, which on the first catalog also
            // triggers onCatalogLoaderStarted.
            publish(CatalogLoader.TaskStatus.DOWNLOADING.ordinal(), 0, 0, 0);
            File zip = new File(folder, c.package_filename);
            File data = new File(folder, c.bd_filemane);
            // Each && step runs only if the previous one succeeded, so a failed download or a
            // cancel skips the unzip and leaves done false.
            boolean done = Utils.downloadFileFromWeb(url + c.package_filename, c.package_filename, this,
                    CatalogLoader.TaskStatus.DOWNLOADING.ordinal(), 0, 90)
                    && !isCancelled() && Utils.unzip(zip.getPath(), folder);
            // The zip and the data file are deleted whatever the outcome, so a failed catalog
            // leaves neither behind.
            zip.delete();
            if (done) {
                publish(CatalogLoader.TaskStatus.INSTALLING.ordinal(), 90, 0, 0);
                done = install(c, data);
            }
            data.delete();
            // Stops at the first failure; catalogs already installed stay, because each install
            // committed its own transaction.
            if (!done)
                return false;
        }
        return true;
    }

    private static boolean install(CatalogToDownloadBean c, File data) {
        // Either every delete and insert for c commits, or none does: endTransaction in the
        // finally rolls back unless setTransactionSuccessful was reached, and any IO, parse or SQL
        // error returns false.
        SQLiteDatabase db = Session._db.getWritableDatabase();
        db.beginTransaction();
        try (InputStream in = new FileInputStream(data)) {
            String[] reference = { c.reference };
            // Old rows of this reference, its download record included, are cleared first, so
            // reinstalling the same catalog does not duplicate rows.
            db.delete("object_table", "object_catalog_reference=?", reference);
            db.delete("sublevel_table", "sublevel_catalog_reference=?", reference);
            db.delete("catalog_table", "catalog_reference=?", reference);
            db.delete("downloaded_catalog_table", "downloaded_catalog_reference=?", reference);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Only a START_TAG of a row element produces an insert; for example <object
            // object_reference="O1" object_name="X"/> inserts one object_table row with those two
            // columns.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !ROWS.contains(parser.getName()))
                    continue;
                ContentValues values = new ContentValues();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // Column names go into the SQL text: only plain names are taken
                    if (!parser.getAttributeName(i).matches("\\w+"))
                        throw new XmlPullParserException("Bad column " + parser.getAttributeName(i));
                    values.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                // insertOrThrow raises SQLException on an unknown column or a constraint failure,
                // which aborts the whole install instead of skipping the row.
                db.insertOrThrow(parser.getName() + "_table", null, values);
            }
            DownloadedCatalogBean downloaded = new DownloadedCatalogBean();
            downloaded.reference = c.reference;
            downloaded.package_name = c.name;
            downloaded.package_filename = c.package_filename;
            downloaded.package_version = c.package_version;
            downloaded.persist();
            // Reached only after every row and the download record were written.
            db.setTransactionSuccessful();
            return true;
        } catch (IOException | XmlPullParserException | SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void publish(int step, int position, int stepTotal, int filePosition) {
        publishProgress(step, position);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // True only for the first update after PENDING.
        boolean started = status == CatalogLoader.TaskStatus.PENDING;
        // values[0] is a CatalogLoader.TaskStatus ordinal turned back into the constant, so it
        // must be a valid ordinal.
        status = CatalogLoader.TaskStatus.values()[values[0]];
        progress = values[1];
        // Looked up on every update, so an observer attached mid-run gets the updates that follow;
        // with none, status and progress are still kept.
        CatalogLoader.Observable observer = CatalogLoader.getInstance().observer;
        if (observer != null) {
            if (started)
                observer.onCatalogLoaderStarted();
            observer.onCatalogLoaderProgress(status, progress);
        }
    }

    @Override
    protected void onPostExecute() {
        // finish runs first, so the observer already sees the refreshed Session._CatalogBeans and
        // the FINISHED status.
        finish();
        CatalogLoader.Observable observer = CatalogLoader.getInstance().observer;
        if (observer != null) {
            // A null result counts as failure.
            if (Boolean.TRUE.equals(resultAsyncTask))
                observer.onCatalogLoaderDone(true);
            else
                observer.onCatalogLoaderFailed();
        }
    }

    @Override
    protected void onCancelled() {
        finish();
        CatalogLoader.Observable observer = CatalogLoader.getInstance().observer;
        // A cancel is reported as done(false), not as onCatalogLoaderFailed.
        if (observer != null)
            observer.onCatalogLoaderDone(false);
    }

    /** The catalogs installed so far show in the lists. */
    private void finish() {
        // Set whether the run succeeded, failed or was cancelled.
        status = CatalogLoader.TaskStatus.FINISHED;
        Session._CatalogBeans = CatalogBean.fetchAll();
    }
}
