/*
 * Holds the single archive task and the table list that defines what gets archived. startTask and
 * startExport both lead into start, which chooses the target file and whether it is kept. start
 * creates a CollectionArchiverTask only when none is running. CollectionArchiverTask reads TABLES
 * to write the XML tables, in the array's order. Observers are attached to the current task only,
 * and getStatus reports PENDING until a task exists.
 */
package com.calmenia.mbc.task.collectionArchiver;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;

import java.io.File;

/**
 * Archives the user's collection into one file and, when asked, shares it with the web service.
 *
 * Archive (a zip):
 * - collection.xml, UTF-8:
 *   <COLLECTION version="1" product="(folder_catalog)" email="(Session.getIdUser())" pseudo="(Session.getPseudoUser())">
 *     <TABLE name="collection_table"><ROW><collection_object_reference>O1</collection_object_reference>...</ROW>...</TABLE>
 *     <TABLE name="note_table">...</TABLE>      every row
 *     <TABLE name="catalog_table">...</TABLE>   the personal rows (catalog_is_catalog_perso "P")
 *     <TABLE name="sublevel_table">...</TABLE>  the personal rows (sublevel_is_sublevel_perso "P")
 *     <TABLE name="object_table">...</TABLE>    the personal rows (object_is_object_perso "P")
 *     <SHARED><OBJECT>...</OBJECT>...</SHARED>
 *   </COLLECTION>
 *   A ROW's children are its table's columns, each named after its column and holding its value
 *   as text; _id and NULL values are left out. SHARED holds one OBJECT per collection row with a
 *   to-buy, to-sell or to-exchange count above 0 whose object is in object_table, with the
 *   children catalog_reference, catalog_name, catalog_icon_filename, sublevel_reference,
 *   sublevel_name, sublevel_icon_filename, object_reference, object_name, object_description,
 *   object_picture_filename, object_picture_filename_2 to _5, object_param_01 to _10,
 *   object_is_object_perso, to_buy_nb_t1 to _t4, to_sold_nb_t1 to _t4, to_exchange_nb_t1 to _t4,
 *   to_buy_price, to_sold_price, note_to_buy, note_to_sold and note_to_exchange (NULLs left out too).
 * - the personal pictures, under their path in the picture folder:
 *   (folder_catalog_perso)/(catalog reference)/(sublevel reference)/(file name).
 *
 * The same file is the user's archive (getArchiveFile(), restored by CollectionImport) and the
 * collection file of an export (startExport, imported by CollectionImport).
 *
 * Share: POST url_share_collection?email=..&pseudo=..&product=(folder_catalog) (URL-encoded
 * values), Content-Type application/zip, the archive as the body; the reply is OK or KO.
 */
public class CollectionArchiver {

    /**
     * Order within one run: PENDING, ARCHIVING, SHARING only when sharing was asked for, then
     * FINISHED.
     */
    public enum TaskStatus {
        PENDING,
        ARCHIVING,
        SHARING,
        FINISHED
    }

    /**
     * The archived tables: name, the column that marks a personal row (only those are archived)
     * or null for all rows, then the columns that identify a row.
     */
    public static final String[][] TABLES = { { "collection_table", null, "collection_object_reference" },
            { "note_table", null, "note_catalog_reference", "note_sublevel_reference", "note_object_reference" },
            { "catalog_table", "catalog_is_catalog_perso", "catalog_reference" }, { "sublevel_table", "sublevel_is_sublevel_perso", "sublevel_reference" },
            { "object_table", "object_is_object_perso", "object_reference" } };

    private static CollectionArchiver instance;
    private CollectionArchiverTask task;

    private CollectionArchiver() {
    }

    public static CollectionArchiver getInstance() {
        if (instance == null)
            instance = new CollectionArchiver();
        return instance;
    }

    /** The user's archive, the one restored by CollectionImport. */
    public static File getArchiveFile() {
        // The task writes a .tmp file beside this path and renames it into place only once the
        // archive is complete.
        return new File(Session.getCurrentPictureFolder() + "/" + Session.getAppContext().getString(R.string.folder_catalog), "collection_archive.zip");
    }

    /**
     * Archives the collection. keepArchive writes it as getArchiveFile(), else it is written to the
     * cache and dropped at the end; share then sends it to the web service.
     */
    public void startTask(boolean keepArchive, boolean share) {
        // The cache file is deleted when the task ends; startTask(false, false) therefore writes
        // and drops the archive, and reports only whether writing worked.
        start(keepArchive ? getArchiveFile() : new File(Session.getAppContext().getCacheDir(), "shared_collection.zip"), keepArchive, share);
    }

    /** Writes the archive to file, a collection file that CollectionImport imports. */
    public void startExport(File file) {
        // An export is kept and is never shared.
        start(file, true, false);
    }

    private void start(File file, boolean keepArchive, boolean share) {
        // A running task is left alone.
        if (task == null || task.getStatus() == TaskStatus.FINISHED || task.getStatus() == TaskStatus.PENDING) {
            task = new CollectionArchiverTask(file, keepArchive, share);
            task.executeAsync();
        }
    }

    public void cancelTask() {
        // The task checks isCancelled between pictures, after writing and after sending, and then
        // returns false.
        if (task != null)
            task.cancel(true);
    }

    public boolean isInProgress() {
        // True exactly when start would refuse a new task.
        return task != null && task.getStatus() != TaskStatus.FINISHED && task.getStatus() != TaskStatus.PENDING;
    }

    public void setObserver(Observable observer) {
        // Does nothing before the first start.
        if (task != null)
            task.setObservable(observer);
    }

    /** PENDING when no task was started. */
    public TaskStatus getStatus() {
        return task == null ? TaskStatus.PENDING : task.getStatus();
    }

    public interface Observable {
        void onCollectionArchiverStarted();
        /**
         * percent runs from 10 to 90 while ARCHIVING and is 90 on entering SHARING.
         */
        void onCollectionArchiverProgress(TaskStatus status, int percent);
        void onCollectionArchiverDone(boolean bFinalResult);
        void onCollectionArchiverFailed();
    }
}
