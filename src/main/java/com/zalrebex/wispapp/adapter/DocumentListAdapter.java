/*
 * Lists files with an icon chosen by file type, the full file name and a formatted size, reading
 * each ZangiFileInfo by position from the list given to the constructor. Rows are recycled through
 * a DocumentViewHolder tag that caches the three views, and every row is enabled for clicks.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.util.FileUtils;

import java.util.ArrayList;

public class DocumentListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference; the caller owns it and must notify the adapter after changing it.
     */
    private ArrayList<ZangiFileInfo> filesList = null;

    public DocumentListAdapter(Context mContext, ArrayList<ZangiFileInfo> filesList) {
        this.mContext = mContext;
        this.filesList = filesList;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is clickable; there are no separator or disabled rows.
        return true;
    }

    @Override
    public int getCount() {
        return filesList.size();
    }

    @Override
    public Object getItem(int position) {
        return filesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DocumentViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.document_file_item, parent, false);
            holder = new DocumentViewHolder();

            holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_image);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);

            convertView.setTag(holder);
        } else {
            holder = (DocumentViewHolder) convertView.getTag();
        }

        ZangiFileInfo zangiFileInfo = filesList.get(position);


        // The file type maps to an extension category, and UiUtils sets the icon background for
        // that category.
        FileExtensionType extensionType = FileUtils.getFileExtensionType(zangiFileInfo.getFileType());
        UiUtils.setFileIconBackground(holder.fileIcon, extensionType);

        holder.fileName.setText(zangiFileInfo.getFullFileName());
        // FileUtils.formatFileSize turns the raw size from ZangiFileInfo into display text.
        String formatedFileSize = FileUtils.formatFileSize(zangiFileInfo.getFileSize(), false);
        holder.fileSize.setText(formatedFileSize);

        return convertView;
    }

    @Override
    public boolean isEmpty() {
        // Reports empty for a null list as well, while getCount needs a non-null list.
        return filesList == null || filesList.isEmpty();
    }

    static class DocumentViewHolder {
        ImageView fileIcon;
        TextView fileName;
        TextView fileSize;
    }

}
