/*
 * Supplies one ViewPager page per PhotoEntry. Each page holds a CropImageView, a caption field,
 * and a drawing overlay that passes its touches to the listener given to the constructor. Each
 * page decodes its bitmap on the application's main executor and then posts to the view to show
 * it, rotated by the activity's rotationAngle. The activity controls the rest through
 * setSelectedPosition, setDrawingEnabled, setCropEnabled and setDrawingActions. Because
 * getItemPosition always answers POSITION_NONE, a data-set change rebuilds every page. The rebuilt
 * selected page then hides its caption and either replays the saved strokes or restarts cropping.
 */
package com.zalrebex.wispapp.screens.sms.gallery.imageedit;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.wispapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.FileUtils;

import java.io.IOException;
import java.util.List;

public class SelectedImageEditPagerAdapter extends PagerAdapter {

    private ZangiImageEditActivity activity;
    private List<PhotoEntry> photos;
    /**
     * Holds the caption field of the page instantiated most recently, which may not be the visible
     * page, because every call to instantiateItem overwrites it.
     */
    public EditText descriptionEditText;
    private View.OnTouchListener touchListener;
    /**
     * The page on which drawingActions are replayed or cropping restarts; it defaults to 0.
     */
    private int selectedPosition;
    private List<DrawingAction> drawingActions;
    private boolean drawingEnabled;
    private boolean cropEnabled;

    public SelectedImageEditPagerAdapter(List<PhotoEntry> photos, ZangiImageEditActivity activity, View.OnTouchListener touchListener) {
        this.photos = photos;
        this.activity = activity;
        this.touchListener = touchListener;
    }

    public void setPhotos(List<PhotoEntry> photos) {
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned by instantiateItem is the page's root view itself.
        return object == view;
    }

    public PhotoEntry getPhoto(int position) {
        return photos.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        // The page is inflated without being attached, and is added to the collection only after
        // its content and background load are set up.
        View layout = LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_image_layout, collection,
                false);

        final CropImageView imageView = (CropImageView) layout.findViewById(R.id.image_view);
        descriptionEditText = (EditText) layout.findViewById(R.id.description_edit_text);
        final RelativeLayout drawingLayout = (RelativeLayout) layout.findViewById(R.id.drawing_layout);
        drawingLayout.setOnTouchListener(touchListener);

        final PhotoEntry photoEntry = getPhoto(position);
        // The caption is read from the entry before the watcher is attached, so filling the field
        // writes nothing back. After that, each edit is stored on the entry and survives page
        // rebuilds.
        descriptionEditText.setText(photoEntry.getCaption());
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                photoEntry.setCaption(editable.toString());
            }
        });

        // Hides the caption only on the selected page while drawing or cropping; every other page
        // is inflated fresh with its caption visible.
        if ((drawingEnabled || cropEnabled) && selectedPosition == position) {
            descriptionEditText.setVisibility(View.INVISIBLE);
        }


        // Decoding runs off the UI thread with 1920 passed to decodeScaledBitmap. The bitmap is
        // handed back through post because views may only be touched on the UI thread.
        ZangiApplication.getMainExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = FileUtils.decodeScaledBitmap(photoEntry.path, 1920);
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setRotatedBitmap(bitmap, activity.rotationAngle);
                            // A second post delays the replay to a later message, giving the view
                            // a chance to lay out with the new bitmap before its width and height
                            // are read.
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {

                                        // The flags and selectedPosition are read when this
                                        // runnable runs, not when the page was instantiated.
                                        if (drawingEnabled && selectedPosition == position && drawingActions != null && !drawingActions.isEmpty()) {
                                            int h = imageView.getHeight();
                                            int w = imageView.getWidth();
                                            // Replay the saved drawings, scaled to the current image width
                                            for (DrawingAction drawingAction : drawingActions) {
                                                DrawingImageView strokeView = new DrawingImageView(activity, drawingAction.color, drawingAction.strokeWidth, new ViewGroup.LayoutParams(w, h));
                                                drawingLayout.addView(strokeView);
                                                // Strokes were recorded at drawingAction.viewWidth
                                                // pixels wide. For example, a stroke recorded at 540
                                                // and replayed at a width of 1080 gives a scale of
                                                // 2.0, which is passed to drawByPath.
                                                float scale = (float) w / (float) drawingAction.viewWidth;
                                                strokeView.drawByPath(drawingAction.getPath(), scale);
                                            }

                                        } else if (cropEnabled && selectedPosition == position){
                                            // Restarts cropping with false once the bitmap is in
                                            // place on the selected page.
                                            activity.startCropping(false);
                                        }

                                    }

                            });
                        }
                    });
                } catch (IOException e) {
                    // If decoding fails, the page stays without a bitmap and neither the stroke
                    // replay nor the crop runs.
                    e.printStackTrace();
                }
            }
        });
        collection.addView(layout);
        // The tag is VIEW_PAGE followed by the position, so a page can be found by its index.
        layout.setTag(ZangiImageEditActivity.VIEW_PAGE + position);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Expects the root that instantiateItem returned, which is cast to RelativeLayout; any
        // other type would throw ClassCastException.
        collection.removeView((RelativeLayout) view);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * These setters only store state. They take effect when pages are next instantiated, either
     * after notifyDataSetChanged or when a page comes into the pager's range.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setDrawingActions(List<DrawingAction> drawingActions) {
        this.drawingActions = drawingActions;
    }

    public void setDrawingEnabled(boolean drawingEnabled) {
        this.drawingEnabled = drawingEnabled;
    }

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }
}
