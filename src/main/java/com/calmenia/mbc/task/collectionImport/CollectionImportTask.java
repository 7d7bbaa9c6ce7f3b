/*
 * Opens the zip at filePath, parses its collection.xml into rows of the tables in
 * CollectionArchiver.TABLES, stores them in one transaction, and then extracts the remaining
 * entries under the current picture folder. In restore mode it first deletes each table's "P"
 * rows, or every row when the table has no marker column, and it removes the personal picture
 * folder before extracting. Progress reaches the observer as -1 at the start, then up to 80 while
 * storing. onPostExecute reports the result and onCancelled drops the observer.
 */
package com.calmenia.mbc.task.collectionImport;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.task.collectionArchiver.CollectionArchiver;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads an archive of CollectionArchiver into the database and the picture folder. */
class CollectionImportTask extends AsyncTaskExecutor<Void, Integer, Boolean> {

    private final String filePath;
    private final boolean restore;
    private CollectionImport.Observable observer;
    private volatile CollectionImport.TaskStatus status = CollectionImport.TaskStatus.PENDING;

    CollectionImportTask(String filePath, boolean restore) {
        this.filePath = filePath;
        this.restore = restore;
    }

    CollectionImport.TaskStatus getStatus() {
        return status;
    }

    boolean isRestore() {
        return restore;
    }

    void setObservable(CollectionImport.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = CollectionImport.TaskStatus.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = CollectionImport.TaskStatus.FINISHED;
        if (observer != null && resultAsyncTask != null)
            observer.onCollectionImportDone(resultAsyncTask);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // -1 is the start, published once the task runs.
        if (observer == null)
            return;
        if (progress[0] < 0)
            observer.onCollectionImportStarted();
        else
            observer.onCollectionImportProgress(status, progress[0]);
    }

    @Override
    protected Boolean doInBackground() {
        status = CollectionImport.TaskStatus.RUNNING;
        publishProgress(-1);
        // try-with-resources closes the zip on every exit, including the early false.
        try (ZipFile zip = new ZipFile(filePath)) {
            ZipEntry entry = zip.getEntry("collection.xml");
            // An archive without collection.xml is refused before the database or any picture
            // changes.
            if (entry == null)
                return false;
            SQLiteDatabase db = Session._db.getWritableDatabase();
            // The whole file is read before the database changes, so a bad file changes nothing.
            List<Object[]> rows;
            try (InputStream in = zip.getInputStream(entry)) {
                rows = read(db, in);
            }
            // If store throws, endTransaction runs without setTransactionSuccessful, so the
            // restore deletes and all stored rows are rolled back together.
            db.beginTransaction();
            try {
                // table[0] is the table name. table[1] is the column whose "P" value marks the
                // user's rows, or null, and null deletes the whole table.
                if (restore)
                    for (String[] table : CollectionArchiver.TABLES)
                        db.delete(table[0], table[1] == null ? null : table[1] + "=?", table[1] == null ? null : new String[] { "P" });
                for (int i = 0; i < rows.size(); i++) {
                    store(db, (String[]) rows.get(i)[0], (ContentValues) rows.get(i)[1]);
                    // Integer division keeps progress between 0 and 80. For example, with 200 rows
                    // the first row reports 80*1/200 = 0 and the last reports 80.
                    publishProgress(80 * (i + 1) / rows.size());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Pictures are handled only after the commit, so a failure while extracting returns
            // false even though the rows are already stored.
            File root = new File(Session.getCurrentPictureFolder());
            if (restore)
                deleteTree(new File(root, Session.getAppContext().getString(R.string.folder_catalog_perso)));
            extractPictures(zip, root);
            return true;
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The ROWs of the known tables, as {table definition, values}; unknown columns are skipped. */
    private static List<Object[]> read(SQLiteDatabase db, InputStream in) throws IOException, XmlPullParserException {
        HashMap<String, String[]> tables = new HashMap<>();
        HashMap<String, List<String>> columns = new HashMap<>();
        for (String[] table : CollectionArchiver.TABLES) {
            tables.put(table[0], table);
            // The where clause "0" matches no row, so the query returns only the column names,
            // which decide which XML elements are kept.
            try (Cursor cursor = db.query(table[0], null, "0", null, null, null, null)) {
                columns.put(table[0], Arrays.asList(cursor.getColumnNames()));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        String[] table = null;
        ContentValues row = null;
        // table is non-null inside a known TABLE and row is non-null inside a ROW. A ROW of an
        // unknown table stays null and its columns are ignored.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (name.equals("TABLE")) {
                    table = tables.get(parser.getAttributeValue(null, "name"));
                } else if (name.equals("ROW") && table != null) {
                    row = new ContentValues();
                } else if (row != null) {
                    // nextText advances to the column's END_TAG, so the END_TAG branch then sees a
                    // column name, which matches neither TABLE nor ROW.
                    String value = parser.nextText();
                    // _id is never copied, so the database keeps or assigns its own key.
                    if (!name.equals("_id") && columns.get(table[0]).contains(name))
                        row.put(name, value);
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (name.equals("TABLE")) {
                    table = null;
                } else if (name.equals("ROW") && row != null) {
                    // Each row is paired with the definition of the table it was read in, which
                    // store needs for its identifying columns.
                    rows.add(new Object[] { table, row });
                    row = null;
                }
            }
        }
        return rows;
    }

    /** Replaces the rows with the same identifying columns, or inserts the row when there are none. */
    private static void store(SQLiteDatabase db, String[] table, ContentValues values) {
        // Entries from table[2] on are the identifying columns; starting with "1" lets each one be
        // appended with AND. For a definition {t, m, a, b} the clause reads "1 AND ifnull(a,'')=?
        // AND ifnull(b,'')=?", and a missing value is matched as "".
        StringBuilder where = new StringBuilder("1");
        String[] args = new String[table.length - 2];
        for (int i = 2; i < table.length; i++) {
            where.append(" AND ifnull(").append(table[i]).append(",'')=?");
            String value = values.getAsString(table[i]);
            args[i - 2] = value == null ? "" : value;
        }
        // update returns the number of matching rows it changed, so every matching row is
        // overwritten. A zero result inserts the values as a new row.
        if (db.update(table[0], values, where.toString(), args) == 0)
            db.insert(table[0], null, values);
    }

    /** Writes every other entry under the root, at its path; entries leading out of it are skipped. */
    private static void extractPictures(ZipFile zip, File root) throws IOException {
        // The trailing separator keeps a sibling folder whose name starts with the root's name
        // from passing the startsWith test.
        String rootPath = root.getCanonicalPath() + File.separator;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            File file = new File(root, entry.getName());
            if (entry.isDirectory() || entry.getName().equals("collection.xml") || !file.getCanonicalPath().startsWith(rootPath))
                continue;
            // Missing folders on the path are created, and an existing file at that path is
            // overwritten by FileOutputStream.
            file.getParentFile().mkdirs();
            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; )
                    out.write(buffer, 0, read);
            }
        }
    }

    private static void deleteTree(File file) {
        // Children are deleted first because File.delete cannot remove a folder that still holds
        // files. listFiles is null for a plain file or a missing path.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }
}
