/*
 * Edits a list of photos passed in the extras before they are sent. A pager shows one page per
 * photo, and a horizontal thumbnail strip follows its current position. Rotating, drawing and
 * cropping only change fields and adapter flags until applyEdits renders the current page to a new
 * JPEG, points the photo's path at it and resets every edit state. Strokes are recorded by a touch
 * listener on each page's drawing layout, both as overlay views and as DrawingAction paths in a
 * list the pager adapter also holds. Send first applies pending edits and sends only when none are
 * left, one image message per photo.
 */
package com.zalrebex.wispapp.screens.sms.gallery;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.wispapp.screens.sms.gallery.imageedit.CropImageView;
import com.zalrebex.wispapp.screens.sms.gallery.imageedit.DrawingAction;
import com.zalrebex.wispapp.screens.sms.gallery.imageedit.DrawingImageView;
import com.zalrebex.wispapp.screens.sms.gallery.imageedit.ImageEditRecyclerAdapter;
import com.zalrebex.wispapp.screens.sms.gallery.imageedit.SelectedImageEditPagerAdapter;
import com.zalrebex.wispapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits the photos picked in the chat gallery before they are sent: turn, draw over and crop the
 * current photo, write captions, remove photos; "send" sends one image message per photo to the
 * chat named in the extras.
 */
public class ZangiImageEditActivity extends AppModeNotifierActivity {
    private static final String TAG = ZangiImageEditActivity.class.getSimpleName();
    /**
     * Tag prefix of the pager pages; the page of position n is tagged VIEW_PAGE + n.
     */
    public static final String VIEW_PAGE = "view_page_";
    private static final int DRAW_COLOR = Color.RED;
    private static final float DRAW_STROKE = 8f;

    /**
     * Stays at 0, 90, 180 or 270 through the modulo, and applyEdits resets it to 0.
     */
    public int rotationAngle = 0;
    private boolean isInDrawState = false;
    private boolean isInCropState = false;
    private ViewPager viewPager;
    private RecyclerView recyclerView;
    private SelectedImageEditPagerAdapter pagerAdapter;
    private ImageEditRecyclerAdapter recyclerAdapter;
    private List<PhotoEntry> photos;
    /**
     * Replaced with a new list, never cleared, and each new list is handed to the pager adapter,
     * so after every reset both refer to the same list.
     */
    private List<DrawingAction> drawingActions = new ArrayList<>();
    /**
     * The overlay of the stroke between ACTION_DOWN and ACTION_UP.
     */
    private DrawingImageView currentStroke;
    private String destinationNumber;
    private boolean isForGroup;

    public View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.remove_btn:
                    removeCurrentPhoto();
                    break;
                case R.id.rotate_button:
                    // 270 + 90 wraps to 0; the turn only redraws the pages until the edits are
                    // applied to the file.
                    rotationAngle = (rotationAngle + 90) % 360;
                    refreshPages();
                    break;
                case R.id.draw_button:
                    // A second tap on draw saves the strokes and leaves drawing.
                    if (isInDrawState) {
                        applyEdits();
                    } else {
                        // A crop in progress is saved first, so drawing starts on the cropped
                        // image and only one mode is active at a time.
                        if (isInCropState) {
                            applyEdits();
                        }
                        isInDrawState = true;
                        drawingActions = new ArrayList<>();
                        pagerAdapter.setDrawingActions(drawingActions);
                        pagerAdapter.setDrawingEnabled(true);
                        refreshPages();
                    }
                    break;
                case R.id.crop_button:
                    if (isInCropState) {
                        applyEdits();
                    } else {
                        startCropping(true);
                    }
                    break;
                case R.id.send_button:
                    // Pending edits are saved before sending; if saving threw, the states are
                    // still set, so the check below stops the send and the user stays on this
                    // screen.
                    if (isInDrawState || isInCropState || rotationAngle != 0) {
                        applyEdits();
                        if (isInDrawState || isInCropState || rotationAngle != 0) {
                            break;
                        }
                    }
                    sendPhotos();
                    break;
            }
        }
    };

    private View.OnTouchListener drawingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while not drawing lets the page handle touches as usual.
            if (!isInDrawState) {
                return false;
            }
            ViewGroup layout = (ViewGroup) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each stroke gets its own overlay view, the size of the page layout, added on
                    // top of the earlier ones.
                    currentStroke = new DrawingImageView(ZangiImageEditActivity.this, DRAW_COLOR, DRAW_STROKE,
                            new ViewGroup.LayoutParams(layout.getWidth(), layout.getHeight()));
                    layout.addView(currentStroke);
                    currentStroke.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    currentStroke.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    // The path is copied, so later changes to the view's path do not alter the
                    // recorded action; the layout width is stored with it.
                    drawingActions.add(new DrawingAction(new Path(currentStroke.getPath()), DRAW_COLOR, DRAW_STROKE, layout.getWidth()));
                    break;
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_edit_activity);
        Bundle extras = getIntent().getExtras();
        destinationNumber = extras.getString("DESTINATION_NUMBER_KEY");
        isForGroup = extras.getBoolean("IS_FOR_GROUP");
        photos = extras.getParcelableArrayList("imageArrayList");

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        pagerAdapter = new SelectedImageEditPagerAdapter(photos, this, drawingTouchListener);
        viewPager.setAdapter(pagerAdapter);
        // Keeps the pager adapter and the strip in step with the visible page; recyclerAdapter is
        // assigned just below, before any page change can fire.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagerAdapter.setSelectedPosition(position);
                recyclerAdapter.setCurrentPosition(position);
            }
        });
        recyclerAdapter = new ImageEditRecyclerAdapter(this, photos);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(recyclerAdapter);

        findViewById(R.id.rotate_button).setOnClickListener(mClickListener);
        findViewById(R.id.draw_button).setOnClickListener(mClickListener);
        findViewById(R.id.crop_button).setOnClickListener(mClickListener);
        findViewById(R.id.send_button).setOnClickListener(mClickListener);
    }

    public RecyclerView getMyRecyclerView() {
        return recyclerView;
    }

    public ViewPager getMyViewPager() {
        return viewPager;
    }

    public ImageEditRecyclerAdapter getImageEditRecyclerAdapter() {
        return recyclerAdapter;
    }

    public boolean getIsInDrawState() {
        return isInDrawState;
    }

    /**
     * Shows the crop frame on the current page. refresh rebuilds the pages first, and the adapter
     * calls back with false once the current page is laid out again.
     */
    public void startCropping(boolean refresh) {
        isInCropState = true;
        pagerAdapter.setCropEnabled(true);
        if (refresh) {
            refreshPages();
            return;
        }
        // Pages are found by their tag, and a page that has not been created yet is skipped.
        View page = viewPager.findViewWithTag(VIEW_PAGE + viewPager.getCurrentItem());
        if (page != null) {
            ((CropImageView) page.findViewById(R.id.image_view)).setCropEnabled(true);
        }
    }

    private void refreshPages() {
        // The adapter learns the current page before notifyDataSetChanged rebuilds the pages.
        pagerAdapter.setSelectedPosition(viewPager.getCurrentItem());
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Writes the current page (turned image, strokes, crop) to a new file that replaces the
     * photo's path, and leaves the drawing and crop states.
     */
    private void applyEdits() {
        int position = viewPager.getCurrentItem();
        // If the page is not built, nothing is saved, but the edit states below are still reset.
        View page = viewPager.findViewWithTag(VIEW_PAGE + position);
        if (page != null) {
            CropImageView imageView = (CropImageView) page.findViewById(R.id.image_view);
            ViewGroup drawingLayout = (ViewGroup) page.findViewById(R.id.drawing_layout);
            try {
                Bitmap result;
                // With recorded strokes, the overlay views are merged into the image; otherwise
                // the cropped image is taken.
                if (isInDrawState && !drawingActions.isEmpty()) {
                    result = imageView.getBitmapWithOverlay(drawingLayout);
                } else {
                    result = imageView.getCroppedBitmap();
                }
                if (result != null) {
                    // The directory is created if it is missing, and the timestamped name gives
                    // every save its own file.
                    File dir = new File(StorageFacade.tempDir);
                    dir.mkdirs();
                    String path = new File(dir, "edited_" + System.currentTimeMillis() + ".jpg").getPath();
                    FileUtils.saveBitmap(path, result);
                    // Only this photo's path changes; the file it pointed to before is left where
                    // it is.
                    photos.get(position).path = path;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Can't save the edited image " + e);
                // Returning here keeps the edit states set, which is what stops the send button
                // from sending.
                return;
            }
        }
        isInDrawState = false;
        isInCropState = false;
        rotationAngle = 0;
        // A fresh list, handed to the adapter, so the next drawing session starts with no strokes.
        drawingActions = new ArrayList<>();
        pagerAdapter.setDrawingActions(drawingActions);
        pagerAdapter.setDrawingEnabled(false);
        pagerAdapter.setCropEnabled(false);
        refreshPages();
        // The strip is refreshed so its thumbnail shows the edited file.
        recyclerAdapter.notifyDataSetChanged();
    }

    private void removeCurrentPhoto() {
        // Removal does nothing until drawing has been applied.
        if (isInDrawState) {
            return;
        }
        int position = viewPager.getCurrentItem();
        // Removing the last photo leaves nothing to edit, so the activity closes with the default
        // cancelled result.
        photos.remove(position);
        if (photos.isEmpty()) {
            finish();
            return;
        }
        // Both adapters get the shortened list before they are told to redraw.
        pagerAdapter.setPhotos(photos);
        recyclerAdapter.setPhotos(photos);
        pagerAdapter.notifyDataSetChanged();
        recyclerAdapter.notifyDataSetChanged();
        // The pager may have moved to a neighbouring page, so the strip reads the current item
        // again.
        recyclerAdapter.setCurrentPosition(viewPager.getCurrentItem());
    }

    private void sendPhotos() {
        for (PhotoEntry photo : photos) {
            // One message per photo, in list order, each with its own caption and the path that
            // any applied edit left.
            ZangiMessage message = MessagingService.createImageMessage(destinationNumber, photo.path, photo.getCaption(), isForGroup);
            WispEngine.getInstance().getMessagingService().sendFileMessage(message);
        }
        // RESULT_OK tells the caller that the photos were sent.
        setResult(RESULT_OK);
        finish();
    }
}
