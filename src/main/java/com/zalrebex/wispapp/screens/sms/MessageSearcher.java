/*
 * Searches one conversation's messages for a key and steps through the matches, reporting to a
 * SearchCallback. A search runs as a SearchTask on the application's executor. It queries the
 * matches and loads conversation messages around the first match. It then posts to the main
 * thread, which stores the matches, marks the search COMPLETED and selects the first or last
 * match. previousMessage and nextMessage step through the stored matches while a search is active
 * and otherwise start a new one. Cancelling only sets a flag on the task, which the task checks
 * between stages and inside its posted runnables.
 */
package com.zalrebex.wispapp.screens.sms;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.util.ProgressDialogHelper;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;

import java.util.List;

class MessageSearcher implements SearchController {

    final String tag = MessageSearcher.class.getCanonicalName();

    /**
     * isSearchActive treats IN_PROGRESS and COMPLETED alike, so stepping during a search works on
     * whatever messages currently holds. A null or empty list means no step.
     */
    enum SearchState {
        READY_TO_SEARCH,
        IN_PROGRESS,
        COMPLETED
    }

    String conversationId;

    private String searchKey;

    private SearchTask searchTask;

    SearchCallback listener;

    private Context context;

    private SearchState searchState = SearchState.READY_TO_SEARCH;

    /**
     * Index into messages of the selected match. -1 and messages.size() are set briefly as
     * starting points before the first step.
     */
    int position;

    /**
     * Assigned only inside runnables posted to the main looper.
     */
    List<ZangiMessage> messages;

    MessageSearcher(final Context context, final String conversationId, SearchCallback listener) {
        this.context = context;
        this.listener = listener;
        this.conversationId = conversationId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    @Override
    public void setSearchKey(final String _searchKey, final boolean _withQuery) {
        Logger.debug(tag, "setCurrentSearchKey = " + _searchKey + " _withQuery = " + _withQuery);
        if (!TextUtils.equals(searchKey, _searchKey)) {
            searchKey =  _searchKey;
            resetSearch();
        }
        if (_withQuery) {
            startSearch(getSearchKey(), false);
        }
    }

    /**
     * Cancels the running task, returns to READY_TO_SEARCH at position 0, and reports the new key.
     * The old results stay in messages.
     */
    private void resetSearch() {
        cancelPendingSearch();
        setSearchState(SearchState.READY_TO_SEARCH);
        setPosition(0);
        if (listener != null) {
            listener.onSearchKeyChanged(getSearchKey());
        }
    }

    public boolean isSearchActive() {
        return searchState == SearchState.COMPLETED || searchState == SearchState.IN_PROGRESS;
    }

    public void setSearchState(SearchState _state) {
        searchState = _state;
        Logger.debug(tag, "setSearchState = " + searchState.toString());
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int _position) {
        position = _position;
    }

    public List<ZangiMessage> getMessages() {
        return messages;
    }

    /**
     * For example, with 5 matches, position 3 becomes 2 and returns true. Position 0 gives -1,
     * which is clamped to 0 and returns false. A start at 5 gives 4 and returns true. A null or
     * empty list leaves the position unchanged.
     */
    private boolean moveToPrevious() {
        boolean haveNextMessage = false;
        if (getMessages() != null && !getMessages().isEmpty()) {
            int _position = getPosition() - 1;
            if (_position < 0 || _position >= getMessages().size()) {
                _position = 0;
            } else {
                haveNextMessage = true;
            }
            setPosition(_position);
        }
        return haveNextMessage;
    }

    /**
     * For example, with 5 matches, position -1 becomes 0 and returns true. Position 4 gives 5,
     * which is clamped to 4 and returns false.
     */
    private boolean moveToNext() {
        boolean haveNextMessage = false;
        if (getMessages() != null && !getMessages().isEmpty()) {
            int _position = getPosition() + 1;
            if (_position < 0 || _position >= getMessages().size()) {
                _position = getMessages().size() - 1;
            } else {
                haveNextMessage = true;
            }
            setPosition(_position);
        }
        return haveNextMessage;
    }

    @Override
    public void previousMessage() {
        if (isSearchActive()) {
            if(moveToPrevious()) {
                long messageId = getMessages().get(getPosition()).getId();
                if (listener != null) {
                    listener.onMessageSelected(messageId, getPosition(), getMessages().size());
                }
            }
        } else {
            startSearch(getSearchKey(), false);
        }
    }

    /**
     * With no active search, it starts one that ends on the first match.
     */
    @Override
    public void nextMessage() {
        if (isSearchActive()) {
            if(moveToNext()) {
                long messageId = getMessages().get(getPosition()).getId();
                if (listener != null) {
                    listener.onMessageSelected(messageId, getPosition(), getMessages().size());
                }
            }
        } else {
            startSearch(getSearchKey(), true);
        }
    }

    /**
     * A null or empty key does nothing and leaves the state unchanged.
     */
    private void startSearch(final String key, final boolean withQuery) {


        if (key != null && !key.isEmpty()) {
            setSearchState(SearchState.IN_PROGRESS);

            // Cancellation cannot interrupt a running query, so the task polls the flag after each
            // storage call and again inside each posted runnable.
            final SearchTask task = new SearchTask() {

                @Override
                public void run() {
                    Logger.debug(tag, "sleep START");
                    if (isCancelled()) {
                        return;
                    }
                    // The result list stays local to the worker and is published to the shared
                    // field on the main thread only after the cancellation check.
                    final List<ZangiMessage> found = WispEngine.getInstance().getStorageService().getMessagesByRange(key, conversationId);
                    // Posting to the main looper keeps writes to messages and all listener calls
                    // on the UI thread.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // No matches: messages takes the null or empty result, the listener hears
                    // onSearchCleared, and the progress dialog closes.
                    if (found == null || found.isEmpty()) {
                        Logger.debug(tag, "null searched start");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isCancelled()) {
                                    return;
                                }

                                messages = found;
                                Logger.debug(tag, "null searched end");

                                if (listener != null) {
                                    listener.onSearchCleared();
                                }
                                ProgressDialogHelper.dismissProgress();
                            }
                        });

                        return;
                    }
                    // The first match anchors the conversation load whose messages go to
                    // onResultsLoaded.
                    final long messageId = found.get(0).getId();
                    if (isCancelled()) {
                        return;
                    }
                    Logger.debug(tag, "getConversation start");

                    final List<ZangiMessage> list = WispEngine.getInstance().getStorageService().getConversationFromMessage(conversationId, 50, 0, messageId);
                    Logger.debug(tag, "getConversation end");

                    if (isCancelled()) {
                        return;
                    }

                    Runnable uiR = new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(tag, "uiR start");
                            if (isCancelled()) {
                                return;
                            }
                            // The listener is called in this order: onSearchKeyChanged,
                            // onResultsLoaded, onPositionChanged with the match count, then
                            // onMessageSelected from the step.
                            messages = found;
                            // COMPLETED is set before the nextMessage or previousMessage call below
                            // so it takes the stepping branch instead of starting another query.
                            setSearchState(SearchState.COMPLETED);

                            if (listener != null) {
                                listener.onSearchKeyChanged(key);
                            }

                            if (listener != null) {
                                listener.onResultsLoaded(list);
                            }

                            if (listener != null) {
                                listener.onPositionChanged(messages.size());
                            }
                            // For example, with 3 matches, withQuery true sets -1 and steps to 0,
                            // the first match. Otherwise it sets 3 and steps to 2, the last match.
                            if (withQuery) {
                                position = -1;
                                nextMessage();
                            } else {
                                position = messages.size();
                                previousMessage();
                            }

                            ProgressDialogHelper.dismissProgress();
                            Logger.debug(tag, "uiR end");

                        }
                    };

                    handler.post(uiR);

                }
            };
            // Cancelling the dialog flags this task and returns to READY_TO_SEARCH, so the next
            // step starts a fresh search.
            ProgressDialogHelper.showProgressCancelable(context, "", "Loading...", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.setCancelled(true);
                    cancelPendingSearch();
                    ProgressDialogHelper.dismissProgress();
                    setSearchState(SearchState.READY_TO_SEARCH);
                }
            });

            // Flags the previous task before replacing it, so only the newest task's results can
            // be applied.
            cancelPendingSearch();
            searchTask = task;

            ZangiApplication.getMainExecutorService().execute(task);
            Logger.debug(tag, "submit");
        }
    }

    /**
     * Only sets the flag; searchTask keeps the flagged task until the next search replaces it.
     */
    private void cancelPendingSearch() {
        if (searchTask != null) {
            searchTask.setCancelled(true);
            Logger.debug(tag, "cancelresult");
        }
    }

    @Override
    public void release() {
        Logger.debug(tag, "cancelAll start");
        cancelPendingSearch();
        if (listener != null) {
            listener.onSearchKeyChanged("");
        }
        listener = null;
        Logger.debug(tag, "cancelAll end");
    }

    /**
     * A Runnable carrying a cancel flag. run() checks the flag at its own stopping points, because
     * the flag does not interrupt the thread.
     */
    abstract class SearchTask implements Runnable {

        boolean cancelled = false;

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }
}
