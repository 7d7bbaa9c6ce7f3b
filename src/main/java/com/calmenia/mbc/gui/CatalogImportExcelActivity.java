/*
 * Lists the catalogs published on the web service and hands the one the user taps, or an .xls file
 * the user picks, to CatalogCloudDownloaderActivity. The list text is fetched on a background task
 * and parsed into maps that back both the list adapter and the click handler, so a tapped position
 * indexes the same map. A picked file is first copied into the cache and sized, then both paths
 * meet in startImport, which closes this screen.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports a catalog from an .xls file the user picks, or from the catalogs published on the web
 * service (its list url_cloud_catalogs/folder_catalog.txt holds one registration query a line).
 * The import itself runs in CatalogCloudDownloaderActivity.
 */
public class CatalogImportExcelActivity extends AppCompatActivity {

    private final List<Map<String, String>> cloudCatalogs = new ArrayList<>();

    /**
     * Registered as a field initializer, since a launcher has to be registered before the activity
     * is started.
     */
    private final ActivityResultLauncher<String> pickExcelFile = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::importPickedFile);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_import_excel);
        setTitle(R.string.import_catalog_excel);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView list = findViewById(R.id.listView_cloud_catalogs);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Map<String, String> catalog = cloudCatalogs.get(position);
            startImport(catalog.get("excel_filename"), catalog.get("name"), catalog.get("package_file_size_kbytes"));
        });
        // Offline, the list stays empty but the file picker still works.
        if (!Utils.isOnline()) {
            Toast.makeText(this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        String listUrl = getString(R.string.url_cloud_catalogs) + getString(R.string.folder_catalog) + ".txt";
        new AsyncTaskExecutor<Void, Void, String>() {
            @Override
            protected String doInBackground() {
                return Utils.callPHP(listUrl);
            }

            @Override
            protected void onPostExecute() {
                // Each line is an & separated query. A pair is cut at its first = only, so a value
                // may itself hold =, and pairs with no = are dropped. For
                // "name=Old%20Coins&excel_filename=coins.xls" the map gets name "Old Coins" and
                // excel_filename "coins.xls".
                for (String line : resultAsyncTask.split("\n")) {
                    Map<String, String> catalog = new HashMap<>();
                    for (String pair : line.trim().split("&")) {
                        String[] keyValue = pair.split("=", 2);
                        if (keyValue.length == 2)
                            catalog.put(keyValue[0], URLDecoder.decode(keyValue[1]));
                    }
                    // Lines without a non-empty excel_filename, such as a blank last line, are
                    // left out of the list.
                    if (catalog.containsKey("excel_filename") && !catalog.get("excel_filename").isEmpty())
                        cloudCatalogs.add(catalog);
                }
                // Rows show name and description; a missing key shows as empty text.
                list.setAdapter(new SimpleAdapter(CatalogImportExcelActivity.this, cloudCatalogs, android.R.layout.simple_list_item_2,
                        new String[] { "name", "description" }, new int[] { android.R.id.text1, android.R.id.text2 }));
            }
        }.executeAsync();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void chooseExcelFile(View view) {
        pickExcelFile.launch("application/vnd.ms-excel");
    }

    /** Copies the picked content to the cache, the import reading a file. */
    private void importPickedFile(Uri uri) {
        // A null uri is what the picker returns when the user backs out without picking.
        if (uri == null)
            return;
        // The same cache file is overwritten by each pick.
        File file = new File(getCacheDir(), "import.xls");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (IOException | NullPointerException e) {
            // A null stream from the resolver fails on read with a NullPointerException and is
            // reported like an unreadable file.
            Toast.makeText(this, R.string.import_excel_not_a_catalog, Toast.LENGTH_LONG).show();
            return;
        }
        // The size is passed in thousands of bytes as text, the form of the cloud list's
        // package_file_size_kbytes; a 25600 byte file gives "25". The name is the uri's last path
        // segment.
        startImport(file.getAbsolutePath(), uri.getLastPathSegment(), String.valueOf(file.length() / 1000));
    }

    private void startImport(String excelFileName, String catalogName, String catalogSize) {
        Intent intent = new Intent(this, CatalogCloudDownloaderActivity.class);
        intent.putExtra(MainScreenFragment.EXTRA_MESSAGE, excelFileName);
        intent.putExtra(MainScreenFragment.EXTRA_MESSAGE_PACKAGE_NAME, catalogName);
        intent.putExtra("com.calmenia.mbc.MESSAGE_PACKAGE_SIZE", catalogSize);
        startActivity(intent);
        // Finishing here means Back from the import does not return to this chooser.
        finish();
    }
}
