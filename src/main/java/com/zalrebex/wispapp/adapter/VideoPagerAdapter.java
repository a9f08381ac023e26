/*
 * Pages through a list of messages, showing type-1 messages as zoomable images and type-2 messages
 * as a thumbnail with a play button that starts a MediaPlayer in place. The adapter itself serves
 * as the player's listeners, the surface callback and the control interface of
 * VideoControllerView, so a single player and controller are shared by all pages. Tapping play
 * records that page's surface and frame by position, and currentSurface and currentFrame find them
 * again by the pager's current item. The surface callback prepares the player, onPrepared shows
 * the controller and starts playback, and release tears everything down. setImageLoader must be
 * called before any page is created.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.extended.VideoControllerView;
import com.zalrebex.wispapp.screens.sms.TouchImageView;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class VideoPagerAdapter extends PagerAdapter implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, VideoControllerView.MediaPlayerControl {
    private static final String TAG = VideoPagerAdapter.class.getCanonicalName();
    /**
     * Overwritten by every video page that is built, so these refer to the most recently created
     * one.
     */
    private ImageView thumbnail;
    private Button playButton;
    private VideoControllerView controller;
    private Activity activity;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private List<ZangiMessage> messages;
    String placeholder=" ";
    /**
     * getItemPosition compares message ids against this value; a single space means no message is
     * pending.
     */
    String pendingMessageId = " ";
    private MediaPlayer player;
    private final ViewPager viewPager;

    /**
     * Keyed by page position and filled only when play is tapped, so a position has an entry only
     * after playback was requested there.
     */
    private HashMap<Integer,FrameLayout> framesByPosition;
    private HashMap<Integer,SurfaceView> surfacesByPosition;

    public VideoPagerAdapter(Activity activity, List<ZangiMessage> messages, ViewPager viewPager) {
        this.messages = messages;
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.framesByPosition = new HashMap<Integer,FrameLayout>();
        this.surfacesByPosition = new HashMap<Integer,SurfaceView>();
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    public void setMessages(List<ZangiMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Releases the player, clears the per-position maps, drops the activity, and strips the
     * pager's views, so the adapter cannot be used again afterward.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        framesByPosition.clear();
        surfacesByPosition.clear();
        activity = null;
        viewPager.clearDisappearingChildren();
        viewPager.removeAllViews();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final ZangiMessage message = messages.get(position);
        View viewLayout = null;

        // Ordinal 1 builds an image page and ordinal 2 a video page; any other ordinal adds
        // nothing and returns null.
        if (message.getMsgTypeOrdinal() == 1) {
            viewLayout = inflater.inflate(R.layout.image_zoom_layout, null);
            TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imageView);

            // An incoming message with a negative status shows its thumbnail instead of the full
            // file.
            if (message.isIncoming() && message.getMsgStatus() < 0) {
                Logger.info(TAG, "OPENED THUMBNAIL");
                imageLoader.displayImage(message.getThumbPath(), imgDisplay, R.drawable.deletet_file);
            } else {
                Logger.info(TAG, "OPENED FULL IMAGE");
                imageLoader.displayImage(message.getFilePath(), imgDisplay, R.drawable.deletet_file);
            }

            // If a video is playing, building an image page resets the player to its idle state.
            if (isPlaying()) {
                player.reset();
            }

            ((ViewPager) container).addView(viewLayout, 0);
        } else if (message.getMsgTypeOrdinal() == 2) {
           final View videoView = inflater.inflate(R.layout.activity_video_player, null);


          videoView.findViewById(R.id.video_container);
            thumbnail = (ImageView) videoView.findViewById(R.id.thumbnail_image);
             playButton = (Button)videoView.findViewById(R.id.play_button);

            if (message.isIncoming() && message.getMsgStatus() < 0) {
                imageLoader.displayImage(message.getThumbPath(), thumbnail, R.drawable.deletet_file);
            } else {
                imageLoader.displayImage(message.getThumbPath(), thumbnail, R.drawable.deletet_file);
            }

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Play acts only for outgoing messages, or for incoming ones whose status is
                    // zero or more.
                    if (!message.isIncoming() || message.getMsgStatus() >= 0) {

                        SurfaceView videoSurface =(SurfaceView)videoView.findViewById(R.id.videoSurface);

                        FrameLayout surfaceContainer =(FrameLayout)videoView.findViewById(R.id.videoSurfaceContainer);

                        // Stored before currentSurface and currentFrame are called, and those
                        // lookups return these views only when this page is the pager's current
                        // item.
                        surfacesByPosition.put(position, videoSurface);
                        framesByPosition.put(position, surfaceContainer);


                        SurfaceHolder videoHolder = currentSurface().getHolder();
                        controller = new VideoControllerView(activity);
                        controller.setAnchorView(currentFrame());
                        currentSurface().setVisibility(View.VISIBLE);
                        thumbnail.setVisibility(View.GONE);
                        // Playback continues in surfaceCreated once the surface exists, which
                        // prepares the player asynchronously.
                        videoHolder.addCallback(VideoPagerAdapter.this);
                        // Any earlier player is released first, so only one player exists at a
                        // time.
                        if (player != null) {
                            player.release();
                        }
                        player = new MediaPlayer();
                        try {
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            player.setDataSource(message.getFilePath());
                             player.setOnPreparedListener(VideoPagerAdapter.this);
                            player.setOnCompletionListener(VideoPagerAdapter.this);
                            player.setOnErrorListener(VideoPagerAdapter.this);
                        } catch (IllegalArgumentException e) {
                            abandonPlayback(currentSurface(), e);
                            return;
                        } catch (SecurityException e) {
                            abandonPlayback(currentSurface(), e);
                            return;
                        } catch (IllegalStateException e) {
                            abandonPlayback(currentSurface(), e);
                            return;
                        } catch (IOException e) {
                            abandonPlayback(currentSurface(), e);
                            return;
                        }
                        // Once setup succeeds, a tap on the surface shows the controller.
                        attachControllerTo(currentSurface());
                    }
                }
            });
            ((ViewPager) container).addView(videoView, 0);
            viewLayout = videoView;
        }

        return viewLayout;
    }

    private void abandonPlayback(SurfaceView surface, Exception e) {
        Logger.error(TAG, "Can't play video: " + e);
        player.release();
        player = null;
        if (surface != null) {
            surface.setVisibility(View.GONE);
        }
        thumbnail.setVisibility(View.VISIBLE);
    }

    public void attachControllerTo(SurfaceView currentSurface) {
         currentSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.show();
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.info(TAG, "!!!!!destroyItem position=" + position);
        Logger.info(TAG, "Runtime.getRuntime().freeMemory()=" + Runtime.getRuntime().freeMemory());

        // Treats the page's first child as an ImageView and clears its drawable's callback so the
        // drawable no longer references the view, then removes that child and finally the page
        // itself.
        ViewGroup viewPagerLayout = (ViewGroup)object;
        ImageView view = (ImageView)viewPagerLayout.getChildAt(0);
        if (view != null) {
            Drawable d = view.getDrawable();
            view.destroyDrawingCache();
            d.setCallback(null);
        }

        viewPager.clearDisappearingChildren();
        ((View)object).destroyDrawingCache();
         if (view != null) {
            viewPagerLayout.removeView(view);
        }

        container.removeView(((View)object));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are identified by the root views that instantiateItem returns.
        return view == ((View) object);
    }

    @Override
    public Parcelable saveState() {
        // Returning null means no pager state is saved.
        return null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }


    /**
     * Before the normal refresh, sizes the current surface so the video fits the usable screen
     * with its aspect ratio kept, using f as the smaller of the two fit ratios. For example, with
     * a 1080 by 1800 usable screen and a 640 by 360 video, the width ratio is 1.6875 and the
     * height ratio is 5.0, so f is 1.6875 and the surface becomes 1080 by 607.
     */
    @Override
    public void notifyDataSetChanged() {

        SurfaceView s = currentSurface();
        if ((s != null) && (player != null)) {

            int cw = s.getWidth();
            int ch = s.getHeight();
            int w = player.getVideoWidth();
            int h = player.getVideoHeight();

            float cr = (float) cw / (float) ch;
            float sr = (float) w / (float) h;

            ViewGroup.LayoutParams lp = s.getLayoutParams();
            int scale_w = getScreenSize()[0];
            int scale_h = getScreenSize()[1];

            double f;

            if (((float) scale_w / (float) w) >= ((float) scale_h / (float) h)) {

                f = (float) scale_h / (float) h;
            }
            else {
                f = (float) scale_w / (float) w;
            }
            if (cr > sr) {

                lp.width = (int)((float)w * f);
                lp.height = (int)((float)h * f);
            }
            else {

                lp.width = (int)((float)w * f);
                lp.height = (int)((float)h * f);

            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * The page object is not inspected; the answer depends only on whether some message matches
     * pendingMessageId. On a match that message gets status 2, the marker resets to a single
     * space, and POSITION_NONE is returned once; otherwise pages stay where they are.
     */
    @Override
    public int getItemPosition(Object object) {

        for (int i = 0; i < messages.size(); i++) {
            if(messages.get(i).getMsgId().equals(pendingMessageId)){
                messages.get(i).setStatus(2);
                pendingMessageId=" ";
                return POSITION_NONE;
            }
        }
        return POSITION_UNCHANGED;

    }


    /**
     * Returns width and height in pixels with the status bar height taken off the height; for
     * example, a 1080 by 1920 display with a 63 px bar gives 1080 by 1857.
     */
    private int[] getScreenSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int[] screenSize = new int[2];
        int heightScreenSize;
        int widthScreenSize;
        Point size = new Point();
        display.getSize(size);
        widthScreenSize = size.x;
        heightScreenSize = size.y - getStatusBarHeight(activity);
        screenSize[0] = widthScreenSize;
        screenSize[1] = heightScreenSize;
        return screenSize;
    }

    private static int getStatusBarHeight(Activity activity) {
        Resources resources = ZangiMainApplication.getContext().getResources();
        // Looks up the platform's status_bar_height dimension by name; an id of 0 means it was not
        // found, and the height then counts as 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Runs once the surface is ready: binds the surface to the player and prepares it
     * asynchronously, so onPrepared fires later. Any error here is only logged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
       try {
            player.setDisplay(holder);
            player.prepareAsync();
        } catch (Throwable t) {
           Logger.error(TAG, "Can't play video!!!!!");
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Wires the controller to this adapter, hides the play button, anchors and shows the
     * controller, resizes the surface through notifyDataSetChanged, then starts playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        controller.setMediaPlayer(VideoPagerAdapter.this);
        playButton.setVisibility(View.GONE);
        controller.setAnchorView(currentFrame());
        controller.show();
        notifyDataSetChanged();
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error unhandled, so MediaPlayer goes on to call onCompletion.
        return false;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
         // The null check lets callers such as instantiateItem ask before any video has been
         // played.
         return (player != null && player.isPlaying());
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void seekTo(int i) {
        player.seekTo(i);
    }

    @Override
    public void start() {
        // After starting, the controller's play/pause button is updated to match.
        player.start();
        controller.updatePausePlay();
    }

    @Override
    public void onControllerHidden() {

    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Both lookups return null until play has been tapped on the current page.
     */
    private FrameLayout currentFrame() {
        return framesByPosition.get(viewPager.getCurrentItem());
    }
    private SurfaceView currentSurface() {
        return surfacesByPosition.get(viewPager.getCurrentItem());
    }
}
