/*
 * Shows one conversation's messages in a list stacked from the bottom, loads older pages from
 * storage on pull-to-refresh, and keeps a floating date label in the parent screen in step with
 * the first visible row. The parent fragment must be a ConversationFragment, whose groupText view
 * serves as the label. setAdapter must be called before the view is created, because onViewCreated
 * attaches whatever adapter is set then. refresh runs loadMessages, which fetches a page and
 * passes it to appendMessages. scrollToId only moves the list once an id has been armed through
 * setPendingSelectionId.
 */
package com.zalrebex.wispapp.chatlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.adapter.ConversationAdapter;
import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;

import java.util.List;

public class MessageListFragment extends RefreshListFragment implements View.OnTouchListener,
		AbsListView.OnScrollListener {

	private final static String TAG = MessageListFragment.class.getSimpleName();
	private final static String CANONICAL_TAG = MessageListFragment.class.getCanonicalName();

	private ConversationAdapter adapter;
	private boolean loading = false;
	/**
	 * -1 means no jump is pending; scrollToId acts only while this is 0 or more, and clears it.
	 */
	private long pendingSelectionId = -1;

	private ChatConversation conversation;

	private TextView dateHeader;

	long stickyHeaderId = -1;
	/**
	 * Text last shown in the date label; onScroll compares new dates against it so the label is
	 * only reposted when the date changes.
	 */
	String headerText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Casting here means onCreate fails with a ClassCastException under any parent other than
		// ConversationFragment.
		dateHeader =  ((com.zalrebex.wispapp.screens.sms.ConversationFragment)getParentFragment()).groupText;
	}

	/**
	 * onScroll returns at once while the first visible position is unchanged; -1 makes the first
	 * callback always run.
	 */
	int lastFirstVisible = -1;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getListView().setDividerHeight(0);
		// New rows settle at the bottom, and normal transcript mode scrolls to them on data
		// changes only when the last row is already visible.
		getListView().setStackFromBottom(true);
		getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		getListView().setOnScrollListener(this);
		getListView().setOnTouchListener(this);
		// Uses the adapter passed to setAdapter before this point.
		setListAdapter(adapter);

		setColorScheme(R.color.color_scheme_1_1,R.color.color_scheme_1_2,
				R.color.color_scheme_1_3, R.color.color_scheme_1_4);

		dateHeader =  ((com.zalrebex.wispapp.screens.sms.ConversationFragment)getParentFragment()).groupText;
		// bringToFront moves the label to the top of its parent's drawing order, so it stays
		// visible over its siblings.
		if (dateHeader != null)
			dateHeader.bringToFront();

		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.info(CANONICAL_TAG, "!!!!!onRefresh called from SwipeRefreshLayout");
				refresh();
			}
		});

		getListView().setSelector(R.color.color_dark_gray_full_trans);
		// A 10dp bottom padding with clipping off keeps the last row 10dp above the edge, while
		// rows still draw through the padding as they scroll.
		getListView().setPadding(0, 0, 0, DisplayUtils.dpToPx(10));
		getListView().setClipToPadding(false);
	}

	/**
	 * Selects the row for the given id, not for pendingSelectionId. The selection is posted so it
	 * runs after pending layout, and an IllegalStateException from it is only logged.
	 */
	public void scrollToId(final long id) {
		if(pendingSelectionId >= 0) {
			if (getListView() != null) {
				getListView().post(new Runnable() {
					@Override
					public void run() {
						try {
							getListView().setSelection(adapter.getPositionById(id));
						} catch(IllegalStateException ex) {
							Logger.error(CANONICAL_TAG, ex.toString());
						}
					}
				});
			}
			// Cleared straight away, so later calls do nothing until setPendingSelectionId arms
			// them again.
			pendingSelectionId = -1;
		}
	}

	public void setAdapter(ConversationAdapter adapter){
		this.adapter = adapter;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Empties and releases the adapter once its list view is gone; the field still holds the
		// adapter object.
		if(adapter != null) {
			adapter.setItems(null);
			adapter.onDestroy();
		}
	}

	public void refresh(){
		Logger.info(TAG, "initiateRefresh");
		loadMessages();
	}

	private void appendMessages(List<ZangiMessage> messages) {
		adapter.addItems(messages);
		setRefreshing(false);
		// Selection and focus change only while CallingFragmentActivity.chatScreenButtonsState is
		// false; loadMessages clears loading afterwards either way.
		if (!CallingFragmentActivity.chatScreenButtonsState) {
			getListView().requestFocusFromTouch();
			loading = false;
			if(messages.size() > 0){
				// Selects by the size of the page just loaded: after a page of 50 messages,
				// position 47 is selected.
				getListView().setSelection(messages.size() - 3);
			} else {
				getListView().setSelection(0);
			}
			getListView().onTouchModeChanged(true);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (lastFirstVisible == firstVisibleItem) return;

		// The date shows only past the first row, when the list overflows the screen, and when the
		// position exists in the adapter.
		if (firstVisibleItem > 0 && totalItemCount > visibleItemCount
				&& adapter.getCount() > firstVisibleItem) {
			final String dateText = DateUtils.formatRelativeDate(adapter.getItem(firstVisibleItem).getTime());
			if (!headerText.equals(dateText)
					&& dateHeader != null) {
				dateHeader.post(new Runnable() {
					@Override
					public void run() {
						if (dateHeader != null) {
							// headerText changes only when the posted task runs, so scrolls that
							// happen before it runs can post the same date again.
							headerText = dateText;
							dateHeader.setVisibility(View.VISIBLE);
							dateHeader.setText(headerText);
						}
					}
				});
			}
		} else if (firstVisibleItem == 0 && dateHeader != null) {
			dateHeader.post(new Runnable() {
				@Override
				public void run() {
					if (dateHeader != null) {
						dateHeader.setVisibility(View.INVISIBLE);
						dateHeader.setText("");
						headerText = "";
						stickyHeaderId = -1;
					}
				}
			});
		}
		lastFirstVisible = firstVisibleItem;
	}


	public boolean isLoading() {
		return loading;
	}

	private void loadMessages(){
		loading = true;
		conversation = WispEngine.getInstance().getMessagingService().getCurrentConversation();
		// The current row count is the offset of the next page: with 120 rows loaded, storage is
		// asked for 50 messages starting at 120.
		int count = adapter.getCount();

		// Returns early, with loading cleared, when there is no current conversation.
		if (conversation == null) {
			setRefreshing(false);
			loading = false;
			return;
		}

		List<ZangiMessage> messages = WispEngine.getInstance()
				.getStorageService().getMessages(
						conversation.getConversationJid(), 50, count);

		// A null or empty result only stops the spinner.
		if (messages != null) {
			if (messages.size() == 0) {
				setRefreshing(false);
			} else {
				appendMessages(messages);
			}
		} else {
			setRefreshing(false);
		}
		// Cleared on every path past the early return.
		loading = false;
	}

	public void setPendingSelectionId(long id) {
		pendingSelectionId = id;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Fragment fr = getParentFragment();
			if (fr != null && fr instanceof com.zalrebex.wispapp.screens.sms.ConversationFragment) {
				((com.zalrebex.wispapp.screens.sms.ConversationFragment)fr).hideBottomView();
			}
		}
		// Returning false leaves the touch to the list, so scrolling and clicks still work after
		// the parent's bottom view is hidden.
		return false;
	}
}
