/*
 * Shows the detail screen for one call-history group: the caller's avatar, name and presence, the
 * list of calls, the numbers, and actions for calling, chatting, inviting, blocking, muting,
 * favourites, chat background, shared media and group creation. onCreateView binds views and
 * listeners once and reads the RecentGroup from MainZangiActivity's shared arguments or from the
 * launching intent. onResume then runs loadContactData, which finds a contact for the group's
 * number (or builds one holding only that number), fills both adapters and decides which buttons
 * and rows are visible. Three receivers registered in onResume and removed in onPause keep
 * presence, the contact data and the avatar current, while the mute receiver lives from
 * onCreateView to onDestroyView. Actions that need one number go through showNumbersChooser and
 * handleNumberAction whenever the contact has several numbers.
 */
package com.zalrebex.wispapp.screens.contactinfo2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.wispapp.AbstractZangiActivity;
import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.actions.ContactMenuAction;
import com.zalrebex.wispapp.adapter.ContactNumbersAdapter;
import com.zalrebex.wispapp.adapter.NumbersBottomSheetAdapter;
import com.zalrebex.wispapp.adapter.RecentInfoAdapter;
import com.zalrebex.wispapp.callbacks.BottomSheetCallback;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.ProfileImageActivity;
import com.zalrebex.wispapp.screens.SharedMediaFragmentActivity;
import com.zalrebex.wispapp.screens.contactinfo.CallTypeBottomSheet;
import com.zalrebex.wispapp.screens.contactinfo.ContactsFragment;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.sms.ScreenChooseBackground;
import com.zalrebex.wispapp.util.DateUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Relies on inherited helpers such as applyContactAvatar, blockNumbers, unblockNumbers,
 * inviteBySms, openMuteDialog, updateMuteText and the service getters for the work behind most
 * buttons.
 */
public class RecentContactInfoFragment extends BaseActionFragment {
    private static final String TAG = RecentContactInfoFragment.class.getCanonicalName();
    private LinearLayout inviteLongButton;
    private View nonZangiButtonsLayout;
    private View shortOnlyButtonsLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout videoCallLayout;
    private LinearLayout addToFavoriteLayout;
    private LinearLayout callButtonLayout;
    private LinearLayout messageButtonLayout;
    private ImageView contactImage;
    private ListView numbersList;
    private TextView contactName;
    private RecentInfoAdapter recentAdapter;
    private View statusContainer;
    private TextView statusText;
    private TextView outgoingDate;
    private ProgressBar progressBar;
    private RelativeLayout progressLayout;
    private int progressValue;
    private ZangiContact contact;
    /**
     * The group this screen shows; its summary is the number used for calls, chat, blocking and
     * every lookup. loadContactData reads it again from the arguments or the intent on each load.
     */
    private RecentGroup recentInfo;
    /**
     * Calls passed to recentAdapter; cleared and refilled on every load, so repeated resumes and
     * reloads never add duplicate rows.
     */
    private List<RecentItem> recentItems = new ArrayList<>();
    /**
     * Each receiver field is non-null only while its receiver is registered; registerReceivers and
     * unregisterReceivers use null as the registered flag.
     */
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver contactListReceiver;
    private BroadcastReceiver profileImageReceiver;
    private BroadcastReceiver muteReceiver;

    /**
     * Kept so loadContactData can switch the add and edit items after the menu exists; it is null
     * until onCreateOptionsMenu runs, and updateMenuItems does nothing on null.
     */
    private Menu optionsMenu;

    /**
     * Copied from build-wide flags in the constructor; onCreateView reads them once to show or
     * hide the call-out and video rows and attach their listeners.
     */
    private boolean showCallButtons;
    private boolean showVideoCall;

    private LinearLayout chatBackgroundHolder;

    private LinearLayout sharedMediaHolder;

    private TextView blockContactText;

    private TextView muteTillText;
    private RelativeLayout muteLayout;

    private int grayColor;
    private int mainColor;

    private View dividerLine;
    /**
     * Raw numbers of a stored contact, in list order; null until a stored contact is found, and
     * reset to null when a load finds none. Null numbers are skipped without shrinking
     * the array, so trailing slots stay null: numbers A, null, B give {A, B, null}.
     */
    private String[] phoneNumbers;
    /**
     * Result of the last lookup in updateBlockState; non-null means one of the contact's numbers
     * has a block entry.
     */
    private ZangiBlockNumber blockNumber;

    private ContactNumbersAdapter numbersAdapter;

    /**
     * Passed to NumbersBottomSheetAdapter; the chat background button sets it to true, the invite
     * and favourite buttons set it to false before building their chooser.
     */
    private boolean allowAllNumbers = true;

    private View createGroupLayout;

    /**
     * True when the group's number is a short number; such a number gets only the short-number
     * buttons and no mute row.
     */
    private boolean isInvalidNumber = false;

    private ScrollView scrollView;

    /**
     * Conversation named by the launching intent; when null the mute row is hidden. Handed to the
     * mute service only while the fragment is resumed.
     */
    private ChatConversation conversation;

    /**
     * Colours are read through the application context because a fragment has no context of its
     * own before it is attached.
     */
    public RecentContactInfoFragment() {
        setScreenTag(TAG);
        this.setCurrentScreen(ScreenType.TAB_HISTORY_T);
        showCallButtons = AppConstants.CALL_OUT_ENABLED;
        showVideoCall = AppConstants.VIDEO_CALL_ENABLED;
        Context context = ZangiApplication.getContext();
        grayColor = ContextCompat.getColor(context, R.color.app_gray_1);
        mainColor = ContextCompat.getColor(context, R.color.app_main_color);
    }

    /**
     * attachMenu keeps the menu and applies the current contact state; loadContactData applies it
     * again later, so whichever of menu creation and loading comes first, the right item ends up
     * visible.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recent_contact_info, menu);
        attachMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both cases fall through to the super call, so the base class still sees every selected
        // item.
        switch (item.getItemId()) {
            case R.id.recent_add_contact_button:
                openNativeContact();
                break;
            case R.id.recent_edit_contact_button:
                editContact();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_recent_info, container, false);
        nonZangiButtonsLayout = v.findViewById(R.id.layout_bottons_non_zangi);
        shortOnlyButtonsLayout = v.findViewById(R.id.layout_buttons_short_only);
        dividerLine = v.findViewById(R.id.divider_line_buttons);
        inviteLongButton = (LinearLayout) v.findViewById(R.id.invite_long_button);
        // callOutLayout and callOutLayoutZangi stay local: their visibility and listener are fixed
        // here and no later load changes them.
        LinearLayout callOutLayout = (LinearLayout) v.findViewById(R.id.contact_info_call_out_layout);
        LinearLayout callOutInclude = (LinearLayout) v.findViewById(R.id.call_out_include);
        LinearLayout callOutLayoutZangi = (LinearLayout) v.findViewById(R.id.contact_info_call_out_layout_zangi);
        callOutLayoutZangi.setOnClickListener(zangiCallClickListener);
        sharedMediaHolder = (LinearLayout) v.findViewById(R.id.shared_media_holder);
        blockContactText = (TextView) v.findViewById(R.id.block_contact_text);
        LinearLayout block = (LinearLayout) v.findViewById(R.id.block_contact);
        block.setOnClickListener(blockClickListener);
        callButtonLayout = (LinearLayout) v.findViewById(R.id.call_button_layout_id);
        messageButtonLayout = (LinearLayout) v.findViewById(R.id.message_button_layout_id);
        addToFavoriteLayout = (LinearLayout) v.findViewById(R.id.add_to_favorite);
        muteLayout = (RelativeLayout) v.findViewById(R.id.mute_layout);
        muteTillText = (TextView) v.findViewById(R.id.mute_layout_till_text);
        numbersList = (ListView) v.findViewById(R.id.numbers_layout);
        createGroupLayout = v.findViewById(R.id.create_group_layout);
        // Hidden here when group chat is off; loadContactData touches this row only when group
        // chat is on, so it then stays hidden.
        if (!AppConstants.GROUP_CHAT_ENABLED) {
            createGroupLayout.setVisibility(View.GONE);
        }
        // Colour 0 is fully transparent, so the page background shows behind the numbers list.
        numbersList.setBackgroundColor(0);
        buttonsLayout = (LinearLayout) v.findViewById(R.id.layout_buttons);
        statusContainer = v.findViewById(R.id.status_container);
        statusText = (TextView) v.findViewById(R.id.status);
        videoCallLayout = (LinearLayout) v.findViewById(R.id.contact_info_video_call_layout);
        chatBackgroundHolder = (LinearLayout) v.findViewById(R.id.chat_background_holder);
        contactImage = (ImageView) v.findViewById(R.id.recent_contact_image);
        scrollView = (ScrollView) v.findViewById(R.id.page_scroll_view);
        contactImage.setBackgroundResource(R.drawable.default_contact_avatar);
        ListView recentOutgoingCallsList = (ListView) v.findViewById(R.id.recent_outgoing_calls_list);
        outgoingDate = (TextView) v.findViewById(R.id.recent_outgoing_date);
        contactName = (TextView) v.findViewById(R.id.recent_contact_name);
        // Starts empty; loadContactData fills it with recentItems.
        recentAdapter = new RecentInfoAdapter(getActivity(), recentOutgoingCallsList);
        recentOutgoingCallsList.setAdapter(recentAdapter);
        progressLayout = (RelativeLayout) v.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        progressValue = 0;

        // Posted so the scroll runs after the first layout pass, when the ScrollView has measured
        // its children and fullScroll has a content height to work with.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        // The group comes first from MainZangiActivity's shared arguments and then from the
        // intent; loadContactData repeats the same lookup on every resume.
        recentInfo = (RecentGroup) MainZangiActivity.getArguments().getSerializable(AppConstants.RECENT_GROUP_CLASS_NAME);
        String currentConversation = getActivity().getIntent().getStringExtra("com.zalrebex.wispapp.CURRENT_CONVERSATION");
        // When this lookup yields null, the mute row is hidden further down.
        conversation = getDatabaseManager().getConversationById(currentConversation);

        if (recentInfo == null)
            recentInfo = (RecentGroup) getActivity().getIntent().getSerializableExtra(AppConstants.RECENT_GROUP_CLASS_NAME);

        if (recentInfo == null) {
            goBack();
            return v;
        }
        // Computed once per view; it hides the mute row below and forces the short-number buttons
        // in updateButtonsVisibility.
        isInvalidNumber = PhoneUtils.isShortNumber(recentInfo.getSummary());

        // Both call-out rows use zangiCallClickListener, which goes through callContactOrBlock
        // rather than callContact.
        if (showCallButtons) {
            callOutLayoutZangi.setVisibility(View.VISIBLE);
            callOutLayout.setVisibility(View.VISIBLE);
            callOutLayout.setOnClickListener(zangiCallClickListener);
        } else {
            callOutLayoutZangi.setVisibility(View.GONE);
            callOutLayout.setVisibility(View.GONE);
        }

        if (showVideoCall) {
            videoCallLayout.setVisibility(View.VISIBLE);
            videoCallLayout.setOnClickListener(videoCallClickListener);
        } else {
            videoCallLayout.setVisibility(View.GONE);
        }
        chatBackgroundHolder.setOnClickListener(chatBackgroundClickListener);
        sharedMediaHolder.setOnClickListener(sharedMediaClickListener);
        inviteLongButton.setOnClickListener(inviteClickListener);
        addToFavoriteLayout.setOnClickListener(favoriteClickListener);
        // The plain call button passes false to callContact and the video button passes true;
        // callContact hands that flag to saveCallOutPreference.
        callButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callContact(false);
            }
        });
        messageButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });
        muteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMuteOptions(conversation);
            }
        });
        createGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
        contactImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The avatar opens full screen only when hasProfileImage finds an image; the
                // resolved label is both the lookup number and the key passed to
                // ProfileImageActivity.
                String number = ContactsHelper.resolveLabel(recentInfo.getSummary(), PhoneUtils.getZipCode());
                if (hasContactPhoto(contact, number)) {
                    Intent intent = new Intent(getActivity(), ProfileImageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("com.zalrebex.wispapp.PROFILE_IMAGE_KEY", number);
                    startActivity(intent);
                }
            }
        });

        // Mute state appears only for a full number with a known conversation; an existing
        // MuteItem fills the till text, otherwise the text keeps its inflated value.
        if (isInvalidNumber || conversation == null) {
            muteLayout.setVisibility(View.GONE);
        } else {
            MuteItem muteItem = getMuteService().getMuteItem(conversation);
            if (muteItem != null) {
                setMuteText(muteItem.getMuteType(), muteItem.getMuteEndTime(), muteTillText);
            }
            muteLayout.setVisibility(View.VISIBLE);
        }

        // Registered here and removed in onDestroyView rather than in onPause, so it stays active
        // while the screen is paused. Only the mute type and till time from the broadcast reach
        // updateMuteText.
        muteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MuteItem.MuteDuration muteType = (MuteItem.MuteDuration) intent.getSerializableExtra("com.zalrebex.wispapp.MUTE_CHANGED_TYPE");
                Long convId = intent.getLongExtra("com.zalrebex.wispapp.MUTE_CHANGED_CONVID", 0L);
                String strId = intent.getStringExtra("com.zalrebex.wispapp.MUTE_CHANGED_STRID");
                Long tillWhen = intent.getLongExtra("com.zalrebex.wispapp.MUTE_CHANGED_TILL_WHEN", 0);
                if (conversation == null || convId != conversation.getId()) {
                    return;
                }
                setMuteText(muteType, tillWhen, muteTillText);
            }
        };
        getActivity().registerReceiver(muteReceiver, new IntentFilter("com.zalrebex.wispapp.MUTE_CHANGED"));
        // Used by the short-number free call button: a number with a block entry opens the block
        // dialog instead of calling; otherwise placeCall gets both the raw summary and the
        // normalised number.
        View.OnClickListener freeCallListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = PhoneUtils.getNumberWithoutPlus(recentInfo.getSummary(), PhoneUtils.getZipCode(), true);
                ZangiBlockNumber block = AppServices.getInstance().getBlockListService().getBlockNumber(number);
                if (block == null) {
                    CallHelper.placeCall(getActivity(), recentInfo.getSummary(), number, true);
                } else {
                    CallHelper.showBlockContactDialog(getActivity(), number, null);
                }
            }
        };
        v.findViewById(R.id.short_number_free_call).setOnClickListener(freeCallListener);

        return v;
    }

    /**
     * Pairs with the registration in onCreateView; each new view creates a new receiver, so this
     * has to run once per view or the previous one stays registered.
     */
    @Override
    public void onDestroyView() {
        if (muteReceiver != null)
            getActivity().unregisterReceiver(muteReceiver);
        super.onDestroyView();
    }

    /**
     * Does nothing without a contact. Every number whose text equals number exactly is flagged, so
     * duplicates are all marked; the contact is then saved, a favoriteAdd broadcast is sent, and
     * the numbers list is redrawn from the updated contact.
     */
    private void setNumberFavorite(String number, boolean favorite) {
        if (contact != null) {
            for (ZangiNumber n : contact.getNumbers())
                if (n.getNumber().equals(number))
                    n.setFavorite(favorite);
            WispEngine.getInstance().getStorageService().updateContact(contact, false);
            Intent intent = new Intent("com.zalrebex.wispapp.favoriteAdd");
            ZangiApplication.getContext().sendBroadcast(intent);
            numbersAdapter.update(contact.getNumbers());
        }
    }

    /**
     * Video calls go through callContact with true; see that method for the block check.
     */
    private View.OnClickListener videoCallClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            callContact(true);
        }
    };

    /**
     * Does nothing when recentInfo is null. callContactOrBlock decides whether to call or show the
     * block dialog; when its callback reports true the label goes back to the block action, which
     * blockClickListener and messageReceiver read as the not-blocked state.
     */
    private View.OnClickListener zangiCallClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (recentInfo != null)
                CallHelper.callContactOrBlock(getActivity(), recentInfo.getSummary(), new ConversationFragment.OnKeyboardListener() {
                    @Override
                    public void onBlockChanged(boolean block) {
                        if (block) {
                            blockContactText.setText(getActivity().getString(R.string.block_contact));
                        }
                    }
                });
        }
    };

    /**
     * Several stored numbers open the chooser over all numbers, exactly one is used directly, and
     * with no stored contact the group's number is used; short numbers only raise a toast. An
     * empty phoneNumbers array does nothing, and nothing happens without storage permission.
     */
    private View.OnClickListener chatBackgroundClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            allowAllNumbers = true;
            if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
                Intent chooseImageIntent = new Intent(getActivity(), ScreenChooseBackground.class);
                if (phoneNumbers != null) {
                   if (phoneNumbers.length > 1) {
                       NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.FilterMode.ALL, allowAllNumbers);
                       showNumbersChooser(ContactMenuAction.CHAT_BACKGROUND, (String) getResources().getText(R.string.chat_bg), adapter);
                   } else if (phoneNumbers.length == 1) {
                       if (PhoneUtils.isShortNumber(phoneNumbers[0])) {
                           BaseActionFragment.showContextToastResId(getActivity(), R.string.invalid_number);
                       } else {
                           chooseImageIntent.putExtra(AppConstants.USER_INDIVIDUAL_BACKGROUND, phoneNumbers[0]);
                           startActivity(chooseImageIntent);
                       }
                   }
                } else {
                    if (PhoneUtils.isShortNumber(recentInfo.getSummary())) {
                        BaseActionFragment.showContextToastResId(getActivity(), R.string.invalid_number);
                    } else {
                        chooseImageIntent.putExtra(AppConstants.USER_INDIVIDUAL_BACKGROUND, recentInfo.getSummary());
                        startActivity(chooseImageIntent);
                    }
                }
            }
        }
    };

    /**
     * Collects the contact's app-user numbers in normalised form, drops any that normalise to
     * null, and passes the rest as a string array to SharedMediaFragmentActivity.
     */
    private View.OnClickListener sharedMediaClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            List<String> numbers = new ArrayList<String>();
            String zipCode = PhoneUtils.getZipCode();

            for (int i = 0; i < contact.getOnlyZangiNumbersList().size(); i++) {
                String number = PhoneUtils.getNumberWithoutPlus(contact.getOnlyZangiNumbersList().get(i).getNumber(), zipCode, false);
                if (number != null) {
                    numbers.add(number);
                }
            }
            String[] phoneNumber = numbers.toArray(new String[]{});
            Intent chooseImageIntent = new Intent(getActivity(), SharedMediaFragmentActivity.class);
            chooseImageIntent.putExtra(AppConstants.USER_PHONE_NUMBER_FOR_MEDIA, phoneNumber);
            startActivity(chooseImageIntent);
        }
    };

    /**
     * The label text holds the block state: when it reads as the block action every collected
     * number is blocked, otherwise every one is unblocked. Numbers are normalised first and null
     * results dropped; with no contact the list is empty. The label is passed along so the helper
     * can update it.
     */
    final private View.OnClickListener blockClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            List<String> numbers = new ArrayList<String>();

            if (contact != null) {
                String zipCode = PhoneUtils.getZipCode();
                for (int i = 0; i < contact.getNumbers().size(); i++) {
                    String number = PhoneUtils.getNumberWithoutPlus(contact.getNumbers().get(i).getNumber(), zipCode, false);
                    if (number != null) {
                        numbers.add(number);
                    }
                }
            }

            if (blockContactText.getText().equals(getActivity().getString(R.string.block_contact))) {
                confirmBlockContact(numbers, blockContactText);
            } else {
                confirmUnblockContact(numbers, blockContactText);
            }
        }
    };

    /**
     * One stored number is invited at once, several open the chooser, and with no stored numbers
     * the group's number is invited.
     */
    final private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            allowAllNumbers = false;
            if (phoneNumbers != null && phoneNumbers.length > 0) {
                if (phoneNumbers.length == 1) {
                    sendInviteSmsDefault(phoneNumbers[0]);
                } else {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.FilterMode.ALL, allowAllNumbers);
                    showNumbersChooser(ContactMenuAction.INVITE, (String) getResources().getText(R.string.invite_by_SMS), adapter);
                }
            } else {
                sendInviteSmsDefault(recentInfo.getSummary());
            }
        }
    };

    /**
     * One number is marked favourite at once and the row is hidden; with several the chooser lists
     * only non-favourite numbers, and the row is hidden when that list is empty. An empty array
     * does nothing.
     */
    final private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            allowAllNumbers = false;
            if (phoneNumbers.length > 0) {
                if (phoneNumbers.length == 1) {
                    setNumberFavorite(phoneNumbers[0], true);
                    addToFavoriteLayout.setVisibility(View.GONE);
                } else {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.FilterMode.NO_FAVORITES, allowAllNumbers);
                    if (adapter.getCount() > 0) {
                        showNumbersChooser(ContactMenuAction.ADD_TO_FAVORITE, (String) getResources().getText(R.string.add_to_favorites), adapter);
                    } else {
                        addToFavoriteLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * The mute service learns the open conversation before loading; receivers are registered
     * before loadContactData, so a contact-list broadcast arriving after registration triggers
     * another full load.
     */
    @Override
    public void onResume() {
        super.onResume();
        getMuteService().startMuteTimerFor(conversation);
        registerReceivers();
        loadContactData();
    }

    /**
     * Undoes onResume, and also records tab position 1 in MainZangiActivity's shared arguments.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
        getMuteService().stopMuteTimer();
        MainZangiActivity.getArguments().putInt("com.zalrebex.wispapp.CURRENT_TAB_POSITION", 1);
    }

    /**
     * Rebuilds the whole screen from the current group: call list, resolved or newly built
     * contact, presence requests, avatar, numbers list, block label, button set, menu items,
     * favourite row, chat background and create-group rows. It runs on every resume and every
     * contact-list broadcast, so each step overwrites earlier state rather than adding to it. Does
     * nothing when no group can be found.
     */
    private void loadContactData() {
        boolean isZangiCall = false;
        recentInfo = (RecentGroup) MainZangiActivity.getArguments().getSerializable(AppConstants.RECENT_GROUP_CLASS_NAME);
        if (recentInfo == null)
            recentInfo = (RecentGroup) getActivity().getIntent().getSerializableExtra(AppConstants.RECENT_GROUP_CLASS_NAME);
        if (recentInfo != null) {
            recentItems.clear();
            for (RecentItem item : recentInfo.getItems()) {
                // an outgoing call without duration is shown as canceled
                if (item.getDuration() == 0 && item.getType() == RecentType.OUTGOING) {
                    item.setType(RecentType.CANCELED);
                }
                // Only these six call types are kept, in group order; any other RecentType is left
                // out of the list.
                if (item.getType() == RecentType.OUTGOING || item.getType() == RecentType.CANCELED || item.getType() == RecentType.ZANGI_OUT) {
                    recentItems.add(item);
                } else if (item.getType() == RecentType.INCOMING || item.getType() == RecentType.MISSED || item.getType() == RecentType.CALLBACK) {
                    recentItems.add(item);
                }
            }

            // Local storage is tried first; a match from the contact service is fetched again by
            // its ext id, so the stored record for that id replaces the number match.
            contact = getContactManager().findContactByNumber(recentInfo.getSummary());
            if (contact == null) {
                contact = WispEngine.getInstance().getContactService().findContactByNumber(recentInfo.getSummary());
                if (contact != null) {
                    contact = WispEngine.getInstance().getContactService().getContact(contact.getExtId());
                }
            }
            // Asks for presence of every app-user number except the one equal to
            // PhoneUtils.getDisplayName; replies arrive through messageReceiver. Without a contact
            // only the group's number is asked for.
            if (contact != null) {
                String zipCode = PhoneUtils.getZipCode();
                String myNumber = PhoneUtils.getDisplayName();
                for (ZangiNumber number: contact.getOnlyZangiNumbersList()) {
                    String numberBody = PhoneUtils.getNumberWithoutPlus(number.getNumber(), zipCode, false);
                    if (numberBody != null && numberBody.length() > 0 && !numberBody.equals(myNumber))
                        getMessageManager().requestUserStatus(numberBody);
                }
            } else {
                String numberBody = PhoneUtils.getNumberWithoutPlus(recentInfo.getSummary(), PhoneUtils.getZipCode(), false);
                getMessageManager().requestUserStatus(numberBody);
            }
            // The resolved label keys the avatar and is matched below to find which of the
            // contact's numbers this group belongs to.
            String number = ContactsHelper.resolveLabel(recentInfo.getSummary(), PhoneUtils.getZipCode());
            loadContactAvatar(contact, contactImage, null, null, contactName, number, R.drawable.default_contact_avatar);
            String recentNumber = null;
            // A stored contact supplies isZangiCall and fills phoneNumbers.
            if (contact != null) {
                isZangiCall = contact.isZangi();
                if (contact.getNumbers() == null) {
                    contact = ContactsHelper.fillNumbers(ZangiApplication.getContext(), contact);
                }
                phoneNumbers = new String[contact.getNumbers().size()];
                int i = 0;
                for (ZangiNumber n : contact.getNumbers()) {
                    if (n.getNumber() != null) {
                        phoneNumbers[i] = n.getNumber();
                        i++;
                    }
                }

                if (contact.getNumbers() == null) {
                    contact = ContactsHelper.fillNumbers(ZangiApplication.getContext(), contact);
                }
                // recentNumber becomes the raw contact number whose resolved label equals the
                // group's label, so the numbers list can mark it; the first match wins.
                for (ZangiNumber contactNumber : contact.getNumbers()) {
                    String label = ContactsHelper.resolveLabel(contactNumber.getNumber(), PhoneUtils.getZipCode());
                    if (number != null && number.equals(label)) {
                        recentNumber = contactNumber.getNumber();
                        break;
                    }
                }
            } else {
                // Without a stored contact, an unsaved ZangiContact holding only the group's
                // number is built so later steps can rely on contact being non-null. Numbers not
                // known as app users go to importUnknownNumber; with no stored record a new number
                // labelled mobile is made and isZangiCall stays false. The number text is then set
                // to the raw summary.
                contact = new ZangiContact();
                phoneNumbers = null;
                List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
                String resolvedNumber = PhoneUtils.getNumberWithoutPlus(recentInfo.getSummary(), PhoneUtils.getZipCode(), false);
                ZangiNumber zangiNumber = WispEngine.getInstance().getStorageService().getNumber(resolvedNumber);
                if (zangiNumber == null || !zangiNumber.isZangi()) {
                    importUnknownNumber(resolvedNumber);
                }
                if (zangiNumber != null) {
                    isZangiCall = zangiNumber.isZangi();
                } else {
                    zangiNumber = new ZangiNumber();
                    zangiNumber.setLabel(getString(R.string.title_mobile));
                    isZangiCall = false;
                }
                zangiNumber.setNumber(recentInfo.getSummary());
                numbers.add(zangiNumber);
                contact.setNumbers(numbers);
            }

            // contact is non-null from here on, which updateBlockState needs because it iterates
            // the contact's numbers.
            updateBlockState();
            updateButtonsVisibility(isZangiCall);
            updateMenuItems(optionsMenu);
            // With contact non-null here, the row shows only for a contact with a non-null ext id
            // and at least one number not yet favourite.
            if (contact == null || (contact != null && contact.isAnyNotFavoriteNumber() && contact.getExtId() != null)) {
                addToFavoriteLayout.setVisibility(View.VISIBLE);
            } else {
                addToFavoriteLayout.setVisibility(View.GONE);
            }
            // Falls back to the group's number and then to an empty string, so setRecentNumber
            // never receives null.
            if (recentNumber == null) {
                recentNumber = recentInfo.getSummary();
            }
            if (recentNumber == null) recentNumber = "";
            // A new adapter is built on each load, so later updates from setNumberFavorite and
            // messageReceiver reach the one currently attached.
            numbersAdapter = new ContactNumbersAdapter(getActivity(), numbersList, contact, this);
            numbersList.setAdapter(numbersAdapter);
            numbersAdapter.setRecentNumber(recentNumber);
            numbersAdapter.update(contact.getNumbers());
            recentAdapter.update(recentItems);
            // With no calls the date and divider are hidden; this runs after
            // updateButtonsVisibility, so it overrides the divider set there.
            if (recentItems.isEmpty()) {
                outgoingDate.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
            } else {
                outgoingDate.setText(DateUtils.formatLongDate(recentInfo.getTimestamp()));
            }

            // messageCount is only tested for being above zero: a stored message for any of the
            // numbers lets updateSharedMediaVisibility decide the chat background row, none hides
            // it.
            int messageCount = 0;
            int unreadCount = 0;

            if (phoneNumbers != null) {
                String zipCode = PhoneUtils.getZipCode();
                // Each raw number is normalised the same way as for presence requests before the
                // storage lookups.
                for (String rawNumber : phoneNumbers) {
                    String pureNumber = PhoneUtils.getNumberWithoutPlus(rawNumber, zipCode, false);
                    unreadCount = unreadCount + WispEngine.getInstance().getStorageService().getUnreadCount(pureNumber);
                    List<ZangiMessage> messages = WispEngine.getInstance().getStorageService().getMessages(pureNumber, 1, 0);
                    if (messages != null) {
                        messageCount = messageCount + messages.size();
                    }
                }
            } else {
                String pureNumber = PhoneUtils.getNumberWithoutPlus(recentInfo.getSummary(), PhoneUtils.getZipCode(), false);
                unreadCount = unreadCount + WispEngine.getInstance().getStorageService().getUnreadCount(pureNumber);
                List<ZangiMessage> messages = WispEngine.getInstance().getStorageService().getMessages(pureNumber, 1, 0);
                if (messages != null) {
                    messageCount = messageCount + messages.size();
                }
            }

            if (messageCount > 0) {
                updateSharedMediaVisibility(chatBackgroundHolder, contact);
            } else {
                chatBackgroundHolder.setVisibility(View.GONE);
            }

            // The create-group row follows the same visibility rule as the chat background row,
            // but only when group chat is on.
            if (AppConstants.GROUP_CHAT_ENABLED == true) {
                updateSharedMediaVisibility(createGroupLayout, contact);
            }
        }
    }

    /**
     * Shows view only for a contact with app-user numbers: two or more always show it, exactly one
     * shows it only if it normalises to a non-null number, and none or a null contact hide it.
     * Example: a single app-user number that getNumberWithoutPlus turns into null leaves the view
     * GONE.
     */
    private void updateSharedMediaVisibility(View view, ZangiContact contact) {
        int visibility = View.GONE;
        if (contact != null) {
            List<ZangiNumber> contactNumbers = contact.getOnlyZangiNumbersList();
            if (contactNumbers != null && !contactNumbers.isEmpty()) {
                if (contactNumbers.size() == 1) {
                    String number = contactNumbers.get(0).getNumber();
                    String zipCode = PhoneUtils.getZipCode();
                    if (PhoneUtils.getNumberWithoutPlus(number, zipCode, false) == null) {
                        visibility = View.GONE;
                    } else {
                        visibility = View.VISIBLE;
                    }
                } else {
                    visibility = View.VISIBLE;
                }
            }
        }
        view.setVisibility(visibility);
    }

    /**
     * Checks the contact's numbers in order and stops at the first with a block entry; the label
     * then offers unblocking, otherwise blocking. Later clicks and receivers read this label text
     * as the block state.
     */
    private void updateBlockState() {
        String zipCode = PhoneUtils.getZipCode();
        for (ZangiNumber n : contact.getNumbers()) {
            String phoneNumber = PhoneUtils.getNumberWithoutPlus(n.getNumber(), zipCode, false);
            blockNumber = getZangiApp().getBlockListService().getBlockNumber(phoneNumber);
            if (blockNumber != null) {
                break;
            }
        }
        if (blockNumber == null) {
            blockContactText.setText(getActivity().getString(R.string.block_contact));
        } else {
            blockContactText.setText(getActivity().getString(R.string.unblock_contact));
        }
    }

    /**
     * Exactly one of the three button groups ends visible: the short-number set for short numbers,
     * the full set for app users, the non-user set otherwise. The divider shows only with the full
     * set; for short numbers it is left as it was.
     */
    private void updateButtonsVisibility(boolean isZangiCall) {
        if (isInvalidNumber) {
            nonZangiButtonsLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
            shortOnlyButtonsLayout.setVisibility(View.VISIBLE);
        } else {
            if (isZangiCall) {
                buttonsLayout.setVisibility(View.VISIBLE);
                nonZangiButtonsLayout.setVisibility(View.GONE);
                dividerLine.setVisibility(View.VISIBLE);
                shortOnlyButtonsLayout.setVisibility(View.GONE);
            } else {
                buttonsLayout.setVisibility(View.GONE);
                nonZangiButtonsLayout.setVisibility(View.VISIBLE);
                shortOnlyButtonsLayout.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each receiver is built and registered only when its field is null, so calling this twice
     * without unregisterReceivers between never registers one twice.
     */
    private void registerReceivers() {
        if (messageReceiver == null) {
            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    InstantMessage message = (InstantMessage) intent.getSerializableExtra("com.zalrebex.wispapp.INST_MESSAGE_OBJECT");
                    if (message != null) {
                        ZangiContact contact = RecentContactInfoFragment.this.contact;
                        String number = PhoneUtils.stripDomain(message.getFrom());
                        // Acts only when updateContactStatus reports a change for this contact,
                        // and only while the label offers blocking, so presence is never shown for
                        // a blocked contact.
                        if (updateContactStatus(contact, number, message.getStatus(), message.getLastActivity())) {
                            if (blockContactText.getText().equals(getActivity().getString(R.string.block_contact))) {
                                List<ZangiNumber> numbers = contact.getOnlyZangiNumbersList();

                                // With one app-user number its presence goes into the header; with
                                // several the header is cleared and the per-number rows are
                                // redrawn instead.
                                if (numbers.size() == 1) {
                                    ZangiNumber n = numbers.get(0);
                                    updateOnlineStatus(n.getStatus(), n.getLastActivity());
                                } else {
                                    statusText.setText("");
                                    numbersAdapter.update(RecentContactInfoFragment.this.contact.getNumbers());
                                }

                                // Statuses 0 and 1 (last seen and online in updateOnlineStatus)
                                // switch the screen to the app-user buttons, so a number that
                                // turns out to be an app user gets them without reloading.
                                if (message.getStatus() < 2) {
                                    updateButtonsVisibility(true);
                                }

                                Logger.info(TAG, "!!!!!isOnline=" + message.getStatus());
                            }
                        }
                    }
                }
            };
            getActivity().registerReceiver(messageReceiver, new IntentFilter("com.zalrebex.wispapp.INST_MESSAGES_RECEIVED"));
        }
        if (contactListReceiver == null) {
            contactListReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any contact-list change reloads the whole screen through loadContactData.
                    loadContactData();
                }
            };
            getActivity().registerReceiver(contactListReceiver, new IntentFilter("com.zalrebex.wispapp.updateContactListUI"));
        }
        if (profileImageReceiver == null) {
            // A contact is matched by comparing its ext id with that of the contact owning the
            // updated picture; without a contact the picture's number must equal the group's
            // number exactly.
            profileImageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String number = intent.getStringExtra("com.zalrebex.wispapp.PROFILE_PICTURE_USER_NUMBER");
                    ZangiContact zangiContact = getContactManager().findContactByNumber(number);
                    if (contact != null) {
                        if (zangiContact != null ) {
                            if (contact.getExtId() != null && contact.getExtId().longValue() == zangiContact.getExtId().longValue()) {
                                loadContactAvatar(contact, contactImage, null, null, contactName, number, R.drawable.default_contact_avatar);
                            }
                        }
                    } else if (recentInfo != null) {
                        if (number != null && number.equals(recentInfo.getSummary())) {
                            loadContactAvatar(contact, contactImage, null, null, contactName, number, R.drawable.default_contact_avatar);
                        }
                    }
                }
            };
            getActivity().registerReceiver(profileImageReceiver, new IntentFilter("com.zalrebex.wispapp.PROFILE_PICTURE_INTENT"));
        }
    }

    /**
     * Fields are reset to null after unregistering so the next registerReceivers builds and
     * registers new receivers.
     */
    private void unregisterReceivers() {
        if (messageReceiver != null) {
            getActivity().unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        if (contactListReceiver != null) {
            getActivity().unregisterReceiver(contactListReceiver);
            contactListReceiver = null;
        }
        if (profileImageReceiver != null) {
            getActivity().unregisterReceiver(profileImageReceiver);
            profileImageReceiver = null;
        }
    }

    /**
     * Status 0 shows the last-seen time unless lastActivity is -1, 1 shows online in the main
     * colour, 2 clears the text; any other value keeps an empty string and the default text
     * colour. Example: status 0 with lastActivity 120 formats a time two minutes before now.
     */
    private void updateOnlineStatus(int status, long lastActivity) {
        String statusString = "";
        int color = ContextCompat.getColor(getContext(), R.color.def_text_color);
        switch (status) {
            case 0:
                if (lastActivity != -1) {
                    // lastActivity is the number of seconds since the user was last seen
                    Date date = new Date(System.currentTimeMillis() - lastActivity * 1000);
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    statusString = DateUtils.formatLastSeen(cal, false);
                }
                color = ContextCompat.getColor(getContext(), R.color.def_text_color);
                break;
            case 1:
                statusString = getResources().getString(R.string.online);
                color = ContextCompat.getColor(getContext(), R.color.app_main_color);
                break;
            case 2:
                statusString = "";
                color = ContextCompat.getColor(getContext(), R.color.def_text_color);
                break;
        }
        statusText.setText(statusString);
        statusText.setTextColor(color);
    }

    /**
     * Proceeds only when saveCallOutPreference returns true and a group is loaded. The normalised
     * number is checked for a block entry: without one, tryCall dials the raw number and that
     * number is stored in the preferences under a fixed key; with one, the block dialog opens and
     * a true result puts the label back to the block action.
     */
    private void callContact(boolean isZangiCall) {
        if (CallHelper.saveCallOutPreference(isZangiCall) && this.recentInfo != null) {
            String number = PhoneUtils.getNumberWithoutPlus(this.recentInfo.getSummary(), PhoneUtils.getZipCode(), false);
            ZangiBlockNumber block = WispEngine.getInstance().getBlockListService().getBlockNumber(number);
            if (block == null) {
                CallHelper.tryCall(getActivity(), this.recentInfo.getSummary());
                this.getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", recentInfo.getSummary(), true);
            } else {
                CallHelper.showBlockContactDialog(getActivity(), number, new ConversationFragment.OnKeyboardListener() {
                    @Override
                    public void onBlockChanged(boolean block) {
                        if (block) {
                            blockContactText.setText(getActivity().getString(R.string.block_contact));
                        }
                    }
                });

            }
        }
    }

    /**
     * Opens the chat for the group's number with its subtitle; the null and false arguments go
     * unchanged to openConversation.
     */
    private void openChat() {
        if (this.recentInfo != null) {
            startConversation(recentInfo.getSummary(), recentInfo.getSubtitle(), null, false);
        }
    }

    /**
     * Passes the raw group number to the native contact screen so a contact can be created for it.
     */
    public void openNativeContact() {
        if (this.recentInfo != null) {
            AbstractZangiActivity.startNativeContactActivity(this.getActivity(), this.recentInfo.getSummary());
        }
    }

    /**
     * Builds the system edit intent from the contact's ext id appended to the contacts content
     * URI, so it needs a contact with an ext id; updateMenuItems shows this item only in that
     * case.
     */
    public void editContact() {
        Intent editIntent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + contact.getExtId()));
        Logger.info(TAG, "!!!!Edit contact extId=" + contact.getExtId());
        editIntent.putExtra("_id", contact.getExtId());

        editIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        getActivity().startActivity(editIntent);
    }

    /**
     * Keeps the menu and updates its items
     */
    public void attachMenu(Menu menu) {
        this.optionsMenu = menu;
        updateMenuItems(menu);
    }

    /**
     * Shows either the add contact or the edit contact item
     */
    public void updateMenuItems(Menu menu) {
        if (menu != null) {
            // A missing contact, or one without an ext id, has no device contact to edit, so only
            // the add item shows; otherwise only the edit item shows.
            boolean addContact = contact == null || (contact != null && contact.getExtId() == null);
            if (addContact) {
                menu.findItem(R.id.recent_add_contact_button).setVisible(true);
                menu.findItem(R.id.recent_edit_contact_button).setVisible(false);
            } else {
                menu.findItem(R.id.recent_add_contact_button).setVisible(false);
                menu.findItem(R.id.recent_edit_contact_button).setVisible(true);
            }
        }
    }

    /**
     * The tapped position indexes adapter.getZangiNumbers(), so that list must match the rows the
     * sheet shows; the chosen number then goes to handleNumberAction with the action fixed here.
     */
    private void showNumbersChooser(final ContactMenuAction action, String title, final NumbersBottomSheetAdapter adapter) {

        CallTypeBottomSheet bottomSheet = new CallTypeBottomSheet();
        bottomSheet.setListener(new BottomSheetCallback() {
            @Override
            public void onItemSelected(int position) {
                String number = adapter.getZangiNumbers().get(position).getNumber();
                handleNumberAction(action, number);
            }
        });
        bottomSheet.setAdapter(adapter);
        bottomSheet.setTitle(title);
        bottomSheet.show(getActivity().getSupportFragmentManager(), "Numbers Bottom Sheet");
    }

    /**
     * Single dispatcher for numbers picked in the chooser or chosen directly. Favouring hides the
     * row once no non-favourite number remains; create-group passes the contact's ext id, or null
     * when there is none.
     */
    private void handleNumberAction(final ContactMenuAction action, String number) {
       switch (action) {
            case CHAT_BACKGROUND:
                openChatBackground(number);
                break;
            case ADD_TO_FAVORITE:
                setNumberFavorite(number, true);
                if (!contact.isAnyNotFavoriteNumber()) {
                    addToFavoriteLayout.setVisibility(View.GONE);
                }
                break;
            case INVITE:
                sendInviteSmsDefault(number);
                break;
            case CREATE_GROUP:
                Long cid = null;
                if (contact != null && contact.getExtId() != null) {
                    cid = contact.getExtId();
                }
                createGroupFor(number,cid);
                break;
        }
    }

    /**
     * Chooses the number without asking when it can: the group's number with no contact, the only
     * number, or the only app-user number among several. Example: three numbers of which one is an
     * app user go straight to that one, while two app users open the chooser over all numbers. A
     * contact with no numbers does nothing.
     */
    private void createGroup() {
        if (contact == null) {
            handleNumberAction(ContactMenuAction.CREATE_GROUP, recentInfo.getSummary());
        } else {
            List<ZangiNumber> numbers = contact.getNumbers();
            if (numbers == null || numbers.isEmpty()) {
                return;
            }
            if (contact.getNumbers().size() == 1) {
                handleNumberAction(ContactMenuAction.CREATE_GROUP, numbers.get(0).getNumber());
            } else {
                List<ZangiNumber> contactNumbers = contact.getOnlyZangiNumbersList();
                if (contactNumbers != null && !contactNumbers.isEmpty() && contactNumbers.size() == 1) {
                    handleNumberAction(ContactMenuAction.CREATE_GROUP, contactNumbers.get(0).getNumber());
                } else {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.FilterMode.ALL, true);
                    showNumbersChooser(ContactMenuAction.CREATE_GROUP, (String)getResources().getText(R.string.choose_number), adapter);
                }
            }
        }
    }

    /**
     * Same checks as the single-number path of chatBackgroundClickListener: storage permission
     * first, then a toast for short numbers instead of opening the background screen.
     */
    private void openChatBackground(String number) {
        if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
            if (PhoneUtils.isShortNumber(number)) {
                BaseActionFragment.showContextToastResId(getActivity(), R.string.invalid_number);
            } else {
                Intent chooseImageIntent = new Intent(getActivity(), ScreenChooseBackground.class);
                chooseImageIntent.putExtra(AppConstants.USER_INDIVIDUAL_BACKGROUND, number);
                startActivity(chooseImageIntent);
            }
        }
    }

    /**
     * Opens the contact list in group-chat mode with this number (and contact, when known)
     * already selected.
     */
    private void createGroupFor(String number, Long extId) {
        Bundle args = new Bundle();
        if (extId != null) {
            args.putLong("com.zalrebex.wispapp.selectedcontactextid", extId);
        }
        args.putString("KEY_SELECTED_NUMBER", number);
        args.putSerializable("FOR_WHICH_SCREEN", ContactsFragment.ChatMode.GROUP_CHAT);
        getScreenService().showFragmentWithArgs(ContactsFragment.class, args);
    }

}
