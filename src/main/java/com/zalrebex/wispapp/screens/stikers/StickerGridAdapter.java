/*
 * Feeds a RecyclerView with one bare ImageView per sticker download state, taken from a list the
 * caller passes in. A finished download is decoded from its local file by an ImageLoader, and an
 * unfinished one is shown through a DefaultStickerLoader keyed by its URL. Taps are reported back
 * as adapter positions through OnStickerClickListener, which also supplies the Context for the
 * views and loaders.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.screens.thumbs.DefaultStickerLoader;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.zangi.core.model.data.FileDownloadState;

import java.io.File;
import java.util.ArrayList;

public class StickerGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnStickerClickListener listener;
    /**
     * The constructor replaces this with the caller's list reference, so the caller's later
     * changes show up after a notify call.
     */
    ArrayList<FileDownloadState> stickers = new ArrayList<FileDownloadState>();
    DefaultStickerLoader avatarLoader;
    ImageLoader imageLoader;

    public StickerGridAdapter(OnStickerClickListener listener, ArrayList<FileDownloadState> stickers) {
        // The context is taken from the listener once and used for both loaders and every item
        // view.
        context = listener.getContext();
        this.listener = listener;
        this.stickers = stickers;

        imageLoader = new ImageLoader(context, true) {
            @Override
            protected Bitmap decodeBitmap(Object key) {
                // Keys for this loader must be File objects; loadSticker passes asset.getFile()
                // only for finished downloads.
                return BitmapFactory.decodeFile(((File) key).getAbsolutePath());
            }
        };

        avatarLoader = new DefaultStickerLoader(context);
    }

    private void loadSticker(FileDownloadState asset, ImageView imageView) {
        // Finished downloads come from disk; others are shown from their URL, so a sticker
        // switches source once its state is done and the row is bound again.
        if (asset.isDone()) {
            imageLoader.displayImage(asset.getFile(), imageView, 0);
        } else {
            avatarLoader.displayImage(asset.getUrl(), imageView, 0);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item view is the ImageView itself, which StickerViewHolder casts back from itemView.
        ImageView v = new ImageView(context);
        v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        v.setLayoutParams(params);
        return new StickerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        StickerViewHolder viewHolder = (StickerViewHolder) holder;
        FileDownloadState sticker = stickers.get(position);
        viewHolder.url = sticker.getUrl();
        loadSticker(sticker, viewHolder.imageView);

        // The listener captures the position at bind time, so the index reported is the one the
        // row was last bound with.
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onStickerClick(position);

            }
        });
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }


    class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        String url;

        public StickerViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
        }
    }

    /**
     * The callback interface for clicks on stickers; also supplies the context
     */

    public interface OnStickerClickListener {

        /**
         * Receives the adapter position of the tapped sticker, an index into the list passed to
         * the constructor.
         */
        void onStickerClick(int position);

        /**
         * Read only once, in the adapter constructor.
         */
        Context getContext();

    }


}
