/*
 * Keeps a single feed download in a static RssLoader that outlives any one activity instance. Each
 * new instance attaches itself to the loader, and onDestroy detaches only the instance still
 * attached. onPostExecute clears the static loader, stores the items in Session._RssBeans and
 * updates the attached screen, if any. When no download runs, the screen shows Session._RssBeans
 * directly.
 */
package com.calmenia.mbc.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.RssBean;
import com.calmenia.mbc.gui.adapters.ArrayObjectAdapter;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.util.ArrayList;

/**
 * The items of every news feed (the rss_theme_* arrays), feed after feed, read off the main
 * thread into Session._RssBeans; a tap opens RssDetailActivity on that item.
 */
public class AllRssActivity extends AppCompatActivity {

    /** The download in progress, kept across a recreation so that only one runs at a time. */
    private static RssLoader loader;

    private ArrayObjectAdapter<RssBean> adapter;

    /**
     * A static nested class holds no hidden reference to an activity. Its only link is the
     * activity field, which is cleared when that screen is destroyed.
     */
    static class RssLoader extends AsyncTaskExecutor<Void, Void, ArrayList<RssBean>> {
        AllRssActivity activity;

        @Override
        protected ArrayList<RssBean> doInBackground() {
            return RssBean.downloadAllRssFeed(Session.getAppContext());
        }

        @Override
        protected void onPostExecute() {
            // Cleared first, so any later onCreate can start a new download.
            loader = null;
            // null when offline
            Session._RssBeans = resultAsyncTask != null ? resultAsyncTask : new ArrayList<>();
            if (activity != null)
                activity.showItems(resultAsyncTask == null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_rss);
        setTitle(R.string.title_rss_feed);
        adapter = new ArrayObjectAdapter<RssBean>(this, android.R.layout.simple_list_item_2) {
            @Override
            protected void bindView(View v, Context context, RssBean item, int position) {
                ((TextView) v.findViewById(android.R.id.text1)).setText(item.sTitle);
                TextView theme = v.findViewById(android.R.id.text2);
                theme.setText(item.sThemeName);
                // parseColor throws IllegalArgumentException on a malformed string, so sThemeColor
                // must be a valid color such as "#RRGGBB".
                theme.setTextColor(Color.parseColor(item.sThemeColor));
            }
        };
        ListView listView = findViewById(R.id.lv_rss);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Session._RssBean = adapter.getItem(position);
            startActivity(new Intent(this, RssDetailActivity.class));
        });
        // A recreated screen shows the items already read
        if (loader == null && (savedInstanceState == null || Session._RssBeans == null)) {
            loader = new RssLoader();
            loader.executeAsync();
        }
        if (loader != null)
            loader.activity = this;
        else
            showItems(false);
    }

    @Override
    protected void onDestroy() {
        // After a recreation the new instance may already own the loader before the old one is
        // destroyed, so only a screen's own link is cleared.
        if (loader != null && loader.activity == this)
            loader.activity = null;
        super.onDestroy();
    }

    private void showItems(boolean offline) {
        findViewById(R.id.pb_rss).setVisibility(View.GONE);
        ((ListView) findViewById(R.id.lv_rss)).setEmptyView(findViewById(R.id.tv_rss_empty));
        if (offline)
            Toast.makeText(this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
        adapter.setItems(Session._RssBeans);
    }
}
