/*
 * Tests Utils in three areas: unzipping an archive into the picture folder, formatting parameter
 * values with their units and prices, and asking a local web service started from a data folder
 * for the all-users package. That last test then downloads the package while a task collects the
 * progress positions.
 */
package com.calmenia.mbc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.standin.WebServiceStandIn;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void unzipExtractsEveryEntryIntoTheFolder() throws Exception {
		File folder = new File(Session.getCurrentPictureFolder());
		File zip = new File(folder, "users.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// This entry name holds a folder, so unzip must create icons/ under the target.
			out.putNextEntry(new ZipEntry("users.xml"));
			out.write("<CATALOGS/>".getBytes());
			out.putNextEntry(new ZipEntry("icons/a.png"));
			out.write(new byte[] { 1, 2 });
		}
		// The target folder is passed with a trailing slash.
		assertTrue(Utils.unzip(zip.getPath(), folder.getPath() + "/"));
		assertEquals("<CATALOGS/>", new String(Files.readAllBytes(new File(folder, "users.xml").toPath())));
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(folder, "icons/a.png").toPath()));
		// An archive that does not exist gives false, not an exception.
		assertFalse(Utils.unzip(new File(folder, "missing.zip").getPath(), folder.getPath() + "/"));
	}

	@Test
	public void convertHidesShowsAndFormatsParameters() {
		// Fixes the locale so the formatted price uses a dot: 12,5 becomes 12.50.
		Locale.setDefault(Locale.US);
		assertEquals("12 cm", Utils.Convert("12", "cm", "", "YES", "YES"));
		// With the fourth argument YES, a zero value, even written 0,0, gives an empty string.
		// With NO, as in the next case, 0 is shown with its unit.
		assertEquals("", Utils.Convert("0,0", "cm", "", "YES", "YES"));
		assertEquals("0 cm", Utils.Convert("0", "cm", "", "NO", "YES"));
		// The last argument NO gives an empty string even for a non-zero value, and a null value
		// also gives an empty string.
		assertEquals("", Utils.Convert("12", "cm", "", "NO", "NO"));
		assertEquals("", Utils.Convert(null, "cm", "", "NO", "YES"));
		// The PRICE kind reads the comma as a decimal separator and prints two decimals before the
		// unit.
		assertEquals("12.50 €", Utils.Convert("12,5", "€", "PRICE", "YES", "YES"));
		// A price that is not a number is kept as it is, followed by a space and the unit.
		assertEquals("n/a €", Utils.ReformatPrice("n/a", "€"));
	}

	/** The all-users loader asks the web service for the package's address, then downloads it with progress. */
	@Test
	public void callPhpAndDownloadReadTheWebService() throws Exception {
		// The served files live under the cache folder, and all_users/mbc_cars.zip is the package
		// that the mbc_cars address points to.
		File dataDir = new File(Session.getAppContext().getCacheDir(), "webservice");
		new File(dataDir, "all_users").mkdirs();
		// 100,000 zero bytes, whose size is checked against the downloaded copy.
		byte[] data = new byte[100_000];
		Files.write(new File(dataDir, "all_users/mbc_cars.zip").toPath(), data);
		WebServiceStandIn.start(dataDir);
		List<Integer> positions = new ArrayList<>();
		AsyncTaskExecutor<Void, Integer, Boolean> task = new AsyncTaskExecutor<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground() {
				// Never run: the task only receives the publish calls made during the download.
				return null;
			}

			@Override
			public void publish(int step, int position, int stepTotal, int filePosition) {
				// Only the position is kept. With the bounds passed below, it must start above 10
				// and end at exactly 20.
				positions.add(position);
			}
		};
		// The product code is appended to the allUsersPHP resource string.
		String url = Utils.callPHP(Session.getAppContext().getString(R.string.allUsersPHP) + "mbc_cars");
		assertEquals("https://localhost:8443/all_users/mbc_cars.zip", url);
		// An unknown product gives KO, while a page that does not exist gives an empty string.
		assertEquals("KO", Utils.callPHP(Session.getAppContext().getString(R.string.allUsersPHP) + "no.product"));
		assertEquals("", Utils.callPHP("https://localhost:8443/missing.php"));
		assertTrue(Utils.downloadFileFromWeb(url, "users.zip", task, 3, 10, 20));
		// A missing file gives false, and a null task passed here throws nothing.
		assertFalse(Utils.downloadFileFromWeb("https://localhost:8443/missing.zip", "missing.zip", null, 0, 0, 0));
		// The copy lands in the picture folder under the given file name.
		assertEquals(data.length, new File(Session.getCurrentPictureFolder(), "users.zip").length());
		assertEquals(Integer.valueOf(20), positions.get(positions.size() - 1));
		assertTrue(positions.get(0) > 10);
	}
}
