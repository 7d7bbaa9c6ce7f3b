/*
 * Runs two server calls in the background: first the activation-code check, then the catalog list
 * download. A failed check does not stop the download; codeActivability simply stays false. The
 * parsed list is the task's result, and onPostExecute copies it and the news into Session. The
 * observer is told success exactly when the result is non-null.
 */
package com.calmenia.mbc.task.downloadCatalogXmlFile;

import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogToDownloadBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Downloads the catalog list: one element <catalog .../> per catalog, its attributes named as the
 * fields of CatalogToDownloadBean (name, description, reference, ..., price); a missing one is "";
 * and the service's news, <news id="..." text="part|part"/>. On success the list replaces
 * Session._allCatalogsToDownload and its news Session's (none when it has none). It also asks the
 * licence server whether the user holds an activation code for this product, as
 * CheckAndSendCode does, which sets Session.bCodeActivability.
 */
class DownloadCatalogXmlFileTask extends AsyncTaskExecutor<Void, Void, ArrayList<CatalogToDownloadBean>> {

    /**
     * The order is the order of CatalogToDownloadBean's constructor parameters, read back as v[0]
     * to v[13]. A new attribute has to be added here at its constructor position.
     */
    private static final String[] FIELDS = { "name", "description", "reference", "nb_object", "nb_picture", "icon", "language",
            "package_filename", "package_version", "image_file_format_version", "package_file_size_kbytes", "bd_filemane",
            "bd_file_format_version", "price" };

    private final String url;
    DownloadCatalogXmlFile.Observable observer;
    boolean finished;
    private boolean codeActivability;
    private String newsId = "";
    private String newsText = "";

    DownloadCatalogXmlFileTask(String url) {
        this.url = url;
    }

    @Override
    protected ArrayList<CatalogToDownloadBean> doInBackground() {
        try {
            // If the query cannot be encoded, the exception is only printed and codeActivability
            // keeps false.
            codeActivability = Utils.isAccepted(Utils.callPHP(Session.getAppContext().getString(R.string.urlCheckActivationCode)
                    + Utils.codeQuery(Session.getAppContext().getString(R.string.folder_catalog))));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String xml = Utils.callPHP(url);
        // An empty reply returns null, which leaves Session's catalog list and news unchanged.
        if (xml.isEmpty())
            return null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            ArrayList<CatalogToDownloadBean> catalogs = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // When several news elements appear, the last one wins. A news tag is not a
                // catalog tag, so the next test skips it.
                if (event == XmlPullParser.START_TAG && parser.getName().equals("news")) {
                    newsId = attribute(parser, "id");
                    newsText = attribute(parser, "text");
                }
                if (event != XmlPullParser.START_TAG || !parser.getName().equals("catalog"))
                    continue;
                String[] v = new String[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++)
                    v[i] = attribute(parser, FIELDS[i]);
                catalogs.add(new CatalogToDownloadBean(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13]));
            }
            return catalogs;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    @Override
    protected void onPostExecute() {
        finished = true;
        // The activation flag is written even when the list download failed.
        Session.bCodeActivability = codeActivability;
        // The news is replaced only together with the list; a list without any news element sets
        // both news values to "".
        if (resultAsyncTask != null) {
            Session._allCatalogsToDownload = resultAsyncTask;
            Session._idWarnNewsInformation = newsId;
            Session._sWarnNewsInformation = newsText;
        }
        if (observer != null)
            observer.onDownloadCatalogXmlFileDone(resultAsyncTask != null);
    }
}
