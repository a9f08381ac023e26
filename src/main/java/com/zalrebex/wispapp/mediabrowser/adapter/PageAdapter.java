/*
 * Builds one full-screen page per message in a ViewPager. Image types inflate a zoomable image
 * page filled by the ImageLoader, with a fallback view shown when loading fails. Video types
 * inflate a VideoView that shows the thumbnail as a poster behind a play button and gets a
 * MediaController once playback starts. setLoader must be called before any page is built, and the
 * message list is held by reference, so its indices are the pager's positions.
 */
package com.zalrebex.wispapp.mediabrowser.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.listeners.ImageLoadListener;
import com.zalrebex.wispapp.screens.sms.TouchImageView;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

public class PageAdapter extends PagerAdapter {
    private Activity context;
    private List<ZangiMessage> messages;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * All video pages share this field, but it is replaced each time a video page is built; the
     * play handler and hideMediaController read it when they run, so they use the latest
     * controller.
     */
    private MediaController mediaController;

    /**
     * Views of one image page, stored as that page's tag.
     */
    public class ImageHolder {
        TouchImageView image;
        View notFoundView;

        public ImageHolder(View view) {
            this.image = (TouchImageView) view.findViewById(R.id.imgDisplay);
            this.notFoundView = view.findViewById(R.id.img_not_found);
        }
    }

    public class VideoHolder {
        VideoView videoView;
        Button playButton;

        public VideoHolder(View view) {
            this.videoView = (VideoView) view.findViewById(R.id.video_view_id);
            this.playButton = (Button) view.findViewById(R.id.play_button_video_view);
        }
    }

    /**
     * Works only on the shared controller and hides it if it is showing, whatever index is passed.
     */
    public void hideMediaController(int currentVisiblePager) {
        if (mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            }
        }
    }

    public PageAdapter(Activity context, List<ZangiMessage> messages) {
        this.context = context;
        this.messages = messages;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ZangiMessage getMessage(int position) {
        return this.messages.get(position);
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the inflated layout roots that instantiateItem returns, so identity comparison
        // matches each page to its view.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View viewLayout = null;
        final ZangiMessage message = this.messages.get(position);

        switch (message.getMsgType()) {

            case IMAGE:
            case THUMB_IMAGE: {
                viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
                final ImageHolder holder = new ImageHolder(viewLayout);
                // The fallback view is reset before loading, and onLoadFailed makes it visible
                // again if decoding fails.
                if (holder.notFoundView.getVisibility() != View.GONE) {
                    holder.notFoundView.setVisibility(View.GONE);
                }
                // The loader hands the message to the activity's decodeBitmap override, which chooses the
                // thumbnail or full-file path.
                this.imageLoader.displayImage(message, holder.image, R.drawable.deletet_file, new ImageLoadListener() {
                    @Override
                    public void onLoadFailed(Object result) {
                        holder.notFoundView.setVisibility(View.VISIBLE);
                    }
                });
                viewLayout.setTag(holder);
                break;
            }
            case VIDEO:
            case THUMB_VIDEO: {
                viewLayout = inflater.inflate(R.layout.layout_fullscreen_video, container, false);
                final VideoHolder holder = new VideoHolder(viewLayout);
                mediaController = new MediaController(this.context);
                // A BitmapDrawable decoded from the thumbnail path serves as the poster;
                // setBackground exists only from API 16, so older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.videoView.setBackground(new BitmapDrawable(message.getThumbPath()));
                } else {
                    holder.videoView.setBackgroundDrawable(new BitmapDrawable(message.getThumbPath()));
                }
                holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                    }
                });

                holder.videoView.setVideoPath(message.getFilePath());

                // When playback ends, the poster returns, the controller is detached and the play
                // button reappears, so the page looks as it did before play.
                holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            holder.videoView.setBackground(new BitmapDrawable(message.getThumbPath()));
                        } else {
                            holder.videoView.setBackgroundDrawable(new BitmapDrawable(message.getThumbPath()));
                        }
                        holder.videoView.setMediaController(null);
                        holder.playButton.setVisibility(View.VISIBLE);
                    }
                });

                // Play removes the poster so the video surface is visible, attaches the current
                // shared controller, hides the button and starts playback.
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            holder.videoView.setBackground(null);
                        } else {
                            holder.videoView.setBackgroundDrawable(null);
                        }
                        holder.videoView.setMediaController(mediaController);
                        holder.playButton.setVisibility(View.GONE);
                        holder.videoView.start();
                    }
                });

                // A newly inflated VideoView is not yet playing, so the button is shown on every
                // newly built video page.
                if (!holder.videoView.isPlaying()) {
                    holder.playButton.setVisibility(View.VISIBLE);
                }
                viewLayout.setTag(holder);
                break;
            }
        }
        ((ViewPager) container).addView(viewLayout);

        return viewLayout;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and re-create every live page on
        // notifyDataSetChanged, which is how the browser's update receiver reloads changed media.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    /**
     * This must be called before the first page is built, since image pages use the loader without
     * a null check.
     */
    public void setLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

}
