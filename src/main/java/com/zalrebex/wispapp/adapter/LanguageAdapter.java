/*
 * Lists LanguageAlertItem entries in a RecyclerView, each row showing a name, a code and a tick
 * when the entry is selected. The list passed to the constructor is used as given. A row click
 * reports its adapter position to the fragment, but only when that fragment implements
 * LanguageListener. The adapter drops the listener once it is detached from its RecyclerView.
 */
package com.zalrebex.wispapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.LanguageAlertItem;

import java.util.ArrayList;
import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter{

    /**
     * The constructor replaces this with its argument, which may be null; getItemCount then
     * reports 0.
     */
    private List<LanguageAlertItem> languages = new ArrayList<>();
    private LanguageListener listener;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindLanguage((LanguageHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLanguageHolder(parent, viewType);
    }

    /**
     * The fragment is kept only as a listener, and only when it implements LanguageListener;
     * otherwise clicks have no receiver.
     */
    public LanguageAdapter(final Fragment fragment, final List<LanguageAlertItem> languages) {
        this.languages = languages;
        if (fragment instanceof LanguageListener) {
            this.listener = (LanguageListener) fragment;
        }
    }

    public LanguageHolder createLanguageHolder(final ViewGroup parent, final int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_language_adapter, null);
        return new LanguageHolder(row);
    }

    /**
     * The bottom separator is INVISIBLE on the last row, keeping its space, and VISIBLE elsewhere;
     * with four languages only position 3 hides it. Both visibilities are set every time because
     * holders are recycled.
     */
    public void bindLanguage(final LanguageHolder holder, final int position) {
        holder.nameText.setText(languages.get(position).getName());
        holder.codeText.setText(languages.get(position).getCode());
        if (position == languages.size() - 1) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }

        if (languages.get(position).isSelected()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return languages != null ? languages.size() : 0;
    }

    public class LanguageHolder extends RecyclerView.ViewHolder {
        ImageView selectedIcon;
        TextView nameText, codeText;
        View bottomLine;

        public LanguageHolder(final View row) {
            super(row);
            selectedIcon = (ImageView) row.findViewById(R.id.row_img);
            nameText = (TextView) row.findViewById(R.id.row_current_language);
            codeText = (TextView) row.findViewById(R.id.row_current_def_lang_code);
            bottomLine = row.findViewById(R.id.bottom_line);
            row.setTag(row);
            row.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The listener is null when the fragment does not implement LanguageListener
                    // or after detach, and a click is then ignored.
                    if (listener != null) {
                        // getAdapterPosition is read at click time, so it gives the row's current
                        // position rather than the one it was bound at.
                        listener.onLanguageSelected(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Implemented by the hosting fragment to receive the position of the clicked row.
     */
    public interface LanguageListener {
        void onLanguageSelected(int position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dropping the listener at detach stops the adapter from holding on to the fragment.
        if (listener != null) {
            listener = null;
        }
    }
}
