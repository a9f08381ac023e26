/*
 * Drives a contact detail screen. onCreateView inflates the layout, reads the contact ext id, jid
 * and conversation id from the host activity's intent, and wires click listeners for call, video
 * call, call-out, message, invite, block, favorite, mute, group and chat background. onResume
 * reloads the contact through refreshContact, which rebuilds the numbers adapter, fills the
 * contactNumbers array, picks the visible button row, and then registers two broadcast receivers
 * that onPause removes again. Listeners that find a single usable number act on it directly; with
 * several, they open a CallTypeBottomSheet, and showNumbersSheet routes the selected row into
 * performAction. The mute receiver lives from onCreateView to onDestroyView, while the other two
 * live from onResume to onPause.
 */
package com.zalrebex.wispapp.screens.contactinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.actions.ContactMenuAction;
import com.zalrebex.wispapp.adapter.AledtDialogAdapter;
import com.zalrebex.wispapp.adapter.ContactNumbersAdapter;
import com.zalrebex.wispapp.adapter.NumbersBottomSheetAdapter;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.callbacks.BottomSheetCallback;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.ProfileImageActivity;
import com.zalrebex.wispapp.screens.SharedMediaFragmentActivity;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.sms.ScreenChooseBackground;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Shows contact details and allows start calls and chat
 */

public class ContactInfoFragment extends BaseActionFragment {

    /**
     * Fragment-wide log tag; also passed to setScreenTag in the constructor, so it doubles as
     * the key under which this screen's pending number is kept.
     */
    private static String TAG = ContactInfoFragment.class.getCanonicalName();

    /**
     * When the contact has exactly one number, the invite SMS goes to it at once. With more, a
     * sheet listing every number (FilterMode.ALL) lets the user pick, and the pick reaches
     * sendInviteSmsDefault through performAction's INVITE case. An empty contactNumbers does
     * nothing. The array is only filled by fillNumbers, so this relies on refreshContact having
     * run first.
     */
    private final View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // zangiOnly is shared with the other listeners, so it is set here just before the
            // adapter is built, and the adapter gets false rather than whatever the previous
            // listener left.
            zangiOnly = false;
            if (contactNumbers.length > 0) {
                if (contactNumbers.length == 1) {
                    sendInviteSmsDefault(contactNumbers[0]);
                } else {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.FilterMode.ALL, zangiOnly);
                    showNumbersSheet(ContactMenuAction.INVITE, (String) getResources().getText(R.string.invite_by_SMS), adapter);
                }
            }
        }
    };
    /**
     * Converts every raw number to its plus-less form against the device zip code and drops any
     * that come back null. It then chooses block or unblock by comparing the label text with the
     * block_contact string. updateBlockButton sets that label from the block list, so the label
     * carries the screen's block state between clicks.
     */
    private final View.OnClickListener blockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<String> listOfNumbersToBlock = new ArrayList<>();
            String zipCode = PhoneUtils.getZipCode();

            for (String contactNumber : contactNumbers) {

                String number = PhoneUtils.getNumberWithoutPlus(contactNumber, zipCode, false);
                if (number != null) listOfNumbersToBlock.add(number);
            }
            if (blockContactText.getText().equals(getActivity().getString(R.string.block_contact))) {
                confirmBlockContact(listOfNumbersToBlock, blockContactText);
            } else {
                confirmUnblockContact(listOfNumbersToBlock, blockContactText);
            }
        }
    };
    /**
     * A single number is marked favorite and the row is hidden at once. With several numbers, the
     * sheet lists only those not yet favorite (FilterMode.NO_FAVORITES). If that leaves nothing,
     * the row is just hidden. Otherwise performAction's ADD_TO_FAVORITE case hides it once
     * contact.isAnyNotFavoriteNumber turns false.
     */
    private final View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            zangiOnly = false;
            if (contactNumbers.length > 0) {
                if (contactNumbers.length == 1) {
                    setFavoriteNumber(contactNumbers[0], true);
                    addToFavoriteLayout.setVisibility(View.GONE);
                } else {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.FilterMode.NO_FAVORITES, zangiOnly);
                    if (adapter.getCount() > 0) {
                        showNumbersSheet(ContactMenuAction.ADD_TO_FAVORITE, (String) getResources().getText(R.string.add_to_favorites), adapter);
                    } else {
                        addToFavoriteLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    };
    /**
     * Chooses the number for a chat in three steps. A contact with one number uses it. Failing
     * that, a lone entry in getOnlyZangiNumbersList is used. Only when that list is null, empty or
     * has two or more entries is the sheet shown. Example: numbers A and B with only B in that
     * list opens the chat with B directly.
     */
    public View.OnClickListener messageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            zangiOnly = true;
            if (contact == null) {
                return;
            }
            List<ZangiNumber> zangiNumbers = contact.getNumbers();
            if (zangiNumbers == null || zangiNumbers.isEmpty())
                return;

            if (contact.getNumbers().size() == 1) {
                startConversation(zangiNumbers.get(0).getNumber(), contact.getName(), contact, false);
            } else {
                List<ZangiNumber> listOfZangiNumbers = contact.getOnlyZangiNumbersList();
                if (listOfZangiNumbers != null && !listOfZangiNumbers.isEmpty() && listOfZangiNumbers.size() == 1) {
                    startConversation(listOfZangiNumbers.get(0).getNumber(), contact.getName(), contact, false);
                } else {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.FilterMode.ALL, zangiOnly);
                    showNumbersSheet(ContactMenuAction.MESSAGE, (String) getResources().getText(R.string.message_from_message), adapter);
                }
            }

        }
    };
    /**
     * Stores false with saveCallOutPreference, then hands the choice of number to
     * runActionOnNumbers under FREE_CALL. The same listener also serves the short_number_free_call
     * button attached in onCreateView.
     */
    private View.OnClickListener freeCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CallHelper.saveCallOutPreference(false);
            String title = (String) getResources().getText(R.string.free_call);
            runActionOnNumbers(ContactMenuAction.FREE_CALL, title);
        }
    };
    /**
     * Both this and updateContactListReceiver are created in registerReceivers and reset to null
     * in unregisterReceivers, so null means "not registered". The null checks in registerReceivers
     * keep a receiver from being registered twice.
     */
    private BroadcastReceiver instantMessageReceiver;
    BroadcastReceiver updateContactListReceiver;
    private View layoutButtonsNonZangi;
    private View layoutButtonsShortOnly;
    /**
     * Looked up once in onCreateView and treated as optional. When it is null, the mute row is
     * hidden, mute broadcasts are ignored and no recent number is marked in the list.
     */
    private ChatConversation conversation;
    private TextView contactName;
    private View statusContainer;
    private ImageView contactImage;
    private TextView status;
    /**
     * Set by editContact after the system editor is launched. The next refreshContact re-fills the
     * name parts once and clears it.
     */
    private boolean contactEdited = false;
    private LinearLayout addToFavoriteLayout;
    private RelativeLayout muteLayout;
    private View createGroupLayout;
    private TextView muteLayoutTillText;
    private TextView blockContactText;
    private LinearLayout chatBackgroundHolder;
    private BroadcastReceiver muteChangedReceiver;
    private ImageView dividerLine;
    /**
     * Proceeds only when saveCallOutPreference(true) returns true. The call itself still goes
     * through startFreeCall, either directly from runActionOnNumbers or through performAction,
     * where FREE_VIDEO_CALL shares FREE_CALL's behaviour.
     */
    private View.OnClickListener videoCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (CallHelper.saveCallOutPreference(true)) {
                String title = (String) getResources().getText(R.string.video_call);
                runActionOnNumbers(ContactMenuAction.FREE_VIDEO_CALL, title);
            }
        }
    };

    /**
     * Runs before the fragment is attached, so the colors are read through the application
     * context. showCallOut copies the build flag, and onCreateView later uses it to decide whether
     * both call-out layouts are visible.
     */
    public ContactInfoFragment() {
        super();
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.TAB_INFO_T);
        showCallOut = AppConstants.CALL_OUT_ENABLED;
        grayColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_gray_1);
        mainColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_main_color);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String conversationID;

        rootView = inflater.inflate(R.layout.screen_contact_info, container, false);
        // The number list is filled later by refreshContact, which creates a new
        // ContactNumbersAdapter on every resume.
        contactNumbersList = (ListView) rootView.findViewById(R.id.contact_numbers_list_info);

        contactNumbersList.setBackgroundColor(Color.TRANSPARENT);

        layoutButtonsNonZangi = rootView.findViewById(R.id.layout_bottons_non_zangi);
        layoutButtonsShortOnly = rootView.findViewById(R.id.layout_buttons_short_only);
        dividerLine = (ImageView) rootView.findViewById(R.id.divider_line);

        // Missing extras give an ext id of -1 and a null jid. refreshContact passes the ext id to
        // getContactManager().getContact and finishes the activity if no contact comes back.
        contactExtId = getActivity().getIntent().getLongExtra("com.zalrebex.wispapp.selectedcontactextid", -1);
        contactJid = getActivity().getIntent().getStringExtra("com.zalrebex.wispapp.c_jid");
        conversationID = getActivity().getIntent().getStringExtra("com.zalrebex.wispapp.CURRENT_CONVERSATION");
        // The conversation may be absent. The mute setup below, the mute receiver and
        // refreshContact all check it for null before use.
        conversation = getDatabaseManager().getConversationById(conversationID);

        LinearLayout videoCallButtonLayout = (LinearLayout) rootView.findViewById(R.id.contact_info_video_call_layout);
        if (AppConstants.VIDEO_CALL_ENABLED) {
            videoCallButtonLayout.setVisibility(View.VISIBLE);
            videoCallButtonLayout.setOnClickListener(videoCallClickListener);
        } else {
            videoCallButtonLayout.setVisibility(View.GONE);
        }
        scrollView = (ScrollView) rootView.findViewById(R.id.page_scroll_view);
        chatBackgroundHolder = (LinearLayout) rootView.findViewById(R.id.chat_background_holder);
        statusContainer = rootView.findViewById(R.id.status_container);
        contactName = (TextView) rootView.findViewById(R.id.contact_name);
        status = (TextView) rootView.findViewById(R.id.status);
        addToFavoriteLayout = (LinearLayout) rootView.findViewById(R.id.add_to_favorite);
        muteLayout = (RelativeLayout) rootView.findViewById(R.id.mute_layout);
        createGroupLayout = rootView.findViewById(R.id.create_group_layout);
        if (!AppConstants.GROUP_CHAT_ENABLED) {
            createGroupLayout.setVisibility(View.GONE);
        }
        muteLayoutTillText = (TextView) rootView.findViewById(R.id.mute_layout_till_text);
        blockContactText = (TextView) rootView.findViewById(R.id.block_contact_text);
        ((LinearLayout) rootView.findViewById(R.id.block_contact)).setOnClickListener(blockClickListener);
        addToFavoriteLayout.setOnClickListener(favoriteClickListener);
        contactImage = (ImageView) rootView.findViewById(R.id.contact_image);
        sharedMediaHolder = (LinearLayout) rootView.findViewById(R.id.shared_media_holder);

        LinearLayout callOutButtonLayout = (LinearLayout) rootView.findViewById(R.id.contact_info_call_out_layout);
        LinearLayout callOutButtonLayoutZangi = (LinearLayout) rootView.findViewById(R.id.contact_info_call_out_layout_zangi);
        LinearLayout messageCallButtonLayout = (LinearLayout) rootView.findViewById(R.id.message_button_layout_id);
        callButtonLayout = (LinearLayout) rootView.findViewById(R.id.call_button_layout_id);
        LinearLayout inviteCallButtonLayout = (LinearLayout) rootView.findViewById(R.id.invite_long_button);

        // Visibility follows showCallOut, but both call-out layouts get callOutClickListener again
        // just below either way, so even hidden layouts carry the listener.
        if (showCallOut) {
            callOutButtonLayout.setVisibility(View.VISIBLE);
            callOutButtonLayoutZangi.setVisibility(View.VISIBLE);
            callOutButtonLayout.setOnClickListener(callOutClickListener);
        } else {
            callOutButtonLayout.setVisibility(View.GONE);
            callOutButtonLayoutZangi.setVisibility(View.GONE);
        }
        callOutButtonLayoutZangi.setOnClickListener(callOutClickListener);
        callOutButtonLayout.setOnClickListener(callOutClickListener);
        messageCallButtonLayout.setOnClickListener(messageClickListener);

        callButtonLayout.setOnClickListener(freeCallClickListener);
        inviteCallButtonLayout.setOnClickListener(inviteClickListener);

        mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_contact_info_layout);
        layoutButtons = (LinearLayout) rootView.findViewById(R.id.layout_buttons);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        // The progress bar starts at zero. The overlay around it is shown by showCallBackProgress
        // in callNumber and hidden by hideProgress.
        progressBar.setProgress(0);

        isTablet(getActivity());
        // Posting the scroll to the view's message queue lets it run after the first layout pass,
        // so the page opens at its top instead of wherever the list has pushed it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        chatBackgroundHolder.setOnClickListener(chatBackgroundClickListener);

        // Collects the plus-less form of each number in getOnlyZangiNumbersList, skipping nulls,
        // and hands the array to SharedMediaFragmentActivity under SHARED_MEDIA_NUMBERS. contact
        // must already be set by refreshContact when the row is tapped.
        sharedMediaHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> phoneNumbers = new ArrayList<>();
                String zipCode = PhoneUtils.getZipCode();

                for (int i = 0; i < contact.getOnlyZangiNumbersList().size(); i++) {
                    String number = PhoneUtils.getNumberWithoutPlus(contact.getOnlyZangiNumbersList().get(i).getNumber(), zipCode, false);
                    if (number != null) phoneNumbers.add(number);
                }
                String[] zangiNumbersArray = phoneNumbers.toArray(new String[0]);
                Intent intent = new Intent(getActivity(), SharedMediaFragmentActivity.class);
                intent.putExtra(AppConstants.SHARED_MEDIA_NUMBERS, zangiNumbersArray);
                startActivity(intent);
            }
        });

        // Opens the full-size profile picture only when hasContactPhoto reports one. The activity
        // gets the contact's ext id and FLAG_ACTIVITY_NEW_TASK.
        contactImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasContactPhoto(contact, contact.getName())) {
                    Intent productPage = new Intent(getActivity(), ProfileImageActivity.class);
                    productPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    productPage.putExtra("com.zalrebex.wispapp.PROFILE_CONTACT_EXT_ID", contact.getExtId());
                    startActivity(productPage);
                }
            }
        });

        muteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactInfoFragment.this.showMuteOptions(conversation);
            }
        });

        createGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });

        // The mute row appears only when a conversation exists. Its text shows the current mute
        // type and end time if a MuteItem is found; otherwise it keeps the layout's default text.
        if (conversation != null) {
            MuteItem muteItem = getMuteService().getMuteItem(conversation);
            if (muteItem != null) {
                setMuteText(muteItem.getMuteType(), muteItem.getMuteEndTime(), muteLayoutTillText);
            }
            muteLayout.setVisibility(View.VISIBLE);
        } else {
            muteLayout.setVisibility(View.GONE);
        }

        // Reacts only to MUTE_CHANGED broadcasts whose conversation id matches this screen's
        // conversation. The id extra defaults to 0L, so a broadcast without it matches only a
        // conversation whose id is 0. A missing end time reads as 0.
        muteChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MuteItem.MuteDuration type = (MuteItem.MuteDuration) intent.getSerializableExtra("com.zalrebex.wispapp.MUTE_CHANGED_TYPE");
                Long tillWhen = intent.getLongExtra("com.zalrebex.wispapp.MUTE_CHANGED_TILL_WHEN", 0);
                if (conversation == null || intent.getLongExtra("com.zalrebex.wispapp.MUTE_CHANGED_CONVID", 0L) != conversation.getId()) {
                    return;
                }
                setMuteText(type, tillWhen, muteLayoutTillText);
            }
        };
        // The short-number row reuses the free call listener, so a short number also goes through
        // runActionOnNumbers and startFreeCall.
        rootView.findViewById(R.id.short_number_free_call).setOnClickListener(freeCallClickListener);
        // Registered on the activity for the view's lifetime and unregistered in onDestroyView.
        // Each new view therefore registers a fresh receiver.
        getActivity().registerReceiver(muteChangedReceiver, new IntentFilter("com.zalrebex.wispapp.MUTE_CHANGED"));
        return rootView;
    }

    /**
     * Uses the same number choice as messageClickListener and ends in performAction CREATE_GROUP,
     * which opens a chat with the number and the contact's ext id. The sheet adapter gets true
     * directly, leaving the zangiOnly field unchanged.
     */
    private void createGroup() {
        if (contact == null) {
            return;
        }
        List<ZangiNumber> zangiNumbers = contact.getNumbers();
        if (zangiNumbers == null || zangiNumbers.isEmpty())
            return;

        if (contact.getNumbers().size() == 1) {
            performAction(ContactMenuAction.CREATE_GROUP, zangiNumbers.get(0).getNumber());
        } else {
            List<ZangiNumber> listOfZangiNumbers = contact.getOnlyZangiNumbersList();
            if (listOfZangiNumbers != null && !listOfZangiNumbers.isEmpty() && listOfZangiNumbers.size() == 1) {
                performAction(ContactMenuAction.CREATE_GROUP, listOfZangiNumbers.get(0).getNumber());
            } else {
                NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.FilterMode.ALL, true);
                showNumbersSheet(ContactMenuAction.CREATE_GROUP, (String) getResources().getText(R.string.choose_number), adapter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver call at the end of onCreateView.
        getActivity().unregisterReceiver(muteChangedReceiver);
        super.onDestroyView();
    }

    /**
     * Entry point for a number chosen from a sheet, and for createGroup's single-number paths.
     * FREE_CALL and FREE_VIDEO_CALL both go to startFreeCall. CALL_OUT goes through
     * callContactOrBlock, whose callback sets the label to block_contact when it reports true.
     * CALL_BACK uses callNumber. Unknown actions do nothing.
     */
    private void performAction(ContactMenuAction action, String number) {
        switch (action) {
            case FREE_CALL:
                startFreeCall(number, PhoneUtils.getZipCode());
                break;
            case FREE_VIDEO_CALL:
                startFreeCall(number, PhoneUtils.getZipCode());
                break;
            case MESSAGE:
                startConversation(number, contact.getName(), contact, false);
                break;
            case CALL_OUT:
                CallHelper.callContactOrBlock(getActivity(), number, new ConversationFragment.OnKeyboardListener() {
                    @Override
                    public void onBlockChanged(boolean isBlocked) {
                        if (isBlocked)
                            blockContactText.setText(getActivity().getString(R.string.block_contact));
                    }
                });
                break;
            case CALL_BACK:
                callNumber(number);
                break;
            case CHAT_BACKGROUND:
                chooseBackground(number);
                break;
            case ADD_TO_FAVORITE:
                setFavoriteNumber(number, true);
                // Hides the favorite row as soon as every number is favorite, so a sheet with no
                // rows is never offered.
                if (!contact.isAnyNotFavoriteNumber()) addToFavoriteLayout.setVisibility(View.GONE);
                break;
            case INVITE:
                sendInviteSmsDefault(number);
                break;
            case CREATE_GROUP:
                openChatWithNumber(number, contact.getExtId());
                break;
            default:
                break;

        }
    }

    /**
     * Acts only when haveStoragePermission passes. Short numbers get an invalid_number toast
     * instead of opening ScreenChooseBackground with the number.
     */
    private void chooseBackground(String number) {
        if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
            if (PhoneUtils.isShortNumber(number)) {
                showContextToastResId(getActivity(), R.string.invalid_number);
            } else {
                Intent scrBgIntent = new Intent(getActivity(), ScreenChooseBackground.class);
                scrBgIntent.putExtra(AppConstants.CHAT_BACKGROUND_NUMBER, number);
                startActivity(scrBgIntent);
            }
        }
    }

    /**
     * With several numbers the sheet decides and performAction calls chooseBackground. With
     * exactly one, the same permission and short-number checks run inline. An empty array does
     * nothing.
     */
    private View.OnClickListener chatBackgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            zangiOnly = true;
            if (contactNumbers.length > 1) {
                NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.FilterMode.ALL, zangiOnly);
                showNumbersSheet(ContactMenuAction.CHAT_BACKGROUND, (String) getResources().getText(R.string.chat_bg), adapter);
            } else if (contactNumbers.length == 1) {
                if (!ZangiApplication.haveStoragePermission(getActivity(), true)) {
                    return;
                }
                if (PhoneUtils.isShortNumber(contactNumbers[0])) {
                    showContextToastResId(getActivity(), R.string.invalid_number);
                    return;
                }
                Intent scrBgIntent = new Intent(getActivity(), ScreenChooseBackground.class);
                scrBgIntent.putExtra(AppConstants.CHAT_BACKGROUND_NUMBER, contactNumbers[0]);
                startActivity(scrBgIntent);
            }
        }
    };
    /**
     * Returns early for a null contact or no numbers. A single number is called through
     * callContactOrBlock; several are listed in a sheet under CALL_OUT, with zangiOnly false so
     * the adapter is built with false.
     */
    private View.OnClickListener callOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            zangiOnly = false;
            if (contact == null || contactNumbers == null || contactNumbers.length <= 0) {
                return;
            }

            if (contactNumbers.length == 1) {
                CallHelper.callContactOrBlock(getActivity(), contactNumbers[0], new ConversationFragment.OnKeyboardListener() {

                    @Override
                    public void onBlockChanged(boolean isBlocked) {
                        if (isBlocked)
                            blockContactText.setText(getActivity().getString(R.string.block_contact));
                    }
                });
            } else {
                NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.FilterMode.ALL, zangiOnly);
                showNumbersSheet(ContactMenuAction.CALL_OUT, (String) getResources().getText(R.string.call_out), adapter);
            }
        }
    };
    private View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (contact == null || contactNumbers == null || contactNumbers.length <= 0) {
                return;
            }

            if (contactNumbers.length == 1) {
                callNumber(contactNumbers[0]);
                getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", contactNumbers[0], true);
            } else {
                AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
                builder.setTitle(R.string.titel_call);
                builder.setAdapter(new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.ContactFilterMode.ALL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callNumber(contactNumbers[which]);
                        getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", contactNumbers[which], true);
                    }
                });
                builder.create().show();
            }
        }
    };
    ListView contactNumbersList;

    /**
     * Shared flag: each listener sets it just before building a NumbersBottomSheetAdapter, so only
     * its value at that moment matters.
     */
    private boolean zangiOnly = true;
    private ZangiContact contact;
    private Long contactExtId;
    private String contactJid;
    private ScrollView scrollView;
    private LinearLayout callButtonLayout;
    private ZangiBlockNumber blockedNumber;
    /**
     * Raw numbers taken from the contact's ZangiNumber rows. fillNumbers rebuilds the array on
     * every refreshContact, and it stays null until the first refresh.
     */
    private String[] contactNumbers;
    private View mainLayout;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private LinearLayout layoutButtons;
    private View rootView;
    private LinearLayout sharedMediaHolder;
    private boolean showCallOut;
    private int grayColor;
    private int mainColor;
    private ContactNumbersAdapter contactNumbersAdapter;

    /**
     * Checks the number as given against the block list. If it is not blocked, the call-back
     * progress overlay is shown and hidden again at once when startCallBack returns false; on
     * success it stays until onTransitionEnd calls hideProgress. A blocked number opens the block
     * dialog instead of calling.
     */
    public void callNumber(String number) {
        if (WispEngine.getInstance().getBlockListService().getBlockNumber(number) == null) {
            showCallBackProgress(progressLayout, rootView, progressBar);
            if (!startCallBack(number, progressLayout, rootView))
                hideProgress();
        } else {
            CallHelper.showBlockContactDialog(getActivity(), number, new ConversationFragment.OnKeyboardListener() {
                @Override
                public void onBlockChanged(boolean isBlocked) {
                    if (isBlocked)
                        blockContactText.setText(getActivity().getString(R.string.block_contact));
                }
            });
        }
    }

    /**
     * Unlike callNumber, the block lookup here uses the plus-less form built with the last
     * argument true. tryCall and the saved preference still receive the number unchanged. The
     * dialog is also given the plus-less form.
     */
    private void startFreeCall(String number, String zip) {
        String numberWithoutPlus = PhoneUtils.getNumberWithoutPlus(number, zip, true);
        if (WispEngine.getInstance().getBlockListService().getBlockNumber(numberWithoutPlus) == null) {
            CallHelper.tryCall(getActivity(), number);
            getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);

        } else {
            CallHelper.showBlockContactDialog(getActivity(), numberWithoutPlus, new ConversationFragment.OnKeyboardListener() {
                @Override
                public void onBlockChanged(boolean isBlocked) {
                    if (isBlocked)
                        blockContactText.setText(getActivity().getString(R.string.block_contact));
                }
            });
        }
    }

    /**
     * Shared by the free and video call listeners. The single-number paths always call
     * startFreeCall, whatever the action; the action only reaches performAction when the sheet is
     * shown. Example: numbers A and B where only B is in getOnlyZangiNumbersList calls B at once,
     * while two or zero such entries open the sheet.
     */
    private void runActionOnNumbers(ContactMenuAction action, String title) {
        zangiOnly = true;
        if (contact != null) {
            List<ZangiNumber> numbers = contact.getNumbers();
            if (numbers != null && !numbers.isEmpty()) {
                String zipCode = PhoneUtils.getZipCode();
                if (numbers.size() == 1) {
                    startFreeCall(numbers.get(0).getNumber(), zipCode);
                } else {
                    List<ZangiNumber> listOfZangiNumbers = contact.getOnlyZangiNumbersList();
                    if (listOfZangiNumbers != null && !listOfZangiNumbers.isEmpty() && listOfZangiNumbers.size() == 1) {
                        startFreeCall(listOfZangiNumbers.get(0).getNumber(), zipCode);
                    } else {
                        showNumbersSheet(action, title, new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.FilterMode.ALL, zangiOnly));
                    }
                }
            }
        }
    }

    /**
     * Marks every row whose number equals the given string exactly, saves the contact through the
     * storage service, broadcasts favoriteAdd, and refreshes the list. The numbers passed in come
     * from the same ZangiNumber objects, so the exact match holds. contactNumbersAdapter must
     * already exist, which refreshContact ensures. A null contact makes this a no-op.
     */
    private void setFavoriteNumber(String number, boolean isSet) {

        if (contact != null) {
            List<ZangiNumber> numbers = contact.getNumbers();
            for (ZangiNumber row : numbers) {
                if (row.getNumber().equals(number)) {
                    row.setFavorite(isSet);
                }
            }
            WispEngine.getInstance().getStorageService().updateContact(contact, false);
            Intent intent = new Intent("com.zalrebex.wispapp.favoriteAdd");
            ZangiApplication.getContext().sendBroadcast(intent);
            contactNumbersAdapter.update(contact.getNumbers());
        }
    }

    /**
     * Opens the system contact editor for the contact's ext id and sets contactEdited, so the
     * onResume that follows the editor re-reads the name parts.
     */
    public void editContact() {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI, ("" + contact.getExtId())));
        Logger.debug(TAG, "!!!!Edit contact extId=" + contact.getExtId());
        intent.putExtra("_id", contact.getExtId());
        intent.addFlags(16777216);
        getActivity().startActivity(intent);
        contactEdited = true;
    }

    /**
     * The masked screen size values rise with size, so >= LARGE is true for both large and
     * extra-large screens.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mute timer runs only while the screen is resumed; onPause stops it after the
        // receivers are removed.
        getMuteService().startMuteTimerFor(conversation);
        registerReceivers();
        // Receivers are registered before the refresh, so presence replies to the status requests
        // sent in refreshContact can already be received.
        refreshContact();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
        getMuteService().stopMuteTimer();

        MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 2);
    }

    /**
     * For a presence message about one of this contact's numbers (updateContactStatus returns
     * true), the status line is left alone while the contact is shown as blocked. Otherwise a
     * single entry in getOnlyZangiNumbersList shows its own status, while several entries clear
     * the line and let the adapter show each number's status. Statuses below 2, such as 0 and 1,
     * switch to the regular button row.
     */
    private void registerReceivers() {
        if (instantMessageReceiver == null) {
            instantMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    InstantMessage msg = (InstantMessage) intent.getSerializableExtra("com.zalrebex.wispapp.INST_MESSAGE_OBJECT");
                    if (msg != null) {
                        // The local copy keeps one contact object for the whole handler, even if
                        // refreshContact replaces the field meanwhile.
                        ZangiContact contact = ContactInfoFragment.this.contact;
                        if (updateContactStatus(contact, PhoneUtils.stripDomain(msg.getFrom()), msg.getStatus(), msg.getLastActivity())) {
                            if (!blockContactText.getText().equals(getActivity().getString(R.string.block_contact)))
                                return;

                            List<ZangiNumber> zangiNumbers = contact.getOnlyZangiNumbersList();
                            if (zangiNumbers != null && !zangiNumbers.isEmpty()) {
                                ZangiNumber zangiNumber = zangiNumbers.get(0);
                                if (zangiNumbers.size() == 1 && zangiNumber != null) {
                                    updateStatusText(zangiNumber.getStatus(), zangiNumber.getLastActivity());
                                } else {
                                    status.setText("");
                                    contactNumbersAdapter.update(ContactInfoFragment.this.contact.getNumbers());
                                }
                                if (msg.getStatus() < 2)
                                    updateButtons(true);
                            }
                            Logger.debug(TAG, "!!!!!isOnline=" + msg.getStatus());
                        }
                    }
                }
            };
            getActivity().registerReceiver(instantMessageReceiver, new IntentFilter("com.zalrebex.wispapp.INST_MESSAGES_RECEIVED"));
        }

        // A contact-list update closes the screen when the contact or its ext id is gone.
        // Otherwise the adapter is rebound, the button row is chosen again and refreshContact
        // reloads everything from storage.
        if (updateContactListReceiver == null) {
            updateContactListReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (contact == null || contact.getExtId() == null) {
                        goBack();
                    } else {
                        contactNumbersAdapter.setZangiContact(contact);
                        contactNumbersAdapter.notifyDataSetChanged();
                        updateButtons(contact.isZangi());
                        refreshContact();
                    }
                }
            };
            getActivity().registerReceiver(updateContactListReceiver, new IntentFilter("com.zalrebex.wispapp.updateContactListUI"));
        }
    }

    /**
     * Nulling the fields lets the next registerReceivers create and register fresh receivers.
     */
    private void unregisterReceivers() {
        if (instantMessageReceiver != null) {
            getActivity().unregisterReceiver(instantMessageReceiver);
            instantMessageReceiver = null;
        }

        if (updateContactListReceiver != null) {
            getActivity().unregisterReceiver(updateContactListReceiver);
            updateContactListReceiver = null;
        }
    }

    /**
     * Stops at the first number found on the block list and keeps that entry in blockedNumber, or
     * null. Example: numbers A and B with only B blocked makes the label read unblock_contact. The
     * label text is what blockClickListener and instantMessageReceiver read later.
     */
    private void updateBlockButton() {
        String zipCode = PhoneUtils.getZipCode();
        for (ZangiNumber number : contact.getNumbers()) {
            String phoneNumber = PhoneUtils.getNumberWithoutPlus(number.getNumber(), zipCode, false);
            blockedNumber = getZangiApp().getBlockListService().getBlockNumber(phoneNumber);
            if (blockedNumber != null) {
                break;
            }
        }
        if (blockedNumber == null) {
            blockContactText.setText(getActivity().getString(R.string.block_contact));
        } else {
            blockContactText.setText(getActivity().getString(R.string.unblock_contact));
        }
    }

    /**
     * Reloads the contact on each resume and on contact-list broadcasts, and finishes the activity
     * when the contact is missing or has no numbers. The adapter must be created before
     * fillNumbers, which calls contactNumbersAdapter.update. contactNumbers must be filled before
     * the message count loop below reads it.
     */
    private void refreshContact() {
        contact = getContactManager().getContact(contactExtId);
        if (contactEdited && contact != null) {
            contact = ContactsHelper.fillNameParts(ZangiApplication.getContext(), contact);
            contactEdited = false;
        }
        if (contact == null || contact.getNumbers().isEmpty()) {
            getActivity().finish();
            return;
        }

        contactNumbersAdapter = new ContactNumbersAdapter(getActivity(), contactNumbersList, contact, this);
        contactNumbersList.setAdapter(contactNumbersAdapter);

        // Marks the number behind the conversation that opened this screen, using the jid with its
        // domain stripped.
        if (conversation != null)
            contactNumbersAdapter.setRecentNumber(PhoneUtils.stripDomain(conversation.getConversationJid()));

        contactName.setText(contact.getName());

        fillNumbers(contact);

        showView(mainLayout);

        loadContactAvatar(contact, contactImage, null, null, contactName, contact.getName(), R.drawable.default_contact_avatar);

        String zipCode = PhoneUtils.getZipCode();
        String displayName = PhoneUtils.getDisplayName();
        List<ZangiNumber> listOfZangiNumbers = contact.getOnlyZangiNumbersList();
        // Requests presence for each plus-less number in getOnlyZangiNumbersList, skipping empty
        // results and the user's own display name.
        if (listOfZangiNumbers != null) {
            for (ZangiNumber data : listOfZangiNumbers) {
                String number = PhoneUtils.getNumberWithoutPlus(data.getNumber(), zipCode, false);
                if (number != null && number.length() > 0) {
                    if (!number.equals(displayName)) getMessageManager().requestUserStatus(number);
                }
            }
        }

        // The favorite row needs both a number that is not yet favorite and a device ext id.
        if (contact.isAnyNotFavoriteNumber()) {
            if (contact.getExtId() != null) addToFavoriteLayout.setVisibility(View.VISIBLE);
            else addToFavoriteLayout.setVisibility(View.GONE);
        } else {
            addToFavoriteLayout.setVisibility(View.GONE);
        }
        updateBlockButton();
        // Adds up the sizes of the getMessages lists for every number. Any total above zero means
        // some history exists, so the chat background row may show; with none, it stays hidden.
        int messageCount = 0;
        if (contactNumbers != null) {
            for (String number : contactNumbers) {
                String phone = PhoneUtils.getNumberWithoutPlus(number, zipCode, false);
                WispEngine.getInstance().getStorageService().getUnreadCount(phone);
                List<ZangiMessage> tempList = WispEngine.getInstance().getStorageService().getMessages(phone, 1, 0);
                if (tempList != null) {
                    messageCount += tempList.size();
                }
            }
        }
        if (messageCount > 0)
            setVisibleIfCallable(chatBackgroundHolder, contact);
        else
            chatBackgroundHolder.setVisibility(View.GONE);

        if (AppConstants.GROUP_CHAT_ENABLED) setVisibleIfCallable(createGroupLayout, contact);
    }

    /**
     * Visible when getOnlyZangiNumbersList has two or more entries, or exactly one whose plus-less
     * form is not null. Hidden for a null contact or a null or empty list.
     */
    private void setVisibleIfCallable(View view, ZangiContact contact) {
        boolean res = false;
        if (contact != null) {
            List<ZangiNumber> listOfZangiNumbers = contact.getOnlyZangiNumbersList();
            if (listOfZangiNumbers == null || listOfZangiNumbers.isEmpty()) {
                res = false;
            } else {
                if (listOfZangiNumbers.size() == 1) {
                    ZangiNumber zangiNumber = listOfZangiNumbers.get(0);
                    String number = PhoneUtils.getNumberWithoutPlus(zangiNumber.getNumber(), PhoneUtils.getZipCode(), false);
                    res = (number != null);
                } else {
                    res = true;
                }
            }
        }
        view.setVisibility(res ? View.VISIBLE : View.GONE);
    }

    // status 0 shows the last seen time, 1 shows "online", anything else shows nothing
    private void updateStatusText(int status, long lastActivity) {
        String statusStr = "";
        int statusColor = 0;
        switch (status) {
            case 0:
                statusStr = "";
                if (lastActivity != -1) {
                    GregorianCalendar calendar = new GregorianCalendar();
                    // lastActivity is converted at 1000 per unit into milliseconds before now, so
                    // 90 puts the calendar 90000 ms in the past. The value -1 skips this and
                    // leaves the text empty.
                    calendar.setTime(new Date(System.currentTimeMillis() - 1000 * lastActivity));
                    statusStr = DateUtils.formatLastSeen(calendar, false);
                }
                statusColor = ContextCompat.getColor(getContext(), R.color.def_text_color);
                break;
            case 1:
                statusStr = getResources().getString(R.string.online);
                statusColor = ContextCompat.getColor(getContext(), R.color.app_main_color);
                break;
            // Status 2 and every other value render the same: empty text in the default color.
            case 2:
                statusStr = "";
                statusColor = ContextCompat.getColor(getContext(), R.color.def_text_color);
                break;
            default:
                statusStr = "";
                statusColor = ContextCompat.getColor(getContext(), R.color.def_text_color);
                break;
        }
        this.status.setText(statusStr);
        this.status.setTextColor(statusColor);
    }

    /**
     * Falls back to ContactsHelper.fillNumbers only when the list is null or empty, reassigning
     * just the local parameter, so the contact field keeps its object. Each non-null number is
     * copied into contactNumbers in list order. The button row and the list adapter are then
     * updated from the possibly filled contact.
     */
    private void fillNumbers(ZangiContact contact) {
        if (contact.getNumbers() == null || contact.getNumbers().size() == 0) {
            contact = ContactsHelper.fillNumbers(ZangiApplication.getContext(), contact);
        }

        contactNumbers = new String[contact.getNumbers().size()];
        boolean areNumbersZangi = false;
        int i = 0;
        for (ZangiNumber data : contact.getNumbers()) {
            if (data.getNumber() != null) {
                contactNumbers[i++] = data.getNumber();
                areNumbersZangi = areNumbersZangi || data.isZangi();
            }
        }

        updateButtons(contact.isZangi());
        contactNumbersAdapter.update(contact.getNumbers());

    }

    /**
     * Each pass of the loop overwrites areNumbersShort, so the last number in the list decides.
     * Numbers [long, short] show the short-only row, while [short, long] do not. A short result
     * takes precedence over isZangi. Otherwise isZangi chooses between layoutButtons and
     * layoutButtonsNonZangi, and exactly one of the three rows is visible.
     */
    private void updateButtons(boolean isZangi) {
        List<ZangiNumber> zangiNumbers = contact.getNumbers();
        boolean areNumbersShort = false;
        if (zangiNumbers != null) {
            for (ZangiNumber contactNumber : zangiNumbers) {
                areNumbersShort = PhoneUtils.isShortNumber(contactNumber.getNumber());
            }
        }

        if (areNumbersShort) {
            // areNumbersShort is always true inside this branch, so the call button is simply
            // enabled.
            callButtonLayout.setEnabled(areNumbersShort);
            layoutButtonsNonZangi.setVisibility(View.GONE);
            layoutButtons.setVisibility(View.GONE);
            layoutButtonsShortOnly.setVisibility(View.VISIBLE);
        } else if (isZangi) {
            layoutButtons.setVisibility(View.VISIBLE);
            layoutButtonsNonZangi.setVisibility(View.GONE);
            layoutButtonsShortOnly.setVisibility(View.GONE);
        } else {
            layoutButtons.setVisibility(View.GONE);
            layoutButtonsNonZangi.setVisibility(View.VISIBLE);
            layoutButtonsShortOnly.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses what the call-back progress display disabled: it hides the overlay and re-enables
     * the home tab bar and every view under mainLayout.
     */
    protected void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setViewEnabledRecursive(mainLayout, true);
    }

    /**
     * Ends any call-back transition by hiding the progress; the old and new states are not used.
     */
    protected void onTransitionEnd(int oldState, int newState) {
        hideProgress();
    }

    /**
     * The selected position indexes adapter.getZangiNumbers(), so the sheet's rows must match that
     * list's order. The number found there goes to performAction together with the action captured
     * when the sheet was built.
     */
    private void showNumbersSheet(final ContactMenuAction action, final String title, final NumbersBottomSheetAdapter adapter) {
        CallTypeBottomSheet builder = new CallTypeBottomSheet();
        builder.setListener(new BottomSheetCallback() {
            @Override
            public void onItemSelected(int position) {
                performAction(action, adapter.getZangiNumbers().get(position).getNumber());
            }
        });
        builder.setAdapter(adapter);
        builder.setTitle(title);
        builder.show(getActivity().getSupportFragmentManager(), "Numbers Bottom Sheet");
    }
}
