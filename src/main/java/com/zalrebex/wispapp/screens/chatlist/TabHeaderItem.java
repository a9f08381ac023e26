/*
 * Marks a chat list entry as the list header by always reporting ContactType.LIST_HEADER, and
 * hands out the left and right click listeners it is made with through getters.
 */
package com.zalrebex.wispapp.screens.chatlist;

import android.view.View;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class TabHeaderItem implements HasType {
    private View.OnClickListener leftClickListener, rightClickListener;

    public TabHeaderItem(View.OnClickListener leftClickListener, View.OnClickListener rightClickListener) {
        this.leftClickListener = leftClickListener;
        this.rightClickListener = rightClickListener;
    }

    public View.OnClickListener getLeftClickListener() {
        return leftClickListener;
    }

    public View.OnClickListener getRightClickListener() {
        return rightClickListener;
    }

    /**
     * Jackson skips this getter when serializing, so the constant type is not written out with the
     * item.
     */
    @JsonIgnore
    @Override
    public ContactType getType() {
        return ContactType.LIST_HEADER;
    }
}
