/*
 * Shows a seven-column grid of smiley images and, when one is tapped, inserts it into the message
 * input of the host activity's conversation fragment. Each grid item is a Pair of a drawable
 * resource id and its text code. The code is wrapped in an ImageSourceSpan, so the input shows the
 * image while its underlying text remains the code. The host activity must be a ConversationActivity.
 */
package com.zalrebex.wispapp.screens.sms;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.adapter.ImageListAdapter;
import com.zalrebex.wispapp.extended.ImageSourceSpan;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.util.SmileyPickerList;

public class EmojiFragment extends BaseActionFragment implements ImageListAdapter.OnItemClickListener {
    private static final String TAG = EmojiFragment.class.getSimpleName();

    private ImageListAdapter smileAdapter;

    public EmojiFragment() {
        super();
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.SMILE_GRID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new adapter over a new SmileyPickerList is built each time the view is created.
        smileAdapter = new ImageListAdapter(getActivity(), new SmileyPickerList());
        RecyclerView listView = createRecyclerView();
        listView.setLayoutManager(new GridLayoutManager(getContext(), 7));

        smileAdapter.setOnItemClickListener(this);
        listView.setAdapter(smileAdapter);

        return listView;
    }

    private ConversationFragment getConversationFragment() {
        // The cast throws ClassCastException if the host is not a ConversationActivity.
        return ((ConversationActivity) getActivity()).getChatFragment();
    }

    @Override
    public void onItemClick(int position) {
        EditText messageInput = getConversationFragment().messageInput;
        Pair<Integer, String> rowItem = (Pair<Integer, String>) smileAdapter.getItem(position);
        SpannableString spannableString = new SpannableString(rowItem.second);
        Drawable drawable = getResources().getDrawable(rowItem.first);
        // A drawable without bounds draws nothing, so it is sized to its intrinsic dimensions.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The span covers the whole code, so the image stands for the entire text code.
        spannableString.setSpan(new ImageSourceSpan(drawable, rowItem.second), 0, rowItem.second.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int selectionStart = messageInput.getSelectionStart();
        int selectionEnd = messageInput.getSelectionEnd();
        // A negative selection start means the input has no cursor, so the smiley is appended at
        // the end. Otherwise it replaces the selected range; min and max handle a backwards
        // selection, e.g. start 5 and end 2 replace characters 2 to 5.
        if (selectionStart < 0) {
            messageInput.append(spannableString);
        } else {
            messageInput.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), spannableString, 0, spannableString.length());
        }
    }

    public RecyclerView createRecyclerView() {
        RecyclerView listView = new RecyclerView(getContext());
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lParams);

        // Context.getColor exists only from API 23; older versions fall back to
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listView.setBackgroundColor(getContext().getColor(R.color.color_white));
        } else {
            listView.setBackgroundColor(getResources().getColor(R.color.color_white));
        }

        return listView;
    }
}
