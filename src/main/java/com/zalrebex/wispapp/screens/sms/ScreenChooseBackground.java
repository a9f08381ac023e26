/*
 * Works out from either of two extras whether the pick targets one conversation or the default,
 * and finds the current background to mark in the grid. The grid lists every regular file in the
 * backgrounds folder. A tap saves that file's name through chooseBackground and closes the screen
 * at once. A chat's choice is saved on its conversation record; the default goes to the storage
 * settings, followed by a reload of the default background.
 */
package com.zalrebex.wispapp.screens.sms;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.adapter.BackgroundGridViewAdapter;
import com.zalrebex.wispapp.model.BackgroundItem;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the chat backgrounds in the backgrounds folder. With a number in the extras the pick
 * becomes that chat's background; with none, or an empty one, it becomes the default background.
 */
public class ScreenChooseBackground extends AppModeNotifierActivity {
    /**
     * Fixed in onCreate; chooseBackground uses it to choose between updating the conversation and
     * the default setting.
     */
    private boolean individual;
    /**
     * Null when the number yields no jid or has no stored conversation; in individual mode a pick
     * then changes nothing.
     */
    private ChatConversation conversation;
    private ArrayList<BackgroundItem> backgrounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_choose_background);

        // USER_INDIVIDUAL_BACKGROUND takes precedence; CHAT_BACKGROUND_NUMBER is read only when
        // the first extra is absent.
        String number = getIntent().getStringExtra(AppConstants.USER_INDIVIDUAL_BACKGROUND);
        if (number == null) {
            number = getIntent().getStringExtra(AppConstants.CHAT_BACKGROUND_NUMBER);
        }
        // Starts as the default path and is replaced only by a non-empty conversation background,
        // so a chat without its own background marks the default.
        String selectedBackground = ZangiMainApplication.getDefaultBackgroundPath();
        individual = number != null && !number.isEmpty();
        if (individual) {
            String jid = PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), false);
            if (jid != null) {
                conversation = WispEngine.getInstance().getStorageService().getConversationByJid(jid);
            }
            if (conversation != null && conversation.getBackground() != null && !conversation.getBackground().isEmpty()) {
                selectedBackground = conversation.getBackground();
            }
        }

        backgrounds = loadBackgrounds();
        GridView backgroundGrid = (GridView) findViewById(R.id.background_grid);
        // The adapter always receives a non-null selection string, an empty one when no path is
        // known.
        backgroundGrid.setAdapter(new BackgroundGridViewAdapter(this, R.layout.background_grid_item, backgrounds, selectedBackground != null ? selectedBackground : ""));
        backgroundGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseBackground(backgrounds.get(position).getName());
                // The screen closes right after saving, so the tap itself is the only
                // confirmation.
                finish();
            }
        });
    }

    private ArrayList<BackgroundItem> loadBackgrounds() {
        ArrayList<BackgroundItem> items = new ArrayList<>();
        // listFiles returns null if the folder is missing or unreadable, which gives an empty
        // grid. Subfolders are skipped, and the order is whatever listFiles returns.
        File[] files = new File(StorageFacade.backgroundsDir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    BackgroundItem item = new BackgroundItem();
                    item.setName(file.getName());
                    item.setImagePath(file.getAbsolutePath());
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Backgrounds are stored by file name; FileUtils.decodeBitmap looks bare names up in the
     * backgrounds folder.
     */
    private void chooseBackground(String name) {
        if (individual) {
            if (conversation != null) {
                conversation.setBackground(name);
                WispEngine.getInstance().getStorageService().updateConversation(conversation);
            }
        } else {
            WispEngine.getInstance().getStorageService().setSetting("DEFAULT_BACKGROUND_PATH", name);
            ZangiMainApplication.loadDefaultBackgroundRunnable();
        }
    }
}
