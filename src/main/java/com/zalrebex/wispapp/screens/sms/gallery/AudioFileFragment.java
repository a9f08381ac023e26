/*
 * Lists the device's music tracks and sends a tapped one as a file message into the current chat.
 * onCreateView wires the list click handler and starts loadAudioFiles. loadAudioFiles queries the
 * media store on a worker thread and hands the rows back to the main thread through mainHandler,
 * where the adapter is built. On a tap the size is checked, then sendAudioFile turns the item into
 * a ZangiFileInfo via buildFileInfo, serializes it to JSON with Jackson and passes both to the
 * messaging layer before the screen closes. Cancelling the progress dialog leaves the screen.
 */
package com.zalrebex.wispapp.screens.sms.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.adapter.AudioFileListAdapter;
import com.zalrebex.wispapp.model.AudioFileItem;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.sms.gallery.interfaces.GalleryHost;
import com.zalrebex.wispapp.util.ProgressDialogHelper;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class AudioFileFragment extends BaseActionFragment {

    private static final String TAG = AudioFileFragment.class.getCanonicalName();
    private ListView fileList;
    private AudioFileListAdapter adapter;
    private GalleryHost host;
    /**
     * Cancelling the loading dialog closes this screen rather than leaving a half-loaded list
     * behind.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            goBack();
        }
    };
    /**
     * Bound to the main looper so the worker thread in loadAudioFiles can post UI work, such as
     * showing the dialog and setting the adapter.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_file_list_fragment, null);
        fileList = (ListView) view.findViewById(R.id.audio_file_list);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // adapter is assigned only by the runnable posted at the end of loadAudioFiles, so
                // rows exist only once that has run.
                AudioFileItem item = (AudioFileItem) adapter.getItem(position);
                // The size arrives from the media store as a string; Long.valueOf throws
                // NumberFormatException if it is null or not numeric.
                Long fileSize = Long.valueOf(item.getSize());
                // files of 200 MB and more are rejected
                if (fileSize >= 209715200) {
                    showToast("File is too big");
                } else {
                    // The screen closes right after the send call. A serialization failure or a
                    // missing chat inside sendAudioFile is only logged, so the screen still closes
                    // then.
                    sendAudioFile(item);
                    goBack();
                }

            }
        });
        loadAudioFiles();
        // Inside a gallery host, the host's action bar gets the title and its bottom selection bar
        // is hidden. Used on its own, the activity title is set instead.
        if (getGalleryHost() != null) {
            getGalleryHost().setActionBarTitle(R.string.audio_title);
            getGalleryHost().setBottomSelectionViewVisibility(false);
        } else {
            getActivity().setTitle(R.string.audio_title);
        }
        return view;
    }

    private void loadAudioFiles() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the main handler because the dialog must be created on the UI
                        // thread; it is cancelable and hands cancelListener the cancel.
                        ProgressDialogHelper.showProgressCancelable(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                // The order of this array fixes the indexes read below: 0 id, 1 artist, 2 title, 3
                // path, 4 display name, 5 duration, 6 size.
                String[] columns = {MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.SIZE};
                // Only rows flagged as music are listed. getActivity() is called from the worker
                // thread and is null if the fragment has already been detached; loading stops then.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                Cursor cursor = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                final List<AudioFileItem> audioFileList = new ArrayList<AudioFileItem>();

                // Each row becomes one AudioFileItem with every column kept as a string; no
                // matching rows give an empty list and an empty screen.
                while (cursor.moveToNext()) {
                    AudioFileItem item = new AudioFileItem();
                    item.setId(cursor.getString(0));
                    item.setArtist(cursor.getString(1));
                    item.setTitle(cursor.getString(2));
                    item.setPath(cursor.getString(3));
                    item.setDisplayName(cursor.getString(4));
                    item.setDuration(cursor.getString(5));
                    item.setSize(cursor.getString(6));
                    audioFileList.add(item);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // getActivity() is read again on the main thread when the list arrives;
                        // the new adapter replaces any earlier one before the progress dialog is
                        // dismissed.
                        adapter = new AudioFileListAdapter(getActivity(), audioFileList);
                        fileList.setAdapter(adapter);
                        ProgressDialogHelper.dismissProgress();
                    }
                });
            }
        });
        thread.start();
    }

    private void sendAudioFile(AudioFileItem audioFileItem) {
        ZangiFileInfo fileInfo = buildFileInfo(audioFileItem);
        // The target is whatever conversation the message manager reports as current at send time,
        // not when the screen opened.
        ChatConversation chatData = getMessageManager().getCurrentConversation();
        ObjectMapper mapper = new ObjectMapper();
        String value = null;
        try {
            // The JSON form of fileInfo travels with the message as its info payload; if
            // serialization fails nothing is sent.
            value = mapper.writeValueAsString(fileInfo);
        } catch (JsonProcessingException e) {
            Logger.error(TAG, "cant serialize fileInfo !!!!");
            e.printStackTrace();
            return;
        }
        if (chatData == null) {
            Logger.error(TAG, "chatData is null !!!!!!!!!!!!!!!!!");
        } else {
            // Path and full name are taken from fileInfo, and the conversation supplies both the
            // recipient id and whether it is a group chat.
            ZangiMessage message = MessagingService.createFileMessageWithInfo(fileInfo.getFilePath(), fileInfo.getFullFileName(), chatData.getConversationJid(), chatData.hasGroup(), value);
            getMessageManager().sendGenericFile(message);
        }

    }

    /**
     * Splits the display name at its last dot, e.g. "song.live.mp3" gives name "song.live" and
     * type "mp3". A name with no dot, or whose only dot is the first character (".mp3" has
     * dotIndex 0), keeps the whole name with an empty type. Path and size are copied in both
     * cases, and a non-numeric size throws.
     */
    private ZangiFileInfo buildFileInfo(AudioFileItem audioFileItem) {
        ZangiFileInfo fileInfo = new ZangiFileInfo();
        String fullName = audioFileItem.getDisplayName();
        int dotIndex = fullName.lastIndexOf(".");
        if (dotIndex > 0) {
            String fileName = fullName.substring(0, dotIndex);
            String fileExt = fullName.substring(dotIndex + 1);
            fileInfo.setFileName(fileName);
            fileInfo.setFilePath(audioFileItem.getPath());
            fileInfo.setFileSize(Long.valueOf(audioFileItem.getSize()));
            fileInfo.setFileType(fileExt);


        } else {
            fileInfo.setFileName(fullName);
            fileInfo.setFilePath(audioFileItem.getPath());
            fileInfo.setFileSize(Long.valueOf(audioFileItem.getSize()));
            fileInfo.setFileType("");
        }

        return fileInfo;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Null unless setGalleryHost was called first, in which case onCreateView falls back to the
     * activity title.
     */
    public GalleryHost getGalleryHost() {
        return host;
    }

    public void setGalleryHost(GalleryHost host) {
        this.host = host;
    }


}
