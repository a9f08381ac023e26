/*
 * Shows contact numbers with avatar, name, formatted number and a checkbox, writing each checkbox
 * change back into the matching item's selected flag. The list is shared with ArrayAdapter and
 * read directly by position, so the selections end up in the caller's items. One listener per row
 * view finds its item through the position stored in the checkbox tag, which getView refreshes on
 * each bind.
 */
package com.zalrebex.wispapp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.model.MultiSelectItem;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

public class MultiSelectListAdapter extends ArrayAdapter<MultiSelectItem> {

    private List<MultiSelectItem> list = null;
    private LayoutInflater inflator;
    private AvatarInitialLoader avatarInitialLoader = null;

    public MultiSelectListAdapter(Activity activity, List<MultiSelectItem> list) {
        super(activity, R.layout.multi_select_list_item, list);
        this.list = list;
        this.inflator = activity.getLayoutInflater();
        avatarInitialLoader = new AvatarInitialLoader(activity, R.drawable.chat_default_avatar);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        MultiSelectViewHolder holder = null;
        if (view == null) {
            view = inflator.inflate(R.layout.multi_select_list_item, null);
            holder = new MultiSelectViewHolder();
            holder.avatarIcon = (ImageView) view.findViewById(R.id.avatar_icon);
            holder.nameText = (TextView) view.findViewById(R.id.contact_name);
            holder.numberText = (TextView) view.findViewById(R.id.contact_number);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            // Attached once per inflated row; because the row is recycled across positions, it
            // reads the current position from the tag instead of capturing one.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int checkedPosition = (Integer) buttonView.getTag();
                    list.get(checkedPosition).setSelected(buttonView.isChecked());
                }
            });
            view.setTag(holder);
        } else {
            holder = (MultiSelectViewHolder) view.getTag();
        }

        // Must come before setChecked: setChecked fires the listener, which then writes to the
        // item at this position instead of the row's previous one. With the tag set first, that
        // write just repeats the item's own value.
        holder.checkBox.setTag(position);
        ZangiNumber number = list.get(position).getZangiNumber();
        String formatedNumber = DisplayUtils.formatNumber(number.getNumber());
        holder.nameText.setText(number.getName());
        holder.numberText.setText(formatedNumber);
        holder.checkBox.setChecked(list.get(position).isSelected());

        // Loads the avatar by the number's contact external id, with the default avatar drawable
        // as fallback.
        avatarInitialLoader.displayImage(Long.valueOf(number.getContactExtId()), holder.avatarIcon, R.drawable.chat_default_avatar);

        return view;
    }

    static class MultiSelectViewHolder {
        protected TextView nameText;
        protected TextView numberText;
        protected CheckBox checkBox;
        protected ImageView avatarIcon;
    }
}
