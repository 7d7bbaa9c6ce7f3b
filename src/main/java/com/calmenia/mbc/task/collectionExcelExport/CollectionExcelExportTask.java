/*
 * Writes the user's collection to an Excel workbook in the background with the jxl library, then
 * tells the observer whether the file was written. doInBackground first builds a SQL sum of the
 * sixteen count columns. For each catalog in Session._CatalogBeans it then fetches the objects
 * whose collection row has a positive sum and fills one sheet for that catalog. onPostExecute sets
 * the status to FINISHED and reports. status is volatile because the background work writes it and
 * getStatus may read it from another thread.
 */
package com.calmenia.mbc.task.collectionExcelExport;

import android.content.Context;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.CollectionBean;
import com.calmenia.mbc.data.ObjectBean;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * One sheet per catalog that holds objects in its lists: a heading row, then one row per such
 * object with its sublevel, name, reference, the four types' counts of each list and its price.
 */
class CollectionExcelExportTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    /**
     * Prefixes of the collection_table count columns, each later followed by _nb_t1 to _nb_t4.
     * Their order matches the counts array and the heading columns: column 3+i holds list i/4 and
     * type i%4.
     */
    private static final String[] LISTS = { "collection", "to_buy", "to_sold", "to_exchange" };

    private CollectionExcelExport.Observable observer;
    private volatile CollectionExcelExport.TaskStatus status = CollectionExcelExport.TaskStatus.PENDING;
    private final File file;

    CollectionExcelExportTask(File file) {
        this.file = file;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = CollectionExcelExport.TaskStatus.FINISHED;
        // Boolean.TRUE.equals turns a null result into false, so the observer always gets a plain
        // boolean.
        if (observer != null)
            observer.onExcelExportDone(Boolean.TRUE.equals(resultAsyncTask));
    }

    CollectionExcelExport.TaskStatus getStatus() {
        return status;
    }

    void setObservable(CollectionExcelExport.Observable observer) {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = CollectionExcelExport.TaskStatus.RUNNING;
        Context ctx = Session.getAppContext();
        String[] listNames = { ctx.getString(R.string.change_mode_choice_collection), ctx.getString(R.string.change_mode_choice_to_buy),
                ctx.getString(R.string.change_mode_choice_to_sold), ctx.getString(R.string.change_mode_choice_to_exchange) };
        String[] types = ctx.getResources().getStringArray(R.array.prices_names);
        // Starting with "0" lets every one of the 16 terms begin with '+'. The result reads
        // 0+collection_nb_t1+...+to_exchange_nb_t4, so an object is exported when any count in any
        // list is above zero.
        StringBuilder sum = new StringBuilder("0");
        for (String list : LISTS)
            for (int t = 1; t <= 4; t++)
                sum.append('+').append(list).append("_nb_t").append(t);
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            for (CatalogBean catalog : Session._CatalogBeans) {
                // Objects come sorted by sublevel name and then by object name, which is the row
                // order of the sheet.
                ArrayList<ObjectBean> objects = ObjectBean.CREATOR.fetch(Session._db, "object_catalog_reference=? AND object_reference IN "
                        + "(SELECT collection_object_reference FROM collection_table WHERE " + sum + ">0)",
                        new String[] { catalog.reference }, "object_sublevel_name, object_name");
                // A catalog with no matching object gets no sheet at all.
                if (objects.isEmpty())
                    continue;
                // Each new sheet is placed at the current sheet count, so sheets follow the order
                // of Session._CatalogBeans.
                WritableSheet sheet = workbook.createSheet(Utils.replaceBadCharacters(catalog.name), workbook.getNumberOfSheets());
                sheet.addCell(new Label(0, 0, ctx.getString(R.string.excel_sublevel)));
                sheet.addCell(new Label(1, 0, ctx.getString(R.string.excel_object)));
                sheet.addCell(new Label(2, 0, ctx.getString(R.string.excel_reference)));
                for (int i = 0; i < 16; i++) {
                    // The header uses the prices_names entry for the type and falls back to "t"
                    // plus the type number when that entry is missing or empty. For example, i=6
                    // without a name gives listNames[1] + " t3".
                    String type = i % 4 < types.length && !types[i % 4].isEmpty() ? types[i % 4] : "t" + (i % 4 + 1);
                    sheet.addCell(new Label(3 + i, 0, listNames[i / 4] + " " + type));
                }
                // The price goes in column 19, right after the sixteen count columns 3 to 18.
                sheet.addCell(new Label(19, 0, ctx.getString(R.string.excel_price)));
                int row = 1;
                for (ObjectBean o : objects) {
                    CollectionBean c = o.collection;
                    int[] counts = { c.collection_nb_t1, c.collection_nb_t2, c.collection_nb_t3, c.collection_nb_t4, c.to_buy_nb_t1, c.to_buy_nb_t2,
                            c.to_buy_nb_t3, c.to_buy_nb_t4, c.to_sold_nb_t1, c.to_sold_nb_t2, c.to_sold_nb_t3, c.to_sold_nb_t4,
                            c.to_exchange_nb_t1, c.to_exchange_nb_t2, c.to_exchange_nb_t3, c.to_exchange_nb_t4 };
                    sheet.addCell(new Label(0, row, o.sublevelName == null ? "" : o.sublevelName));
                    sheet.addCell(new Label(1, row, o.name == null ? "" : o.name));
                    sheet.addCell(new Label(2, row, o.reference));
                    for (int i = 0; i < 16; i++)
                        sheet.addCell(new Number(3 + i, row, counts[i]));
                    // row is increased on the last cell of an object's row, so the next object
                    // starts on the following line.
                    sheet.addCell(new Number(19, row++, c.collection_price));
                }
            }
            // When no catalog had any object, one sheet named after the collection list is added,
            // so the written file always holds at least one sheet.
            if (workbook.getNumberOfSheets() == 0)
                workbook.createSheet(listNames[0], 0);
            workbook.write();
            workbook.close();
            return true;
        } catch (IOException | WriteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
