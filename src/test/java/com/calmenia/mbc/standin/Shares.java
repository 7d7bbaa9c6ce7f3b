package com.calmenia.mbc.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes shares in the stand-in's data folder as CollectionArchiver sends them (shared/mbc_cars/EMAIL.zip). */
public final class Shares {

    /**
     * A SHARED OBJECT of catalog C (named "Catalog C"), sublevel CS (named "Sub S"), object ref
     * (named name) with the four counts "n,n,n,n" of one list (to_buy, to_sold or to_exchange).
     */
    public static String object(String catalog, String sublevel, String ref, String name, String list, String counts) {
        // The sublevel reference joins the catalog and sublevel, so catalog "C" with sublevel "S"
        // gives "CS".
        StringBuilder xml = new StringBuilder("<OBJECT><catalog_reference>" + catalog + "</catalog_reference><catalog_name>Catalog " + catalog
                + "</catalog_name><sublevel_reference>" + catalog + sublevel + "</sublevel_reference><sublevel_name>Sub " + sublevel
                + "</sublevel_name><object_reference>" + ref + "</object_reference><object_name>" + name + "</object_name>");
        // counts needs at least four comma-separated values; with fewer, n[t - 1] throws
        // ArrayIndexOutOfBoundsException.
        String[] n = counts.split(",");
        for (int t = 1; t <= 4; t++)
            xml.append("<").append(list).append("_nb_t").append(t).append(">").append(n[t - 1]).append("</").append(list).append("_nb_t").append(t).append(">");
        return xml.append("</OBJECT>").toString();
    }

    public static void share(File dataDir, String email, String pseudo, String... objects) throws IOException {
        File zip = new File(dataDir, "shared/mbc_cars/" + email + ".zip");
        // Creates shared/mbc_cars first, since FileOutputStream does not create missing folders.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("collection.xml"));
            out.write(("<COLLECTION version=\"1\" product=\"mbc_cars\" email=\"" + email + "\" pseudo=\"" + pseudo + "\"><SHARED>"
                    + String.join("", objects) + "</SHARED></COLLECTION>").getBytes(StandardCharsets.UTF_8));
        }
    }
}
