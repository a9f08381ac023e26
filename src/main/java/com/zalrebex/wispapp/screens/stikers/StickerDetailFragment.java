/*
 * Shows one sticker pack either as a preview image with a download button and progress display, or
 * as a list of sticker sections handed to StickersAdapter. onCreateView builds the views in code
 * through createLayout, then chooses between the two modes from the pack's flags. In the download
 * mode the button checks connectivity and storage permission and calls startDownload.
 * startDownload asks the server about the pack, then either downloads it through the sticker
 * manager or opens the sticker market. One TransferListener2 drives setDownloadState, which swaps
 * the progress views and the button. A broadcast receiver, registered in onCreateView and
 * unregistered in onDestroyView, shows the preview image once its file has been downloaded.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.StickerMarketActivity;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.adapter.StickersAdapter;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.data.ConfigEntry;
import com.zalrebex.zangi.core.model.data.ConfigGroup;
import com.zalrebex.zangi.core.model.data.ServerConfig;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StickerDetailFragment extends BaseActionFragment {

    private static final String TAG = StickerDetailFragment.class.getSimpleName();
    private int stickerId;
    private TextView progressText;
    private ProgressBar progressBar;
    private AppCompatButton downloadButton;
    private ServerConfig stickerPack;
    /**
     * Density folder name taken from the application context when the fragment is constructed; it
     * forms part of the preview image path in onCreateView and in the broadcast receiver.
     */
    private String storageDir = FileUtils.getDensityFolder(ZangiMainApplication.getContext());
    private LinearLayout linearLayout;
    private ListView myList;
    private TextView title;
    private ImageView imageView;
    private ImageLoader imageLoader;
    private BroadcastReceiver downloadReceiver;
    /**
     * Filled in onCreateView; element 0 is the width that decodeBitmap passes to
     * FileUtils.decodeScaledBitmap.
     */
    private int[] screenSize;

    /**
     * The id goes both into the arguments bundle and into the field, while the pack is only kept
     * in the field.
     */
    public static StickerDetailFragment newInstance(int datal, ServerConfig stickerPack) {
        StickerDetailFragment f = new StickerDetailFragment();
        Bundle args = new Bundle();
        args.putInt("id", datal);
        f.setArguments(args);
        f.setStickerId(datal);
        f.setStickerPack(stickerPack);
        return f;
    }

    public StickerDetailFragment() {
        // The loader's key is treated as a file path and decoded scaled to the screen width from
        // screenSize; an IOException makes decodeBitmap return null.
        this.imageLoader = new ImageLoader(ZangiApplication.getContext(), false){
            @Override
            protected Bitmap decodeBitmap(Object key) {
                Bitmap bitmap = null;
                try {
                    bitmap = FileUtils.decodeScaledBitmap((String) key, StickerDetailFragment.this.screenSize[0]);
                } catch (IOException e) {
                    // an unreadable file leaves the bitmap null
                }
                return bitmap;
            }
        };
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public int getStickerId() {
        return this.stickerId;
    }

    public void setStickerPack(ServerConfig stickerPack) {
        this.stickerPack = stickerPack;
    }

    public ServerConfig getStickerPack() {
        return stickerPack;
    }

    /**
     * The progress bar and text share a centred box with the button, so exactly one of them is
     * shown: true shows the button, false shows the progress views.
     */
    private void setDownloadState(boolean downloadFinished) {
        if (downloadFinished) {
            progressText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        }
        else {
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = createLayout();
        // Must be set before displayImage below, because the overridden decodeBitmap reads
        // screenSize.
        screenSize = DisplayUtils.getScreenSize(getActivity());
        UiUtils.setPressedButtonTint(downloadButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);

        // Each inner list becomes one section row for StickersAdapter; it stays empty in the
        // download mode and when there is no pack.
        ArrayList<ArrayList<StickerItem>> stickerItems = new ArrayList();
        if (getStickerPack() != null) {

            // A pack that is disabled or marked auto-update gets the preview-and-download layout;
            // any other pack gets the section list.
            if (!getStickerPack().isEnabled() || getStickerPack().isAutoUpdate()) {
                // The parts are joined with no separator added, so stickersDir + version + density
                // folder + "/preview.jpg" is the whole path.
                String previewIconPath = StorageFacade.stickersDir+getStickerPack().getVersion() + storageDir+"/preview.jpg";

                File file = new File(previewIconPath);
                if (file.exists()) {
                    this.imageLoader.displayImage(file.getAbsolutePath(), imageView, 0);
                } else {
                    // When the preview is missing it is requested here, and the broadcast receiver
                    // set up further down shows it once the download-complete broadcast arrives.
                    WispEngine.getInstance().getStickerManager().downloadFile(getStickerPack().getVersion() + storageDir, "preview.jpg", "");
                }

                title.setText(getStickerPack().getName());
                // The server key has the form "android/" + version + density folder + "/" +
                // version + ".zip", and packId is looked up from that same key so the listener is
                // tied to this pack's transfer.
                final String directory = getStickerPack().getVersion() + FileUtils.getDensityFolder(getActivity());
                final String fileName = getStickerPack().getVersion() + ".zip";
                final String path = "android/" + directory + "/" + fileName;
                final int packId = getStickerManager().getPackageIdByKey(path);
                final TransferListener2 listener = new TransferListener2() {
                    @Override
                    public void onStart() {
                        setDownloadState(false);
                    }

                    @Override
                    public void onCancelled(int jobId) {
                    }

                    @Override
                    public void onProgress(int jobId, long percent) {
                        // Clamping keeps the text and bar within the bar's maximum of 100. The
                        // format pads to two characters, so 7 shows as " 7%" and 100 as "100%".
                        if (percent > 100) {
                            percent = 100;
                        }
                        String text = String.format(Locale.getDefault(), "%2d%%", percent);
                        progressText.setText(text);
                        progressBar.setProgress((int) percent);
                        // Every progress update shows the progress views again, including the
                        // first call with jobId -1 and 0 percent that startDownload makes in
                        // onPreExecute.
                        setDownloadState(false);
                    }

                    @Override
                    public void onComplete(int jobId, String url) {
                        // Completion, error, result and done all bring the button back;
                        // cancellation leaves the views unchanged.
                        setDownloadState(true);
                    }

                    @Override
                    public void onError(int jobId) {
                        setDownloadState(true);
                    }

                    @Override
                    public void onResult(int jobId, Object object) {
                        setDownloadState(true);
                    }

                    @Override
                    public void onDone(int jobId) {
                        setDownloadState(true);
                    }
                };
                // Registers the listener with the sticker manager under packId, so transfers
                // tracked under that id report to this screen.
                getStickerManager().addDownloadCallback(packId, listener);

                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a connection only a toast is shown. Without storage permission
                        // the click does nothing further here.
                        if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                            if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
                                // The pack version is passed as startDownload's pos, which becomes
                                // both the package id sent to the server and the value stored for
                                // the market screen.
                                startDownload(directory, fileName, "", getStickerPack().getVersion(), getActivity(), listener);
                            }
                        } else {
                            showToastResId(R.string.not_connected);
                        }
                    }
                });
                linearLayout.setVisibility(View.VISIBLE);
                myList.setVisibility(View.GONE);
            }
            else {
                linearLayout.setVisibility(View.GONE);
                myList.setVisibility(View.VISIBLE);
                // One inner list is built for each section returned for the pack id.
                for (ConfigGroup tm : WispEngine.getInstance().getStickerManager().getStickerSections(getStickerPack().getId())) {
                    List<ConfigEntry> entries = tm.getItems();
                    ArrayList<StickerItem> items = new ArrayList();
                    for (ConfigEntry configEntry : entries) {
                        StickerItem item = new StickerItem();
                        item.setTitle(configEntry.getLabel());
                        // Fields are copied across as they stand: timeout becomes the pack id, max
                        // size the version, retries the sort order and priority the id.
                        item.setPackId(configEntry.getTimeout());
                        item.setVersion(configEntry.getMaxSize());
                        item.setSortOrder(configEntry.getRetries());
                        item.setId(configEntry.getPriority());
                        items.add(item);

                        // The list is added only after its last entry, so each non-empty section
                        // is added once and a section with no entries adds no row.
                        if (items.size() == entries.size()) {
                            stickerItems.add(items);
                        }
                    }
                }
            }
        }
        // The adapter is set up in both modes; in the download mode its data is empty and the list
        // is hidden.
        StickersAdapter adapter = new StickersAdapter(ZangiMainApplication.getContext(), stickerItems, getActivity(), getStickerId());
        myList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        this.downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts that report a finished download are handled.
                boolean downloadComplite = intent.getBooleanExtra("download_complite", false);
                if (downloadComplite) {
                    String fileName = intent.getStringExtra("fileName");
                    // Only the preview file is acted on. It is decoded here at full size with
                    // BitmapFactory, not scaled through imageLoader.
                    if (fileName.equals("preview.jpg") && getStickerPack() != null) {
                        String previewIconPath = StorageFacade.stickersDir+getStickerPack().getVersion() + storageDir+"/preview.jpg";
                        File file = new File(previewIconPath);
                        if (file.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        };
        // Registered on every onCreateView and paired with the unregister in onDestroyView, so
        // each view lifetime has one receiver.
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.STICKER_DOWNLOAD_BROADCAST));

        return v;
    }

    /**
     * Builds the view tree. A root RelativeLayout holds the list and a vertical LinearLayout. That
     * LinearLayout stacks a 2dp progress bar, the title, a box with a 50dp minimum height in which
     * the progress text and download button are both centred, and a scroll view holding the
     * preview image. The fields set here must exist before onCreateView uses them.
     */
    private View createLayout() {
        RelativeLayout contentLayout = new RelativeLayout(getContext());
        // The theme-aware getColor is only available from API 23, so older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentLayout.setBackgroundColor(getResources().getColor(R.color.color_white,
                    getContext().getTheme()));
        } else {
            contentLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayout.setLayoutParams(layoutParams);

        myList = new ListView(getContext());
        myList.setId(R.id.stickers_list_view);
        myList.setClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The theme-aware getDrawable overload is used from Lollipop on, and the older
            // overload before that.
            myList.setDivider(getResources().getDrawable(R.color.color_dark_gray_full_trans,
                    getContext().getTheme()));
        } else {
            myList.setDivider(getResources().getDrawable(R.color.color_dark_gray_full_trans));
        }

        myList.setVisibility(View.GONE);
        RelativeLayout.LayoutParams myListLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        myList.setLayoutParams(myListLayoutParams);
        contentLayout.addView(myList);

        linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams linearLayoutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        linearLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        linearLayoutLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(linearLayoutLayoutParams);
        contentLayout.addView(linearLayout);

        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressDrawable(getResources().getDrawable(
                    R.drawable.custom_progress_bar_horizontal, getContext().getTheme()));
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(
                    R.drawable.custom_progress_bar_horizontal));
        }
        progressBar.setMinimumHeight(DisplayUtils.dpToPx(2));
        // Matches the clamp to 100 in onProgress, so the bar and the percentage text agree.
        progressBar.setMax(100);
        // Starts hidden so the button shows until a transfer reports progress.
        progressBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(2));
        progressBar.setLayoutParams(progressBarLayoutParams);
        linearLayout.addView(progressBar);

        title = new TextView(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            title.setTextColor(getResources().getColor(R.color.color_text_dark,
                    getContext().getTheme()));
        } else {
            title.setTextColor(getResources().getColor(R.color.color_text_dark));
        }
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.setMargins(0, DisplayUtils.dpToPx(12), 0, DisplayUtils.dpToPx(2));
        titleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        title.setLayoutParams(titleLayoutParams);
        linearLayout.addView(title);

        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setMinimumHeight(DisplayUtils.dpToPx(50));
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.setLayoutParams(relativeParams);
        linearLayout.addView(relativeLayout);

        progressText = new TextView(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            progressText.setTextColor(getResources().getColor(R.color.app_main_color,
                    getContext().getTheme()));
        } else {
            progressText.setTextColor(getResources().getColor(R.color.app_main_color));
        }
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        RelativeLayout.LayoutParams percentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        percentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressText.setLayoutParams(percentLayoutParams);
        relativeLayout.addView(progressText);

        downloadButton = new AppCompatButton(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            downloadButton.setTextColor(getResources().getColor(R.color.color_white,
                    getContext().getTheme()));
        } else {
            downloadButton.setTextColor(getResources().getColor(R.color.color_white));
        }
        downloadButton.setText(getResources().getString(R.string.download_button_txt).toUpperCase());
        RelativeLayout.LayoutParams downloadLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        downloadLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        downloadButton.setLayoutParams(downloadLayoutParams);
        relativeLayout.addView(downloadButton);

        ScrollView scrollView = new ScrollView(getContext());
        // Lets the scroll view stretch to the remaining height even when the image is shorter.
        scrollView.setFillViewport(true);
        LinearLayout.LayoutParams scrollLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollLayoutParams);
        linearLayout.addView(scrollView);

        imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(imageLayoutParams);
        scrollView.addView(imageView);

        return contentLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(downloadReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs once per pack object: the first time the page becomes visible, the pack is marked
        // active in the sticker manager and its flag is set, so later visibility changes skip
        // this.
        if (isVisibleToUser && getStickerPack() != null && !getStickerPack().isSendAnalytics()) {
            getStickerManager().setStickerPackageActive(getStickerPack().getId(), true);
            getStickerPack().setSendAnalytics(true);
        }
    }

    /**
     * Runs the server check on the application's main executor service. folder, fileName and i are
     * passed through unchanged to downloadStickerPackage; pos is the pack version from the click
     * handler.
     */
    private void startDownload(final String folder, final String fileName, final String i, final int pos, final Activity owner, final TransferListener2 progress) {
        new AsyncTask<Void, Void, ServiceResult<StickerListItem>>() {

            @Override
            protected void onPreExecute() {
                if (progress != null) {
                    // jobId -1 marks a call that comes from here rather than from a transfer job;
                    // with 0 percent it switches the screen to the progress views before the
                    // request starts.
                    progress.onProgress(-1, 0);
                }
            }

            @Override
            protected ServiceResult<StickerListItem> doInBackground(Void... nothing) {
                return fetchStickerItem();
            }

            @Override
            protected void onPostExecute(ServiceResult<StickerListItem> result) {
                handleResult(result);
            }

            protected ServiceResult<StickerListItem> fetchStickerItem() {
                // A stored value of "default" means the device locale's language, mapped through
                // PhoneUtils.getSupportedLanguage. Any other stored code is sent as it is.
                String displayName = getPreferences().getString(AppConstants.LANGUAGE_CODE, "default");
                String language;
                if ("default".equals(displayName))
                    language = PhoneUtils.getSupportedLanguage(Locale.getDefault().getLanguage());
                else
                    language = displayName;
                // The request asks for the "android" platform and sends pos as a decimal string.
                return HttpServiceClient.getInstance().getStickerPackage(String.valueOf(pos), language, false, "android");
            }

            protected void handleResult(ServiceResult<StickerListItem> result) {
                super.onPostExecute(result);
                // A missing result or body shows an error toast and calls onError, which brings
                // the download button back.
                if (result == null || result.getBody() == null) {
                    showToastResId(R.string.not_connected_system_error);
                    if (progress != null) {
                        progress.onError(-1);
                    }
                    return;
                }

                StickerListItem item = result.getBody();
                // Free or purchased packs are downloaded by the sticker manager, which reports
                // through the same listener.
                if (item.getFree() || item.getPurchased()) {
                    getStickerManager().downloadStickerPackage(folder, fileName, i, pos, owner, progress);
                } else if (owner != null) {
                    // Once the fragment is no longer visible, the market is not opened.
                    if (!isVisible()) {
                        return;
                    }

                    if (progress != null) {
                        progress.onError(-1);
                    }

                    // Stores pos under STICKERS_GROUP_ID, then opens StickerMarketActivity in a
                    // new task from the owner activity.
                    WispEngine.getInstance().getConfigurationService().putInt(AppConstants.STICKERS_GROUP_ID, pos);
                    Intent intent = new Intent(owner, StickerMarketActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    owner.startActivity(intent);
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }
}
