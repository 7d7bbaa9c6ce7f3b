/*
 * Builds one list row per catalog for a main tab, with the tab number in the arguments choosing
 * the view mode. On each resume, loadRows reads the catalogs again into Session._CatalogBeans and
 * gathers the notes that have text in that mode. It sums each catalog's sublevel counts and drops
 * catalogs with nothing in the tab's list, except on the catalogs tab. The adapter binds each row
 * and hands its tag array to MainActivity.manageNote. A tap stores the catalog in Session and
 * loads its parameters before SublevelsActivity starts.
 */
package com.calmenia.mbc.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.CatalogBean;
import com.calmenia.mbc.data.NoteBean;
import com.calmenia.mbc.data.SublevelBean;
import com.calmenia.mbc.gui.adapters.ArrayObjectAdapter;
import com.calmenia.mbc.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A tab of MainActivity: tab 1 lists the catalogs, tabs 2 to 5 the catalogs holding something in
 * the collection, to-buy, to-sell or to-exchange list, with their counts per type (the collection
 * tab in synoptic view: held / total objects per sublevel). A tap browses into the catalog; the
 * row's button opens its popup through MainActivity.manageNote, the button's tag being the
 * 9-entry array manageNote reads. The rows are loaded again on each resume.
 */
public class MainCatalogListFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /** A catalog row: the catalog, its text lines, and the tag of its popup. */
    static class Row {
        CatalogBean catalog;
        String details;
        String note;
        /**
         * Nine entries in a fixed order read by manageNote: name, reference, whether any note of
         * this mode exists in the catalog, whether the catalog has its own note, that note's id or
         * "", the personal flag, icon filename, object count and picture count.
         */
        String[] tag;
    }

    private Session.ViewMode viewMode;
    private ArrayObjectAdapter<Row> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tab number goes through Session.getViewMode, so an unknown number falls back to the
        // catalogs mode.
        viewMode = Session.getViewMode(requireArguments().getInt(MainActivity.PagerAdapter.VIEWPAGER_TYPE_MAIN));
        adapter = new ArrayObjectAdapter<Row>(requireContext(), R.layout.main_catalog_list_row) {
            @Override
            protected void bindView(View v, Context context, Row row, int position) {
                ((TextView) v.findViewById(R.id.tv_catalog_name)).setText(row.catalog.name);
                ((TextView) v.findViewById(R.id.tv_catalog_details)).setText(row.details);
                TextView note = v.findViewById(R.id.tv_catalog_note);
                note.setText(row.note);
                // A row without a note of this mode hides the note line entirely instead of
                // leaving an empty gap.
                note.setVisibility(row.note.isEmpty() ? View.GONE : View.VISIBLE);
                // With no icon filename the path is the icons folder itself, which fails isFile
                // below and so shows the default catalog drawable.
                File icon = new File(Session.getCurrentPictureFolder() + "/" + getString(R.string.folder_catalog_icons),
                        TextUtils.isEmpty(row.catalog.icon_filename) ? "" : row.catalog.icon_filename);
                ImageView iconView = v.findViewById(R.id.iv_catalog_icon);
                if (icon.isFile())
                    iconView.setImageBitmap(Utils.decodeSampledBitmapFromFile(icon.getPath(), 80, 80));
                else
                    iconView.setImageResource(R.drawable.catalog);
                View popup = v.findViewById(R.id.tv_catalog_popup);
                popup.setTag(row.tag);
                // The tag travels with the view, so manageNote can tell which catalog was tapped
                // without knowing the row position.
                popup.setOnClickListener(view -> ((MainActivity) requireActivity()).manageNote(view));
            }
        };
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt on each resume so that counts and notes changed on other screens show
        // up on return.
        adapter.setItems(loadRows());
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Session._CatalogBean = adapter.getItem(position).catalog;
        // initArrays must run before the sublevels screen starts, since it fills the parameter and
        // type names that the next screens read from Session.
        Session.initArrays(Session._CatalogBean);
        startActivity(new Intent(getActivity(), SublevelsActivity.class));
    }

    private ArrayList<Row> loadRows() {
        // Refreshes the shared catalog list as well, so other screens see the same catalogs as
        // these rows.
        Session._CatalogBeans = CatalogBean.fetchAll();
        // The notes of this view mode: catalogs having any, and the catalogs' own note (text, id)
        Set<String> noted = new HashSet<>();
        Map<String, NoteBean> catalogNotes = new HashMap<>();
        for (NoteBean note : NoteBean.fetchAll()) {
            // Only notes with text in this view mode count; a note filled only for another mode is
            // skipped here.
            if (noteText(note).isEmpty())
                continue;
            noted.add(note.catalogReference);
            // A note with neither a sublevel nor an object reference belongs to the catalog
            // itself; if several exist, the last one read wins.
            if (TextUtils.isEmpty(note.sublevelReference) && TextUtils.isEmpty(note.objectReference))
                catalogNotes.put(note.catalogReference, note);
        }
        String[] typeNames = getResources().getStringArray(R.array.prices_names);
        // The synoptic lines apply only on the collection tab, whatever the setting is on the
        // others.
        boolean synoptic = Session._isSynopticView && viewMode == Session.ViewMode.COLLECTION;
        ArrayList<Row> rows = new ArrayList<>();
        for (CatalogBean catalog : Session._CatalogBeans) {
            StringBuilder details = new StringBuilder();
            if (viewMode == Session.ViewMode.CATALOGS) {
                details.append(getString(R.string.catalog_nb_object_picture, orZero(catalog.nb_object), orZero(catalog.nb_picture)));
            } else {
                ArrayList<SublevelBean> sublevels = SublevelBean.fetchFromCatalogReference(catalog.reference, viewMode);
                int[] counts = new int[4];
                for (SublevelBean sublevel : sublevels) {
                    if (synoptic) {
                        counts[0] += sublevel.nb_object_in_collection;
                        details.append(details.length() > 0 ? "\n" : "").append(getString(R.string.catalog_synoptic_line,
                                sublevel.name, sublevel.nb_object_in_collection, orZero(sublevel.nb_object)));
                    } else {
                        counts[0] += sublevel.nb_type1;
                        counts[1] += sublevel.nb_type2;
                        counts[2] += sublevel.nb_type3;
                        counts[3] += sublevel.nb_type4;
                    }
                }
                // Catalogs with nothing in this tab's list are left out; in synoptic view only
                // counts[0] is filled, with the held objects.
                if (counts[0] + counts[1] + counts[2] + counts[3] == 0)
                    continue;
                // E.g. counts {3, 0, 2, 0} give two parts joined by ", ": the first and third type
                // names with 3 and 2; a missing or empty type name becomes "T1" to "T4".
                for (int t = 0; t < 4 && !synoptic; t++)
                    if (counts[t] > 0)
                        details.append(details.length() > 0 ? ", " : "").append(getString(R.string.catalog_type_count,
                                counts[t], t < typeNames.length && !typeNames[t].isEmpty() ? typeNames[t] : "T" + (t + 1)));
            }
            NoteBean note = catalogNotes.get(catalog.reference);
            Row row = new Row();
            row.catalog = catalog;
            row.details = details.toString();
            row.note = note == null ? "" : noteText(note);
            row.tag = new String[] { catalog.name, catalog.reference, noted.contains(catalog.reference) ? "YES" : "NO",
                    note == null ? "NO" : "YES", note == null ? "" : String.valueOf(note._id), catalog.isCatalogPerso,
                    catalog.icon_filename, catalog.nb_object, catalog.nb_picture };
            rows.add(row);
        }
        return rows;
    }

    private String noteText(NoteBean note) {
        String text;
        switch (viewMode) {
            case COLLECTION: text = note.description_collection; break;
            case TO_BUY: text = note.description_to_buy; break;
            case TO_SOLD: text = note.description_to_sold; break;
            case TO_EXCHANGE: text = note.description_to_exchange; break;
            default: text = note.description;
        }
        // A null text reads as "", so callers can test isEmpty without a null check; surrounding
        // spaces are dropped.
        return text == null ? "" : text.trim();
    }

    private static String orZero(String count) {
        // Missing counts are shown as "0" so the format strings always get a number.
        return TextUtils.isEmpty(count) ? "0" : count;
    }
}
