/*
 * Displays the smileys of a SmileyPickerList as a grid of padded, centred ImageViews built in
 * code, with no layout file. Binding sets each image from the drawable resource id held in the
 * first element of that position's smiley pair. A tap forwards the bound position to the listener
 * registered through setOnItemClickListener. Item ids come from the hash code of the smiley pair.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.SmileyPickerList;

/**
 * Grid of smiley images from a SmileyPickerList, with taps reported by position.
 */
public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private SmileyPickerList items;

    private OnItemClickListener clickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public ImageListAdapter(Context context, SmileyPickerList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // 5 dp is converted to pixels so the spacing around each smiley stays the same across
        // screen densities.
        int padding = DisplayUtils.dpToPx(5);

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.WRAP_CONTENT);
        layoutParam.gravity = Gravity.CENTER;

        imageView.setPadding(padding, padding, padding, padding);
        imageView.setLayoutParams(layoutParam);
        return new ImageViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder item, final int position) {
        // The cast holds because onCreateViewHolder only creates ImageViewHolder instances.
        ImageViewHolder holder = (ImageViewHolder) item;
        holder.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured when the row was bound, not one re-read from the
                // holder at click time.
                clickListener.onItemClick(position);
            }
        });
        // The pair's first element is cast to int and used as a drawable resource id.
        holder.getImageView().setImageResource((int) items.getSmiley(position).first);
    }

    @Override
    public long getItemId(int position) {
        // Uses the hash of the smiley pair rather than the position, so an id follows the smiley's
        // content.
        return items.getSmiley(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return items.getSmileyCount();
    }

    public Object getItem(int position) {
        return items.getSmiley(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        public ImageViewHolder(View itemView) {
            super(itemView);
            // The item view is itself the ImageView, so no findViewById lookup is needed.
            imageView = (ImageView) itemView;

        }

        public ImageView getImageView() {
            return imageView;
        }
    }
}
