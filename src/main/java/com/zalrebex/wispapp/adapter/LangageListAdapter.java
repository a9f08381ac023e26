/*
 * Shows language names in a simple list whose contents are replaced wholesale by update. The
 * adapter owns its own list: update clears it and copies in the loaded items, so later changes to
 * the caller's list do not reach the rows.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.LanguageItem;

import java.util.ArrayList;
import java.util.List;

public class LangageListAdapter extends BaseAdapter {

    private Activity context;
    private List<LanguageItem> itemList;

    /**
     * The context must be an Activity, since it is cast here and its layout inflater is used to
     * build rows.
     */
    public LangageListAdapter(Context context) {
        this.context = (Activity) context;
        this.itemList = new ArrayList<>();
    }

    public void update(List<LanguageItem> loadedLanguages) {
        itemList.clear();
        itemList.addAll(loadedLanguages);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the item's hash code, so two items with equal hashes share an id.
        return itemList.get(i).hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LanguageViewHolder holder;
        String language = itemList.get(i).getName();
        View rowView = view;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.language_list_item, null);
        }
        // A fresh holder is made and stored on every bind, reused views included; the holder is
        // not read back from the tag here.
        holder = new LanguageViewHolder();

        holder.languageText = (TextView) rowView.findViewById(R.id.language);
        holder.languageText.setText(language);

        rowView.setTag(holder);
        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class LanguageViewHolder {
        TextView languageText;
    }
}
