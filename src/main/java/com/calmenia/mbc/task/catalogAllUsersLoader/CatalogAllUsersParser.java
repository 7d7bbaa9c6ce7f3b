/*
 * Reads the all-users XML in one pass with a pull parser. readCatalog, readSublevel and readObject
 * nest as the elements do, and each inserts its row only after its children have been read, so the
 * offer counts it writes are already summed from the int arrays its children filled. The database
 * handle and the user map are fields shared by every level. Users found while reading objects are
 * written to user_table only at the end. Everything from the first delete to the last insert runs
 * in one transaction, so a parse error leaves the four tables as they were.
 */
package com.calmenia.mbc.task.catalogAllUsersLoader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.calmenia.mbc.data.XmlUserBean;
import com.calmenia.mbc.gui.Session;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads the all-users XML into catalog_all_users_table, sublevel_all_users_table,
 * object_all_users_table and user_table, replacing what they held. The file, UTF-8:
 * <pre>
 * &lt;ALL_USERS objects="(number of OBJECT elements)"&gt;
 *   &lt;CATALOG reference name icon perso&gt;
 *     &lt;SUBLEVEL reference name icon perso&gt;
 *       &lt;OBJECT reference name description picture picture_2..picture_5 param_01..param_10 perso&gt;
 *         &lt;u .../&gt; one per user sharing the object (see XmlUserBean)
 * </pre>
 * A missing attribute is "". An object keeps its &lt;u&gt; elements as its xml_users text, and
 * counts per list the users offering it (nb_object_to_buy...) and the types they offer (type_buy
 * "T1,T3"...); a sublevel and a catalog count the offers of their objects. Progress goes to the
 * task as the share of objects read, from 22 to 100 %.
 */
class CatalogAllUsersParser {

    /**
     * Attribute names of the three lists on a <u> element. Index 0, 1 and 2 lines up with the
     * offers and types arrays and with the buy, sold and exchange columns they are written to.
     */
    private static final String[] LISTS = { "b", "s", "x" };

    private final CatalogAllUsersLoaderTask task;
    /**
     * Email mapped to { pseudo, avatar }. The first element seen for an email wins, and
     * LinkedHashMap keeps first-seen order for the inserts. It is never cleared, so it accumulates
     * across parse calls on one instance.
     */
    private final Map<String, String[]> users = new LinkedHashMap<>();
    private SQLiteDatabase db;
    /**
     * nbObjects is the total declared on the root element, used only for progress. nbParsed counts
     * OBJECT elements read so far and is never reset.
     */
    private int nbObjects, nbParsed;

    CatalogAllUsersParser(CatalogAllUsersLoaderTask task) {
        this.task = task;
    }

    void parse(String xmlFilePath) throws XmlPullParserException, IOException {
        // The read methods use this field, so they only work while parse runs.
        db = Session._db.getWritableDatabase();
        try (InputStream in = new FileInputStream(xmlFilePath)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "ALL_USERS");
            // toInt gives 0 when the attribute is missing or not a number; the progress formula
            // then falls back to nbParsed as the total.
            nbObjects = toInt(parser.getAttributeValue(null, "objects"));
            db.beginTransaction();
            try {
                // These deletes sit inside the transaction, so they are rolled back if anything
                // below throws before setTransactionSuccessful.
                for (String table : new String[] { "catalog_all_users_table", "sublevel_all_users_table", "object_all_users_table", "user_table" })
                    db.delete(table, null, null);
                // Each START_TAG here is one CATALOG. The END_TAG of ALL_USERS ends the loop, and
                // nextTag throws on non-whitespace text between elements.
                while (parser.nextTag() == XmlPullParser.START_TAG)
                    readCatalog(parser);
                // Users are inserted only once every catalog has been read, because one user can
                // appear under many objects.
                for (Map.Entry<String, String[]> user : users.entrySet()) {
                    ContentValues values = new ContentValues();
                    values.put("user_email", user.getKey());
                    values.put("user_pseudo", user.getValue()[0]);
                    values.put("user_avatar", user.getValue()[1]);
                    db.insert("user_table", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Consumes the element up to its own end tag. The last nextTag of the loop stops on the
     * END_TAG of CATALOG, which leaves the parser where the caller's next nextTag expects it.
     */
    private void readCatalog(XmlPullParser parser) throws XmlPullParserException, IOException {
        String reference = attr(parser, "reference"), name = attr(parser, "name");
        ContentValues values = new ContentValues();
        values.put("catalog_reference", reference);
        values.put("catalog_name", name);
        values.put("catalog_icon_filename", attr(parser, "icon"));
        values.put("catalog_is_catalog_perso", attr(parser, "perso"));
        // Per-list sums over all sublevels, filled by readSublevel through this array.
        int[] offers = new int[3];
        int nbObject = 0;
        while (parser.nextTag() == XmlPullParser.START_TAG)
            nbObject += readSublevel(parser, reference, name, offers);
        putCounts(values, offers, nbObject);
        db.insert("catalog_all_users_table", null, values);
    }

    /** Adds the sublevel's offers to the catalog's and returns its number of objects. */
    private int readSublevel(XmlPullParser parser, String catalogReference, String catalogName, int[] catalogOffers) throws XmlPullParserException, IOException {
        String reference = attr(parser, "reference"), name = attr(parser, "name");
        ContentValues values = new ContentValues();
        values.put("sublevel_reference", reference);
        values.put("sublevel_catalog_reference", catalogReference);
        values.put("sublevel_catalog_name", catalogName);
        values.put("sublevel_name", name);
        values.put("sublevel_icon_filename", attr(parser, "icon"));
        values.put("sublevel_is_sublevel_perso", attr(parser, "perso"));
        int[] offers = new int[3];
        int nbObject = 0;
        // Every child element is read as an OBJECT whatever its name; nbObject counts them
        // directly.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            readObject(parser, reference, name, catalogReference, catalogName, offers);
            nbObject++;
        }
        putCounts(values, offers, nbObject);
        db.insert("sublevel_all_users_table", null, values);
        // Pushes this sublevel's totals up to the catalog once all its objects are read.
        for (int i = 0; i < 3; i++)
            catalogOffers[i] += offers[i];
        return nbObject;
    }

    private void readObject(XmlPullParser parser, String sublevelReference, String sublevelName, String catalogReference, String catalogName,
                            int[] sublevelOffers) throws XmlPullParserException, IOException {
        ContentValues values = new ContentValues();
        values.put("object_reference", attr(parser, "reference"));
        values.put("object_sublevel_reference", sublevelReference);
        values.put("object_sublevel_name", sublevelName);
        values.put("object_catalog_reference", catalogReference);
        values.put("object_catalog_name", catalogName);
        values.put("object_name", attr(parser, "name"));
        values.put("object_description", attr(parser, "description"));
        values.put("object_picture_filename", attr(parser, "picture"));
        for (int i = 2; i <= 5; i++)
            values.put("object_picture_filename_" + i, attr(parser, "picture_" + i));
        for (int i = 1; i <= 10; i++)
            values.put(String.format(Locale.ROOT, "object_param_%02d", i), attr(parser, String.format(Locale.ROOT, "param_%02d", i)));
        values.put("object_is_object_perso", attr(parser, "perso"));

        // offers[list] is the number of users offering the object on that list, not a quantity.
        // types[list] is the comma-separated list of types offered.
        int[] offers = new int[3];
        String[] types = { "", "", "" };
        StringWriter xmlUsers = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(xmlUsers);
        // Each child is taken as an empty <u/> element: its attributes are read on START_TAG, and
        // the nextTag below moves to its END_TAG. The loop then reaches the next child or the end
        // of OBJECT.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // Copies only the tag name and its attributes, without namespaces, into the object's
            // xml_users text.
            serializer.startTag(null, parser.getName());
            for (int i = 0; i < parser.getAttributeCount(); i++)
                serializer.attribute(null, parser.getAttributeName(i), parser.getAttributeValue(i));
            serializer.endTag(null, parser.getName());
            // XmlUserBean.counts gives four per-type counts for a list attribute. A user with b =
            // {0,2,0,1} adds 1 to offers[0], and types[0] goes from "" to "T2,T4".
            for (int list = 0; list < 3; list++) {
                int[] counts = XmlUserBean.counts(attr(parser, LISTS[list]));
                if (counts[0] + counts[1] + counts[2] + counts[3] > 0)
                    offers[list]++;
                // Types are appended in the order first met across users: a first user offering T3
                // and a later one offering T1 give "T3,T1". With types 1 to 4 only, the contains
                // test never matches a longer type.
                for (int type = 0; type < 4; type++)
                    if (counts[type] > 0 && !types[list].contains("T" + (type + 1)))
                        types[list] += (types[list].isEmpty() ? "T" : ",T") + (type + 1);
            }
            // Elements without an e attribute add no user; a repeated email keeps its first pseudo
            // and avatar.
            String email = attr(parser, "e");
            if (!email.isEmpty() && !users.containsKey(email))
                users.put(email, new String[] { attr(parser, "p"), attr(parser, "a") });
            // Steps from the START_TAG of <u> to its END_TAG, so that the loop's nextTag reaches
            // the next sibling.
            parser.nextTag();
        }
        // Flushes the serializer so that everything it wrote is in the StringWriter before
        // toString.
        serializer.flush();
        values.put("xml_users", xmlUsers.toString());
        values.put("nb_object_to_buy", offers[0]);
        values.put("nb_object_to_sold", offers[1]);
        values.put("nb_object_to_exchange", offers[2]);
        values.put("type_buy", types[0]);
        values.put("type_sold", types[1]);
        values.put("type_exchange", types[2]);
        db.insert("object_all_users_table", null, values);
        for (int i = 0; i < 3; i++)
            sublevelOffers[i] += offers[i];

        // 200 declared objects and 50 read gives 22 + 3900 / 200 = 41 by integer division.
        // Math.max keeps the total at least nbParsed, so the value never passes 100 when the
        // declared count is 0 or too low.
        nbParsed++;
        task.publish(3, 22 + 78 * nbParsed / Math.max(nbObjects, nbParsed), nbParsed, Math.max(nbObjects, nbParsed));
    }

    /** The counts of a catalog or sublevel row (their columns have the same names). */
    private static void putCounts(ContentValues values, int[] offers, int nbObject) {
        // Sublevel rows also get these catalog_-prefixed column names. The object count is stored
        // as text, and both picture counts are always "0".
        values.put("catalog_nb_object", String.valueOf(nbObject));
        values.put("catalog_nb_picture", "0");
        values.put("catalog_nb_picture_perso", "0");
        values.put("nb_object_to_buy", offers[0]);
        values.put("nb_object_to_sold", offers[1]);
        values.put("nb_object_to_exchange", offers[2]);
    }

    /**
     * A missing attribute becomes "", so no column receives null from the XML.
     */
    private static String attr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    /**
     * Integer.parseInt throws NumberFormatException on null as well, so a missing attribute also
     * gives 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
