/*
 * A generic BaseAdapter that keeps a replaceable list reference and binds rows by position.
 * Subclasses override bindView to fill a row and may override newView to build one.
 */
package com.calmenia.mbc.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over an ArrayList of items: each row is inflated from one layout by newView and
 * filled by bindView, which subclasses extend. A null list shows no rows.
 */
public class ArrayObjectAdapter<T> extends BaseAdapter {

    private final Context context;
    private final int layoutId;
    /**
     * The list is held by reference: setItems stores the caller's list and notifies the view, so
     * later changes to that list reach the rows only after another notification.
     */
    private ArrayList<T> items;

    public ArrayObjectAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public void setItems(ArrayList<T> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    public ArrayList<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Reads items directly. While items is null, getCount returns 0, so the list view asks for
        // no rows.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id follows the row's place and changes when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as it is. bindView must therefore set every field it
        // uses, or values from an earlier row remain.
        View v = convertView != null ? convertView : newView(context, parent, position);
        bindView(v, context, getItem(position), position);
        return v;
    }

    protected View newView(Context context, ViewGroup parent, int position) {
        // attachToRoot is false because the ListView attaches the row itself. Passing parent still
        // supplies the layout params.
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    protected void bindView(View v, Context context, T item, int position) {
    }
}
