/*
 * Turns an xml_users text into one bean per u element, in the order of the text. parse walks the
 * text with an XmlPullParser and fills each bean from its attributes. attribute maps a missing
 * attribute to "", and counts splits the comma lists of the b, s and x attributes into four
 * numbers.
 */
package com.calmenia.mbc.data;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * One user's entry of an object's xml_users text, as CatalogAllUsersParser stores it: one element
 * per user, &lt;u e="email" p="pseudo" a="avatar URL" b="1,0,0,0" s="0,2,0,0" x="0,0,0,0"
 * pb="price to buy" ps="price to sell" nb="note to buy" ns="note to sell" nx="note to exchange"/&gt;,
 * where b, s and x are the to-buy, to-sell and to-exchange counts of the types T1 to T4. The
 * short names keep the markup out of the way of the all-users search, which reads this text.
 */
public class XmlUserBean {

    public String sEmail;
    public String sPseudo;
    public String sUrlAvatar;
    public int nToBuyT1, nToBuyT2, nToBuyT3, nToBuyT4;
    public int nToSoldT1, nToSoldT2, nToSoldT3, nToSoldT4;
    public int nToExchangeT1, nToExchangeT2, nToExchangeT3, nToExchangeT4;
    public String sPriceToBuy;
    public String sPriceToSold;
    public String sNoteToBuy;
    public String sNoteToSold;
    public String sNoteToExchange;

    /** The users of an xml_users text, in its order; none for an empty or unreadable text. */
    public static List<XmlUserBean> parse(String xmlUsers) {
        // The returned list is never null; for a null or empty text it is empty.
        List<XmlUserBean> users = new ArrayList<>();
        if (xmlUsers == null || xmlUsers.isEmpty())
            return users;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xmlUsers));
            // Only start tags named u are read; their end tags and any other elements are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !parser.getName().equals("u"))
                    continue;
                XmlUserBean user = new XmlUserBean();
                user.sEmail = attribute(parser, "e");
                user.sPseudo = attribute(parser, "p");
                String avatar = attribute(parser, "a");
                // An empty or missing a attribute becomes null, so callers only need to test for
                // null.
                user.sUrlAvatar = avatar.isEmpty() ? null : avatar;
                // A missing count attribute reads as "", which gives four zeros.
                int[] buy = counts(attribute(parser, "b")), sold = counts(attribute(parser, "s")), exchange = counts(attribute(parser, "x"));
                user.nToBuyT1 = buy[0]; user.nToBuyT2 = buy[1]; user.nToBuyT3 = buy[2]; user.nToBuyT4 = buy[3];
                user.nToSoldT1 = sold[0]; user.nToSoldT2 = sold[1]; user.nToSoldT3 = sold[2]; user.nToSoldT4 = sold[3];
                user.nToExchangeT1 = exchange[0]; user.nToExchangeT2 = exchange[1]; user.nToExchangeT3 = exchange[2]; user.nToExchangeT4 = exchange[3];
                user.sPriceToBuy = attribute(parser, "pb");
                user.sPriceToSold = attribute(parser, "ps");
                user.sNoteToBuy = attribute(parser, "nb");
                user.sNoteToSold = attribute(parser, "ns");
                user.sNoteToExchange = attribute(parser, "nx");
                users.add(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return users;
    }

    /** The four counts of "n1,n2,n3,n4"; a missing or unreadable one is 0. */
    public static int[] counts(String list) {
        int[] counts = new int[4];
        // "3,x" gives {3, 0, 0, 0}; values after the fourth are ignored.
        String[] values = list.split(",");
        for (int i = 0; i < 4 && i < values.length; i++) {
            try {
                // trim lets "1, 2" read as 1 and 2.
                counts[i] = Integer.parseInt(values[i].trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return counts;
    }

    private static String attribute(XmlPullParser parser, String name) {
        // A null namespace matches the attribute by its plain name.
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }
}
