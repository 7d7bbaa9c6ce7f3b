/*
 * Shows a read-only synthesis list. onCreate loads the catalogs into Session and the synthesis
 * rows from SynthesisBean.fetchAll, then hands the rows to the nested adapter. For each row,
 * bindView builds the detail text in a fixed order: collection, its price paid, to buy, to sell
 * and to exchange. It calls list once for each SynthesisCollection. The data is read once and is
 * not reloaded on resume.
 */
package com.calmenia.mbc.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.SynthesisBean;
import com.calmenia.mbc.data.SynthesisCollection;
import com.calmenia.mbc.gui.adapters.ArrayObjectAdapter;

/**
 * The synthesis of the collection (SynthesisBean.fetchAll): for all objects, then for each
 * catalog holding some, its object count and, in each of the four lists, the number of objects
 * and each type's quantity and value.
 */
public class SynthesisActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        setTitle(R.string.see_synthesis);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setElevation(2);
        }

        SynthesisAdapter adapter = new SynthesisAdapter(this);
        ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
        // Both reads run synchronously on the main thread during onCreate, before the adapter
        // receives its rows.
        Session._CatalogBeans = CatalogBean.fetchAll();
        adapter.setItems(SynthesisBean.fetchAll());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** One row per SynthesisBean: its name and object count, then its four lists. */
    static class SynthesisAdapter extends ArrayObjectAdapter<SynthesisBean> {

        SynthesisAdapter(Context context) {
            super(context, R.layout.synthesis_row);
        }

        /**
         * The heading reuses the synthesis_list format with the catalog name and a plural count.
         * The plural form comes from nbRefObjCatalog, so 1 picks the singular form and 3 the
         * plural, under the locale's rules.
         */
        @Override
        protected void bindView(View v, Context context, SynthesisBean bean, int position) {
            ((TextView) v.findViewById(R.id.tv_synthesis_name)).setText(context.getString(R.string.synthesis_list, bean.sCatalogName,
                    context.getResources().getQuantityString(R.plurals.nb_objects, bean.nbRefObjCatalog, bean.nbRefObjCatalog)));
            // Each list call begins with a newline, so the text starts with one. trim() at the end
            // removes it.
            StringBuilder text = new StringBuilder();
            list(context, text, R.string.change_mode_choice_collection, bean.collection);
            // The price paid appears only under the collection list, indented four spaces like the
            // per-type lines.
            text.append("\n    ").append(context.getString(R.string.synthesis_price_paid, bean.collection.totalPrice));
            list(context, text, R.string.change_mode_choice_to_buy, bean.to_buy);
            list(context, text, R.string.change_mode_choice_to_sold, bean.to_sold);
            list(context, text, R.string.change_mode_choice_to_exchange, bean.to_exchange);
            ((TextView) v.findViewById(R.id.tv_synthesis_detail)).setText(text.toString().trim());
        }

        /** The list's number of objects, then each type it holds with its quantity and value. */
        private static void list(Context context, StringBuilder text, int name, SynthesisCollection list) {
            text.append('\n').append(context.getString(R.string.synthesis_list, context.getString(name),
                    context.getResources().getQuantityString(R.plurals.nb_objects, list.nbObject, list.nbObject)));
            // Parallel arrays make index t match Session.arrays_prices_names[t]. A type with a
            // count of 0 is skipped. For example, with nb_t1 = 2 and the other counts 0, only the
            // line for arrays_prices_names[0] is printed, with quantity 2 and value_t1.
            int[] nb = { list.nb_t1, list.nb_t2, list.nb_t3, list.nb_t4 };
            double[] value = { list.value_t1, list.value_t2, list.value_t3, list.value_t4 };
            for (int t = 0; t < 4; t++)
                if (nb[t] > 0)
                    text.append("\n    ").append(context.getString(R.string.synthesis_type, Session.arrays_prices_names[t], nb[t], value[t]));
        }
    }
}
