/*
 * Lets the user pick a recent chat or a contact, sends copies of one or more messages there, then
 * closes the screen. The messages come from the host activity's intent, either as a list of ids
 * loaded from storage on a worker thread or as a single serialized message. A shared handlingClick
 * flag blocks clicks while the list loads and while a forward runs. A choice in the recent-chats
 * child list goes through forwardConversation, and a choice in the contacts child list goes
 * through forwardToContact. Both check the block list, call forwardMessages to send each message
 * by its type ordinal, and then either reuse an open conversation, show the chat on an active call
 * screen or open a new conversation before finishing the activity. Two tab buttons switch which
 * child list is visible.
 */
package com.zalrebex.wispapp.screens.sms;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.adapter.AledtDialogAdapter;
import com.zalrebex.wispapp.listeners.ChatItemClickListener;
import com.zalrebex.wispapp.callbacks.ClickCallback;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.BaseFragmentActivitySingle;
import com.zalrebex.wispapp.screens.CallingFragmentActivity;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.contactinfo.ContactsFragment;
import com.zalrebex.wispapp.screens.phone.PhoneScreenFlags;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

public class ForwardMessageFragment extends BaseActionFragment {
    private static String CLASS_NAME = ForwardMessageFragment.class.getCanonicalName();

    private ChatHistoryFragment chatHistoryFragment;
    private ContactsFragment contactsFragment;
    private TextView contactsListButton;
    private TextView allRecentButton;

    private RelativeLayout msgHistoryHolder;
    private RelativeLayout contactsHolder;

    /**
     * Filled once per view: either the single intent message, or the messages for forwardIds in
     * the same order once loading ends. A lookup that returns null is still added.
     */
    private List<ZangiMessage> messagesToForward;
    /**
     * Ids read from the intent extra; null means the single-message path is used instead.
     */
    private List<String> forwardIds;

    /**
     * Guards against a second tap starting another forward. It is set on the first accepted click
     * and cleared again when that attempt does not close the screen.
     */
    private boolean handlingClick;

    private View progressBar;

    /**
     * Receives the contacts list selection and acts only on Long payloads, treating them as user
     * ids. After forwardToContact returns, the flag stays set only if the activity is finishing,
     * so a dialog, toast or blocked-number result lets the user tap again.
     */
    private ClickCallback contactClickCallback = new ClickCallback() {
        @Override
        public void onCallback(Object data) {
            if (data instanceof Long) {
                if (!handlingClick) {
                    handlingClick = true;
                    Long userId = (Long) data;
                    forwardToContact(userId);
                    handlingClick = getActivity().isFinishing();
                }
            }
        }
    };

    /**
     * Shows the recent-chats panel and hides the contacts fragment's menu, so that menu appears
     * only while the contacts tab is active.
     */
    private View.OnClickListener allRecentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTabSelected(false);
            showContactsPanel(false);
            contactsFragment.setMenuVisibility(false);
        }
    };

    private View.OnClickListener contactsListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setTabSelected(true);
            showContactsPanel(true);
            contactsFragment.setMenuVisibility(true);
        }
    };

    public ForwardMessageFragment() {
        this.setCurrentScreen(ScreenType.ABOUT_T);
        this.setScreenTag(ForwardMessageFragment.CLASS_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_forward_fragment, container, false);

        Intent intent = getActivity().getIntent();
        forwardIds = intent.getStringArrayListExtra(AppConstants.FORWARD_MESSAGE_OBJECT_IDS_LIST);
        progressBar = view.findViewById(R.id.progress_bar_rel);

        // Messages are loaded on a worker thread and handed over to messagesToForward on the UI
        // thread; clicks stay blocked until then.
        if (forwardIds != null) {
            // Until the worker result is swapped in, messagesToForward is this empty list, and
            // handlingClick keeps clicks from using it.
            messagesToForward = new ArrayList<>(forwardIds.size());
            progressBar.setVisibility(View.VISIBLE);
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Built in a separate list and published only by the UI-thread runnable, so
                    // the click handlers, which run on the UI thread, never see a half-filled
                    // list.
                    final List<ZangiMessage> loaded = new ArrayList<>(forwardIds.size());
                    for (String id : forwardIds) {
                        // Each id is looked up through the storage service on this worker thread,
                        // in the order of forwardIds.
                        ZangiMessage msg = WispEngine.getInstance().getStorageService().getMessage(id);
                        loaded.add(msg);
                    }
                    // The activity is captured up front, since getActivity() may return null once
                    // the fragment is detached.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messagesToForward = loaded;
                            // Runs only after onCreateView has returned, because runOnUiThread
                            // called from a worker posts to the UI queue. So this clears the flag
                            // set at the end of setup rather than being overwritten by it.
                            handlingClick = false;
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
        } else {
            progressBar.setVisibility(View.GONE);
            // Single-message path: the message arrives serialized in the intent and is usable at
            // once, so no progress is shown and clicks are enabled.
            ZangiMessage messageToForward = (ZangiMessage) intent.getSerializableExtra(AppConstants.FORWARD_MESSAGE_OBJECT);
            messagesToForward = new ArrayList<>(1);
            messagesToForward.add(messageToForward);
        }

        // A new view starts with clicks enabled again, unless messages are still loading.
        handlingClick = forwardIds != null;

        contactsListButton = (TextView) view.findViewById(R.id.contacts_list);
        allRecentButton = (TextView) view.findViewById(R.id.all_recent);
        msgHistoryHolder = (RelativeLayout) view.findViewById(R.id.msg_history_list_holder);
        contactsHolder = (RelativeLayout) view.findViewById(R.id.contacts_list_holder);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The recent-chats list runs in forward mode, and its item clicks go to the listener set
        // below.
        chatHistoryFragment = new ChatHistoryFragment().setScreenMode(ChatHistoryFragment.ChatHistoryType.FORWARD_SCREEN, null);

        contactsFragment = new ContactsFragment();
        // The contacts list reports selections through contactClickCallback.
        contactsFragment.setContactSelectListener(contactClickCallback);
        contactsFragment.setMode(ContactsFragment.ChatMode.FORWARD_SCREEN, null);

        chatHistoryFragment.setItemClickListener(new ChatItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Same guard as for contacts. Positions whose item is not a ChatConversation do
                // nothing, and the flag stays set only if forwarding finished the activity.
                if (!handlingClick) {
                    handlingClick = true;
                    Object item = chatHistoryFragment.getAdapter().getItem(position);
                    if (item instanceof ChatConversation) {
                        ChatConversation conversation = (ChatConversation) item;
                        forwardConversation(conversation);
                    }
                    handlingClick = getActivity().isFinishing();
                }
            }
        });

        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putBoolean("com.zalrebex.wispapp.HAS_OPTIONS_MENU", false);

        chatHistoryFragment.setArguments(fragmentArguments);

        fragmentTransaction.add(R.id.msg_history_list_holder, chatHistoryFragment);
        fragmentTransaction.add(R.id.contacts_list_holder, contactsFragment);
        // Both child fragments are added in one transaction; the holders' visibility decides which
        // one is seen.
        fragmentTransaction.commit();

        contactsListButton.setOnClickListener(contactsListClickListener);
        allRecentButton.setOnClickListener(allRecentClickListener);

        // The contacts menu starts hidden, and only contactsListClickListener turns it on.
        contactsFragment.setMenuVisibility(false);

        return view;
    }

    /**
     * Looks up the contact by user id and packs its non-null numbers at the front of numbers;
     * slots left by null numbers stay null at the end. With more than one number a dialog lets the
     * user choose; otherwise the single number is used directly. A successful forward sends all
     * messagesToForward, routes to the chat and finishes the activity. A self, blocked or null
     * number only shows a message and leaves the screen open.
     */
    private void forwardToContact(final Long userId) {
        final ZangiContact contact = getDatabaseManager().getContactByUserId(userId);
        final String[] numbers = new String[contact.getNumbers().size()];
        int i = 0;
        for (ZangiNumber zn : contact.getNumbers()) {
            if (zn.getNumber() != null) {
                numbers[i] = zn.getNumber();
                i++;
            }
        }
        // Only one or zero numbers falls through to the else branch, where numbers[0] is read.
        // With zero numbers nothing is read and the invalid number message is shown.
        if (contact.getNumbers().size() > 1) {
            AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
            builder.setTitle(R.string.indicator_messages);
            // The dialog rows come from AledtDialogAdapter in ALL mode, and the tapped index which
            // is used directly as an index into numbers.
            builder.setAdapter(new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.ContactFilterMode.ALL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The number is stripped of its plus using the current zip code. That
                    // normalized form is used for the block check, the comparison with the user's
                    // own display name, the forward and the c_jid extra.
                    String number = PhoneUtils.getNumberWithoutPlus(numbers[which], PhoneUtils.getZipCode(), false);
                    String myDisplayName = PhoneUtils.getDisplayName();
                    // In this branch the block check comes before the self-number check, and a
                    // blocked number shows only the block dialog.
                    boolean newNumber = isNewNumber(number);
                    if (newNumber) {
                        if (number != null && number.equals(myDisplayName)) {
                            ForwardMessageFragment.this.showToastResId(R.string.send_message_same_number);
                        } else if (number != null) {
                            forwardMessages(number, messagesToForward, false);
                            // Routing after sending: an existing conversation screen is reloaded
                            // with the new jid. Otherwise, if a call screen is active, a broadcast
                            // shows the chat inside it. Otherwise a new conversation is started
                            // with the raw, unnormalized number.
                            if (ConversationActivity.getInstance() != null) {
                                Intent intent = new Intent();
                                intent.putExtra("com.zalrebex.wispapp.c_jid", number);
                                ConversationActivity.getInstance().initChatDataFromIntent(intent);
                            } else if (CallingFragmentActivity.getInstance() != null && PhoneScreenFlags.isScreenActive) {
                                ZangiMainApplication.getContext().sendBroadcast(new Intent(AppConstants.SHOW_CHAT_IN_VIDEO_CALL).putExtra("com.zalrebex.wispapp.c_jid", number).putExtra("show", true));
                                Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARDtrue");
                            } else {
                                startConversation(numbers[which], contact.getName(), contact, false);
                            }
                            // The gallery browser is closed and this activity finished only after
                            // a send, which keeps handlingClick set in the caller.
                            closeGalleryBrowser();
                            ForwardMessageFragment.this.getActivity().finish();
                        } else {
                            ForwardMessageFragment.this.showToastResId(R.string.invalid_number);
                        }
                    }
                }
            });
            builder.create().show();
        } else {
            String number = numbers.length > 0 ? PhoneUtils.getNumberWithoutPlus(numbers[0], PhoneUtils.getZipCode(), false) : null;
            String myDisplayName = PhoneUtils.getDisplayName();
            // Here the self-number check runs first, so the user's own number gets the toast
            // without reaching the block list.
            if (number != null && number.equals(myDisplayName)) {
                this.showToastResId(R.string.send_message_same_number);
            } else if (number != null) {
                boolean newNumber = isNewNumber(number);
                if (newNumber) {
                    forwardMessages(number, messagesToForward, false);
                    if (ConversationActivity.getInstance() != null) {
                        Intent intent = new Intent();
                        intent.putExtra("com.zalrebex.wispapp.c_jid", number);
                        ConversationActivity.getInstance().initChatDataFromIntent(intent);
                    } else if (CallingFragmentActivity.getInstance() != null && PhoneScreenFlags.isScreenActive) {
                        ZangiMainApplication.getContext().sendBroadcast(new Intent(AppConstants.SHOW_CHAT_IN_VIDEO_CALL).putExtra("com.zalrebex.wispapp.c_jid", number).putExtra("show", true));
                        Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_instrue");
                    } else {
                        startConversation(numbers[0], contact.getName(), contact, false);
                    }
                    closeGalleryBrowser();
                    this.getActivity().finish();
                }
            } else {
                this.showToastResId(R.string.invalid_number);
            }
        }
    }

    /**
     * Acts only on a non-null conversation whose isReady() is false. The block list is checked
     * against getNumber(), while the messages and the c_jid extra use getConversationJid().
     * hasGroup() decides whether the copies go out as group messages.
     */
    private void forwardConversation(ChatConversation conversation) {
        if (conversation != null && !conversation.isReady()) {
            String jid = conversation.getNumber();
            if (isNewNumber(jid)) {
                forwardMessages(conversation.getConversationJid(), messagesToForward, conversation.hasGroup());
                if (ConversationActivity.getInstance() != null) {
                    Intent intent = new Intent();
                    intent.putExtra("com.zalrebex.wispapp.c_jid", conversation.getConversationJid());
                    // When an existing conversation screen is reused, the single-fragment host
                    // activity, if one exists, is finished first.
                    if (BaseFragmentActivitySingle.sInstance != null) {
                        BaseFragmentActivitySingle.sInstance.finish();
                    }
                    ConversationActivity.getInstance().initChatDataFromIntent(intent);
                } else if (CallingFragmentActivity.getInstance() != null && PhoneScreenFlags.isScreenActive) {
                    ZangiMainApplication.getContext().sendBroadcast(new Intent(AppConstants.SHOW_CHAT_IN_VIDEO_CALL).putExtra("com.zalrebex.wispapp.c_jid", conversation.getConversationJid()).putExtra("show", true));
                    Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_rtom videotrue");
                } else {
                    // Marks the number as set before opening the conversation through the base
                    // fragment.
                    conversation.setNumberSet(true);
                    openConversation(conversation);
                }
                closeGalleryBrowser();
                this.getActivity().finish();
            }
        }
    }

    /**
     * Static, so it is shared by all instances in the process and keeps copy times and ids
     * strictly increasing across forwards.
     */
    private static long lastCopyTime;

    /**
     * Returns the current time, or one more than the last value returned if the clock has not
     * moved past it. Example: three calls within millisecond 1000 return 1000, 1001 and 1002, and
     * a later call at clock 1001 returns 1003.
     */
    private long nextCopyTime() {
        long t = System.currentTimeMillis();
        if (t <= lastCopyTime) {
            t = lastCopyTime + 1;
        }
        lastCopyTime = t;
        return t;
    }

    /**
     * Finishes the gallery browser activity when one is open.
     */
    private void closeGalleryBrowser() {
        if (ApplicationGalleryBrowser.sInstance != null)
            ApplicationGalleryBrowser.sInstance.finish();
    }

    // Returns false and shows the block dialog when the number is found in the block list
    private boolean isNewNumber(String jid) {
        boolean res = true;
        ZangiBlockNumber blockedNumber = WispEngine.getInstance().getBlockListService().getBlockNumber(jid);
        if (blockedNumber != null) {
            CallHelper.showBlockContactDialog(getActivity(), jid, null);
            res = false;
        }
        return res;
    }

    /**
     * Exactly one of the two holders is visible at a time.
     */
    private void showContactsPanel(boolean show) {
        if (show) {
            contactsHolder.setVisibility(View.VISIBLE);
            msgHistoryHolder.setVisibility(View.GONE);
        } else {
            msgHistoryHolder.setVisibility(View.VISIBLE);
            contactsHolder.setVisibility(View.GONE);
        }
    }

    /**
     * The selected tab gets the enabled background and white text; the other gets the disabled
     * background and gray text.
     */
    private void setTabSelected(boolean contactsListTabSelected) {
        int whiteColor = getResources().getColor(R.color.color_white);
        int darkGrayColor = getResources().getColor(R.color.app_gray_2);

        if (contactsListTabSelected) {
            contactsListButton.setBackgroundResource(R.drawable.rounded_corners_enabled);
            contactsListButton.setTextColor(whiteColor);
            allRecentButton.setBackgroundResource(R.drawable.rounded_corners_disabled);
            allRecentButton.setTextColor(darkGrayColor);
        } else {
            allRecentButton.setBackgroundResource(R.drawable.rounded_corners_enabled);
            allRecentButton.setTextColor(whiteColor);
            contactsListButton.setBackgroundResource(R.drawable.rounded_corners_disabled);
            contactsListButton.setTextColor(darkGrayColor);
        }
    }


    /**
     * Sends every message in list order to the same target, with the progress bar shown and hidden
     * around the loop on the calling thread.
     */
    private synchronized void forwardMessages(String number, List<ZangiMessage> messages, boolean isGroup) {
        progressBar.setVisibility(View.VISIBLE);
        for (ZangiMessage message : messages) {
            forwardMessage(number, message, isGroup);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Dispatches on the original's type ordinal. Ordinals 1, 2, 4 and 6 build a new outgoing
     * ZangiMessage with a fresh time and id from nextCopyTime. Ordinals 0, 5 and 3 let the message
     * manager create the message from the text or msgInfo. Any other ordinal sends nothing. Each
     * branch sets the manager's current jid to the target just before its send call.
     */
    private void forwardMessage(String number, ZangiMessage messageToForward, boolean isGroup) {
        ZangiMessage copy;
        // The copy keeps the original's file path and uses the original's text as the file
        // description; the copy's own msg is left unset.
        if (messageToForward.getMsgTypeOrdinal() == 2 || messageToForward.getMsgTypeOrdinal() == 1) {
            copy = new ZangiMessage();
            long t = nextCopyTime();
            copy.setTime(t);
            // The id is derived from the clock, for example "msgId1500000000000". Copies made
            // within the same millisecond get successive values.
            copy.setMsgId("msgId" + String.valueOf(t));
            copy.setTo(number);
            copy.setChat(number);
            if (isGroup) {
                copy.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
            }
            copy.setGroup(isGroup);
            copy.setFileDescription(messageToForward.getMsg());
            copy.setFrom(getIdentityUsername());
            copy.setFilePath(messageToForward.getFilePath());
            copy.setMsgTypeByInt(messageToForward.getMsgTypeOrdinal());
            copy.setIncoming(false);
            getMessageManager().setCurrentJid(number);
            getMessageManager().sendFileMessage(copy);
        } else if (messageToForward.getMsgTypeOrdinal() == 4) {
            copy = new ZangiMessage();
            long t = nextCopyTime();
            copy.setTime(t);
            copy.setMsgId("msgId" + String.valueOf(t));
            copy.setTo(number);
            copy.setChat(number);
            copy.setMsg(messageToForward.getMsg());
            copy.setMsgInfo(messageToForward.getMsgInfo());
            copy.setFileDescription(messageToForward.getMsg());
            copy.setFrom(getIdentityUsername());
            copy.setFilePath(messageToForward.getFilePath());
            copy.setMsgTypeByInt(messageToForward.getMsgTypeOrdinal());
            copy.setIncoming(false);
            if (isGroup) {
                copy.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
            }
            copy.setGroup(isGroup);
            getMessageManager().setCurrentJid(number);
            getMessageManager().sendAudioMessage(copy);
        } else if (messageToForward.getMsgTypeOrdinal() == 0) {
            getMessageManager().setCurrentJid(number);
            getMessageManager().createTextMessage(number, messageToForward.getMsg(), isGroup);
        } else if (messageToForward.getMsgTypeOrdinal() == 5) {
            getMessageManager().setCurrentJid(number);
            getMessageManager().createStickerMessage(number, messageToForward.getMsgInfo(), isGroup);
        } else if (messageToForward.getMsgTypeOrdinal() == 3) {
            getMessageManager().setCurrentJid(number);
            // Location messages pass an empty string as the last argument.
            getMessageManager().createLocationMessage(number, messageToForward.getMsgInfo(), isGroup, "");
        } else if (messageToForward.getMsgTypeOrdinal() == 6) {
            copy = new ZangiMessage();
            long t = nextCopyTime();
            copy.setTime(t);
            copy.setMsgId("msgId" + String.valueOf(t));
            copy.setTo(number);
            copy.setChat(number);
            // For an incoming original, the path is rebuilt under wispFilesDir from the file name
            // and type. For example, name "report" and type "pdf" give wispFilesDir +
            // "report.pdf". An outgoing original keeps its stored path.
            if (messageToForward.isIncoming()) {
                copy.setFilePath(StorageFacade.wispFilesDir + messageToForward.getZangiFileInfo().getFileName() + "." + messageToForward.getZangiFileInfo().getFileType());
            } else {
                copy.setFilePath(messageToForward.getFilePath());
            }
            // The copy's text is the full file name from the original's file info.
            copy.setMsg(messageToForward.getZangiFileInfo().getFullFileName());
            copy.setMsgInfo(messageToForward.getMsgInfo());
            copy.setMsgTypeByInt(messageToForward.getMsgTypeOrdinal());
            copy.setIncoming(false);
            if (isGroup) {
                copy.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
            }
            copy.setGroup(isGroup);
            getMessageManager().setCurrentJid(number);
            getMessageManager().sendFileMessage(copy);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the list to release the message objects.
        if (messagesToForward != null)
            messagesToForward.clear();
    }
}
