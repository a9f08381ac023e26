/*
 * Produces circular group chat avatars keyed by a conversation id String. A saved avatar.png in
 * the group's folder wins; otherwise a letter tile is drawn from the group title. A conversation
 * without a group or with an empty title yields null, as does any exception, which is logged.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;

import java.io.File;

public class GroupAvatarLoader extends ImageLoader {

    private final String TAG = GroupAvatarLoader.class.getSimpleName();

    String zipCode;

    public GroupAvatarLoader(Context context, int placeholder) {
        super(context, true);
        setCrossFadeEnabled(true);
        setPlaceholder(placeholder);
        zipCode = PhoneUtils.getZipCode();
    }

    /**
     * The cache is static and shared by all loaders, so this drops the entry for every screen. The
     * next display of that conversation decodes again, for instance after the avatar file has
     * changed.
     */
    public void removeFromCache(String key) {
        imageCache.removeBitmap(key);
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        Bitmap bmp = null;
        try {
            String conversationId = (String) data;

            String avatarPath = StorageFacade.groupChatDir + conversationId + "/avatar.png";
            File f = new File(avatarPath);
            if (f.exists()) {
                bmp = BitmapFactory.decodeFile(avatarPath, new BitmapFactory.Options());
                bmp = FileUtils.createCircleBitmap(bmp, 0);
                return bmp;
            }

            ChatConversation cc = WispEngine.getInstance().getStorageService().getConversationById(conversationId);
            GroupChat group = cc.getGroup();
            if (group != null && !StringUtils.isEmptyString(group.getTitle())) {
                bmp = createMessageAvatar(group.getTitle(), cc.getId());
                return bmp;
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return null;
    }

    private Bitmap createMessageAvatar(String title, long id) {
        LetterTileDrawer drawer = new LetterTileDrawer(context, false);
        // The title is given as both name parts, and the conversation id goes where the contact
        // loader passes an external id.
        return FileUtils.createCircleBitmap(drawer.createTile(title, title, id), 0);
    }
}
