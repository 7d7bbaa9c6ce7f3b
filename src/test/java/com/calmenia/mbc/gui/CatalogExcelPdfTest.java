package com.calmenia.mbc.gui;

import static com.calmenia.mbc.task.AsyncTaskExecutorTest.awaitMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.StartTest;
import com.calmenia.mbc.standin.WebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableWorkbook;

@RunWith(RobolectricTestRunner.class)
public class CatalogExcelPdfTest {
    /**
     * Each test gets fresh files and folders that are deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The order here fixes the order of dump's rows and which tables clearCatalogs empties; the
     * collection table is in neither.
     */
    private static final String[] TABLES = { "catalog_table", "sublevel_table", "object_table" };

    @Before
    public void clearProviderCache() throws ReflectiveOperationException {
        // Runs before every test, so each one starts with an empty ProviderCache.
        ProviderCache.clear();
    }

    @After
    public void stop() {
        WebServiceStandIn.stop();
    }

    /** A row whose text columns hold their own name (with an accent), but for the given ones. */
    static void row(String table, String... columnValues) {
        SQLiteDatabase db = Session._db.getWritableDatabase();
        ContentValues values = new ContentValues();
        Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (info.moveToNext())
            if (info.getString(2).equals("TEXT"))
                values.put(info.getString(1), info.getString(1) + " é");
        info.close();
        // Arguments come as name, value pairs; a value given here replaces the default put above,
        // and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnValues.length; i += 2)
            values.put(columnValues[i], columnValues[i + 1]);
        // insertOrThrow makes a rejected row fail the test at once instead of being skipped.
        db.insertOrThrow(table, null, values);
    }

    /** Catalog P1 "My cars": sublevels S1 (objects o1, o2) and S2 (o3); o1 has a picture file. */
    static void seedCatalog() throws Exception {
        row("catalog_table", "catalog_reference", "P1", "catalog_name", "My cars", "catalog_is_catalog_perso", "P");
        String[][] sublevels = { { "S1", "Coupés" }, { "S2", "Vans" } };
        for (String[] s : sublevels)
            row("sublevel_table", "sublevel_reference", s[0], "sublevel_name", s[1], "sublevel_catalog_reference", "P1", "sublevel_catalog_name", "My cars");
        String[][] objects = { { "o1", "S1", "Coupés" }, { "o2", "S1", "Coupés" }, { "o3", "S2", "Vans" } };
        for (String[] o : objects)
            row("object_table", "object_reference", o[0], "object_sublevel_reference", o[1], "object_sublevel_name", o[2], "object_catalog_reference", "P1",
                    "object_catalog_name", "My cars", "object_name", "Car " + o[0], "object_picture_filename", o[0] + ".jpg");
        // Only o1 gets a picture file, of exactly three bytes, which the publish test later checks
        // after reimport.
        File picture = picture();
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
    }

    static File picture() {
        return new File(Session.getCurrentPictureFolder() + "/mbc_cars_perso/P1/S1/o1.jpg");
    }

    static List<String> dump() {
        List<String> rows = new ArrayList<>();
        for (String table : TABLES) {
            // Rows are ordered by their second column and column 0 is left out below, so
            // re-inserted rows compare equal whatever their first column holds.
            Cursor cursor = Session._db.getReadableDatabase().rawQuery("SELECT * FROM " + table + " ORDER BY 2", null);
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(table);
                for (int i = 1; i < cursor.getColumnCount(); i++)
                    row.append('|').append(cursor.getString(i));
                rows.add(row.toString());
            }
            cursor.close();
        }
        return rows;
    }

    static void clearCatalogs() {
        for (String table : TABLES)
            Session._db.getWritableDatabase().delete(table, null, null);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void awaitResult(Activity activity) throws InterruptedException {
        // Polls until LinearLayout_main is visible, which these tests take as the sign that the
        // activity's background work has finished.
        awaitMain(() -> activity.findViewById(R.id.LinearLayout_main).getVisibility() == View.VISIBLE);
    }

    /** What MainActivity's popup "Save as Excel" sends. */
    static Activity exportCatalog(File xls) throws InterruptedException {
        // The object and picture counts are strings "3" and "1"; the publish test finds them again
        // as nb_object and nb_picture.
        Intent intent = new Intent(Session.getAppContext(), CatalogExportExcelActivity.class)
                .putExtra(MainActivity.EXTRA_MESSAGE_EXCEL_EXPORT_FILE, xls.getAbsolutePath())
                .putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_REF, "P1")
                .putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NAME, "My cars")
                .putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_ICON_FILENAME, "icon.png")
                .putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NB_OBJECT, "3")
                .putExtra(MainActivity.EXTRA_MESSAGE_CATALOG_NB_PICTURE, "1");
        Activity activity = Robolectric.buildActivity(CatalogExportExcelActivity.class, intent).setup().get();
        awaitResult(activity);
        return activity;
    }

    static Activity importCatalog(Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(CatalogCloudDownloaderActivity.class, intent).setup().get();
        awaitResult(activity);
        return activity;
    }

    /**
     * The extra holds either a local path or a bare file name such as "Gone.xls", which is looked
     * for on the service.
     */
    static Intent importIntent(String file) {
        return new Intent(Session.getAppContext(), CatalogCloudDownloaderActivity.class)
                .putExtra(MainScreenFragment.EXTRA_MESSAGE, file).putExtra(MainScreenFragment.EXTRA_MESSAGE_PACKAGE_NAME, "My cars");
    }

    @Test
    public void exportedCatalogImportsBackWithSameSublevelsObjectsAndValues() throws Exception {
        seedCatalog();
        List<String> before = dump();
        File xls = folder.newFile("My cars.xls");
        Activity export = exportCatalog(xls);
        assertEquals(export.getString(R.string.export_catalog_excel_success, xls.getAbsolutePath()), text(export, R.id.textView_export_filename));

        // the catalog changed since: the import replaces it by the file's
        clearCatalogs();
        row("catalog_table", "catalog_reference", "P1", "catalog_name", "Renamed");
        row("object_table", "object_reference", "o9", "object_catalog_reference", "P1");
        Activity imported = importCatalog(importIntent(xls.getAbsolutePath()));
        assertEquals(imported.getString(R.string.import_excel_done, "My cars"), text(imported, R.id.textView_export_filename));
        assertEquals(before, dump());
    }

    @Test
    public void fileThatIsNoCatalogOrCannotBeFetchedIsRefusedWithMessageAndChangesNothing() throws Exception {
        seedCatalog();
        List<String> before = dump();
        // A file with the .xls name but plain text content, which cannot be read as a workbook.
        File text = folder.newFile("notes.xls");
        Files.write(text.toPath(), "not a workbook".getBytes(StandardCharsets.UTF_8));
        // A real workbook whose only sheet has no catalog layout; it must be refused just like the
        // text file.
        File sheet = folder.newFile("other.xls");
        WritableWorkbook workbook = Workbook.createWorkbook(sheet);
        workbook.createSheet("prices", 0).addCell(new Label(0, 0, "CATALOG"));
        workbook.write();
        workbook.close();

        for (File file : new File[] { text, sheet }) {
            Activity imported = importCatalog(importIntent(file.getAbsolutePath()));
            // The file name is the assertion message, telling which of the two files failed.
            assertEquals(file.getName(), imported.getString(R.string.import_excel_not_a_catalog), text(imported, R.id.textView_export_filename));
        }
        // a published catalog the service doesn't hold
        WebServiceStandIn.start(folder.newFolder("service"));
        Activity missing = importCatalog(importIntent("Gone.xls"));
        assertEquals(missing.getString(R.string.import_excel_download_failed), text(missing, R.id.textView_export_filename));
        // None of the three refusals may have changed the catalog tables.
        assertEquals(before, dump());
    }

    @Test
    public void collectionExportHoldsEachCollectionObjectWithItsCounts() throws Exception {
        seedCatalog();
        // o2 gets a collection row with no counts, so it must not appear: the sheet holds a header
        // and only o1 and o3, three rows.
        row("collection_table", "collection_object_reference", "o1", "collection_catalog_reference", "P1", "collection_nb_t1", "2", "to_buy_nb_t2", "1");
        row("collection_table", "collection_object_reference", "o3", "collection_catalog_reference", "P1", "collection_nb_t3", "4", "collection_price", "12.5");
        row("collection_table", "collection_object_reference", "o2", "collection_catalog_reference", "P1");
        // The file sits in the external files folder so that the open intent below can use the
        // exports content URI.
        File xls = new File(Session.getAppContext().getExternalFilesDir(""), "export_mbc.xls");
        Intent intent = new Intent(Session.getAppContext(), ExcelExportActivity.class)
                .putExtra("com.calmenia.mbc.MESSAGE_EXCEL_EXPORT_FILE", xls.getAbsolutePath());
        Activity activity = Robolectric.buildActivity(ExcelExportActivity.class, intent).setup().get();
        awaitResult(activity);

        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        assertEquals("My cars", sheet.getName());
        assertEquals(3, sheet.getRows());
        assertEquals("Collection Boxed", sheet.getCell(3, 0).getContents());
        assertEquals("To buy Loose", sheet.getCell(8, 0).getContents());
        // For o1, collection_nb_t1 of 2 lands in column 3 and to_buy_nb_t2 of 1 in column 8; for
        // o3, collection_nb_t3 of 4 lands in column 5.
        String[][] expected = { { "Coupés", "Car o1", "o1", "2", "0", "0", "0", "0", "1" }, { "Vans", "Car o3", "o3", "0", "0", "4", "0", "0", "0" } };
        for (int r = 0; r < 2; r++)
            for (int c = 0; c < expected[r].length; c++)
                assertEquals(expected[r][c], sheet.getCell(c, r + 1).getContents());
        // o3's collection_price of 12.5 is in column 19 of sheet row 2.
        assertEquals("12.5", sheet.getCell(19, 2).getContents());

        activity.findViewById(R.id.textView_open_excel_file).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://" + activity.getPackageName() + ".provider/exports/export_mbc.xls", open.getData().toString());
    }

    @Test
    public void publishedCatalogLandsOnTheServiceAndIsFetchedBack() throws Exception {
        File dataDir = folder.newFolder("service");
        WebServiceStandIn.start(dataDir);
        // The user id becomes the user_email parameter, with the "@" URL-encoded as %40.
        Session.setIdUser("me@example.com");
        seedCatalog();
        List<String> before = dump();
        File xls = folder.newFile("My cars.xls");
        Activity export = exportCatalog(xls);
        export.findViewById(R.id.textView_publish_catalog).performClick();
        awaitMain(() -> text(export, R.id.textView_export_filename).equals(export.getString(R.string.publish_catalog_done)));

        // Export wrote both a workbook and a zip beside each other; the service must hold
        // byte-equal copies under cloud/.
        for (String name : new String[] { "My cars.xls", "My cars.zip" })
            assertArrayEquals(name, Files.readAllBytes(new File(folder.getRoot(), name).toPath()), Files.readAllBytes(new File(dataDir, "cloud/" + name).toPath()));
        // One registration line per publish, in query-string form.
        List<String> registrations = Files.readAllLines(new File(dataDir, "cloud/mbc_cars.txt").toPath());
        assertEquals(1, registrations.size());
        // Each parameter is searched with "&" on both sides, so a parameter only matches as a
        // whole name and value pair.
        for (String param : new String[] { "product=mbc_cars", "name=My+cars", "excel_filename=My+cars.xls", "zip_filename=My+cars.zip", "icon=icon.png",
                "nb_object=3", "nb_picture=1", "user_email=me%40example.com" })
            assertTrue(registrations.get(0), ("&" + registrations.get(0) + "&").contains("&" + param + "&"));

        // Both the rows and o1's picture are removed, so the final checks prove the download
        // restores them.
        clearCatalogs();
        assertTrue(picture().delete());
        Activity chooser = Robolectric.buildActivity(CatalogImportExcelActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.listView_cloud_catalogs);
        // Waits until the chooser's list has loaded exactly the one published catalog.
        awaitMain(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        // Clicking the item starts the download activity; its intent is taken from the chooser and
        // run here.
        Activity imported = importCatalog(shadowOf(chooser).getNextStartedActivity());
        assertEquals(imported.getString(R.string.import_excel_done, "My cars"), text(imported, R.id.textView_export_filename));
        assertEquals(before, dump());
        assertEquals(3, Files.readAllBytes(picture().toPath()).length);
    }

    /** From the row's popup: its 63 objects in two sublevels fill two pages. */
    @Test
    public void pdfOfTheCatalogIsWrittenOnPagesOfItsLength() throws Exception {
        seedCatalog();
        // Adds sixty objects o10 to o69 in S2, for 63 objects in the catalog.
        for (int i = 10; i < 70; i++)
            row("object_table", "object_reference", "o" + i, "object_sublevel_reference", "S2", "object_catalog_reference", "P1");
        MainActivity main = MainActivityTest.main();
        MainActivityTest.popup(MainActivityTest.tab(main, 1), 0, "Save as PDF");
        Activity activity = StartTest.start(shadowOf(main).getNextStartedActivity());
        awaitResult(activity);

        File pdf = new File(main.getExternalFilesDir(""), "My cars.pdf");
        assertEquals(activity.getString(R.string.export_pdf_success, pdf.getCanonicalPath()), text(activity, R.id.textView_export_filename));
        // ISO-8859-1 maps each byte to one char, so the binary PDF decodes without loss for the
        // text checks.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-") && text.endsWith("%%EOF\n"));
        // The word boundary keeps "/Type /Pages" from matching, so only page objects are counted.
        assertEquals(2, Pattern.compile("/Type\\s*/Page\\b").matcher(text).results().count());
    }
}
