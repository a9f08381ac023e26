/*
 * Lays out sticker rows in a list, each row a FrameLayout on which stickers are placed by absolute
 * x and y offsets. Each list item is one row's list of StickerItem values. getView clears the row
 * and then fills it from its own item in portrait or, in landscape, merges each even item with the
 * next one. createImageView builds and loads each sticker image; on click it records the sticker's
 * use with the sticker manager and sends it through the ConversationActivity's chat fragment.
 * rowWidth is shared state: the fill methods set it from configuration before createImageView uses
 * it for column widths.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.stikers.StickerItem;
import com.zalrebex.wispapp.screens.thumbs.DefaultStickerLoader;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.model.data.FileDownloadState;
import com.zalrebex.zangi.core.service.audio.StickerManager;

import java.io.File;
import java.util.ArrayList;

public class StickersAdapter extends BaseAdapter {
    /**
     * The outer list holds rows, and each inner list holds the stickers placed in one row.
     */
    private ArrayList<ArrayList<StickerItem>> fileList;
    private Context mContext;
    private FragmentActivity mActivity;
    /**
     * bucketId decides both the image loader and the click payload in createImageView.
     */
    private long bucketId;
    /**
     * This is the width of one column in pixels, recomputed on every row fill before any sticker
     * view is built.
     */
    private int rowWidth;
    DefaultStickerLoader stickerLoader;
    ImageLoader stickerMarketLoader;

    public StickersAdapter(Context c, ArrayList<ArrayList<StickerItem>> fileList, FragmentActivity activity, long bucketId) {
        super();
        this.mContext = c;
        this.fileList = fileList;
        this.mActivity = activity;
        this.bucketId = bucketId;
        stickerLoader = new DefaultStickerLoader(mContext);

        // This loader receives File objects as keys and decodes each one from its absolute path.
        stickerMarketLoader = new ImageLoader(mContext, true) {
            @Override
            protected Bitmap decodeBitmap(Object data) {
                return BitmapFactory.decodeFile(((File) data).getAbsolutePath());
            }
        };
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public ArrayList<StickerItem> getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0L;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        StickerRowHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.stiker_list_view_item, parent, false);
            holder = new StickerRowHolder();
            holder.frameLayout = (FrameLayout) convertView.findViewById(R.id.sticker_frame_layout);
            convertView.setTag(holder);
        } else {
            holder = (StickerRowHolder) convertView.getTag();
        }

        // Recycled rows still hold the stickers of their previous position, so those are removed
        // before refilling.
        holder.frameLayout.removeAllViews();

        // Orientation is read on each call, so rows switch layout after a configuration change
        // once they are rebound.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateLanscapeListItem(position, holder);
        } else {
            updatePortrateListItem(position, holder);
        }
        return convertView;
    }

    private void updatePortrateListItem(int position, StickerRowHolder holder) {
        // The column width comes straight from configuration with a default of 0, which would give
        // every sticker zero width.
        rowWidth = WispEngine.getInstance().getConfigurationService().getInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", 0);
        holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(160)));

        ArrayList<StickerItem> item = getItem(position);
        for (int i = 0; i < item.size(); i++) {
            StickerItem stickerItem = item.get(i);
            // StickerItem fields feed createImageView by position: packId is the column, id the
            // column span, version the row and sortOrder the row span.
            View stickerView = createImageView(stickerItem.getTitle(), stickerItem.getPackId(), stickerItem.getId(), stickerItem.getVersion(), stickerItem.getSortOrder());
            holder.frameLayout.addView(stickerView);
        }
    }

    // In landscape each even row also shows the following row beside it; odd rows stay empty.
    private void updateLanscapeListItem(int position, StickerRowHolder holder) {
        int count;
        int screenWidth = WispEngine.getInstance().getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);
        // rowWidth is the configured value divided by 8 with integer division; for example 1600
        // gives 200 pixels per column, and a missing value gives 0.
        rowWidth = screenWidth / 8;

        if (position % 2 == 0) {
            holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(160)));
            ArrayList<StickerItem> item = getItem(position);
            for (int i = 0; i < item.size(); i++) {
                StickerItem stickerItem = item.get(i);
                View stickerView = createImageView(stickerItem.getTitle(), stickerItem.getPackId(), stickerItem.getId(), stickerItem.getVersion(), stickerItem.getSortOrder());
                holder.frameLayout.addView(stickerView);
            }
            // The following row's stickers are shifted right by four columns, so with 200-pixel
            // columns a sticker at packId 1 lands at x = 1000 instead of 200.
            count = 4;
            // With an odd number of rows the last even position has no following row and this
            // lookup yields an empty row.
            item = position + 1 < getCount() ? getItem(position + 1) : new ArrayList<StickerItem>();

            for (int i = 0; i < item.size(); i++) {
                StickerItem stickerItem = item.get(i);
                View stickerView = createImageView(stickerItem.getTitle(), stickerItem.getPackId() + count, stickerItem.getId(), stickerItem.getVersion(), stickerItem.getSortOrder());
                holder.frameLayout.addView(stickerView);
            }
        } else {
            // Odd rows collapse to zero height because their stickers were already drawn in the
            // row above.
            holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        }
    }

    /**
     * Places one sticker at the given column and row, spanning columnSpan columns and rowSpan rows
     * of 40dp each.
     */
    private View createImageView(String source, int column, int columnSpan, int row, int rowSpan) {
        ImageView imageView = new ImageView(mContext);
        // The size is rowWidth per column and 40dp per row; for example, columnSpan 2 and rowSpan
        // 3 with 200-pixel columns give a box 400 pixels wide and 120dp high.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rowWidth * columnSpan, DisplayUtils.dpToPx(40) * rowSpan);

        // The position is absolute inside the FrameLayout: row times 40dp down and column times
        // rowWidth across.
        imageView.setY(DisplayUtils.dpToPx(40) * row);
        imageView.setX(rowWidth * column);

        imageView.setLayoutParams(layoutParams);

        final File file = new File(source);

        // buckets with ids above 2000 are loaded from stored sticker files
        if (bucketId > 2000L) {
            // A missing file leaves the view empty, but the view still gets the click listener
            // below.
            if (file.exists()) {
                stickerMarketLoader.displayImage(file, imageView, 0);
            }
        } else {
            // Otherwise the source string itself is the loader key.
            stickerLoader.displayImage(source, imageView, 0);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For stored files the usage record carries the file and its name and is marked
                // done; otherwise it carries the source string and is marked not done.
                FileDownloadState fdsNew = new FileDownloadState();
                if (bucketId > 2000L) {
                    fdsNew.setFile(file);
                    fdsNew.setUrl(file.getName());
                    fdsNew.setDone(true);
                } else {
                    fdsNew.setUrl(source);
                    fdsNew.setDone(false);
                }
                // Usage is recorded only when the chosen URL is not null.
                if (fdsNew.getUrl() != null) {
                    getZangiStickerService().recordStickerUsage(fdsNew, true);
                }
                // The message carries the name that parseStickerFileName derives from source;
                // mActivity must be a ConversationActivity or the cast below throws
                // ClassCastException.
                String url = getZangiStickerService().parseStickerFileName(source).getFileName(false);
                ((ConversationActivity) mActivity).getChatFragment().sendMessage(3, null, "", 0, "", url, 0.0, 0.0);
            }
        });
        return imageView;
    }

    private class StickerRowHolder {
        public FrameLayout frameLayout;
    }


    /**
     * The engine's sticker manager is looked up on each call rather than cached.
     */
    protected static StickerManager getZangiStickerService() {
        return WispEngine.getInstance().getStickerManager();
    }
}
