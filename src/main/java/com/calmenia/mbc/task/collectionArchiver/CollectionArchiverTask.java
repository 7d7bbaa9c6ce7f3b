/*
 * Builds the collection zip on a background thread and, when asked, POSTs it. doInBackground
 * writes to a temporary file, swaps it into place, then sends it. Progress goes -1 at start, 10
 * after the XML, up to 90 across the pictures, and 90 when sharing starts. status is volatile
 * because doInBackground sets it while onProgressUpdate reads it. The finally block removes the
 * temporary file and, unless keepArchive is set, the archive itself.
 */
package com.calmenia.mbc.task.collectionArchiver;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.calmenia.mbc.task.AsyncTaskExecutor;

/** Writes the archive described in CollectionArchiver, then sends it when asked. */
class CollectionArchiverTask extends AsyncTaskExecutor<Void, Integer, Boolean> {

    /**
     * The sum of the twelve count columns; it serves both as the WHERE sum and, once '+' becomes
     * ',', as the list of those twelve columns.
     */
    private static final String COUNTS = "to_buy_nb_t1+to_buy_nb_t2+to_buy_nb_t3+to_buy_nb_t4+to_sold_nb_t1+to_sold_nb_t2+to_sold_nb_t3+to_sold_nb_t4"
            + "+to_exchange_nb_t1+to_exchange_nb_t2+to_exchange_nb_t3+to_exchange_nb_t4";

    private final File file;
    private final boolean keepArchive;
    private final boolean share;
    private CollectionArchiver.Observable observer;
    private volatile CollectionArchiver.TaskStatus status = CollectionArchiver.TaskStatus.PENDING;

    CollectionArchiverTask(File file, boolean keepArchive, boolean share) {
        this.file = file;
        this.keepArchive = keepArchive;
        this.share = share;
    }

    CollectionArchiver.TaskStatus getStatus() {
        return status;
    }

    void setObservable(CollectionArchiver.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected void onCancelled() {
        // FINISHED lets CollectionArchiver start a new task; clearing the observer suppresses the
        // done callback.
        super.onCancelled();
        status = CollectionArchiver.TaskStatus.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = CollectionArchiver.TaskStatus.FINISHED;
        // A null result gives no callback.
        if (observer != null && resultAsyncTask != null)
            observer.onCollectionArchiverDone(resultAsyncTask);
    }

    @Override
    protected void onProgressUpdate(Integer... percent) {
        // -1 is the start, published once the task runs.
        if (observer == null)
            return;
        if (percent[0] < 0)
            observer.onCollectionArchiverStarted();
        else
            observer.onCollectionArchiverProgress(status, percent[0]);
    }

    @Override
    protected Boolean doInBackground() {
        status = CollectionArchiver.TaskStatus.ARCHIVING;
        // Published before any work, so the observer gets onCollectionArchiverStarted first.
        publishProgress(-1);
        // The archive is written beside its place and replaces the previous one once complete.
        File temp = new File(file.getPath() + ".tmp");
        try {
            // Each step runs only if the previous one succeeded; a failed write touches only the
            // temp file, so the existing archive stays as it was.
            boolean done = write(temp) && !isCancelled() && (!file.exists() || file.delete()) && temp.renameTo(file);
            if (done && share) {
                status = CollectionArchiver.TaskStatus.SHARING;
                // 90 marks the switch to sharing.
                publishProgress(90);
                // A send that already succeeded still reports false if the task was cancelled
                // meanwhile.
                done = send() && !isCancelled();
            }
            return done;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            // After a successful rename the temp path no longer exists, so this deletes nothing.
            temp.delete();
            // Runs after send, which has already read the file.
            if (!keepArchive)
                file.delete();
        }
    }

    private boolean write(File zipFile) throws IOException {
        File parent = zipFile.getParentFile();
        // Creates the archive's folder when it does not exist yet.
        if (parent != null)
            parent.mkdirs();
        String root = Session.getCurrentPictureFolder();
        ArrayList<File> pictures = new ArrayList<>();
        // Pictures are listed before the zip opens; all their paths start with root and a
        // separator.
        listFiles(new File(root, Session.getAppContext().getString(R.string.folder_catalog_perso)), pictures);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip.putNextEntry(new ZipEntry("collection.xml"));
            writeXml(zip);
            zip.closeEntry();
            publishProgress(10);
            for (int i = 0; i < pictures.size(); i++) {
                if (isCancelled())
                    return false;
                File picture = pictures.get(i);
                // The entry name is the path relative to root with '/' separators, for example
                // root /sd/pics and file /sd/pics/perso/C1/S1/a.jpg give perso/C1/S1/a.jpg.
                zip.putNextEntry(new ZipEntry(picture.getPath().substring(root.length() + 1).replace(File.separatorChar, '/')));
                try (InputStream in = new FileInputStream(picture)) {
                    copy(in, zip);
                }
                zip.closeEntry();
                // With 4 pictures this gives 30, 50, 70, 90; with none the loop is skipped and
                // progress stays at 10, with no division.
                publishProgress(10 + 80 * (i + 1) / pictures.size());
            }
        }
        return true;
    }

    private static void listFiles(File folder, ArrayList<File> files) {
        // Only files are collected, so empty folders do not appear in the zip.
        File[] children = folder.listFiles();
        if (children != null)
            for (File child : children)
                if (child.isDirectory())
                    listFiles(child, files);
                else
                    files.add(child);
    }

    private void writeXml(OutputStream out) throws IOException {
        SQLiteDatabase db = Session._db.getReadableDatabase();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.startTag(null, "COLLECTION");
        xml.attribute(null, "version", "1");
        xml.attribute(null, "product", Session.getAppContext().getString(R.string.folder_catalog));
        xml.attribute(null, "email", Session.getIdUser());
        xml.attribute(null, "pseudo", Session.getPseudoUser());
        for (String[] table : CollectionArchiver.TABLES) {
            xml.startTag(null, "TABLE");
            xml.attribute(null, "name", table[0]);
            // A table with a filter column gets "column=?" bound to "P"; rows are ordered by _id,
            // and writeRows closes the cursor.
            writeRows(xml, "ROW", db.query(table[0], null, table[1] == null ? null : table[1] + "=?",
                    table[1] == null ? null : new String[] { "P" }, null, null, "_id"));
            xml.endTag(null, "TABLE");
        }
        // The aliases give the OBJECT children the names listed in CollectionArchiver; each
        // subquery's LIMIT 1 keeps one icon or note when several rows match.
        StringBuilder columns = new StringBuilder("o.object_catalog_reference AS catalog_reference,o.object_catalog_name AS catalog_name,"
                + "(SELECT catalog_icon_filename FROM catalog_table WHERE catalog_reference=o.object_catalog_reference LIMIT 1) AS catalog_icon_filename,"
                + "o.object_sublevel_reference AS sublevel_reference,o.object_sublevel_name AS sublevel_name,"
                + "(SELECT sublevel_icon_filename FROM sublevel_table WHERE sublevel_reference=o.object_sublevel_reference LIMIT 1) AS sublevel_icon_filename,"
                + "o.object_reference,o.object_name,o.object_description,o.object_picture_filename");
        for (int i = 2; i <= 5; i++)
            columns.append(",o.object_picture_filename_").append(i);
        for (int i = 1; i <= 10; i++)
            columns.append(String.format(java.util.Locale.ROOT, ",o.object_param_%02d", i));
        // COUNTS with commas adds the twelve count columns themselves.
        columns.append(",o.object_is_object_perso,").append(COUNTS.replace('+', ',')).append(",c.to_buy_price,c.to_sold_price");
        for (String list : new String[] { "to_buy", "to_sold", "to_exchange" })
            columns.append(",(SELECT note_description_").append(list).append(" FROM note_table WHERE note_object_reference=c.collection_object_reference LIMIT 1) AS note_").append(list);
        xml.startTag(null, "SHARED");
        // The JOIN drops collection rows whose object is not in object_table; GROUP BY c._id
        // yields one OBJECT per collection row even when the reference matches several object
        // rows.
        writeRows(xml, "OBJECT", db.rawQuery("SELECT " + columns + " FROM collection_table c JOIN object_table o ON o.object_reference=c.collection_object_reference"
                + " WHERE (" + COUNTS + ")>0 GROUP BY c._id ORDER BY c._id", null));
        xml.endTag(null, "SHARED");
        xml.endTag(null, "COLLECTION");
        xml.endDocument();
        xml.flush();
    }

    /** One element per row; a child per column named after it, but for _id and NULL values. */
    private static void writeRows(XmlSerializer xml, String element, Cursor cursor) throws IOException {
        try {
            // A new cursor sits before the first row, so moveToNext visits every row, and visits
            // none on an empty result.
            while (cursor.moveToNext()) {
                xml.startTag(null, element);
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    if (column.equals("_id") || cursor.isNull(i))
                        continue;
                    // getString turns numeric values into text.
                    xml.startTag(null, column).text(cursor.getString(i)).endTag(null, column);
                }
                xml.endTag(null, element);
            }
        } finally {
            // Closed even when the serializer throws.
            cursor.close();
        }
    }

    /** POSTs the archive to url_share_collection; true when the reply is OK. */
    private boolean send() throws IOException {
        String url = Session.getAppContext().getString(R.string.url_share_collection) + "?email=" + encode(Session.getIdUser())
                + "&pseudo=" + encode(Session.getPseudoUser()) + "&product=" + encode(Session.getAppContext().getString(R.string.folder_catalog));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            // Sends a Content-Length and streams the body without buffering it; the body must be
            // exactly file.length() bytes, which copy writes in full.
            connection.setFixedLengthStreamingMode(file.length());
            try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
            try (Scanner reply = new Scanner(connection.getInputStream(), StandardCharsets.UTF_8.name())) {
                // OK only if the first whitespace-separated token is exactly "OK"; an empty reply
                // gives false, and an HTTP error status makes getInputStream throw an IOException,
                // which doInBackground turns into false.
                return reply.hasNext() && reply.next().equals("OK");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        // UTF-8 form encoding: a space becomes "+" and "@" becomes "%40".
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies until read returns -1, writing only the bytes read each time.
        for (int read; (read = in.read(buffer)) != -1; )
            out.write(buffer, 0, read);
    }
}
