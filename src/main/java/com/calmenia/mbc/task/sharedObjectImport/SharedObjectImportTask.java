/*
 * Downloads an XML list of shared objects over HTTPS for the current user and collection, saves it
 * to a file in the current picture folder, parses that file with a pull parser and then deletes
 * it. Parsing is recursive descent: readCatalogs dispatches to one reader per mode, each CATALOG
 * becomes one SharedCatalog in Session._SharedCatalogs, built from SUBLEVEL and WHO readers below
 * it. Child readers pass their text back through instance fields that the parent reads once the
 * child returns. Status goes PENDING, RUNNING in doInBackground, then FINISHED on post-execute or
 * cancellation; the observer only hears of the result if it is attached before then.
 */
package com.calmenia.mbc.task.sharedObjectImport;

import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.SharedCatalog;
import com.calmenia.mbc.data.SharedEmail;
import com.calmenia.mbc.data.SharedSublevel;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
*   Task - SharedObjectImport
*
*   This async task fetches the XML list of
*   the shared objects of the current collection
*   and parses it
*
*/

class SharedObjectImportTask extends AsyncTaskExecutor<Void, Void, Boolean> {

   /** Object which allows to send messages to the outside world.
    * This object is a standard way of establishing communication
    * between the task and an application.
    *
    * Note, there is a data/time gap between the finishing of
    * this task and the moment when the observer is attached to
    * it. In this case the messages are lost. */
    private SharedObjectImport.Observable observer;

    /**
     * Read from outside through getStatus; it becomes FINISHED on both completion and
     * cancellation, so callers cannot tell these two apart from the status alone.
     */
    private SharedObjectImport.TaskStatus status = SharedObjectImport.TaskStatus.PENDING;

    /**
     * Parse state shared between nested read calls: a child element sets one of these and its
     * parent reads it after the child returns. They are never reset, so an element lacking that
     * child keeps the value last read from an earlier element.
     */
    private String sParseCatalogName    = "";
    private String sParseSublevelName   = "";
    private String sParseObject         = "";
    private String sParseObjectWho      = "";
    private String sParseEmailWho       = "";

    /**
     * A null namespace makes every require call match on the tag name only, which fits the
     * namespace processing being switched off in parse.
     */
    private static final String ns = null;

    SharedObjectImportTask() { }

    /**
    * Cancel the async task
    */
    @Override
    protected void onCancelled() {
        // Marking the task FINISHED and dropping the observer means a cancelled task reports
        // itself done and never calls back.
        super.onCancelled();
        status = SharedObjectImport.TaskStatus.FINISHED;
        observer = null;
    }

    /**
    * When the task is finished, call the observeur
    * to execute the onSharedObjectImportDone method
    */
    @Override
    protected void onPostExecute() {

        super.onPostExecute();

        status = SharedObjectImport.TaskStatus.FINISHED;

        // An observer set after this point is never told of the result.
        if (observer != null && resultAsyncTask != null)
            observer.onSharedObjectImportDone(resultAsyncTask);

    }

    /** Returns the current status of the async task. */
    SharedObjectImport.TaskStatus getStatus() {
        return status;
    }

    /** Sets the observer to this task, allowing it to be notified
     * of the import completion. */
    void setObservable(SharedObjectImport.Observable observer) {
        this.observer = observer;
    }

    /**
    * Run the async task in background
    */
    @Override
    protected Boolean doInBackground() {

        // Set on the background thread as the first step, so the task reads as RUNNING during both
        // the download and the parse.
        status = SharedObjectImport.TaskStatus.RUNNING;
        // Declared outside the try so the catch block can close the streams and remove a partly
        // written file.
        File fileCollection = null;
        InputStream is      = null;
        OutputStream out    = null;

        try {

            // The list is replaced before any network work; on failure it keeps whatever catalogs
            // were added before the error, or stays empty if the download itself failed.
            Session._SharedCatalogs = new ArrayList<>();

            // je crée l'url à appeler et récupérer en XML
            String sUrl = Session.getAppContext().getString(R.string.checkWebCollectionUrl) +
                    "?email=" + URLEncoder.encode(Session.getIdUser(), "UTF-8") +
                    "&collection=" + Session.getAppContext().getString(R.string.folder_catalog);

            // The query string carries the URL-encoded user id and the collection folder name from
            // resources, which is appended without encoding. getInputStream below is what sends
            // the request.
            URL url = new URL(sUrl);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);

            // je lance la récupération du fichier XML afin de le lire
            is = con.getInputStream();

            // puis je stock localement ce fichier sur le device
            String sCollectionFileName = Session.getCurrentPictureFolder() +
                    "/shared_objects_" + Session.getAppContext().getString(R.string.folder_catalog) + ".xml";
            // Any earlier copy is removed first; the stream below also opens with append set to
            // false, so the file always starts empty.
            fileCollection = new File(sCollectionFileName);
            if (fileCollection.exists()) fileCollection.delete();
            // raw bytes are copied so multi-byte characters split across reads stay intact
            out = new BufferedOutputStream(new FileOutputStream(sCollectionFileName,false));
            // Copies in 256-byte chunks: read returns the count filled (up to 256) or -1 at end of
            // stream, and only that count is written, so the unfilled tail of the final chunk is
            // never written.
            byte[] buffer = new byte[256];
            while (true) {
                int byteRead = is.read(buffer);
                if (-1 == byteRead)
                    break;
                out.write(buffer,0,byteRead);
            }

            // Both streams are flushed and closed before parsing so the file is complete on disk
            // when it is reopened for reading.
            out.flush();
            out.close();
            is.close();

            // jé passe le fichier stocké localement dans ma fonction pour
            // parser ce document XML
            InputStream in = new FileInputStream(sCollectionFileName);
            // parse closes this input stream itself in its finally block, even when parsing
            // throws.
            parse(in);

            // je supprime le fichier collection XML local du device
            if (fileCollection.exists()) fileCollection.delete();

            // tout s'est bien passé
            return true;

        } catch (Exception e) {

            // y'avait des erreurs
            try { if (out != null) out.close(); } catch (IOException ignored) { }
            // Any exception from URL building, download, file writing or parsing ends here; the
            // partial file is removed and false becomes the result given to the observer.
            try { if (is != null) is.close(); } catch (IOException ignored) { }
            if (fileCollection != null && fileCollection.exists()) {
                fileCollection.delete();
            }
            return false;

        }

    }

    /**
    * Init the XML parsing
    */
    public void parse(InputStream in) throws XmlPullParserException, IOException {

        try {

            // Namespace processing is off and a null encoding lets the parser take the encoding
            // from the XML declaration. nextTag moves past the prolog to the root start tag, which
            // readCatalogs requires.
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            readCatalogs(parser);

        } finally {

            in.close();

        }

    }

    /**
    * Read all catalogs of the structure
    */
    public void readCatalogs(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Throws XmlPullParserException if the root element is not CATALOGS, which fails the whole
        // import.
        parser.require(XmlPullParser.START_TAG, ns, "CATALOGS");

        // Each child reader consumes its own end tag, so the first END_TAG this loop meets belongs
        // to CATALOGS itself. Text and other non-start events are passed over.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            // Any element other than the three modes is skipped with its whole subtree.
            switch (parser.getName()) {
                case "TO_BUY": {
                    readToBuy(parser);
                    break;
                }
                case "TO_SOLD": {
                    readToSold(parser);
                    break;
                }
                case "TO_EXCHANGE": {
                    readToExchange(parser);
                    break;
                }
                default: {
                    skip(parser);
                    break;
                }
            }
        }

    }

    /**
    * Read all the catalog of To Buy mode
    */
    public void readToBuy(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "TO_BUY");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            // sParseCatalogName is only read after readCatalog returns, so a CATALOG_REFERENCE
            // anywhere inside the CATALOG supplies the name; without one, the name from the
            // previous catalog is used.
            if (parser.getName().equals("CATALOG")) {
                List<SharedSublevel> sharedSublevelList = readCatalog(parser,
                        R.string.to_buy_sentence,
                        R.string.to_buy_sentence_number,
                        R.string.sentence_sold);
                // The mode label comes from resources; the TO_SOLD and TO_EXCHANGE readers differ
                // only in the tag name and resource ids passed.
                Session._SharedCatalogs.add(new SharedCatalog(
                        Session.getAppContext().getString(R.string.change_mode_choice_to_buy), sParseCatalogName, sharedSublevelList));
            } else {
                skip(parser);
            }

        }

    }

    /**
    * Read all the catalog of To Sold mode
    */
    public void readToSold(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "TO_SOLD");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            if (parser.getName().equals("CATALOG")) {
                // Same as the TO_BUY reader, with the to-sold sentence resources and the
                // sentence_buy resource for each WHO line.
                List<SharedSublevel> sharedSublevelList = readCatalog(parser,
                        R.string.to_sold_sentence,
                        R.string.to_sold_sentence_number,
                        R.string.sentence_buy);
                Session._SharedCatalogs.add(new SharedCatalog(
                        Session.getAppContext().getString(R.string.change_mode_choice_to_sold), sParseCatalogName, sharedSublevelList));
            } else {
                skip(parser);
            }

        }

    }

    /**
    * Read all the catalog of To Exchange mode
    */
    public void readToExchange(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "TO_EXCHANGE");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            if (parser.getName().equals("CATALOG")) {
                // Same pattern again, with the to-exchange resources for the sentences and WHO
                // lines.
                List<SharedSublevel> sharedSublevelList = readCatalog(parser,
                        R.string.to_exchange_sentence,
                        R.string.to_exchange_sentence_number,
                        R.string.sentence_exchange);
                Session._SharedCatalogs.add(new SharedCatalog(
                        Session.getAppContext().getString(R.string.change_mode_choice_to_exchange), sParseCatalogName, sharedSublevelList));
            } else {
                skip(parser);
            }

        }

    }

    /**
    * Read one catalog
    */
    public List<SharedSublevel> readCatalog(XmlPullParser parser, int sentenceRes, int sentenceNumberRes, int whoRes) throws XmlPullParserException, IOException {

        // The three resource ids decide the wording: sentenceRes and sentenceNumberRes for the
        // sublevel text, whoRes passed down to each WHO entry.
        parser.require(XmlPullParser.START_TAG, ns, "CATALOG");
        List<SharedSublevel> sharedSublevelList = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            switch (parser.getName()) {
                case "SUBLEVEL": {
                    List<SharedEmail> sharedEmailList = readSublevel(parser, whoRes);
                    // With at least one WHO, the text is the mode sentence followed by the OBJECT
                    // text of that sublevel.
                    if (sharedEmailList.size() > 0) {
                        sharedSublevelList.add(new SharedSublevel(
                                sParseSublevelName, Session.getAppContext().getString(sentenceRes) + " " + sParseObject, sharedEmailList));
                    } else {
                        // With no WHO, the OBJECT text is counted by splitting on a comma followed
                        // by exactly three spaces: "a,   b,   c" gives 3, text with no such
                        // separator gives 1, and an empty string also gives 1. MessageFormat then
                        // puts that count into the resource pattern.
                        int nbTo = sParseObject.split(", {3}").length;
                        sharedSublevelList.add(new SharedSublevel(
                                sParseSublevelName, MessageFormat.format(Session.getAppContext().getString(sentenceNumberRes), nbTo), sharedEmailList));
                    }
                    break;
                }
                case "CATALOG_REFERENCE": {
                    parser.require(XmlPullParser.START_TAG, ns, "CATALOG_REFERENCE");
                    // readText leaves the parser on the end tag, which the next require checks; an
                    // empty element yields an empty name.
                    sParseCatalogName = readText(parser);
                    parser.require(XmlPullParser.END_TAG, ns, "CATALOG_REFERENCE");
                    break;
                }
                default: {
                    skip(parser);
                    break;
                }
            }

        }

        return sharedSublevelList;

    }

    /**
    * Read one sublevel of a catalog
    */
    public List<SharedEmail> readSublevel(XmlPullParser parser, int whoRes) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "SUBLEVEL");
        List<SharedEmail> sharedEmailList = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            switch (parser.getName()) {
                case "WHO": {
                    // Each WHO adds exactly one SharedEmail, so the list size is the number of WHO
                    // children.
                    sharedEmailList.add(readWho(parser, whoRes));
                    break;
                }
                case "OBJECT": {
                    parser.require(XmlPullParser.START_TAG, ns, "OBJECT");
                    // Stored in sParseObject, separate from the OBJECT read inside WHO, so the two
                    // levels do not overwrite each other.
                    sParseObject = readText(parser);
                    parser.require(XmlPullParser.END_TAG, ns, "OBJECT");
                    break;
                }
                case "SUBLEVEL_REFERENCE": {
                    parser.require(XmlPullParser.START_TAG, ns, "SUBLEVEL_REFERENCE");
                    sParseSublevelName = readText(parser);
                    parser.require(XmlPullParser.END_TAG, ns, "SUBLEVEL_REFERENCE");
                    break;
                }
                default: {
                    skip(parser);
                    break;
                }
            }

        }

        return sharedEmailList;

    }

        /**
    *   Read one who of a sublevel
    */
    public SharedEmail readWho(XmlPullParser parser, int whoRes) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "WHO");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            switch (parser.getName()) {
                case "EMAIL": {
                    parser.require(XmlPullParser.START_TAG, ns, "EMAIL");
                    // Only the last EMAIL inside one WHO is kept; if a WHO has none, the email
                    // from the previous WHO is reused.
                    sParseEmailWho = readText(parser);
                    parser.require(XmlPullParser.END_TAG, ns, "EMAIL");
                    break;
                }
                case "OBJECT": {
                    parser.require(XmlPullParser.START_TAG, ns, "OBJECT");
                    sParseObjectWho = readText(parser);
                    parser.require(XmlPullParser.END_TAG, ns, "OBJECT");
                    break;
                }
                default: {
                    skip(parser);
                    break;
                }
            }

        }

        // The whoRes string resource is formatted with the email and the object text as its two
        // arguments.
        return new SharedEmail(sParseEmailWho, Session.getAppContext().getString(whoRes, sParseEmailWho, sParseObjectWho));

    }

    //
    // TOOLS
    //

    /**
    * Read the text between start tag and end tag
    **/
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {

        // If the element is empty, next already returned its END_TAG, so the parser rests there
        // and "" is returned; otherwise nextTag moves from the text to the end tag. Either way
        // callers can require the END_TAG next.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;

    }

    /**
    * Skip the current tag with all its children
    **/
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {

        // skip must start on a START_TAG, since its depth count assumes the opening tag has
        // already been read.
        if (parser.getEventType() != XmlPullParser.START_TAG)
            throw new IllegalStateException();

        // Depth counts open elements: for <A><B/></A> it goes 1, 2, 1, 0, stopping on the end tag
        // of A so the caller's next() continues with the following sibling.
        int depth = 1;

        while (depth != 0 ) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }

    }

}
