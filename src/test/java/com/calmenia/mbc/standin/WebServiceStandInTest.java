package com.calmenia.mbc.standin;

import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class WebServiceStandInTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        WebServiceStandIn.stop();
    }

    /** The HTTPS path the app's tasks take: the JVM trusts the stand-in's key and gets the stored bytes. */
    @Test
    public void servesStoredFileOverHttps() throws Exception {
        File dataDir = folder.newFolder("data");
        byte[] feed = "<rss><channel/></rss>".getBytes(StandardCharsets.UTF_8);
        new File(dataDir, "feeds").mkdirs();
        Files.write(new File(dataDir, "feeds/news.xml").toPath(), feed);
        WebServiceStandIn.start(dataDir);

        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:8443/feeds/news.xml").openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(feed, in.readAllBytes());
        }
    }
}
