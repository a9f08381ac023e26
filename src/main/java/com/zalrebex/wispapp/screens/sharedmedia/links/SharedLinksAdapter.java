/*
 * Binds messages that carry links into RecyclerView rows showing a thumbnail, a description and
 * the host of each message's first link. Binding first shows the thumbnail from its expected disk
 * path, then asks LinkPreviewLoader for a preview. When the preview arrives, the row updates only
 * if its itemView tag still holds the same LinkInfo, which discards results for rows recycled to
 * other items. Tapping a row opens the link with ACTION_VIEW.
 */
package com.zalrebex.wispapp.screens.sharedmedia.links;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.LinkInfo;
import com.zalrebex.zangi.core.model.sms.links.LinkPreviewLoader;
import com.zalrebex.zangi.core.model.sms.links.callback.LinkInfoListener;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class SharedLinksAdapter extends RecyclerView.Adapter {

    private static final String TAG = SharedLinksAdapter.class.getCanonicalName();

    /**
     * Each entry is cast to ZangiMessage in bindLinkItem, so only messages may be stored here.
     */
    private List<Object> items = new ArrayList<>();
    private Context context;
    private ThumbnailLoader thumbnailLoader;

    public SharedLinksAdapter(Context context) {
        this.context = context;
        this.thumbnailLoader = new ThumbnailLoader(context, true);
    }

    /**
     * Stores the caller's list itself, not a copy; null becomes an empty list so getItemCount
     * returns 0.
     */
    public void setItems(List items){
        if(items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
        notifyDataSetChanged();
    }

    public LinkViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View normal = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_link_item, parent, false);
        return new LinkViewHolder(normal);
    }

    public void bindLinkItem(final LinkViewHolder holder, int position) {
        ZangiMessage item = (ZangiMessage) items.get(position);
        // Each message must carry at least one link; only the first is shown.
        final LinkInfo link = (LinkInfo) item.getMessageLinks().get(0);

        String domain = "";

        // This path is also the cache key used in the preview callback, so the two constructions
        // must stay identical.
        String IMAGE_PATH = StorageFacade.linkThumbDir + link.getImageName() + ".jpg";
        thumbnailLoader.displayImage(IMAGE_PATH, holder.thumb, R.drawable.def_imade_tumb);

        String description = "";

        if (link.getDescription() != null)
            description = link.getDescription();

        // On a parse failure the domain stays "". getHost returns null for URIs without an
        // authority, such as a mailto: link.
        try {
            domain = new URI(link.getUri()).getHost();
        } catch (URISyntaxException e) {
            Logger.debug(TAG, "Ex = " + e.toString());
        }

        holder.description.setText(description);
        holder.domain.setText(domain);
        // The preview callback compares this tag by identity. If the holder has been rebound, the
        // tag is another LinkInfo and the stale result is dropped.
        holder.itemView.setTag(link);

        LinkPreviewLoader.getInstance().fetchPreview(link, new LinkInfoListener() {
            @Override
            public void onPreviewLoaded(LinkInfo loadedLink, Bitmap bitmap) {
                if (holder.itemView.getTag() != link)
                    return;
                if (loadedLink.getDescription() != null)
                    holder.description.setText(loadedLink.getDescription());

                String IMAGE_PATH = StorageFacade.linkThumbDir + link.getImageName() + ".jpg";

                // A loaded bitmap is cached under the file path and shown at once. Otherwise the
                // file on disk is shown only if it exists, so the placeholder or earlier image
                // stays.
                if (bitmap != null) {
                    thumbnailLoader.cacheBitmap(IMAGE_PATH, bitmap);
                    holder.thumb.setImageBitmap(bitmap);
                } else {
                    Logger.debug(TAG, "IMAGE_PATH = " + IMAGE_PATH);
                    final File f = new File(IMAGE_PATH);
                    if (f.exists()) {
                        thumbnailLoader.displayImage(IMAGE_PATH, holder.thumb, R.drawable.def_imade_tumb);
                    }
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUri()));
                context.startActivity(browserIntent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLinkItem((LinkViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    class LinkViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        public TextView description;
        public TextView domain;

        public LinkViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.link_thumb);
            description = (TextView) itemView.findViewById(R.id.link_description);
            domain = (TextView) itemView.findViewById(R.id.link_domain);
        }

    }

    /**
     * decodeBitmap treats the image key as a file path. cacheBitmap adds an entry only when the
     * bitmap is non-null, the inherited imageCache exists and ready is true.
     */
    private class ThumbnailLoader extends ImageLoader {
        private boolean ready = false;

        protected ThumbnailLoader(Context context, boolean useCache) {
            super(context, useCache);
        }

        public void cacheBitmap(String url, Bitmap bmp){
            if (bmp != null && imageCache != null && ready) {
                imageCache.addBitmap(url, bmp);
            }
        }

        @Override
        protected Bitmap decodeBitmap(Object image) {
            return BitmapFactory.decodeFile((String) image);
        }
    }

}
