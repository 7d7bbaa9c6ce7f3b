/*
 * Runs a search through the SearchAllUsers singleton, using the query from an ACTION_SEARCH
 * intent, and shows a progress bar until results arrive. The activity registers itself as the
 * observer, and onSearchAllUsersDone fills the adapter from Session._searchAllUsersResult, sets a
 * title with the result count, marks the search finished and lets updateView swap the progress
 * views for the list. The finished flag is saved across recreation, so a recreated activity shows
 * the stored Session list instead of searching again. Tapping a row stores the chosen object in
 * Session and opens AllUsersObjectDetailActivity.
 */
package com.calmenia.mbc.gui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.adapters.AllUsersObjectsAdapter;
import com.calmenia.mbc.task.searchAllUsers.SearchAllUsers;

import java.util.ArrayList;

/**
 * Shows the search progress, then the search results.
 */
public class AllUsersSearchResultActivity extends AppCompatActivity implements SearchAllUsers.Observable {
    private LinearLayout listView_linearlayout;
    private AllUsersObjectsAdapter adapter;
    private ListView listView;
    private ActionBar bar = null;

    private boolean isSearchFinished;
    private ProgressBar search_progressbar;
    private TextView textView_search_in_progress;
    private String sSearchWord;

    /**
     * Resolves the position against Session._ObjectAllUsersBeans, which onSearchAllUsersDone fills
     * from the same results given to the adapter.
     */
    AdapterView.OnItemClickListener listener = (parent, view, position, id) -> {
        Session._ObjectAllUsersBean = Session._ObjectAllUsersBeans.get(position);
        startActivity(new Intent(getApplication(), AllUsersObjectDetailActivity.class));
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_users_search_result);

        // Any intent that is not ACTION_SEARCH gives an empty word, and onSearchAllUsersDone later
        // turns that into the favorites title.
        sSearchWord = "";
        final Intent intent = this.getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            sSearchWord = intent.getStringExtra(SearchManager.QUERY);
        else
            sSearchWord = "";

        setTitle(getString(R.string.searching));

        bar = getSupportActionBar();

        if (bar != null) {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setElevation(2);
        }

        adapter = new AllUsersObjectsAdapter(this);

        search_progressbar = this.findViewById(R.id.search_progressbar);
        listView_linearlayout = this.findViewById(R.id.listView_linearlayout);

        listView = this.findViewById(R.id.search_list);
        textView_search_in_progress = findViewById(R.id.textview_search_in_progress);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);

        if (savedInstanceState != null) {
            isSearchFinished = savedInstanceState.getBoolean("isSearchFinished");
        }
        // The stored list is shown without a new search if the search already finished before
        // recreation, or if the task is in progress and Session already holds objects. In every
        // other case a new task is started and this activity becomes its observer.
        if ((Session._ObjectAllUsersBeans != null && !Session._ObjectAllUsersBeans.isEmpty() && SearchAllUsers.getInstance().isInProgress())
                || isSearchFinished) {
            search_progressbar.setVisibility(View.GONE);
            listView_linearlayout.setVisibility(View.VISIBLE);
            adapter.setItems(new ArrayList<>(Session._ObjectAllUsersBeans));

        } else {
            SearchAllUsers.getInstance().startTask(sSearchWord);
            SearchAllUsers.getInstance().setObserver(this);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * Does nothing until a search has finished, so the progress bar and its text stay visible
     * until then.
     */
    private void updateView() {
        if (isSearchFinished) {
            search_progressbar.setVisibility(View.GONE);
            textView_search_in_progress.setVisibility(View.GONE);
            listView_linearlayout.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        // Keeps the finished flag across recreation, so onCreate does not restart the search.
        savedInstance.putBoolean("isSearchFinished", isSearchFinished);
    }

    @Override
    public void onSearchAllUsersDone(boolean isResult) {
        // With no result, the shared result list is reset to empty and
        // Session._ObjectAllUsersBeans is left unchanged. With results, that Session list becomes
        // a copy of the results.
        if (!isResult) {
            Session._searchAllUsersResult = new ArrayList<>();
        } else {
            Session._ObjectAllUsersBeans = new ArrayList<>(Session._searchAllUsersResult);
        }
        Session._sLastResearchedWord = sSearchWord;

        adapter.setItems(new ArrayList<>(Session._searchAllUsersResult));
        isSearchFinished = true;

        // The title depends on the count. For example, 1 result gives "1 <object> : word", 3
        // results give "3 <objects> : word", and 0 results keep the no-object title and hide the
        // list.
        String sTitle = getString(R.string.no_object) + " : " + sSearchWord;
        if (adapter.getCount() == 1)
            sTitle = adapter.getCount() + " " + getString(R.string.object) + " : " + sSearchWord;
        else if (adapter.getCount() > 1)
            sTitle = adapter.getCount() + " " + getString(R.string.objects) + " : " + sSearchWord;
        else {
            listView.setVisibility(View.GONE);
        }

        // An empty search word replaces any count title with the favorites title.
        if (sSearchWord.equals("")) {
            sTitle = getString(R.string.my_favorite_objects);
        }
        bar.setTitle(sTitle);
        updateView();
    }
}
