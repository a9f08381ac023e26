/*
 * Shows two optional entries for getting free stickers, a share row and an invite row, each
 * visible only while its preference flag equals 1; onResume checks both flags again. The share row
 * starts ShareGetFreeStickerPakActivity with the sticker group id, and the invite row opens
 * StickerMarketActivity after writing a screen state into the activity args. The group avatar is
 * decoded from a local file, or its download is requested when no file exists yet.
 */
package com.zalrebex.wispapp.screens.stikers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.StickerMarketActivity;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;

import java.io.File;

public class ShareFreeStickersFragment extends BaseActionFragment {

    /**
     * Used as this screen's tag in the constructor.
     */
    private static String logTag = ShareFreeStickersFragment.class.getCanonicalName();
    private RelativeLayout shareFacebookLayout;
    private RelativeLayout inviteLayout;
    private ImageView avatarImageView;
    private int userId;

    public ShareFreeStickersFragment() {
        setCurrentScreen(ScreenType.STICKER_SHARE);
        setScreenTag(logTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_and_invite_to_get_free_stickers, container, false);
        shareFacebookLayout = (RelativeLayout) rootView.findViewById(R.id.share_facefook_sticker);
        inviteLayout = (RelativeLayout) rootView.findViewById(R.id.send_invite_get_free);
        avatarImageView = (ImageView) rootView.findViewById(R.id.bucket_avatar_image_view);
        // Only the value 1 shows the row; a missing preference reads as 0 and hides it.
        if (getPreferences().getInt(AppConstants.STICKER_SHARE_AVAILABLE, 0) == 1) {
            shareFacebookLayout.setVisibility(View.VISIBLE);
        } else shareFacebookLayout.setVisibility(View.GONE);
        if (getPreferences().getInt(AppConstants.STICKER_INVITE_AVAILABLE, 0) == 1) {
            inviteLayout.setVisibility(View.VISIBLE);
        } else inviteLayout.setVisibility(View.GONE);
        shareFacebookLayout.setOnClickListener(shareClickListener);
        inviteLayout.setOnClickListener(marketClickListener);
        // Must be read before loadAvatar, which builds every avatar path from this id.
        userId = getPreferences().getInt(AppConstants.STICKERS_GROUP_ID, 0);
        loadAvatar();


        return rootView;
    }

    private void loadAvatar() {
        // With a sticker package for this id the other-avatar path is used and nothing is
        // downloaded; otherwise the plain avatar path is tried and a download is requested if it
        // is missing.
        if (WispEngine.getInstance().getStickerManager().getStickerPackage(userId) != null) {
            File f = new File(getStickerManager().getOtherAvatarPath(userId + ""));
            if (f.exists()) {
                // decodeFile yields null for an unreadable file, which leaves the view without an
                // image.
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                avatarImageView.setImageBitmap(bitmap);
            }
        } else {
            File f = new File(getStickerManager().getAvatarPath(userId + ""));
            if (f.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                avatarImageView.setImageBitmap(bitmap);
            } else {
                // Only starts the download; the picture is not shown by this call and appears only
                // when loadAvatar runs again in a later onCreateView. The folder is the id
                // followed by the density folder, e.g. id 42 gives "42" plus that folder name.
                getStickerManager().downloadFile(userId + FileUtils.getDensityFolder(getActivity()), "avatar.png", "");
            }
        }

    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent shareStickerActivityIntent = new Intent(getActivity(), ShareGetFreeStickerPakActivity.class);
            shareStickerActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The group id is passed as a string extra, not as an int.
            shareStickerActivityIntent.putExtra(AppConstants.SHARING_STICKER_ID, String.valueOf(userId));
            getActivity().startActivity(shareStickerActivityIntent);
        }
    };
    private View.OnClickListener marketClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent marketIntent = new Intent(getActivity(), StickerMarketActivity.class);
            // The screen state goes into the shared activity args, not into marketIntent, and is
            // written before the activity starts.
            getActivityArgs().putInt("com.zalrebex.wispapp.STICKERS_SCREEN_STATE", 5);
            getActivity().startActivity(marketIntent);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on resume because the flags can change while another screen is in front.
        if (getPreferences().getInt(AppConstants.STICKER_SHARE_AVAILABLE, 0) == 1) {
            shareFacebookLayout.setVisibility(View.VISIBLE);
        } else
            shareFacebookLayout.setVisibility(View.GONE);
        if (getPreferences().getInt(AppConstants.STICKER_INVITE_AVAILABLE, 0) == 1) {
            inviteLayout.setVisibility(View.VISIBLE);
        } else
            inviteLayout.setVisibility(View.GONE);
    }

}
