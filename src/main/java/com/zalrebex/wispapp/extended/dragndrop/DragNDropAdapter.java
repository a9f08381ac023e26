/*
 * Backs the sticker-package list with the List<ServerConfig> handed in by its owner, which is
 * never copied, so every change made here is visible to the caller. getView draws each package's
 * icon and title and gives each row a delete button. That button opens a menu that toggles the
 * package's debug flag (labelled Hide or Show) or, for downloaded packages, asks before deleting.
 * Drag reorders arrive through onDrop and removals through onRemove or the delete dialog, and each
 * mutates that shared list in place. Persistent changes go to the sticker manager, which is looked
 * up from WispEngine on every use.
 */
package com.zalrebex.wispapp.extended.dragndrop;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.core.service.audio.StickerManager;
import com.zalrebex.zangi.core.model.data.ServerConfig;
import com.zalrebex.zangi.core.model.stickers.StickerName;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;
import java.util.Locale;

public final class DragNDropAdapter extends BaseAdapter implements DropListener, RemoveListener {
    private static final String TAG = DragNDropAdapter.class.getSimpleName();

    /**
     * Holds a row's child views on the row through setTag, so a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        TextView groupName;
        ImageView avatarImage;
        Button deleteButton;
    }

    private ObjectMapper mapper;
    private LayoutInflater mInflater;
    /**
     * The caller's own list instance; onDrop, onRemove and the delete dialog reorder or shrink it
     * directly.
     */
    private List<ServerConfig> bucketsList;
    /**
     * Read once in the constructor; a locale change is only seen once a new adapter is built.
     */
    private String languageCode;
    private Context mContext;

    public DragNDropAdapter(Context context, List<ServerConfig> list) {
        this.mContext = context;
        this.bucketsList = list;
        mInflater = LayoutInflater.from(context);
        languageCode = Locale.getDefault().getLanguage();
        mapper = new ObjectMapper();
    }

    @Override
    public int getCount() {
        return bucketsList.size();
    }

    @Override
    public ServerConfig getItem(int position) {
        return bucketsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever rows are dragged or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dragitem, null);
            holder = new ViewHolder();
            holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar_image);
            holder.deleteButton = (Button) convertView.findViewById(R.id.delete_button);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The package version serves as its id: it chooses where the icon and title come from
        // below, and it is the id passed to deletion.
        long version = bucketsList.get(position).getVersion();
        // Packages with ids above 2000 are downloaded; lower ids are the built-in defaults
        if (version > 2000) {
            // The icon file is looked up by the version as a string, e.g. version 2105 gives
            // getIconPath("2105"); if that file is absent the ImageView's image is cleared.
            File iconFile = new File(getZangiStickerService().getIconPath("" + version));
            if (iconFile.exists()) {
                holder.avatarImage.setImageBitmap(BitmapFactory.decodeFile(iconFile.getAbsolutePath()));
            } else {
                holder.avatarImage.setImageBitmap(null);
            }

        } else {
            // Built-in packages must match one of three AppConstants codes; a version matching
            // none leaves icon and title unchanged.
            if (version == AppConstants.DEFAULT_STICKER_PACKAGE_ID) {
                holder.avatarImage.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.def_sticker_indikator_image));
            }
            if (version == AppConstants.DEFAULT_STICKER_PACKAGE_ID_1) {
                holder.avatarImage.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.def_icon_sticker1));
            }
            if (version == AppConstants.DEFAULT_STICKER_PACKAGE_ID_2) {
                holder.avatarImage.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.def_icon_sticker2));
            }
        }

        // A new listener is attached on each bind so that it captures this row's position and
        // holder.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title shown in the dialog is read from the TextView at click time, so it is
                // the localized name set further down.
                showSuggestionDeleteMessage(bucketsList.get(position), holder.groupName.getText().toString(), position);
            }
        });
        // For downloaded packages the stored name JSON is parsed into a StickerName locale map on
        // every bind.
        String stickerName = bucketsList.get(position).getName();
        TypeReference<StickerName> ref = new TypeReference<StickerName>() {
        };
        try {
            if (version > 2000) {
                StickerName modelStickerName = mapper.readValue(stickerName, ref);
                // The name is looked up by the device language code, e.g. "fr"; when that key is
                // missing the "default" entry is used, and if that is missing too the text is set
                // to null.
                String name = modelStickerName.getLocaleMap().get(languageCode);
                if (name == null) {
                    name = modelStickerName.getLocaleMap().get("default");
                }
                holder.groupName.setText(name);
            } else {
                if (version == AppConstants.DEFAULT_STICKER_PACKAGE_ID) {
                    holder.groupName.setText(R.string.default_title);
                }
                if (version == AppConstants.DEFAULT_STICKER_PACKAGE_ID_1) {
                    holder.groupName.setText(R.string.default_sticker_female);
                }
                if (version == AppConstants.DEFAULT_STICKER_PACKAGE_ID_2) {
                    holder.groupName.setText(R.string.default_sticker_guy);
                }
            }
        } catch (Exception e) {
            // A parse failure is logged and the row's title is cleared.
            Logger.error(TAG, e.getMessage());
            holder.groupName.setText("");
        }
        return convertView;
    }

    /**
     * Downloaded packages (version above 2000) get two entries and built-ins get one. The first
     * entry reads Hide when isDebug() is true and Show otherwise. Index 0 flips the flag and index
     * 1, which only downloaded packages have, opens the delete confirmation.
     */
    private void showSuggestionDeleteMessage(final ServerConfig bucket, String title, final int position) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(mContext);
        View titleView = LayoutInflater.from(ZangiMainApplication.getContext()).inflate(R.layout.title_bar, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.title_id);
        titleText.setText(title);
        builder.setCancelable(true)
                .setCustomTitle(titleView)
                .setItems(bucket.getVersion() > 2000 ?
                        bucket.isDebug() ? new CharSequence[]
                                {ZangiMainApplication.getContext().getString(R.string.hide_title),
                                        ZangiMainApplication.getContext().getString(R.string.delete)}
                                : new CharSequence[]
                                {ZangiMainApplication.getContext().getString(R.string.show_title),
                                        ZangiMainApplication.getContext().getString(R.string.delete)}
                        : bucket.isDebug() ? new CharSequence[]
                                {ZangiMainApplication.getContext().getString(R.string.hide_title)}
                                : new CharSequence[]
                                {ZangiMainApplication.getContext().getString(R.string.show_title)}
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                if (bucket.isDebug()) {
                                    bucket.setDebug(false);
                                } else {
                                    bucket.setDebug(true);
                                }
                                // The flipped flag is written to the sticker manager at once; rows
                                // show no debug state, so the list is not refreshed.
                                getZangiStickerService().updateStickerPackage(bucket);
                                break;
                            case 1:
                                deleteStickerDialog(bucket, position);
                                break;
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        // Records this dialog with DialogUtils as the current one after it is shown.
        DialogUtils.setCurrentDialog(alert);
    }

    /**
     * Out-of-range indexes are ignored. No notifyDataSetChanged is called here, so the caller must
     * refresh the list.
     */
    public void onRemove(int which) {
        if (which < 0 || which >= bucketsList.size())
            return;
        bucketsList.remove(which);
    }

    private void deleteStickerDialog(final ServerConfig bucket, final int position) {
        // The confirmation cannot be cancelled by the back key; only Delete or Cancel closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.delete_sticker);
        builder.setMessage(R.string.delete_sticker_message)
                .setCancelable(false)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The package is removed from the manager first, by its version as a long.
                        // It is then removed from the shared list at the captured position, the
                        // static syncRunning flag is set, and the list redraws.
                        getZangiStickerService().deleteStickerPackagesBefore((long) bucket.getVersion());
                        bucketsList.remove(position);
                        StickerManager.syncRunning = true;
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDrop(int from, int to) {
        if (to < bucketsList.size()) {
            ServerConfig movedBucket = bucketsList.get(from);
            bucketsList.remove(from);
            bucketsList.add(to, movedBucket);
        }
    }

    /**
     * Fetched from WispEngine on every call rather than cached in a field.
     */
    protected StickerManager getZangiStickerService() {
        return WispEngine.getInstance().getStickerManager();
    }
}
