/*
 * Shows and edits a group chat's details: its name, avatar, member list, shared media, mute state,
 * and the leave and add-member actions. The fragment also builds a brand-new group when the
 * hosting activity's intent carries no conversation, only a list of numbers. onCreateView decides
 * between the two modes, fills the views and registers two broadcast receivers. The receivers keep
 * room and the member rows in step with group and mute events, and onDestroyView unregisters them.
 * The options-menu confirm item drives the flow: it creates the group, or it toggles edit mode and
 * saves a changed name or a newly cropped avatar. The avatar comes from the camera or the gallery,
 * is cropped square, and is written into the room's folder under StorageFacade.groupChatDir.
 */
package com.zalrebex.wispapp.screens.sms.groupinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.adapter.BottomSheetAdapter;
import com.zalrebex.wispapp.callbacks.BottomSheetCallback;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.ProfileImageActivity;
import com.zalrebex.wispapp.screens.SharedMediaFragmentActivity;
import com.zalrebex.wispapp.screens.contactinfo.CallTypeBottomSheet;
import com.zalrebex.wispapp.screens.contactinfo.ContactsFragment;
import com.zalrebex.wispapp.screens.contactinfo2.RecentContactInfoFragment;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryPickAction;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.GroupAvatarLoader;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupInfoFragment extends BaseActionFragment {
    private EditText groupNameInput;
    private TextView groupNameView, memberCountView;
    private ImageView groupImageView;
    public LinearLayout contactListHolder;
    private LinearLayout membersLayout, contactsLayout, leaveGroupLayout, addMemberLayout, sharedMediaLayout;
    private EditText searchInput;
    private TextView singleContactNumber, editPhotoView;
    private RelativeLayout singleContactLayout, contactListLayout, muteLayout;
    private HorizontalScrollView membersScrollView;
    /**
     * The group being shown. Broadcasts replace it whenever the stored conversation for the same
     * room uid carries a newer group object.
     */
    private GroupChat room;
    /**
     * Conversation that owns room. For an existing group it is reloaded from the contact manager.
     * For a new group it is built in memory and only persisted by createGroup.
     */
    private ChatConversation chat;
    /**
     * Set in onCreateOptionsMenu, so it stays null until the menu has been built; most callers
     * check for null before using it.
     */
    private MenuItem confirmMenuItem;

    /**
     * Recomputed by searchWatcher on every text change in searchInput.
     */
    private List<ZangiContact> searchResults;
    /**
     * True while the name field and the edit-photo link are showing. menuClickListener reads it to
     * decide whether a confirm press saves or starts editing.
     */
    private boolean editMode = false;
    private BroadcastReceiver roomReceiver;
    private BroadcastReceiver muteReceiver;
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture. The crop
     * result arrives under Crop.REQUEST_CROP.
     */
    private final int PICK_IMAGE_REQUEST = 1946;
    private final int CAPTURE_IMAGE_REQUEST = 1955;
    /**
     * Absolute path of the file the camera was told to write. It is kept here because
     * onActivityResult reads the capture from this path rather than from the result intent.
     */
    private String currentPhotoPath;
    /**
     * Path of the cropped image waiting to be saved. enterEditMode clears it, so only a crop made
     * during the current edit is written by saveGroupChanges.
     */
    private String avatarPath;
    private AvatarInitialLoader contactAvatarLoader = null;
    private GroupAvatarLoader groupAvatarLoader = null;
    private TextView muteTillText;
	/**
	 * Contacts for the non-self members, rebuilt by refreshMemberViews via createMemberView.
	 * addMembersClickListener hands this list to ContactsFragment.
	 */
	private List<ZangiContact> memberContacts = new ArrayList<ZangiContact>();
	/**
	 * Numbers typed in and accepted through the single-contact row. onOptionsItemSelected later
	 * feeds each one to addMemberToGroup.
	 */
	List<String> pendingNumbers = new ArrayList<String>();

    /**
     * False once onCreateView finds a conversation in the intent. It gates creation, menu and mute
     * visibility, kicking, and the visible-conversation calls.
     */
    private boolean isNewGroup = true;

    private static String LOG_TAG = GroupInfoFragment.class.getCanonicalName();

    public GroupInfoFragment() {
    	setScreenTag(LOG_TAG);
	}

	/**
	 * Adds the number typed in the search field as a pending member and shows it as a small chip
	 * in membersLayout.
	 */
	private View.OnClickListener singleContactClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	// normalizeNumber returns null for null or empty text, which leads to the
        	// invalid_number toast. Other bad input is rejected inside isValidNumber, which shows
        	// its own toast.
        	String singleChatNumber = normalizeNumber(singleContactNumber.getText().toString());
        	if (singleChatNumber != null) {
        		if (isValidNumber(singleChatNumber)) {
        			ZangiContact contact = new ZangiContact();
        			List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
        			ZangiNumber number = new ZangiNumber();
        			number.setNumber(singleChatNumber);
        			number.setFullNumber(singleChatNumber);
    				numbers.add(number);
    				contact.setNumbers(numbers);
    				contact.setName(singleChatNumber);
    				// Chip ids start at 100 above the current child count; with two chips already
    				// present, the new chip gets id 102.
    				membersLayout.addView(createContactView(contact, membersLayout.getChildCount() + 100));
	    			pendingNumbers.add(singleChatNumber);
					contact.setAddGroup(true);
        			// Clearing the field resets the search for the next entry.
        			searchInput.setText("");
        		}
        	}
        	else {
        		showToastResId(R.string.invalid_number);
        	}
        }
    };

	MenuItem.OnMenuItemClickListener menuClickListener;
    

    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAvatarPickDialog();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeContactSearch();
        }
    };

    /**
     * Offers two ways to leave: keep the history or delete the group. The sheet index maps
     * directly to the boolean passed to leaveGroup.
     */
    private View.OnClickListener leaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	CallTypeBottomSheet bottomSheet = new CallTypeBottomSheet();
    		bottomSheet.setDividerVisible(false);
    		List<BottomSheetAdapter.SheetItem> items = new ArrayList<BottomSheetAdapter.SheetItem>();
    		items.add(new BottomSheetAdapter.SheetItem(0, R.string.leave_and_keep_history));
    		items.add(new BottomSheetAdapter.SheetItem(0, R.string.leave_and_delete_group));
    		BottomSheetAdapter adapter = new BottomSheetAdapter(getActivity(), items);
    		
    		bottomSheet.setAdapter(adapter);
    		
    		bottomSheet.setListener(new BottomSheetCallback() {
    			
    			@Override
    			public void onItemSelected(int index) {
    				switch (index) {
    				case 0:
						// room is refreshed from the conversation first. The leave request is sent
						// only if the current user is still a member, so tapping again after being
						// removed does nothing.
						room = chat.getGroup();
						if (room.containsMemberJid(getIdentityUsername())) {
							// goBack runs before leaveGroup, so the screen is closed before the
							// leave request is issued.
							goBack();
							AppServices.getInstance().getMessagingService().leaveGroup(chat, false);
						}
    					break;
    				case 1:
						room = chat.getGroup();
						if (room.containsMemberJid(getIdentityUsername())) {
							goBack();
							AppServices.getInstance().getMessagingService().leaveGroup(chat, true);
						}
    					break;
    				}
    			}
    		});

			bottomSheet.show(getChildFragmentManager(), LOG_TAG);
        }
    };

    /**
     * Opens the contact picker in GROUP_INFO mode on top of this screen. It passes the current
     * member contacts so the picker knows who is already in the group.
     */
    private View.OnClickListener addMembersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactsFragment contactFrag = new ContactsFragment();
            contactFrag.setMode(ContactsFragment.ChatMode.GROUP_INFO, chat);
            contactFrag.collectZangiNumbers(memberContacts);
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, contactFrag).addToBackStack("").commit();
        }
    };

	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// Reads the whole field rather than the changed span s. Each keystroke therefore triggers
		// a full search over the current text.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String query = searchInput.getText().toString();
			searchResults = ContactsHelper.searchContactsWithNumbers(query, 1, true);
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.group_chat_contacts_info_screen, container, false);
    	setHasOptionsMenu(true);
        groupNameView = (TextView) view.findViewById(R.id.group_name);
        groupNameInput = (EditText) view.findViewById(R.id.group_name_edit);
        memberCountView = (TextView) view.findViewById(R.id.member_size);
        groupImageView = (ImageView) view.findViewById(R.id.group_image);
        // Tapping the group image opens the full-size viewer only when the room folder already
        // holds an avatar.png. A new, unsaved group has no file there, so nothing happens.
        groupImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (chat != null) {
					String roomUid = chat.getGroup().getRoomUid();
    				String fileDir = StorageFacade.groupChatDir + roomUid + "/avatar.png";
    				File avatarFile = new File(fileDir);
    				if (avatarFile.exists()) {
    					Intent i = new Intent(GroupInfoFragment.this.getActivity(), ProfileImageActivity.class);
    					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					i.putExtra("FiledUid", roomUid);
    					startActivity(i);
    				}
				}
			}
		});

        addMemberLayout = (LinearLayout) view.findViewById(R.id.add_group_member);
        contactsLayout = (LinearLayout) view.findViewById(R.id.group_contacts_layout);
        leaveGroupLayout = (LinearLayout) view.findViewById(R.id.leave_group_layout);
        contactListHolder = (LinearLayout) view.findViewById(R.id.contact_list_holder);
        editPhotoView = (TextView) view.findViewById(R.id.edit_photo);
        searchInput = (EditText) view.findViewById(R.id.contacts_search_et);
        membersLayout = (LinearLayout) view.findViewById(R.id.group_chat_members_layout);
        sharedMediaLayout = (LinearLayout) view.findViewById(R.id.shared_media_holder);
        membersScrollView = (HorizontalScrollView) view.findViewById(R.id.members_horizontal_scroll_view);
        contactListLayout = (RelativeLayout) view.findViewById(R.id.contact_list_layout);
        singleContactNumber = (TextView) view.findViewById(R.id.single_contact_number);
        singleContactLayout = (RelativeLayout) view.findViewById(R.id.single_message_contact_layout);
        contactAvatarLoader = new AvatarInitialLoader(this.getActivity(), R.drawable.chat_default_avatar);
        groupAvatarLoader = new GroupAvatarLoader(this.getActivity(), R.drawable.group_chat_default_avatar_info);
        muteLayout = (RelativeLayout) view.findViewById(R.id.mute_layout);
        muteTillText = (TextView) view.findViewById(R.id.mute_layout_till_text);

        // A conversation extra means an existing group. Without it the screen creates a new group
        // from the numbers extra.
        chat = (ChatConversation) getActivity().getIntent().getSerializableExtra("com.zalrebex.wispapp.GET_GROUP_CHAT");
		@SuppressWarnings("rawtypes")
		List numbers = (List) getActivity().getIntent().getSerializableExtra("com.zalrebex.wispapp.GET_GROUP_CHAT_NUMBERS");
        if (chat != null) {
        	// Replaces the serialized copy from the intent with the stored conversation, so the
        	// title, members and mute state are current.
        	chat = getDatabaseManager().findConversation(chat.getId());
            room = chat.getGroup();
            groupNameView.setText(room.getTitle());
            // Shows only active members, matching the rows built by refreshMemberViews.
            memberCountView.setText(String.valueOf(room.getActiveMembers().size()));
            groupAvatarLoader.displayImage(room.getRoomUid(), groupImageView, R.drawable.group_chat_default_avatar_info);
            leaveGroupLayout.setOnClickListener(leaveClickListener);
            addMemberLayout.setOnClickListener(addMembersClickListener);
            isNewGroup = false;
            updateSharedMediaVisibility();
            
            MuteItem mute = getMuteService().getMuteItem(chat);
            if (mute != null) {
        		// showMuteTillText runs only when a mute entry exists; otherwise muteTillText is
        		// left as inflated.
        		setMuteText(mute.getMuteType(), mute.getMuteEndTime(), muteTillText);
        	}
            muteLayout.setVisibility(View.VISIBLE);
        } else {
        	isNewGroup = true;
            // New groups open directly in edit mode, so the name field has focus and the keyboard
            // is shown at once.
            enterEditMode();
            leaveGroupLayout.setVisibility(View.GONE);
            addMemberLayout.setVisibility(View.GONE);
            sharedMediaLayout.setVisibility(View.GONE);
            muteLayout.setVisibility(View.GONE);
			chat = new ChatConversation();
            room = new GroupChat();
			// The room uid and member list come from the picked numbers, passed in with empty
			// strings for the two other arguments.
			room.initFromNumbers(numbers, "", "");
            memberCountView.setText(String.valueOf(numbers.size()));
            chat.setConversationJid(room.getRoomUid());
            chat.setGroup(room);
			if (chat != null) {
				// Copies the conversation's group id onto the room and each member so all three
				// agree. createGroup repeats this with the persisted conversation.
				room.setGroupId(chat.getGroup().getGroupId());
				for (int i = 0; i < room.getMemberList().size(); i++) {
				    room.getMemberList().get(i).setGroupId(chat.getGroup().getGroupId());
                }
				chat.setGroup(room);
				chat.setLastUpdate(System.currentTimeMillis());
				chat.setSticky(true);
			}
			Logger.info("GOUP_CREATE","     MEMBERS_FRAGMENT_JID ==== " + chat.getConversationJid());
        }
        
        // Runs for both modes, after room has been assigned.
        refreshMemberViews();
        // Hides mute for a new group and when the current user is no longer a member.
        updateMuteVisibility();

        editPhotoView.setOnClickListener(avatarClickListener);
        singleContactLayout.setOnClickListener(singleContactClickListener);
        searchInput.addTextChangedListener(searchWatcher);
        // One receiver serves several group actions. For any of them, if the stored conversation
        // matches this room, room is replaced and the member rows are rebuilt before the
        // action-specific handling.
        roomReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String roomId = intent.getStringExtra("com.zalrebex.wispapp.GROUP_CHAT_ROOMID");
                ChatConversation updatedChat = getDatabaseManager().getConversationById(roomId);
                // Broadcasts for other rooms are ignored, as are broadcasts whose room id has no
                // stored conversation.
                if (updatedChat != null && room != null && room.getRoomUid().equals(roomId)) {
                	GroupChat newRoom = updatedChat.getGroup();
                	if (newRoom != null) {
                		room = newRoom;
                		chat.setGroup(newRoom);
                        refreshMemberViews();
                	}
                	switch (intent.getAction()) {

					case "com.zalrebex.wispapp.GROUP_CHAT_CREATED":
						// A matching created event means this screen's new group now exists. The
						// info activity is finished and the conversation is opened in its place.
						if (chat.getConversationJid().equals(updatedChat.getConversationJid())) {
							getActivity().finish();
							getMessageManager().setCurrentConversation(updatedChat);
							Bundle bundle = new Bundle();
							getScreenService().showFragmentWithArgs(ConversationFragment.class, bundle);
						}
						break;

					case "com.zalrebex.wispapp.GROUP_CHAT_LEAVE_ROOM":
						break;

					case "com.zalrebex.wispapp.GROUP_CHAT_UPDATED":
						groupNameView.setText(room.getTitle());
						break;         
					case "com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM":
						groupNameView.setText(room.getTitle());
						break;                

					case "com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM_AVA":
						// Evicting the cached entry forces the loader to read the new avatar file
						// instead of showing the old bitmap.
						groupAvatarLoader.removeFromCache(room.getRoomUid());
						groupAvatarLoader.displayImage(room.getRoomUid(), groupImageView, R.drawable.group_chat_default_avatar_info);
						break;

						default :
							break;

					}
                }
            }
        };
        
        // Drives the single confirm or edit menu item. Returning true marks the click as handled.
        menuClickListener = new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (isNewGroup) {
					createGroup();
				} else {
					if (editMode) {
						// An empty name blocks saving and leaves edit mode active so the user can
						// fix it.
						if (groupNameInput.getText().toString().trim().length() == 0)
							showToastResId(R.string.set_group_name_text);
						else {
							// Both checks run before any save, because saveGroupName updates
							// groupNameView and would make hasNameChanged false afterwards.
							boolean nameChanged = hasNameChanged();
							boolean canSave = canSaveGroup();
							if (nameChanged) saveGroupName();
							if (canSave) saveGroupChanges(false);
							exitEditMode();
						}
					} else {
						enterEditMode();
					}
				}
				return true;
			}
		};
        
        sharedMediaLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shared media is keyed by room uid, passed as a one-element array under
				// USER_PHONE_NUMBER_FOR_MEDIA.
				if (room != null && room.getRoomUid() != null) {
					String[] roomUid = new String[1];
					roomUid[0] = room.getRoomUid();
		            Intent i = new Intent(GroupInfoFragment.this.getActivity(), SharedMediaFragmentActivity.class);
		            i.putExtra(AppConstants.USER_PHONE_NUMBER_FOR_MEDIA, roomUid);
		            startActivity(i);
				}
			}
		});

        // The same receiver is registered once per action. onDestroyView removes it with one
        // unregister call.
        getActivity().registerReceiver(roomReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_JOIN_ROOM"));
        getActivity().registerReceiver(roomReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_LEAVE_ROOM"));
        getActivity().registerReceiver(roomReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_CREATED"));
        getActivity().registerReceiver(roomReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_KICK_USER"));
        getActivity().registerReceiver(roomReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM"));
        getActivity().registerReceiver(roomReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_CHAT_CHANGE_ROOM_AVA"));
        
        muteLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMuteOptions(chat);
			}
		});
        
        // Updates the "muted till" text whenever the mute state changes. Missing extras fall back
        // to 0.
        muteReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				MuteItem.MuteDuration muteType = (MuteItem.MuteDuration) intent.getSerializableExtra("com.zalrebex.wispapp.MUTE_CHANGED_TYPE");
				Long conversationId = intent.getLongExtra("com.zalrebex.wispapp.MUTE_CHANGED_CONVID", 0l);
				String conversationJid = intent.getStringExtra("com.zalrebex.wispapp.MUTE_CHANGED_STRID");
				Long tillWhen = intent.getLongExtra("com.zalrebex.wispapp.MUTE_CHANGED_TILL_WHEN", 0);
				if (conversationId != chat.getId()) {
					return;
				}
				setMuteText(muteType, tillWhen, muteTillText);
			}
		};

        getActivity().registerReceiver(muteReceiver, new IntentFilter("com.zalrebex.wispapp.MUTE_CHANGED"));
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
    	// Both receivers must be unregistered here, because onCreateView registers them again each
    	// time the view is recreated.
    	getActivity().unregisterReceiver(roomReceiver);
    	getActivity().unregisterReceiver(muteReceiver);
    	super.onDestroyView();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Runs the mute service's expiry timer for this group while visible. onPause stops it,
    	// and both skip a new group that has no stored conversation yet.
    	if (!isNewGroup) {
	    	getMuteService().startMuteTimerFor(chat);
    	}
    }
    
    @Override
    public void onPause() {
    	if (!isNewGroup) getMuteService().stopMuteTimer();
    	super.onPause();
    }
    
    /**
     * The shared-media row appears only when storage reports at least one file for the room uid.
     * With a count of 0 or no uid, it is hidden.
     */
    private void updateSharedMediaVisibility() {
    	if (room != null && room.getRoomUid() != null) {
    		String jid = room.getRoomUid();
			int filesCount = WispEngine.getInstance().getStorageService().getSharedMediaCount(jid);
			if (filesCount > 0) {
				sharedMediaLayout.setVisibility(View.VISIBLE);
			}
			else {
				sharedMediaLayout.setVisibility(View.GONE);
			}
    	}
    	else {
    		sharedMediaLayout.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Converts the number to plain form with the local zip code and sends it as a GROUP_USER
     * member tied to this room's uid and group id. The search UI is closed afterwards whether or
     * not the number was valid.
     */
    private void addMemberToGroup(String number) {
        String normalizedNumber = normalizeNumber(number);
        if (normalizedNumber != null) {
				normalizedNumber = PhoneUtils.toPlainNumber(normalizedNumber, PhoneUtils.getZipCode());
				GroupMember member = new GroupMember(normalizedNumber, GroupMember.MemberRole.GROUP_USER);
				member.setMemberChatUid(room.getRoomUid());
				member.setGroupId(room.getGroupId());
				AppServices.getInstance().getMessagingService().joinGroup(chat, member);
        } else {
			showToastResId(R.string.invalid_number);
        }
        closeContactSearch();
    }

    /**
     * Null and empty input return null; anything else gets its plus removed using the local zip
     * code.
     */
    private String normalizeNumber(String number) {
        if (number == null)
            return null;
        if (number.length() == 0)
            return null;
        return PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), false);
    }

    /**
     * Rebuilds the member rows from scratch. memberContacts is cleared first because
     * createMemberView appends to it for each non-self member.
     */
    private void refreshMemberViews() {
        contactsLayout.removeAllViews();

		boolean isRtl = getContext().getResources().getBoolean(R.bool.is_rtl);
		memberContacts.clear();
        for (int i = 0; i < room.getActiveMembers().size(); i++) {
            // The loop index becomes the row's view id, so rows are numbered 0 to n-1 in
            // active-member order.
            contactsLayout.addView(createMemberView(room.getActiveMembers().get(i), i, isRtl));
        }
    }

    /**
     * Three states: a new group hides leave and add but keeps confirm visible. A member sees
     * everything. A non-member can only look, so confirm is hidden too.
     */
    private void updateMenuVisibility() {
        if (isNewGroup) {
            leaveGroupLayout.setVisibility(View.GONE);
            addMemberLayout.setVisibility(View.GONE);
            if (confirmMenuItem != null) {
				confirmMenuItem.setVisible(true);
			}
        } else if (room.containsMemberJid(getIdentityUsername())) {
            leaveGroupLayout.setVisibility(View.VISIBLE);
            addMemberLayout.setVisibility(View.VISIBLE);
			if (confirmMenuItem != null) {
				confirmMenuItem.setVisible(true);
			}
        } else {
            leaveGroupLayout.setVisibility(View.GONE);
            addMemberLayout.setVisibility(View.GONE);
            if (confirmMenuItem != null) {
				confirmMenuItem.setVisible(false);
			}
        }
    }
    
    private void updateMuteVisibility() {
    	if (isNewGroup || !room.containsMemberJid(getIdentityUsername())) {
    		muteLayout.setVisibility(View.GONE);
    	}
    	else {
    		muteLayout.setVisibility(View.VISIBLE);
    	}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * For a new group this also navigates back. Afterwards it either leaves edit mode, or resets
     * the search field, keyboard, contact list and pending chips.
     */
    public void closeContactSearch() {
        if (isNewGroup) {
            goBack();
        }
        if (editMode) {
            exitEditMode();
        } else {
            confirmMenuItem.setVisible(false);
            searchInput.setText("");
            hideKeyboard(searchInput);
            contactListHolder.setVisibility(View.GONE);
            membersLayout.removeAllViews();
        }
    }

    public boolean isInEditMode() {
        return editMode;
    }

    /**
     * Rejects null or empty text, numbers that cannot be normalized, and a number equal to
     * PhoneUtils.getDisplayName(). Each rejection after the empty check shows its own toast.
     */
    private boolean isValidNumber(String number) {
        if (number == null)
            return false;
        if (number.length() == 0)
            return false;

        String normalizedNumber = PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), false);
        if (normalizedNumber == null) {
        	showToastResId(R.string.invalid_number);
            return false;
        }
        if (normalizedNumber.equals(PhoneUtils.getDisplayName())) {
        	showToastResId(R.string.same_number_as_registred);
            return false;
        }

        return true;
    }

    /**
     * Copies the shown name into the input and selects it all, so typing replaces the old title.
     * avatarPath is reset so a crop from an earlier edit is not saved.
     */
    private void enterEditMode() {
        editMode = true;
        avatarPath = null;
        groupNameView.setVisibility(View.GONE);
        groupNameInput.setVisibility(View.VISIBLE);
        groupNameInput.setText(groupNameView.getText());
        editPhotoView.setVisibility(View.VISIBLE);
        groupNameInput.requestFocus();
        groupNameInput.selectAll();
        if (confirmMenuItem != null) confirmMenuItem.setIcon(R.drawable.confirm);
        showKeyboard(groupNameInput);
    }

    /**
     * Removes the camera's temporary avatar.png so a later capture starts from an empty slot.
     */
    private void exitEditMode() {
        editMode = false;
        groupNameView.setVisibility(View.VISIBLE);
        editPhotoView.setVisibility(View.INVISIBLE);
        groupNameInput.setVisibility(View.GONE);
        hideKeyboard(groupNameInput);
        if (confirmMenuItem != null) confirmMenuItem.setIcon(R.drawable.edit_profile);
        File file = new File(StorageFacade.groupChatDir + "temp");
        if (file.exists()) {
            File temp = new File(file.getPath() + "/avatar.png");
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * Compares trimmed text, so "Team " against "Team" counts as unchanged and no rename is sent.
     */
    private boolean hasNameChanged() {
        return !groupNameInput.getText().toString().trim().equals(groupNameView.getText().toString().trim());
    }

    private boolean canSaveGroup() {
        return true;
    }

    /**
     * The trimmed name is shown locally first, then sent through the message store's rename.
     */
    private void saveGroupName() {
        String newName = groupNameInput.getText().toString().trim();
        groupNameView.setText(newName);
        getMessageManager().changeGroupSubject(chat, newName);
    }

	/**
	 * Does nothing unless a cropped image is waiting in avatarPath. Otherwise it writes the
	 * avatar, evicts the cached bitmap, reloads the view and persists the change. updateRecent is
	 * true from createGroup and false from an edit.
	 */
	private void saveGroupChanges(final boolean updateRecent) {
		if (avatarPath != null && !StringUtils.isEmptyString(avatarPath)) {
			saveRoomAvatar(avatarPath);
			groupAvatarLoader.removeFromCache(room.getRoomUid());
			groupAvatarLoader.displayImage(room.getRoomUid(), groupImageView, R.drawable.group_chat_default_avatar_info);
			chat.setGroup(room);
			getMessageManager().uploadGroupAvatar(chat, updateRecent);
			// The cropped temp file is removed only after a new crop has been applied.
			if (avatarChanged) {
				deleteCroppedFile();
			}
		}
	}

    /**
     * Requires a non-empty name. It then persists the room and conversation before asking the
     * message store to create the chat. If the name is empty, only a toast is shown.
     */
    private void createGroup() {
        if (groupNameInput.getText().toString().length() > 0) {
            room.setTitle(groupNameInput.getText().toString());
            // Looks up or creates the stored conversation by room uid. Its group id is then copied
            // onto the room and each member.
            chat = getDatabaseManager().getConversationByJid(room.getRoomUid());
            if (chat != null) {
                room.setGroupId(chat.getGroup().getGroupId());
                for (int i = 0; i < room.getMemberList().size(); i++) {
                    room.getMemberList().get(i).setGroupId(chat.getGroup().getGroupId());
                }
                // The size is read before saveGroupChanges writes the new avatar, so it reflects
                // only a file already present in the room folder.
                long avatarSize = getRoomAvatarSize(room);
                if (avatarSize > 0) {
                    room.setAvatarSize(avatarSize);
                    getDatabaseManager().saveGroupChat(room);
                }
                saveGroupChanges(true);
                // Saved again after saveGroupChanges so the stored group includes any avatar
                // changes.
                getDatabaseManager().saveGroupChat(room);
                chat.setGroup(room);
                chat.setLastUpdate(System.currentTimeMillis());
                chat.setSticky(true);
                getDatabaseManager().updateConversation(chat);
            }
            Logger.info("GOUP_CREATE", "     MEMBERS_FRAGMENT_JID ==== " + chat.getConversationJid());
            getMessageManager().createGroup(chat);
        } else {
            showToastResId(R.string.set_group_name_text);
        }
    }

    /**
     * Falls back to the default avatar unless the user profile has an image and its file exists
     * under profilePictureDir. It also falls back when that file fails to decode.
     */
    private void showOwnAvatar(ImageView avatarView) {
        String avatarUri = StorageFacade.profilePictureDir + getIdentityUsername() + "/avatar.png";
        Profile ownProfile = AppServices.getInstance().getProfileManager().getMyProfile();
        if (ownProfile != null && ownProfile.getImg() != null && !ownProfile.getImg().isEmpty()) {
            if (new File(avatarUri).exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inTargetDensity = 160;
                Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarUri, opts);
                if (avatarBitmap != null) {
                    avatarView.setImageBitmap(FileUtils.createCircleBitmap(avatarBitmap, 0));
                } else {
					avatarView.setImageResource(R.drawable.chat_default_avatar);
                }
            } else {
				avatarView.setImageResource(R.drawable.chat_default_avatar);
            }
        } else {
			avatarView.setImageResource(R.drawable.chat_default_avatar);
        }
    }

    private void showAvatarPickDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.profile_photo_alert_titile);
        // Item 0 opens the camera and item 1 opens the gallery, matching the order of the two
        // labels.
        builder.setItems(new CharSequence[]{getString(R.string.take_photo), getString(R.string.choose_photo)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // Take photo
                        // The camera is started only when camera and storage permissions are
                        // granted.
                        if (ZangiApplication.haveCameraAndStoragePermission(getActivity(), true)) {
                            startCameraCapture(CAPTURE_IMAGE_REQUEST);
                        }
                        break;

                    case 1: // Choose photo
		            	getScreenService().openGalleryForResultFromFragment(GroupInfoFragment.this, GalleryPickAction.SELECT_IMAGE_FOR_PROFILE, PICK_IMAGE_REQUEST, null);
                        break;
                }
            }
        });

        AlertDialog albumDialog = builder.create();
        albumDialog.setCanceledOnTouchOutside(true);
        albumDialog.show();
    }

    /**
     * Makes sure the temp folder under groupChatDir exists, then points the camera at a fixed
     * avatar.png there.
     */
    private void startCameraCapture(int requestCode) {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        FileUtils.ensureAppDirectories();
        File file = new File(StorageFacade.groupChatDir + "temp");
        if (!file.exists()) {
            file.mkdirs();
        }
        File temp = new File(file.getPath() + "/avatar.png");
        currentPhotoPath = temp.getAbsolutePath();
        // Up to API 23 a plain file URI is passed. On newer versions file URIs cannot be shared
        // with other apps, so a FileProvider content URI is used instead.
        Uri photoUri = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? Uri.fromFile(temp) : FileProvider.getUriForFile(getActivity(), "com.zalrebex.wispapp.provider", temp);
        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L);
        i.putExtra("return-data", true);
        startActivityForResult(i, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(LOG_TAG, "onActivityResult");
        // Any exception in the pick, capture or crop handling is logged and reported with the
        // camera_error toast instead of crashing.
        try {
            switch (requestCode) {
                case PICK_IMAGE_REQUEST:
                    if (resultCode == Activity.RESULT_OK) {
                        // The gallery screen returns a file path string rather than a URI. It is
                        // wrapped with Uri.fromFile only if the file exists.
                        String uriData = data.getStringExtra("com.zalrebex.wispapp.PHOTO_URI");
                        Logger.debug(LOG_TAG, "onActivityResult URI = " + uriData);
                        File file = new File(uriData);
                        if (file.exists()) {
							Uri fileUri = Uri.fromFile(file);
							cropPhoto(fileUri);
                        }
                    }
                    break;

                case CAPTURE_IMAGE_REQUEST:
                    File temp = new File(currentPhotoPath);
                    Uri contentUri = Uri.fromFile(temp);
                    if (resultCode == Activity.RESULT_OK) {
                        Logger.info(LOG_TAG, "!!!!!mCurrentPhotoPath=" + currentPhotoPath);
                        Logger.info(LOG_TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath());
						cropPhoto(contentUri);
                    } else {
                        // On a cancelled or failed capture, the temp file is deleted so a partial
                        // image is not cropped later.
                        if (temp.exists()) {
                            temp.delete();
                        }
                    }
                    break;
                
				case Crop.REQUEST_CROP:
					applyCroppedPhoto(resultCode, data);
					break;
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Error during capture from camera e = " + e.getMessage());
			Toast.makeText(ZangiApplication.getContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
        }
    }
    

	/**
	 * Non-image paths get a toast. Images are cropped square into the fixed temp file from
	 * getCroppedFile, and the result returns to this fragment under Crop.REQUEST_CROP.
	 */
	private void cropPhoto(Uri source) {
        if (!FileUtils.isImageFile(source.getPath())) {
            showToast("Not supported image type");
        }
		else {
			Crop.of(source, Uri.fromFile(getCroppedFile())).asSquare().start(getActivity(), this);
		}
	}

	/**
	 * Shows the circular preview at once, but the file is only written when the user confirms
	 * through saveGroupChanges.
	 */
	private void applyCroppedPhoto(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			avatarPath = Crop.getOutput(data).getPath();
			groupImageView.setImageBitmap(FileUtils.createCircleBitmap(loadThumbnail(avatarPath), 0));
		    avatarChanged = true;
		}
	}
	
	/**
	 * Creates tempDir if needed and always returns the same "cropped" file, so each crop
	 * overwrites the previous one.
	 */
	private File getCroppedFile() {
		File file = new File(StorageFacade.tempDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return new File(file.getPath() + "/cropped");
	}
	
	private void deleteCroppedFile() {
		File file = new File(StorageFacade.tempDir);
		if (file.exists()) {
			File temp = new File(file.getPath() + "/cropped");
			if (temp.exists()) {
				temp.delete();
			}
		}
	}
	
	 /**
	  * Set by applyCroppedPhoto. saveGroupChanges reads it to decide whether the cropped temp file
	  * should be deleted.
	  */
	 boolean avatarChanged = false;
	 
	private void saveRoomAvatar(String path) {
		writeRoomAvatar(room, loadThumbnail(path), path);
	}
	
	/**
	 * Decodes at about 250 by 250, rotates by the EXIF orientation, then center-crops to exactly
	 * 250 by 250. A missing orientation tag is treated as normal.
	 */
	private Bitmap loadThumbnail(String path) {
		Bitmap bm = FileUtils.decodeScaledBitmap(path, 250, 250);
		String orientation = ProfileService.readExifOrientation(path);
		int orientationInt = orientation != null ? Integer.parseInt(orientation) : ExifInterface.ORIENTATION_NORMAL;
		bm = ProfileService.rotateBitmap(bm, orientationInt);
		bm = ThumbnailUtils.extractThumbnail(bm, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bm;
	}
    
	// Returns whether the room folder exists or was created
	private boolean ensureRoomFolder(GroupChat room, Boolean create) {
        String directory = StorageFacade.groupChatDir + room.getRoomUid();
        String avatarFileUri = StorageFacade.groupChatDir + room.getRoomUid() + "/avatar.png";
        File file = new File(directory);
        boolean exist = file.exists();
        if (exist) {
            return true;
        }
        if (create) {
            file.mkdir();
            return true;
        }
        return exist;
    }
    
	/**
	 * Returns 0 when the room folder or its avatar.png is missing, and otherwise the file length
	 * in bytes.
	 */
	private long getRoomAvatarSize(GroupChat room) {
        long size = 0;
        boolean exist = ensureRoomFolder(room, false);
        if (exist) {
            String avatarFileUri = StorageFacade.groupChatDir + room.getRoomUid() + "/avatar.png";
            File file = new File(avatarFileUri);
            if (file.exists()) {
                size = file.length();
            }
        }
        return size;
    }
    
    /**
     * Replaces any existing avatar.png with the thumbnail bitmap, and also exports the source
     * image as a PNG named "image" into the room folder. It returns false only if an IOException
     * occurs.
     */
    private boolean writeRoomAvatar(GroupChat room, Bitmap avatar, String path) {
        boolean isWritten = true;
        FileUtils.ensureAppDirectories();
        // ensureAppDirectories runs first because ensureRoomFolder uses mkdir and cannot create
        // missing parent directories.
        ensureRoomFolder(room, true);
        String avatarFileUri = StorageFacade.groupChatDir + room.getRoomUid() + "/avatar.png";
        File file = new File(avatarFileUri);
        if (file.exists()) {
            Logger.info(LOG_TAG, "Avatar overwritten");
            file.delete();
        }
        try {
            file.createNewFile();
            FileUtils.saveBitmap(avatarFileUri, avatar, true);
            FileUtils.copyFile(path, StorageFacade.groupChatDir + room.getRoomUid(), "image");
            Logger.info(LOG_TAG, "Avatar created");
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Couldnt create file");
            isWritten = false;
        }
        return isWritten;
    }

    /**
     * Builds one vertical row: a divider above a horizontal avatar and name pair. The id is the
     * member's index in the active list.
     */
    private LinearLayout createMemberView(GroupMember member, int id, boolean isRtl) {
        LinearLayout memberLayout, contactSelectedLayout;
        memberLayout = new LinearLayout(getActivity());
        contactSelectedLayout = new LinearLayout(getActivity());
        TextView nameView = new TextView(getActivity());
        ImageView avatar = new ImageView(getActivity());
        ImageView divider = new ImageView(getActivity());

        memberLayout.setId(id);

        String memberJid = member.getChatJid();
        // The user counts as "me" when the member jid contains their identity username. Such rows
        // skip the contact lookup and get no click handlers.
        boolean isMe = memberJid.contains(getIdentityUsername());
		ZangiContact contact = isMe ? null : getContactManager().findContactByNumber(memberJid);

        memberLayout.setOrientation(LinearLayout.VERTICAL);
        memberLayout.setClickable(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(1), 1);

        params.gravity = Gravity.CENTER;
        divider.setBackgroundColor(Color.parseColor("#E8E9F0"));
        divider.setLayoutParams(dividerParams);
		LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(40),DisplayUtils.dpToPx(40));
        LinearLayout.LayoutParams contactlayoutparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contactlayoutparams.gravity = Gravity.CENTER_VERTICAL;

		// In RTL layouts the avatar and text margins move to the other side so spacing still
		// points away from the screen edge.
		if (isRtl) {
			avatarParams.setMargins(0, DisplayUtils.dpToPx(12), DisplayUtils.dpToPx(20), DisplayUtils.dpToPx(12));
			contactlayoutparams.setMargins(0, 0, DisplayUtils.dpToPx(25), 0);
		}else{
            contactlayoutparams.setMargins(DisplayUtils.dpToPx(10), 0, 0, 0);
			avatarParams.setMargins(0, DisplayUtils.dpToPx(12), DisplayUtils.dpToPx(12), DisplayUtils.dpToPx(12));
		}

		nameView.setLayoutParams(contactlayoutparams);
		avatar.setLayoutParams(avatarParams);

		params.gravity = Gravity.CENTER;
        nameView.setTextColor(Color.BLACK);
        nameView.setTextSize(16);
        // A saved contact supplies name and avatar. The user's own row shows me_text and their
        // profile avatar. An unknown number uses the profile display name and a plus-prefixed
        // number avatar, with contactForNumber standing in as its contact.
        if (contact != null && isMe == false) {
            contact.setAddGroup(true);
            memberContacts.add(contact);
			nameView.setText(contact.getName());
			contactAvatarLoader.displayImage(contact, avatar, R.drawable.chat_default_avatar);
        } else if (isMe) {
			nameView.setText(R.string.me_text);
            showOwnAvatar(avatar);
        } else {
			memberContacts.add(contactForNumber(memberJid));
			nameView.setText(ProfileService.getDisplayName(AppServices.getInstance().getProfileManager().getProfile(PhoneUtils.addPlusPrefix(memberJid)), PhoneUtils.addPlusPrefix(memberJid)));
			contactAvatarLoader.displayImage(PhoneUtils.addPlusPrefix(memberJid), avatar, R.drawable.chat_default_avatar);
        }
        
        contactSelectedLayout.addView(avatar);
        contactSelectedLayout.addView(nameView);
        
        memberLayout.addView(divider);
        memberLayout.addView(contactSelectedLayout);
		params.setMargins(DisplayUtils.dpToPx(11), 0, 0, 0);

        memberLayout.setLayoutParams(params);
        if (!isMe) {
            // Tapping a member opens their contact info; a long press offers to kick them.
            memberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openChatWithNumber(memberJid, nameView.getText().toString());
                }
            });
            memberLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    confirmKickMember(member);
                    return true;
                }
            });
        }

        return memberLayout;
    }

    /**
     * Reuses the recent-chat entry whose summary equals the plus-prefixed number. If none exists,
     * a fresh entry is built with the given name and the current time.
     */
    private void openChatWithNumber(String number, String name) {
        number = PhoneUtils.addPlusPrefix(number);
        List<RecentGroup> recentChatList = getRecentManager().getRecentGroups(false);
        RecentGroup item = null;
        for (RecentGroup recentGroup : recentChatList) {
            if (recentGroup.getSummary().equals(number)) {
                item = recentGroup;
                item.setSummary(number);
                break;
            }
        }
        if (item == null) {
            item = new RecentGroup();
            item.setSummary(number);
            item.setSubtitle(name);
            item.setTimestamp(System.currentTimeMillis());
        }
        // The entry is put both in MainZangiActivity's shared arguments and in the intent passed
        // when opening the fragment.
        MainZangiActivity.getArguments().putSerializable(AppConstants.RECENT_GROUP_CLASS_NAME, item);
        getScreenService().showFragmentWithIntent(RecentContactInfoFragment.class, new Intent().putExtra(AppConstants.RECENT_GROUP_CLASS_NAME, item), null, false);
    }

    /**
     * Builds a stand-alone contact whose name, number and full number are all the raw string.
     */
    private ZangiContact contactForNumber(String number) {
        ZangiContact contact = new ZangiContact();
        List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
        ZangiNumber num = new ZangiNumber();
        num.setNumber(number);
        num.setFullNumber(number);
        numbers.add(num);
        contact.setNumbers(numbers);
        contact.setName(number);
        return contact;
    }

    /**
     * Builds the small vertical chip used for pending numbers: a 40dp avatar loaded by the
     * contact's ext id, above its name in 12sp text.
     */
    private LinearLayout createContactView(ZangiContact contact, int id) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setId(id);
        layout.setClickable(true);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView avatar = new ImageView(getActivity());
        TextView name = new TextView(getActivity());
        name.setTextSize(12);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutparams.gravity = Gravity.CENTER;
		layoutparams.setMargins(DisplayUtils.dpToPx(3), 0, DisplayUtils.dpToPx(3), 0);
		RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(40),DisplayUtils.dpToPx(40));

        name.setText(contact.getName());
		contactAvatarLoader.displayImage(contact.getExtId(), avatar, R.drawable.chat_default_avatar);
        
        avatar.setLayoutParams(avatarParams);
        layout.addView(avatar);
        layout.addView(name);
        layout.setLayoutParams(layoutparams);
        return layout;
    }

    /**
     * The dialog appears only for an existing group the current user still belongs to. The kick
     * request goes out only when the positive button is pressed.
     */
    private void confirmKickMember(final GroupMember member) {
        if (room.containsMemberJid(getIdentityUsername()) && !isNewGroup) {
            android.support.v7.app.AlertDialog dialog;
            dialog = DialogUtils.createDialogBuilder(this.getActivity()).create();
            dialog.setTitle(R.string.kick_dialog_title);
            dialog.setMessage(getResources().getString(R.string.kick_dialog_message));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialog.cancel();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.kick_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                	getMessageManager().kickMember(chat, member);
                }
            });
            dialog.show();
            // Registers the dialog with DialogUtils as the current one after showing it.
            DialogUtils.setCurrentDialog(dialog);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group_member_menu, menu);
        // The item starts visible; updateMenuVisibility below may hide it. In edit mode, the
        // confirm icon replaces the inflated one.
        confirmMenuItem = menu.findItem(R.id.confirm_button).setVisible(true);
        if (editMode) {
            confirmMenuItem.setIcon(R.drawable.confirm);
        }
        confirmMenuItem.setOnMenuItemClickListener(menuClickListener);
        updateMenuVisibility();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.confirm_button:
                // Each pending number is added one at a time, and addMemberToGroup closes the
                // search after each. The loop then closes it once more.
                for (int i = 0; i < pendingNumbers.size(); i++) {
                    addMemberToGroup(pendingNumbers.get(i));
                }
                closeContactSearch();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
