// Part of the web service stand-in: what the service makes from the collections users share with it.
package com.calmenia.mbc.standin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the shares under shared/CODE/ (each user's collection archive, as CollectionArchiver
 * sends it: collection.xml, whose COLLECTION has the user's email and pseudo and whose SHARED
 * lists one OBJECT per object to buy, sell or exchange, and the personal pictures) and makes the
 * all-users data (all_users/CODE.zip, see CatalogAllUsersParser) and the matches of one user
 * (the XML SharedObjectImportTask reads).
 */
final class AllUsersData {

    private static final String[] LISTS = { "to_buy", "to_sold", "to_exchange" };

    private record Share(String email, String pseudo, List<Map<String, String>> objects) {
    }

    private AllUsersData() {
    }

    /**
     * Writes all_users/CODE.zip holding CODE.xml, every shared object once with one user entry
     * per sharer, and copies the shared personal pictures under pictures/CODE/. Avatars are
     * named by their URL under base, avatars/EMAIL.jpg.
     */
    static void build(File dataDir, String product, String base) throws IOException {
        Map<String, Map<String, Map<String, List<Map<String, String>>>>> catalogs = new LinkedHashMap<>();
        int nbObjects = 0;
        for (Share share : shares(dataDir, product, true)) {
            for (Map<String, String> object : share.objects) {
                List<Map<String, String>> holders = catalogs.computeIfAbsent(object.get("catalog_reference"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(object.get("sublevel_reference"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(object.get("object_reference"), k -> new ArrayList<>());
                if (holders.isEmpty()) nbObjects++;
                holders.add(object);
                String[] counts = new String[3];
                for (int i = 0; i < 3; i++)
                    counts[i] = get(object, LISTS[i] + "_nb_t1") + "," + get(object, LISTS[i] + "_nb_t2") + "," + get(object, LISTS[i] + "_nb_t3") + "," + get(object, LISTS[i] + "_nb_t4");
                object.put("#u", tag("u", "e", share.email, "p", share.pseudo, "a", base + "avatars/" + share.email + ".jpg",
                                "b", counts[0], "s", counts[1], "x", counts[2], "pb", get(object, "to_buy_price"), "ps", get(object, "to_sold_price"),
                                "nb", get(object, "note_to_buy"), "ns", get(object, "note_to_sold"), "nx", get(object, "note_to_exchange")) + "/>");
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append(tag("ALL_USERS", "objects", String.valueOf(nbObjects))).append(">\n");
        for (Map<String, Map<String, List<Map<String, String>>>> sublevels : catalogs.values()) {
            Map<String, String> first = sublevels.values().iterator().next().values().iterator().next().get(0);
            xml.append(tag("CATALOG", "reference", get(first, "catalog_reference"), "name", get(first, "catalog_name"), "icon", get(first, "catalog_icon_filename"))).append(">\n");
            for (Map<String, List<Map<String, String>>> objects : sublevels.values()) {
                first = objects.values().iterator().next().get(0);
                xml.append(tag("SUBLEVEL", "reference", get(first, "sublevel_reference"), "name", get(first, "sublevel_name"), "icon", get(first, "sublevel_icon_filename"))).append(">\n");
                for (List<Map<String, String>> holders : objects.values()) {
                    Map<String, String> o = holders.get(0);
                    List<String> attributes = new ArrayList<>(List.of("reference", get(o, "object_reference"), "name", get(o, "object_name"),
                            "description", get(o, "object_description"), "picture", get(o, "object_picture_filename"), "perso", get(o, "object_is_object_perso")));
                    for (int i = 2; i <= 5; i++)
                        attributes.addAll(List.of("picture_" + i, get(o, "object_picture_filename_" + i)));
                    for (int i = 1; i <= 10; i++)
                        attributes.addAll(List.of((i < 10 ? "param_0" : "param_") + i, get(o, (i < 10 ? "object_param_0" : "object_param_") + i)));
                    xml.append(tag("OBJECT", attributes.toArray(new String[0]))).append(">");
                    for (Map<String, String> holder : holders)
                        xml.append(holder.get("#u"));
                    xml.append("</OBJECT>\n");
                }
                xml.append("</SUBLEVEL>\n");
            }
            xml.append("</CATALOG>\n");
        }
        xml.append("</ALL_USERS>\n");
        File zip = new File(dataDir, "all_users/" + product + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(product + ".xml"));
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    /**
     * For each of the user's lists, the catalogs and sublevels of its objects, with the other
     * users who offer the same objects on the other side (a seller for an object to buy, a buyer
     * for one to sell, an exchanger for one to exchange).
     */
    static String matches(File dataDir, String product, String email) throws IOException {
        List<Share> shares = shares(dataDir, product, false);
        Share mine = null;
        for (Share share : shares)
            if (share.email.equals(email)) mine = share;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CATALOGS>\n");
        String[] tags = { "TO_BUY", "TO_SOLD", "TO_EXCHANGE" };
        String[] other = { "to_sold", "to_buy", "to_exchange" };
        for (int list = 0; list < 3 && mine != null; list++) {
            Map<String, Map<String, List<Map<String, String>>>> catalogs = new LinkedHashMap<>();
            for (Map<String, String> object : mine.objects)
                if (offers(object, LISTS[list]))
                    catalogs.computeIfAbsent(get(object, "catalog_name"), k -> new LinkedHashMap<>())
                            .computeIfAbsent(get(object, "sublevel_name"), k -> new ArrayList<>()).add(object);
            if (catalogs.isEmpty()) continue;
            xml.append("<").append(tags[list]).append(">\n");
            for (Map.Entry<String, Map<String, List<Map<String, String>>>> catalog : catalogs.entrySet()) {
                xml.append("<CATALOG><CATALOG_REFERENCE>").append(escape(catalog.getKey())).append("</CATALOG_REFERENCE>\n");
                for (Map.Entry<String, List<Map<String, String>>> sublevel : catalog.getValue().entrySet()) {
                    List<String> names = new ArrayList<>();
                    for (Map<String, String> object : sublevel.getValue()) names.add(get(object, "object_name"));
                    xml.append("<SUBLEVEL><SUBLEVEL_REFERENCE>").append(escape(sublevel.getKey())).append("</SUBLEVEL_REFERENCE><OBJECT>")
                            .append(escape(String.join(",   ", names))).append("</OBJECT>");
                    for (Share share : shares) {
                        if (share == mine) continue;
                        List<String> matched = new ArrayList<>();
                        for (Map<String, String> object : sublevel.getValue())
                            for (Map<String, String> theirs : share.objects)
                                if (get(theirs, "object_reference").equals(get(object, "object_reference")) && offers(theirs, other[list]))
                                    matched.add(get(theirs, "object_name"));
                        if (!matched.isEmpty())
                            xml.append("<WHO><EMAIL>").append(escape(share.email)).append("</EMAIL><OBJECT>").append(escape(String.join(", ", matched))).append("</OBJECT></WHO>");
                    }
                    xml.append("</SUBLEVEL>\n");
                }
                xml.append("</CATALOG>\n");
            }
            xml.append("</").append(tags[list]).append(">\n");
        }
        return xml.append("</CATALOGS>\n").toString();
    }

    /** The shares of shared/CODE/, by file name; with pictures, copies their personal pictures under pictures/CODE/. */
    private static List<Share> shares(File dataDir, String product, boolean pictures) throws IOException {
        List<Share> shares = new ArrayList<>();
        File[] files = new File(dataDir, "shared/" + product).listFiles((dir, name) -> name.endsWith(".zip"));
        if (files == null) return shares;
        java.util.Arrays.sort(files);
        for (File file : files) {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath()))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    String name = entry.getName();
                    if (name.equals("collection.xml"))
                        shares.add(read(zip));
                    else if (pictures && !entry.isDirectory() && name.indexOf('/') > 0 && !name.contains("..")) {
                        File picture = new File(dataDir, "pictures/" + product + name.substring(name.indexOf('/')));
                        picture.getParentFile().mkdirs();
                        Files.write(picture.toPath(), zip.readAllBytes());
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        return shares;
    }

    private static Share read(InputStream in) throws IOException {
        try {
            Element collection = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(in.readAllBytes())).getDocumentElement();
            List<Map<String, String>> objects = new ArrayList<>();
            for (Node object = collection.getElementsByTagName("SHARED").getLength() == 0 ? null
                    : collection.getElementsByTagName("SHARED").item(0).getFirstChild(); object != null; object = object.getNextSibling()) {
                if (!"OBJECT".equals(object.getNodeName())) continue;
                Map<String, String> fields = new LinkedHashMap<>();
                for (Node field = object.getFirstChild(); field != null; field = field.getNextSibling())
                    if (field.getNodeType() == Node.ELEMENT_NODE) fields.put(field.getNodeName(), field.getTextContent());
                objects.add(fields);
            }
            return new Share(collection.getAttribute("email"), collection.getAttribute("pseudo"), objects);
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException(e);
        }
    }

    private static boolean offers(Map<String, String> object, String list) {
        int sum = 0;
        for (int t = 1; t <= 4; t++)
            try {
                sum += Integer.parseInt(get(object, list + "_nb_t" + t));
            } catch (NumberFormatException ignored) {
            }
        return sum > 0;
    }

    private static String get(Map<String, String> fields, String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }

    /** "&lt;name a1="v1" a2="v2"", not closed. */
    private static String tag(String name, String... attributes) {
        StringBuilder tag = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < attributes.length; i += 2)
            tag.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
        return tag.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
    }
}
