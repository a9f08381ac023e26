/*
 * Supplies the row of tabs above the emoji and sticker panel, each tab being a 48dp square built
 * in code with a centred icon, a star overlay and a small "new" badge. Items are appended through
 * addItem and addItems, and when the sticker market is enabled a market tab is added first at
 * index 0. bindItem sets the icon for each tab type, and sticker bucket icons are loaded through
 * an ImageLoader that reads them from disk or bundled resources. updateAttachedTab runs each time
 * a holder attaches and applies the selected or unselected background by comparing its position
 * with selectedPosition. Every tab root shares the one click listener passed to the constructor.
 */
package com.zalrebex.wispapp.screens.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.screens.sms.tabs.api.TabItem;
import com.zalrebex.wispapp.screens.sms.tabs.impl.BucketTabItem;
import com.zalrebex.wispapp.screens.sms.tabs.impl.TabType;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.data.ServerConfig;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerTabsAdapter extends RecyclerView.Adapter<StickerTabsAdapter.TabViewHolder> {


    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTabViewHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(TabViewHolder holder) {
        updateAttachedTab(holder);
    }

    private Context context;
    private List<TabItem> items;
    private View.OnClickListener clickListener;
    private ImageLoader imageLoader;
    /**
     * Suffix appended to a bucket id to form its screen-density folder, as in stickersDir + id +
     * densityFolder.
     */
    private String densityFolder = FileUtils.getDensityFolder(ZangiMainApplication.getContext());
    /**
     * Index of the highlighted tab. With the market tab at index 0, the default of 1 points at the
     * first tab added after it. It is only read in updateAttachedTab, so a new value shows on a
     * tab once that tab is attached again.
     */
    private int selectedPosition = 1;
    private boolean enabled = true;

    public StickerTabsAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.items = new ArrayList<>();
        this.clickListener = clickListener;
        // decodeBitmap receives the ServerConfig that bindItem passes to displayImage and returns
        // the bitmap for that bucket's tab icon, or null when no file is found.
        imageLoader = new ImageLoader(this.context, true) {
            @Override
            protected Bitmap decodeBitmap(Object object) {
                Bitmap bitmap;
                ServerConfig config = (ServerConfig) object;
                long id = config.getId();
                // Downloaded buckets and non-default buckets read their icon from the density
                // sticker folder. Default buckets that are not downloaded use bundled resources or
                // the "other" subfolder.
                if (config.isEnabled() || config.isAutoUpdate()) {
                    // For example, id 42 resolves to stickersDir + "42" + densityFolder +
                    // "/icon.png".
                    File file = new File(StorageFacade.stickersDir + id + densityFolder + "/icon.png");
                    if (!file.exists()) {
                        WispEngine.getInstance().getStickerManager().downloadFile(id + densityFolder, "icon.png", "");
                    }
                    // Existence is checked again after the download request. If the file is still
                    // absent, execution falls through to the final return null.
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        bitmap = FileUtils.adjustBitmap(bitmap);
                        return bitmap;
                    }
                } else {
                    // Bundled default buckets use built-in icons
                    if (id == AppConstants.DEFAULT_STICKER_PACKAGE_ID) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.def_sticker_indikator_image);
                        return bitmap;
                    }
                    if (id == AppConstants.DEFAULT_STICKER_PACKAGE_ID_1) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.def_icon_sticker1);
                        return bitmap;
                    }
                    if (id == AppConstants.DEFAULT_STICKER_PACKAGE_ID_2) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.def_icon_sticker2);
                        return bitmap;
                    }
                    // Other buckets that are not downloaded read from the "other" subfolder with
                    // no existence check, and BitmapFactory.decodeFile returns null when the file
                    // cannot be decoded.
                    File file = new File(StorageFacade.stickersDir + id + densityFolder + "/other/icon.png");
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    return bitmap;
                }
                return null;
            }
        };

        // The market tab is added here, before any caller can add items, so it takes index 0.
        if (AppConstants.STICKER_MARKET_ENABLED) {
            addItem(new BucketTabItem(TabType.MARKET));
        }

    }

    /**
     * Only appends to the list. The caller must notify the adapter for the change to show.
     */
    public void addItem(TabItem item) {
        items.add(item);
    }

    public void addItems(List<TabItem> items) {
        for (TabItem item : items) {
            this.items.add(item);
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * viewType is ignored because every tab uses the same holder layout. Each root gets the shared
     * click listener, so the listener has to work out which tab was tapped from the clicked view.
     */
    public TabViewHolder createTabViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout root = new RelativeLayout(context);
        root.setOnClickListener(clickListener);
        return new TabViewHolder(root);
    }

    /**
     * Every item must be a BucketTabItem, or the cast throws ClassCastException. The tab type is
     * stored on the holder before the switch so that it can be read back later through getTabType.
     */
    public void bindItem(TabViewHolder holder, int position) {
        BucketTabItem item = (BucketTabItem) items.get(position);
        holder.setTabType(item.getType());
        switch (item.getType()) {
            case EMOJI:
                holder.setIconResource(R.drawable.smile_smile);
                break;
            case BUCKET:
                ServerConfig config = item.getConfig();
                imageLoader.displayImage(config, holder.getIcon(), R.drawable.white_radius_corner_background);

                // The "new" badge is hidden when isSendAnalytics() is true and shown when it is
                // false. The star follows item.isVisible().
                if (config.isSendAnalytics()) {
                    holder.setNewBadgeVisibility(View.GONE);
                } else {
                    holder.setNewBadgeVisibility(View.VISIBLE);
                }
                if (item.isVisible()) {
                    holder.setStarVisibility(View.VISIBLE);
                } else {
                    holder.setStarVisibility(View.GONE);
                }
                break;
            case RECENT:
                holder.setIconResource(R.drawable.stickers_recent_icon);
                break;
            case MARKET:
                holder.setIconResource(R.drawable.add_new_stickers_group);
                break;
            case SETTINGS:
                holder.setIconResource(R.drawable.settings_chat);
                break;
        }
    }

    /**
     * Re-applies the selection background, badge and star each time a holder attaches, so that a
     * recycled or re-attached tab matches the current selectedPosition and config.
     */
    public void updateAttachedTab(TabViewHolder holder) {
        BucketTabItem item = (BucketTabItem) items.get(holder.getAdapterPosition());
        ServerConfig config = item.getConfig();

        if (selectedPosition == holder.getAdapterPosition()) {
            holder.setRootBackgroundResource(R.drawable.conversation_tab_selected_background);
        } else {
            holder.setRootBackgroundResource(R.drawable.conversation_tab_unselected_background);
        }

        // Only bucket tabs carry a config. For other tab types it may be null, and the badge is
        // then left unchanged.
        if (config != null) {
            if (config.isSendAnalytics()) {
                holder.setNewBadgeVisibility(View.GONE);
            } else {
                holder.setNewBadgeVisibility(View.VISIBLE);
            }
        }

        if (item.isVisible()) {
            holder.setStarVisibility(View.VISIBLE);
        } else {
            holder.setStarVisibility(View.GONE);
        }
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * An inner class rather than static, because the star and the badge are created with the
     * adapter's context field.
     */
    public class TabViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout root;
        private ImageView icon;
        private TabType tabType;
        private ImageView starView;
        private TextView newBadge;

        public RelativeLayout getRoot() {
            return root;
        }

        /**
         * The whole tab view tree is built in code: a 32dp icon centred in a 48dp root, a star
         * aligned to the icon's right or end edge, and a bottom-centred "new" label. The star and
         * badge start out GONE until binding shows them.
         */
        public TabViewHolder(RelativeLayout root) {
            super(root);
            int margin = DisplayUtils.dpToPx(8);
            this.root = root;
            root.setClickable(true);
            RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(48), DisplayUtils.dpToPx(48));
            rootLayoutParams.setMargins(margin, margin, margin, margin);
            root.setLayoutParams(rootLayoutParams);

            icon = new ImageView(root.getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(32), DisplayUtils.dpToPx(32));
            iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            icon.setLayoutParams(iconLayoutParams);
            // The id must be set before the star's ALIGN_RIGHT and ALIGN_END rules below, because
            // those rules reference icon.getId().
            icon.setId(R.id.image_view_emoji_item);
            root.addView(icon);

            starView = new ImageView(context);
            starView.setImageResource(R.drawable.sticker_star);
            starView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            starView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams starViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            starViewLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, icon.getId());
            // RelativeLayout.ALIGN_END exists only from API 17, so older devices rely on
            // ALIGN_RIGHT alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                starViewLayoutParams.addRule(RelativeLayout.ALIGN_END, icon.getId());
            }
            starView.setLayoutParams(starViewLayoutParams);
            root.addView(starView);

            newBadge = new TextView(context);
            newBadge.setText("new");
            newBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            // Context.getColor(int) exists only from API 23. Earlier versions use
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                newBadge.setTextColor(context.getColor(R.color.color_green));
            } else {
                newBadge.setTextColor(context.getResources().getColor(R.color.color_green));
            }
            newBadge.setBackgroundResource(R.drawable.rectangle_drawable);
            newBadge.setIncludeFontPadding(false);
            newBadge.setPadding(DisplayUtils.dpToPx(2), 0, DisplayUtils.dpToPx(2), 0);
            newBadge.setVisibility(View.GONE);
            RelativeLayout.LayoutParams newBadgeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            newBadgeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            newBadgeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            newBadgeLayoutParams.bottomMargin = DisplayUtils.dpToPx(2);
            newBadge.setLayoutParams(newBadgeLayoutParams);
            root.addView(newBadge);


            // These params replace the ones set at the top of the constructor, so the root ends up
            // 48dp square and centred horizontally.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(48), DisplayUtils.dpToPx(48));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            root.setLayoutParams(layoutParams);
        }

        public TabType getTabType() {
            return tabType;
        }

        public void setTabType(TabType tabType) {
            this.tabType = tabType;
        }

        public ImageView getIcon() {
            return icon;
        }

        public void setIconResource(int resourceId) {
            icon.setImageResource(resourceId);
        }

        public void setStarVisibility(int visibility) {
            starView.setVisibility(visibility);
        }

        public void setNewBadgeVisibility(int visibility) {
            newBadge.setVisibility(visibility);
        }

        public void setRootBackgroundResource(int backgroundResource) {
            root.setBackgroundResource(backgroundResource);
        }
    }

    /**
     * Keeps the first tabOffset + 2 tabs and drops the rest. This throws if the list is
     * shorter than that. The adapter is not notified.
     */
    public void trimItems() {
        // For example, if tabOffset is 1, indices 0 to 2 remain.
        items = new ArrayList<>(items.subList(0, EmojiTabFragment.tabOffset + 2));
    }
}
