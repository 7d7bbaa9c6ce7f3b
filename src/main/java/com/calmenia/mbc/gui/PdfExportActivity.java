/*
 * Writes the PDF on a background thread, then swaps the progress views for the result. writePdf
 * looks up the catalog and owns the PdfDocument, closing it whatever happens. writePages walks the
 * sublevels and their objects ordered by name. line draws each text, moving the cursor y down and
 * calling newPage when the bottom margin is reached. The document, the current page and y are
 * fields shared by these methods, so newPage must run before the first line.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.CollectionBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes the catalog's list as a PDF at the path MainActivity gives: its sublevels and objects
 * with their shown parameters, or, in the collection view, only the objects held with their
 * counts per type. A4 pages, the text wrapped to the page width.
 */
public class PdfExportActivity extends AppCompatActivity {

    /**
     * Sizes are in PDF points of 1/72 inch: 595 by 842 is A4, leaving 515 points of text width
     * between the 40-point margins.
     */
    private static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842, MARGIN = 40;

    private String sFileName;
    private PdfDocument document;
    private PdfDocument.Page page;
    /**
     * Baseline of the last line drawn on the current page, in points from the top.
     */
    private float y;
    private final Paint paint = new Paint();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excel_export);
        setTitle(R.string.menu_save_as_pdf);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sFileName = getIntent().getStringExtra(MainActivity.EXTRA_MESSAGE_PDF_EXPORT_FILE);
        String catalogReference = getIntent().getStringExtra(MainActivity.EXTRA_MESSAGE_CATALOG_REF);
        // Read on the main thread before the background work starts, so a later mode change does
        // not alter this export.
        boolean collection = Session.getCurrentViewMode() == Session.ViewMode.COLLECTION;
        new AsyncTaskExecutor<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground() {
                return writePdf(catalogReference, collection);
            }

            @Override
            protected void onPostExecute() {
                // A null result counts as a failure.
                boolean done = Boolean.TRUE.equals(resultAsyncTask);
                findViewById(R.id.excel_export_progressbar).setVisibility(View.GONE);
                findViewById(R.id.textView_export_in_progress).setVisibility(View.GONE);
                findViewById(R.id.LinearLayout_main).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textView_export_filename)).setText(
                        done ? getString(R.string.export_pdf_success, sFileName) : getString(R.string.export_pdf_failed));
                // The link to open the file appears only when the file was written.
                findViewById(R.id.textView_open_excel_file).setVisibility(done ? View.VISIBLE : View.GONE);
            }
        }.executeAsync();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private boolean writePdf(String catalogReference, boolean collection) {
        ArrayList<CatalogBean> catalogs = CatalogBean.fetchFromCatalogReference(catalogReference);
        // An unknown reference writes no file and reports failure.
        if (catalogs.isEmpty())
            return false;
        CatalogBean catalog = catalogs.get(0);
        document = new PdfDocument();
        try {
            return writePages(catalog, catalogReference, collection);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the document even after a write failure, releasing its pages.
            document.close();
        }
    }

    private boolean writePages(CatalogBean catalog, String catalogReference, boolean collection) throws IOException {
        String[] types = getResources().getStringArray(R.array.prices_names);
        newPage();
        line(catalog.name + (collection ? " - " + getString(R.string.change_mode_choice_collection) : ""), 16, true);
        for (SublevelBean sublevel : SublevelBean.fetchFromCatalogReference(catalogReference)) {
            // A sublevel heading is drawn just before its first written object. Sublevels with no
            // objects, or with none held in the collection view, get no heading.
            boolean heading = false;
            for (ObjectBean o : ObjectBean.CREATOR.fetch(Session._db, "object_catalog_reference=? AND object_sublevel_reference=?",
                    new String[] { catalogReference, sublevel.reference }, "object_name")) {
                StringBuilder text = new StringBuilder(o.name == null ? "" : o.name);
                if (collection) {
                    CollectionBean c = o.collection;
                    int[] counts = { c.collection_nb_t1, c.collection_nb_t2, c.collection_nb_t3, c.collection_nb_t4 };
                    // Objects held in no type are left out of the collection export.
                    if (counts[0] + counts[1] + counts[2] + counts[3] == 0)
                        continue;
                    for (int t = 0; t < 4; t++)
                        if (counts[t] > 0)
                            text.append("   ").append(t < types.length && !types[t].isEmpty() ? types[t] : "t" + (t + 1)).append(": ").append(counts[t]);
                } else {
                    String[] params = { o.param_01, o.param_02, o.param_03, o.param_04, o.param_05, o.param_06, o.param_07, o.param_08, o.param_09, o.param_10 };
                    for (int i = 0; i < 10; i++) {
                        // Each parameter is formatted with the catalog's unit, type and show flag;
                        // an empty result leaves the parameter out.
                        String value = Utils.Convert(params[i], catalog.param_unit[i], catalog.param_type[i], "YES", catalog.param_show[i]);
                        if (!value.isEmpty())
                            text.append("   ").append(catalog.param_name[i]).append(": ").append(value);
                    }
                }
                if (!heading)
                    line(sublevel.name, 12, true);
                heading = true;
                line(text.toString(), 10, false);
            }
        }
        // PdfDocument cannot be written while a page is still open, so the last page is finished
        // first.
        document.finishPage(page);
        // The stream is closed even when writing fails; the IOException then reaches writePdf.
        try (OutputStream out = new FileOutputStream(sFileName)) {
            document.writeTo(out);
        }
        return true;
    }

    private void newPage() {
        // Page numbers count from 1, one past the pages started so far.
        page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, document.getPages().size() + 1).create());
        y = MARGIN;
    }

    /** Draws the text on as many lines as it needs, starting a new page at the bottom margin. */
    private void line(String text, float size, boolean bold) {
        paint.setTextSize(size);
        paint.setFakeBoldText(bold);
        do {
            // Each line takes 1.4 times the text size. At size 10 that is 14 points, and a line
            // whose baseline would pass 802 goes to a new page.
            if (y + size * 1.4f > PAGE_HEIGHT - MARGIN) {
                document.finishPage(page);
                newPage();
            }
            // Counts how many characters fit in 515 points from the start. A text that cannot fit
            // even one character is drawn whole, so the loop still ends.
            int n = paint.breakText(text, true, PAGE_WIDTH - 2 * MARGIN, null);
            if (n <= 0)
                n = text.length();
            y += size * 1.4f;
            page.getCanvas().drawText(text, 0, n, MARGIN, y, paint);
            // Continues with the rest, so a long text wraps onto the following lines, possibly
            // mid-word.
            text = text.substring(n);
        } while (!text.isEmpty());
    }

    public void openExcelFile(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The file is shared through the FileProvider whose authority is the package name plus
            // ".provider", with read permission granted to the viewer.
            intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(sFileName)), "application/pdf");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.export_open_failed), Toast.LENGTH_LONG).show();
        }
    }
}
