/*
 * Shows the details of one sticker package and lets the user buy or download it. The package id
 * comes from preferences under STICKERS_GROUP_ID, loadPackage fetches the details, and bindItem
 * chooses whether the buy button, the download button or the purchased label is visible from the
 * free, purchased and enabled flags. Buying either goes straight to a balance purchase or, after a
 * location lookup in checkCountry, through a dialog that also offers paying by SMS; a successful
 * purchase broadcasts STICKER_BUCKET_PURCHASED and starts the download. Receivers are registered
 * in onResume and unregistered in onPause, where the three background tasks are also cancelled.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.data.FileTransferTask;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.service.audio.StickerManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class StickerPreviewFragment extends BaseActionFragment {
    private static String TAG = StickerPreviewFragment.class.getCanonicalName();
    /**
     * Last package details returned by the server; null until loadPackage succeeds, and the
     * purchase, broadcast and dialog code read its id, name and price.
     */
    private StickerListItem stickerItem;
    /**
     * Package id read from preferences in onCreateView, 0 when none is stored; it builds file
     * paths, download names and service requests.
     */
    private int packageId;

    private TextView buyButton;
    private TextView downloadButton;

    private LinearLayout progressLayout;
    private ImageView previewImage;
    private ImageView avatarView;
    private TextView nameView;
    private TextView descriptionView;
    private TextView priceView;
    private ProgressBar progressBar;
    private TextView purchasedStateView;

    /**
     * Density-specific folder name placed after the package id in local paths and download names.
     */
    private String userFolder;
    private String languageCode;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver packageReceiver;
    private BroadcastReceiver smsReceiver;
    /**
     * Held so onPause can cancel them; each field is replaced every time its method starts a new
     * task.
     */
    private AsyncTask buyTask;
    private AsyncTask countryTask;
    private AsyncTask loadTask;

    public StickerPreviewFragment() {
        this.setCurrentScreen(ScreenType.STICKERS_PREVIEW);
        this.setScreenTag(TAG);

        // The density folder is computed once, at construction, from the application context.
        userFolder = FileUtils.getDensityFolder(ZangiMainApplication.getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickers_bucket_preview_fragment, container, false);

        buyButton = (TextView)view.findViewById(R.id.buy_stickers_button);
        downloadButton = (TextView)view.findViewById(R.id.download_stickers_button);

        previewImage = (ImageView) view.findViewById(R.id.buc_prew_image);
        nameView = (TextView) view.findViewById(R.id.bucet_name);
        avatarView = (ImageView) view.findViewById(R.id.bucket_avatar_id);
        descriptionView = (TextView) view.findViewById(R.id.buc_description);
        priceView = (TextView) view.findViewById(R.id.bucet_price);
        purchasedStateView = (TextView)view.findViewById(R.id.bucket_purchased_state);
        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_progress_id);

        packageId = getPreferences().getInt(AppConstants.STICKERS_GROUP_ID, 0);
        // Same language choice as the list screen: a stored code other than "default" is used,
        // otherwise the device language is mapped.
        String languageCodeFromSettings = getPreferences().getString(AppConstants.LANGUAGE_CODE, "default");
        if (!languageCodeFromSettings.equals("default")) {
            languageCode = languageCodeFromSettings;
        } else {
            languageCode = PhoneUtils.getSupportedLanguage(Locale.getDefault().getLanguage());
        }
        // The load starts before the views below are filled, but its result is applied only in
        // onPostExecute on the main thread.
        loadPackage(String.valueOf(packageId), languageCode);

        // The path is stickersDir + id + density folder + "/preview.jpg"; when the file is missing
        // a download is requested, and downloadReceiver shows the preview once a completed
        // preview.jpg broadcast arrives.
        File previewFile = new File(StorageFacade.stickersDir + packageId + userFolder + "/preview.jpg");
        if (previewFile.exists()){
            Bitmap bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
            previewImage.setImageBitmap(bitmap);
        } else {
            stickerManager().downloadFile(packageId + userFolder, "preview.jpg", "");
        }

        // For an enabled package the avatar is drawn only if it already exists on disk; for a
        // missing or disabled package config, a missing avatar is requested for download.
        com.zalrebex.zangi.core.model.data.ServerConfig sc=WispEngine.getInstance().getStickerManager().getStickerPackage(packageId);
        if(sc!=null&&sc.isEnabled()) {
            File avatarFile = new File(stickerManager().getAvatarPath(packageId + ""));
            if(avatarFile.exists()) {
                Bitmap bmp=BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
                avatarView.setImageBitmap(bmp);
            }
        } else {
            File avatarFile = new File(stickerManager().getAvatarPath(packageId + ""));
            if (avatarFile.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
                avatarView.setImageBitmap(bmp);
            } else {
                stickerManager().downloadFile(packageId + FileUtils.getDensityFolder(getActivity()), "avatar.png", "");
            }
        }

        return view;
    }

    /**
     * Scans the sticker manager's active downloads; if any belongs to this package, the download
     * button is disabled and the progress overlay shown. It never re-enables or hides anything, so
     * loadPackage calls it after bindItem to show the overlay again while a download is still
     * running.
     */
    private void updateDownloadState() {
        ArrayList<FileTransferTask> tasks = getStickerManager().getDownloadingItems();
        if (tasks.size()>0){
            for (int i=0; i<tasks.size(); i++){
                if (tasks.get(i).getGroupId() == packageId){
                    downloadButton.setEnabled(false);
                    progressLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Creates new receiver objects on each call, so onResume and onPause must stay paired: every
     * registration here is matched by an unregister in onPause.
     */
    private void registerReceivers() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isComplite = intent.getBooleanExtra("download_complite", false);
                String fileName = intent.getStringExtra("fileName");
                // Only a completed preview.jpg is handled; the file is reread from the same path
                // built in onCreateView and the progress bar is hidden once it is drawn.
                if (isComplite){
                    if (fileName.equals("preview.jpg")){
                        File previewFile = new File(StorageFacade.stickersDir+packageId+userFolder+"/preview.jpg");
                        if (previewFile.exists()){
                            Bitmap bitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
                            progressBar.setVisibility(View.GONE);
                            previewImage.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.STICKER_DOWNLOAD_BROADCAST));

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads only when the UPDATE_VIEW_AFTER_DOWNLOAD extra is true, so bindItem runs
                // again with fresh details and the current config state.
                boolean isReadyToUpdate = intent.getBooleanExtra(AppConstants.UPDATE_VIEW_AFTER_DOWNLOAD, false);
                if (isReadyToUpdate){
                    loadPackage(String.valueOf(packageId), languageCode);
                }
            }
        };
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.STICKER_BUCKET_IS_READY));

        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Listens for STICKER_BUCKET_IS_FAILED: when the failed id matches the loaded
                // package, the overlay is hidden and the download button is enabled and shown
                // again. Before the first successful load stickerItem is null and the broadcast is
                // ignored.
                int bucketId = intent.getIntExtra(AppConstants.DOWNLOADED_BUCKET_ID, 0);
                if (stickerItem != null && bucketId == stickerItem.getStickerPackageId()){
                    progressLayout.setVisibility(View.GONE);
                    downloadButton.setEnabled(true);
                    showDownloadButton();
                }
            }
        };
        getActivity().registerReceiver(packageReceiver, new IntentFilter(AppConstants.STICKER_BUCKET_IS_FAILED));

        // Reloads the package once an SMS payment confirmation arrives
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String n = intent.getStringExtra("com.zalrebex.wispapp.generic_sms_text");
                // The check ignores case, so text containing "payment" in any mix of upper and
                // lower case triggers the reload.
                if (n != null && n.toLowerCase().contains("payment")) {
                    loadPackage(String.valueOf(packageId), languageCode);
                }
            }
        };
        getActivity().registerReceiver(smsReceiver, new IntentFilter("com.zalrebex.wispapp.generic_sms_receiver"));
    }

    /**
     * Runs in three steps: onPreExecute shows the overlay and marks an ongoing download,
     * doInBackground requests the package in the given language for the android platform, and
     * onPostExecute binds it. On a null result or null body, an error toast is shown and the
     * screen is left through onBackPressed, but only while the fragment is still attached to an
     * activity.
     */
    private void loadPackage(final String stickerId, final String code) {
        loadTask = new AsyncTask<Void, Void, ServiceResult<StickerListItem>>() {
            @Override
            protected void onPreExecute() {
                progressLayout.setVisibility(View.VISIBLE);
                updateDownloadState();
            }

            @Override
            protected ServiceResult<StickerListItem> doInBackground(Void... params) {
                ServiceResult<StickerListItem> serviceResult = HttpServiceClient.getInstance().getStickerPackage(stickerId, code, false, "android");
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<StickerListItem> result) {
                super.onPostExecute(result);
                if (result != null && result.getBody() != null) {
                    stickerItem = result.getBody();

                    bindItem(stickerItem);
                    updateDownloadState();
                } else {
                    if (getActivity() != null){
                        showToastResId(R.string.not_connected_system_error);
                        getActivity().onBackPressed();
                    }
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }
    
    /**
     * Buys the package from the account balance. A SUCCESS status with body true broadcasts the
     * purchase, starts the download and returns early, which leaves the overlay visible for the
     * download. Body false means too little credit and opens the error dialog; any other status or
     * a null result shows the connection error. In all these failure cases the buy button is
     * enabled again and the overlay hidden.
     */
    private void purchaseSticker(final String id) {
        buyTask = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                ServiceResult<Boolean> serviceResult = HttpServiceClient.getInstance().buyStickerPackage(id, false);
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if (result != null) {
                    if (result.getStatus() == ServiceResultEnum.SUCCESS) {
                        if (result.getBody()) {
                            broadcastPurchase();
                            downloadPackage();
                            return;
                        } else {
                            showErrorDialog(R.string.not_enought_credit_for_buy_sticker);
                        }
                    } else {
                        showToastResId(R.string.not_connected_system_error);
                    }
                } else {
                    showToastResId(R.string.not_connected_system_error);
                }
                buyButton.setEnabled(true);
                progressLayout.setVisibility(View.GONE);
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    private void broadcastPurchase(){
        // Sent from the application context, so receivers for STICKER_BUCKET_PURCHASED, such as
        // the one in StickerListFragment, reload their data.
        Intent intent = new Intent(AppConstants.STICKER_BUCKET_PURCHASED);
        intent.putExtra(AppConstants.PURCHASED_BUCKET_ID, stickerItem.getStickerPackageId());
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    private void downloadPackage(){
        // Writes the package config before starting the download: an existing config is updated,
        // otherwise a new one is added, and both branches set the same fields. The package stays
        // disabled here, the version is set to the package id, and the endpoint is id, density
        // folder, id joined; for id 12 that is "12", the folder name, then "12".
        com.zalrebex.zangi.core.model.data.ServerConfig sc = stickerManager().getStickerPackage(packageId);
        if (sc!=null){
            sc.setEnabled(false);
            sc.setAutoUpdate(true);
            sc.setSecure(false);
            sc.setVersion(packageId);
            sc.setDebug(true);
            sc.setName(stickerItem.getName());
            sc.setEndpoint(packageId + userFolder + packageId);
            stickerManager().updateStickerPackage(sc);
        }
        else {
            sc = new com.zalrebex.zangi.core.model.data.ServerConfig();
            sc.setEnabled(false);
            sc.setAutoUpdate(true);
            sc.setSecure(false);
            sc.setVersion(packageId);
            sc.setDebug(true);
            sc.setName(stickerItem.getName());
            sc.setEndpoint(packageId + userFolder + packageId);
            stickerManager().addStickerPackage(sc);
        }
        sc.setSendAnalytics(false);
        downloadButton.setEnabled(false);
        progressLayout.setVisibility(View.VISIBLE);
        // The archive name is the id plus ".zip" inside the id + density folder directory; the
        // button and overlay are set before the call, and packageReceiver restores them if the
        // download fails.
        stickerManager().downloadStickerPackage(packageId + userFolder, packageId + ".zip", "", packageId, getActivity(), null);
    }

    /**
     * Each of these three helpers leaves exactly one of the buy button, download button and
     * purchased label visible.
     */
    private void showDownloadButton(){
        buyButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        purchasedStateView.setVisibility(View.GONE);
    }

    private void showBuyButton(){
        buyButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        purchasedStateView.setVisibility(View.GONE);
    }

    private void showPurchasedState(){
        buyButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        purchasedStateView.setVisibility(View.VISIBLE);
    }

    /**
     * A free package shows the download button unless its config exists and is enabled, in which
     * case it shows the downloaded label. A paid package shows the buy button when not purchased;
     * when purchased, the same enabled check picks the downloaded label or the purchased text with
     * the download button. Click listeners are set again on every bind.
     */
    private void bindItem(StickerListItem stickerItem){
        nameView.setText(stickerItem.getName());
        descriptionView.setText(stickerItem.getDesc());
        progressLayout.setVisibility(View.GONE);

        if (stickerItem.getFree()){
            priceView.setText(R.string.free_title);
            com.zalrebex.zangi.core.model.data.ServerConfig sc = stickerManager().getStickerPackage(stickerItem.getStickerPackageId());
            if (sc!=null && sc.isEnabled()){
                showPurchasedState();
                purchasedStateView.setText(R.string.downloaded_title);
            } else {
                showDownloadButton();
            }
        } else {
            priceView.setText(stickerItem.getPrice());
            if (stickerItem.getPurchased()){
                com.zalrebex.zangi.core.model.data.ServerConfig sc = stickerManager().getStickerPackage(stickerItem.getStickerPackageId());
                if (sc!=null && sc.isEnabled()){
                    purchasedStateView.setText(R.string.downloaded_title);
                    showPurchasedState();
                } else {
                    purchasedStateView.setText(R.string.purchased_title);
                    showDownloadButton();
                }
            } else {
                showBuyButton();
            }
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With STICKER_BUY_BALANCE_ONLY set, the balance dialog opens directly; otherwise
                // a location lookup decides between the SMS-capable dialog and the balance dialog.
                if (AppConstants.STICKER_BUY_BALANCE_ONLY){
                    showBuyDialog();
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    checkCountry();
                }
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPackage();
            }
        });
    }

    /**
     * Confirms a balance purchase, with the package price appended to the prompt text. The
     * positive button carries the cancel label and does nothing; the negative button carries the
     * ok label, disables the buy button and starts the purchase.
     */
    protected void showBuyDialog() {
        if (getActivity() != null) {
            String msg = getActivity().getString(R.string.sticker_buy_text) + " " + stickerItem.getPrice();
            AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
            builder.setTitle(R.string.sticker_buy_title_only_balance);
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    progressLayout.setVisibility(View.VISIBLE);
                    buyButton.setEnabled(false);
                    purchaseSticker(String.valueOf(packageId));
                }
            });
            
            AlertDialog alert = builder.create();
            alert.show();
            DialogUtils.setCurrentDialog(alert);
        }
    }
    
    /**
     * Offers three choices: cancel, pay from the balance through the neutral button, which runs
     * the same purchase as showBuyDialog, or pay by SMS through the negative button, which
     * disables the buy button and asks for confirmation in showSmsWarning. The price is put into
     * the message with String.format.
     */
    protected void showBalanceDialog() {
        if (getActivity() != null) {
            String msg = String.format(getActivity().getString(R.string.sticker_buy_text_sms_balance), stickerItem.getPrice());
            AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
            builder.setTitle(R.string.sticker_buy_title_sms_balance);
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setNeutralButton(R.string.sticker_buy_btn_balance, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    progressLayout.setVisibility(View.VISIBLE);
                    buyButton.setEnabled(false);
                    purchaseSticker(String.valueOf(packageId));
                }
            });
            builder.setNegativeButton(R.string.sticker_buy_btn_sms, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    buyButton.setEnabled(false);
                    showSmsWarning();
                }
            });
            
            AlertDialog alert = builder.create();
            alert.show();
            DialogUtils.setCurrentDialog(alert);
        }
    }

    /**
     * Cancel enables the buy button again; ok opens the SMS composer and then finishes the host
     * activity.
     */
    protected void showSmsWarning() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
            builder.setTitle(R.string.titel_zangi);
            builder.setMessage(R.string.sticker_buy_text_sms_warning);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    buyButton.setEnabled(true);
                }
            });
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    sendSmsPurchase();
                    getActivity().finish();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            DialogUtils.setCurrentDialog(alert);
        }
    }

    // Opens the SMS app with a prepared purchase message to the short number
    protected void sendSmsPurchase() {
        // The user name is read from a fixed preferences key. The body is a fixed prefix, "+" with
        // that name, then the package id; for example name 123 and package 7 give a body ending in
        // "+123 7".
        String ou = getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String sid = String.valueOf(stickerItem.getStickerPackageId());

        if (ou != null && sid != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Zangi ");
            sb.append("+" + ou + " ");
            sb.append(sid);
            String text_message = sb.toString();

            Intent sendIntent = null;
            // From KitKat on, the message goes through ACTION_SENDTO with an smsto: URI and is
            // pinned to the default SMS app when one is reported; older versions use ACTION_VIEW
            // with the mms-sms type and an address extra. Both put the text in sms_body.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
                sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode("1003")));
                sendIntent.putExtra("sms_body", text_message.toString());
                if (defaultSmsPackageName != null){
                    sendIntent.setPackage(defaultSmsPackageName);
                }
            } else {
                sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", "1003");
                sendIntent.putExtra("sms_body", text_message.toString());
            }
            // If no activity can take the intent, the exception is logged and nothing else
            // happens.
            try {
                startActivity(sendIntent);
            } catch (Exception e) {
                Logger.info(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Shown when the balance is too low; both buttons enable the buy button again, and the
     * learn_how button also opens the credit purchase screen through openBuyCredit.
     */
    protected void showErrorDialog(int resourceId) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
            builder.setTitle(R.string.titel_zangi);
            builder.setMessage(resourceId);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    buyButton.setEnabled(true);
                }
            });
            builder.setNegativeButton(R.string.learn_how, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    openBuyCredit();
                    buyButton.setEnabled(true);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            DialogUtils.setCurrentDialog(alert);
        }
    }

    /**
     * Looks up the user's location in the background; an IOException leaves the result null, which
     * is reported as a connection error. On success the countryCode entry is resolved to a Country
     * by its ISO code and one of the two purchase dialogs is chosen. A missing countryCode entry
     * shows no dialog, and the overlay is hidden in every case.
     */
    private void checkCountry(){
        countryTask = new AsyncTask<Void, Void, ServiceResult<Map<String,String>>>(){
            @Override
            protected ServiceResult<Map<String,String>> doInBackground(Void... params) {
                ServiceResult<Map<String,String>> result = null;
                try {
                    result = HttpServiceClient.getInstance().getLocation(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String,String>> result) {
                super.onPostExecute(result);
                if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS){
                    final Map<String,String> res = result.getBody();
                    String intrenationCode = res.get("countryCode");
                    if (intrenationCode != null){
                        Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(intrenationCode);
                        // This code comes from PhoneUtils.getZipCode as a string and is compared
                        // as text, while the location's country code is compared as an int.
                        String iso = PhoneUtils.getZipCode();
                        
                        // SMS payment is offered only when both location and number are in country code 374
                        if (country.getCode() == 374 && iso.equals("374")){
                            showBalanceDialog();
                        } else {
                            showBuyDialog();
                        }
                    }
                } else {
                    showToastResId(R.string.not_connected_system_error);
                }
                progressLayout.setVisibility(View.GONE);
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    @Override
    public void onResume(){
        super.onResume();
        // Receivers are registered here rather than in onCreateView, so they only run while the
        // screen is resumed. A load that onPause cancelled before any package arrived is started
        // again.
        registerReceivers();
        if (loadTask != null && loadTask.isCancelled() && stickerItem == null){
            loadPackage(String.valueOf(packageId), languageCode);
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(packageReceiver);
        getActivity().unregisterReceiver(smsReceiver);

        // Once cancel succeeds, AsyncTask calls onCancelled instead of onPostExecute, so none of
        // these tasks updates the views after the pause.
        if (countryTask != null){
            countryTask.cancel(true);
        }

        if (buyTask != null){
            buyTask.cancel(true);
        }

        if (loadTask != null){
            loadTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Static shortcut to the sticker manager held by the engine singleton.
     */
    protected static StickerManager stickerManager() {
        return WispEngine.getInstance().getStickerManager();
    }
}
