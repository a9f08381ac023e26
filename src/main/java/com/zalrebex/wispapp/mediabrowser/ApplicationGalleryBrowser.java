/*
 * Shows a conversation's image and video messages as full-screen pages that the user swipes
 * through, starting on a chosen message. onCreate builds the message list either from intent
 * extras (shared-media path) or from storage for a jid, then hands that same list to PageAdapter
 * and gives the adapter an ImageLoader whose decodeBitmap picks a thumbnail or full-file path by
 * message type. A page-change listener sets the toolbar title, and a broadcast receiver refreshes
 * the pages when a message's media changes. The toolbar menu forwards or shares the message on the
 * current page.
 */
package com.zalrebex.wispapp.mediabrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.mediabrowser.adapter.PageAdapter;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.wispapp.screens.sms.ForwardMessageFragment;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

public class ApplicationGalleryBrowser extends AppModeNotifierActivity {

    /**
     * Intent extra keys used when the browser is opened from a chat: the conversation jid, and the
     * id of the message to start on.
     */
    public static final String BUNDLE_MSG_ID = "message_id";
    public static final String BUNDLE_MSG_JID = "message_jid";

    private PageAdapter adapter;
    private static final String TAG = ApplicationGalleryBrowser.class.getCanonicalName();
    private ViewPager viewPager;
    private String jid;
    /**
     * The messages being paged; the same list object goes to PageAdapter, so the adapter and the
     * update receiver work on one collection.
     */
    List<ZangiMessage> zangiFiles;

    /**
     * Refers to the live browser from onCreate until onDestroy so other code can reach it, and is
     * null at any other time.
     */
    public static ApplicationGalleryBrowser sInstance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_application_gallery_browser);

        sInstance = this;
        // From API 21 the toolbar shadow view is hidden; the null check covers layouts that lack
        // it.
        if (Build.VERSION.SDK_INT >= 21) {
            View shadow = findViewById(R.id.toolbar_shadow);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        // There are two entry paths: with IS_FROM_SHARED_MEDIA the caller passes the whole list
        // and the start index, otherwise the list is loaded from storage for the jid and the start
        // index is found by message id.
        int currentItem = 0;
        if (this.getIntent().getBooleanExtra(AppConstants.IS_FROM_SHARED_MEDIA, false)) {
            this.zangiFiles = (List<ZangiMessage>) this.getIntent().getExtras().getSerializable(AppConstants.ZANGI_FILE_MESSAGES_ARRAY);
            currentItem = getIntent().getIntExtra(AppConstants.PAGER_ADAPTER_POSITION, 0);
        } else {
            this.jid = getIntent().getStringExtra(BUNDLE_MSG_JID);
            String messageId = getIntent().getStringExtra(BUNDLE_MSG_ID);
            this.zangiFiles = WispEngine.getInstance().getStorageService().getFileMessages(this.jid, false);

            // There is no break, so the last match wins; with no match currentItem stays 0, e.g.
            // ids [a, b, c] with extra "b" gives index 1.
            for (int i = 0; i < this.zangiFiles.size(); i++) {
                if (this.zangiFiles.get(i).getMsgId().equals(messageId)) {
                    currentItem = i;
                }
            }
        }

        this.viewPager = (ViewPager) this.findViewById(R.id.pager);
        this.adapter = new PageAdapter(this, this.zangiFiles);
        this.viewPager.setAdapter(this.adapter);
        // ViewPager raises a limit below 1 to 1, so one neighbour on each side is still kept
        // alive.
        this.viewPager.setOffscreenPageLimit(0);
        this.viewPager.setDrawingCacheEnabled(false);

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                Logger.info("FULL_SCREEN_VIEW_ACTIVITY", "!!!!!!!onPageSelected ============= " + pos);
                // Thumbnail-type messages show only a preview until the full file is present, so
                // the title reads as loading; the update receiver clears it again.
                ZangiMessage message = ApplicationGalleryBrowser.this.adapter.getMessage(pos);
                if (message != null) {
                    switch (message.getMsgType()) {
                        case THUMB_IMAGE:
                        case THUMB_VIDEO:
                            getSupportActionBar().setTitle(R.string.file_loading);
                            break;

                        default:
                            getSupportActionBar().setTitle("");
                    }
                }
                // A media controller left showing from a video page is hidden on every page
                // change.
                ApplicationGalleryBrowser.this.adapter.hideMediaController(ApplicationGalleryBrowser.this.viewPager.getCurrentItem());
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                Logger.info("FULL_SCREEN_VIEW_ACTIVITY", "!!!!!!!onPageScrolled");
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        viewPager.setCurrentItem(currentItem);

        ImageLoader imageLoader = new ImageLoader(getBaseContext(), false, true) {
            @Override
            protected Bitmap decodeBitmap(Object object) {
                Bitmap bitmap = null;
                try {
                    ZangiMessage message = (ZangiMessage) object;
                    String filePath = "";
                    switch (message.getMsgType()) {

                        case THUMB_IMAGE:
                        case THUMB_VIDEO:
                            Logger.info(ApplicationGalleryBrowser.TAG, "is thumb");
                            filePath = message.getThumbPath();
                            break;
                        case IMAGE:
                        case VIDEO:
                            Logger.info(ApplicationGalleryBrowser.TAG, "is file");
                            filePath = message.getFilePath();
                            break;
                    }
                    bitmap = FileUtils.decodeScaledBitmap(filePath, 0);
                } catch (Exception e) {
                    Logger.error(ApplicationGalleryBrowser.TAG, e.getMessage(), e);
                }
                return bitmap;
            }
        };
        // This is set within onCreate, before the first layout makes the pager build pages,
        // because image pages call the loader with no null check.
        adapter.setLoader(imageLoader);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(updateImageReceiver, new IntentFilter("com.zalrebex.wispapp.REMOVE_FROM_CACHE_RECEIVER"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the browser, while forward and share act on the message of the page now
        // shown; every case still falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.forward_button:
                forwardMessageFromPhotoBrowser(adapter.getMessage(viewPager.getCurrentItem()));
                break;
            case R.id.share_dutton:
                shareFromPhotoBrowser(adapter.getMessage(viewPager.getCurrentItem()).getFilePath());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The message object and the title resource id travel to the forward screen as intent extras.
     */
    public void forwardMessageFromPhotoBrowser(ZangiMessage message) {
        Intent intent = new Intent();
        intent.putExtra(AppConstants.FORWARD_MESSAGE_OBJECT, message);
        intent.putExtra(AppConstants.FORWARD_MESSAGE_TITLE, R.string.forward_title);
        getScreenService().showFragmentWithIntent(ForwardMessageFragment.class, intent, null, false);
    }

    /**
     * Wraps the local file in a file Uri and lets the user pick a target app through the system
     * chooser.
     */
    public void shareFromPhotoBrowser(String filePath) {
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        intent.setType(type != null ? type : "image/*");
        startActivity(Intent.createChooser(intent, "Share images to.."));

    }

    @Override
    protected void onDestroy() {
        sInstance = null;
        super.onDestroy();
        unregisterReceiver(updateImageReceiver);
    }

    private BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra holds a message id. It is resolved through storage to that message's rel
            // value, which is then compared with the msgId of each gallery message.
            String path = intent.getStringExtra("msgId");
            Logger.info(TAG, "update received");

            if (path == null) {
                return;
            }
            path = WispEngine.getInstance().getStorageService().getMessage(path).getRel();
            // Each match clears the loading title and calls notifyDataSetChanged. Because
            // PageAdapter returns POSITION_NONE, every live page is then rebuilt and decodes the
            // updated media.
            for (ZangiMessage m : zangiFiles) {
                if (m.getMsgId().equals(path)) {
                    if (ApplicationGalleryBrowser.this.getSupportActionBar() != null) {
                        ApplicationGalleryBrowser.this.getSupportActionBar().setTitle("");
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
}
