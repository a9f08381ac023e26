/*
 * Keeps the single section-name text view of a list section header so a binder can set the heading
 * text.
 */
package com.zalrebex.wispapp.screens.chatlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.wispapp.R;

public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView sectionName;

    public SectionHeaderViewHolder(View v) {
        super(v);
        sectionName = (TextView) v.findViewById(R.id.section_name);
    }
}
