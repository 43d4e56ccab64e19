/*
 * Backs a ListView with one list of strings in which some positions are marked as section headers.
 * Items and headers are appended in call order, and a sorted set records which indexes are
 * headers. getItemViewType checks that set, and getView uses the answer to pick both the layout
 * and the text view to fill.
 */
package com.daltevan.daltevan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

public class CustomAdapter extends BaseAdapter {

    static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private ArrayList<String> mData = new ArrayList<String>();
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
    private LayoutInflater mInflater;

    public CustomAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addItem(String item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(String item) {
        mData.add(item);
        // The header's index is its position right after the add: after addItem("a") and then
        // addSectionHeaderItem("B"), index 1 is recorded.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean header = getItemViewType(position) == TYPE_SEPARATOR;

        // getViewTypeCount reports two types, so the ListView hands back only a recycled view of
        // the same type. A view inflated for a header is therefore never reused for a plain item.
        if (convertView == null) {
            convertView = mInflater.inflate(header ? R.layout.snippet_item2 : R.layout.snippet_item1, null);
        }

        TextView textView = (TextView) convertView.findViewById(header ? R.id.textSeparator : R.id.text);
        textView.setText(mData.get(position));

        return convertView;
    }
}
