/*
 * Builds chat search results and the text of group events, and resolves phone numbers to display
 * names. search merges stored conversations, contact search results and matching messages into one
 * flat list, with a section header marker before each part. setGroupEventText chains two
 * loadDisplayName calls, one for the sender and one for the affected member, and then picks a
 * localized template. loadDisplayName answers from the contact cache on the calling thread, or
 * looks the name up on the main executor and caches contacts and profiles. The shared
 * pendingNumbers map keeps late results out of views that were reused.
 */
package com.zalrebex.wispapp.util;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.ContactManager;
import com.zalrebex.zangi.core.service.ProfileManager;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ChatHelper {
    private static final String TAG = ChatHelper.class.getCanonicalName();
    /**
     * Cached own username, filled by getUsername on first use. It is public and static, so every
     * caller shares it and code outside the class can assign it.
     */
    public static String username = null;
    /**
     * Group event templates, read once from the application context when the class initializes;
     * being static final, they keep the locale that was active at that moment. Templates that take
     * two arguments expect the sender name first and the member name second.
     */
    static final String youAddedMessage = ZangiApplication.getContext().getString(R.string.member_you_added);
    static final String addedYouMessage = ZangiApplication.getContext().getString(R.string.member_added_you);
    static final String memberAddedMessage = ZangiApplication.getContext().getString(R.string.member_added);
    static final String youKickedMessage = ZangiApplication.getContext().getString(R.string.member_you_kicked);
    static final String kickedYouMessage = ZangiApplication.getContext().getString(R.string.member_kicked_you);
    static final String memberKickedMessage = ZangiApplication.getContext().getString(R.string.member_kicked);
    static final String youLeftMessage = ZangiApplication.getContext().getString(R.string.member_you_left);
    static final String memberLeftMessage = ZangiApplication.getContext().getString(R.string.member_left);
    static final String youChangedNameMessage = ZangiApplication.getContext().getString(R.string.you_changed_name);
    static final String memberChangedNameMessage = ZangiApplication.getContext().getString(R.string.member_changed_name);
    static final String youChangedAvatarMessage = ZangiApplication.getContext().getString(R.string.you_changed_avatar);
    static final String memberChangedAvatarMessage = ZangiApplication.getContext().getString(R.string.member_changed_avatar);
    // Latest number requested for each view, so that an older lookup does not overwrite a newer one.
    private static final Map<TextView, String> pendingNumbers = Collections.synchronizedMap(new WeakHashMap<TextView, String>());


    /**
     * Asks the configuration service only while the cached value is null, so a username that is
     * not configured costs a lookup on every call.
     */
    public static String getUsername() {
        if(username == null) {
            username = AppServices.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        }
        return username;
    }

    /**
     * With empty text, returns the filtered conversations alone; otherwise returns ContactType
     * header markers, each followed by conversations, unmatched contacts or matching messages.
     * smsConversations limits the source to group conversations, and zangiChatContacts turns on
     * the removal of groups the user is not in.
     */
    public static List<Object> search(String text, boolean smsConversations, boolean zangiChatContacts) {
        long start = System.currentTimeMillis();
        List<Object> list = new ArrayList<>();
        List<ChatConversation> chatConversationList;

        if (smsConversations) {
            chatConversationList = WispEngine.getInstance().getStorageService().getGroupConversations();
        } else {
            chatConversationList = WispEngine.getInstance().getStorageService().getAllConversations();
        }

        // Changes the stored conversation objects: the text of each last message has its smileys
        // replaced before filtering, so callers see the converted text.
        for (Iterator<ChatConversation> iterator = chatConversationList.iterator(); iterator.hasNext(); ) {
            final ChatConversation cc = iterator.next();
            if (cc.getLastMessage() != null && cc.getLastMessage().getMsg() != null) {
                cc.getLastMessage().setMsg(SmileUtils.replaceSmiles(cc.getLastMessage().getMsg()));
            }

            // Membership filtering runs only when requested and when the own username is known;
            // otherwise every conversation stays.
            if (!zangiChatContacts || getUsername() == null) continue;
            // Membership is tested with GroupMember equality against an identity built from the
            // own username with the owner role. Groups whose member list holds no equal entry are
            // removed through the iterator, so the list is not changed behind the loop.
            GroupMember myIdentity = new GroupMember(getUsername(), GroupMember.MemberRole.GROUP_OWNER);

            if (cc.hasGroup()) {
                if (!cc.getGroup().getMemberList().contains(myIdentity)) {
                    iterator.remove();
                    continue;
                }
            }
        }
        // Empty or null text skips all matching and returns the filtered conversations with no
        // header markers.
        if (TextUtils.isEmpty(text)) {
            Logger.debug(TAG, "SEARCH DURATION = " + (System.currentTimeMillis() - start));
            list.addAll(chatConversationList);
        } else {
            String zipCode = PhoneUtils.getZipCode();
            List<ZangiMessage> smses = WispEngine.getInstance().getStorageService().getChatMessages(text);
            HashMap<String, ChatConversation> normalConversationMap = new HashMap<>();
            List<String> addedtList = new ArrayList<>();
            List<ZangiContact> contactSearchList = new ArrayList<>();
            List<ChatConversation> convesationList = new ArrayList<>();
            String loweredText = text.toLowerCase();
            // The leading space makes contains match only at the start of a word inside the name.
            // For the query "ma", "Mark team" matches through startsWith and "Team mates" through
            // " ma", while "Gamma" matches neither.
            String searchWith = " " + loweredText;

            // Group conversations are kept only when their display name matches, and an empty name
            // never matches. One-to-one conversations are held in a map keyed by the JID with its
            // domain stripped; a later conversation with the same key replaces an earlier one.
            for (ChatConversation chatConversation : chatConversationList) {
                if (chatConversation.hasGroup()) {
                    final String groupName = chatConversation.getDisplayName();
                    boolean isNotEmpty = !TextUtils.isEmpty(groupName);
                    if (isNotEmpty) {
                        String groupNameLower = groupName.toLowerCase();
                        if (!groupNameLower.startsWith(loweredText) && !groupNameLower.contains(searchWith))
                            continue;
                    } else {
                        continue;
                    }
                    convesationList.add(chatConversation);
                } else {
                    normalConversationMap.put(PhoneUtils.stripDomain(chatConversation.getConversationJid()), chatConversation);
                }
            }

            // One-to-one conversations reach the result only through a contact from this search.
            // Each contact number is normalized with the local zip code and looked up in the map,
            // and a hit attaches the contact to that conversation.
            List<ZangiContact> contactList = WispEngine.getInstance().getContactService().searchContacts(text, 1, true);
            for (ZangiContact contact : contactList) {
                boolean contactHasNoMatch = true;
                for (ZangiNumber zangiNumber : contact.getNumbers()) {
                    String key = PhoneUtils.getNumberWithoutPlus(zangiNumber.getNumber(), zipCode, false);
                    if (normalConversationMap.containsKey(key)) {

                        contactHasNoMatch = false;
                        // addedtList keeps each matched key once, in order of first match. A
                        // conversation whose number belongs to two contacts is listed once, with
                        // the last matching contact attached.
                        if (!addedtList.contains(key)) {
                            addedtList.add(key);
                        }

                        ChatConversation cc = normalConversationMap.get(key);
                        cc.setContact(contact);

                        normalConversationMap.put(key, cc);
                    }
                }

                // Contacts with no number that has a conversation go to the other-contacts
                // section.
                if (contactHasNoMatch) {
                    contactSearchList.add(contact);
                }
            }

            if (!addedtList.isEmpty()) {
                for (String key : addedtList) {
                    convesationList.add(normalConversationMap.get(key));
                }
            }
            // Both sections use their elements' natural ordering; messages keep the order returned
            // by storage.
            Collections.sort(convesationList);
            Collections.sort(contactSearchList);
            // A header marker is added only before a section that is not empty, so where each
            // section starts depends on which sections are empty.
            if (!convesationList.isEmpty()) {
                list.add(ContactType.TITLE_CHAT_CONTACTS);
                list.addAll(convesationList);
            }
            if (!contactSearchList.isEmpty()) {
                list.add(ContactType.TITLE_OTHER_CONTACTS);
                list.addAll(contactSearchList);
            }
            if (smses.size() > 0) {
                list.add(ContactType.TITLE_MESSAGES);
            }
            list.addAll(smses);

            Logger.debug(TAG, "SEARCH DURATION = " + (System.currentTimeMillis() - start));
        }

        return list;
    }

    /**
     * Fills textView with the text of a group event: an add, kick, leave, rename or avatar change.
     * A null argument makes it do nothing. The text is set once the second name lookup finishes,
     * which may be at once or later on another thread.
     */
    public static void setGroupEventText(final Context ctx, final TextView textView, final ZangiMessage msg) {
        if (msg == null || ctx == null || textView == null) {
            return;
        }
        // owner holds for every outgoing message, and for incoming ones whose sender contains the
        // own username. target holds when the event info, which also supplies the member name,
        // contains the own username.
        final boolean owner = msg.isIncoming() ? msg.getFrom().contains(getUsername()) : true;
        final boolean target = msg.getMsgInfo().contains(getUsername());
        final String from = PhoneUtils.stripPrefixSymbols(msg.getFrom());
        final String memberNumber = PhoneUtils.stripPrefixSymbols(msg.getMsgInfo());
        // viewRef is read only when the result arrives off the main thread, and its null check
        // drops the update if the view is gone.
        final WeakReference<TextView> viewRef = new WeakReference<TextView>(textView);

        // The member name is requested only after the sender name is known, so both names are in
        // scope when the template is chosen. Passing no view keeps these lookups out of
        // pendingNumbers.
        loadDisplayName(from, null, new NameCallback() {
            @Override
            public void onResult(final String fromName) {
                ChatHelper.loadDisplayName(memberNumber, null, new NameCallback() {
                    @Override
                    public void onResult(final String memberName) {
                        String mesageText = "";
                        // Example: an incoming JOIN_ROOM from another member that names a third
                        // person has owner and target both false, which gives memberAddedMessage
                        // with the sender name, then the member name. Any type not handled here
                        // leaves the text empty.
                        switch (msg.getMsgType()) {
                            case JOIN_ROOM:
                                if (owner) {
                                    mesageText = String.format(youAddedMessage, memberName);
                                } else {
                                    if (target) {
                                        mesageText = String.format(addedYouMessage, fromName);
                                    } else {
                                        mesageText = String.format(memberAddedMessage, fromName, memberName);
                                    }
                                }
                                break;
                            case KICK_ROOM:
                                if (owner) {
                                    mesageText = String.format(youKickedMessage, memberName);
                                } else {
                                    if (target) {
                                        mesageText = String.format(kickedYouMessage, fromName);
                                    } else {
                                        mesageText = String.format(memberKickedMessage, fromName, memberName);
                                    }
                                }
                                break;
                            // Leave and avatar events fill the template with the member name from
                            // the event info, while a rename uses the sender name.
                            case LEAVE_ROOM:
                                if (owner) {
                                    mesageText = youLeftMessage;
                                } else {
                                    mesageText = String.format(memberLeftMessage, memberName);
                                }
                                break;
                            case CHANGE_ROOM:
                                if (owner) {
                                    mesageText = youChangedNameMessage;
                                } else {
                                    mesageText = String.format(memberChangedNameMessage, fromName);
                                }
                                break;
                            case CHANGE_ROOM_AVATAR:
                                if (owner) {
                                    mesageText = youChangedAvatarMessage;
                                } else {
                                    mesageText = String.format(memberChangedAvatarMessage, memberName);
                                }
                                break;
                        }
                        final String finalMesageText = mesageText;

                        // Cached lookups call back on the caller's thread and uncached ones on an
                        // executor thread. The view is therefore set directly only on the main
                        // thread, and through post otherwise.
                        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                            textView.setText(finalMesageText);
                        } else {
                            if (viewRef.get() != null) {
                                viewRef.get().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView view = viewRef.get();
                                        if (view != null) {
                                            view.setText(finalMesageText);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Receives a resolved display name, on the caller's thread for a cached number and on an
     * executor thread otherwise.
     */
    public interface NameCallback {
        void onResult(String name);
    }


    /**
     * Resolves a number to a name, shows it in ui and passes it to callback; either of the two may
     * be null. The number is first stripped of prefix symbols, and that stripped form is the key
     * for the caches and for pendingNumbers.
     */
    public static void loadDisplayName(String number, final TextView ui, final NameCallback callback) {
        final String num = PhoneUtils.stripPrefixSymbols(number);
        final ContactManager contactManager = WispEngine.getInstance().getContactService();
        final ProfileManager profileManager = AppServices.getInstance().getProfileManager();
        // Recorded before any lookup, so the deferred update can tell whether this call is still
        // the latest one for the view.
        if (ui != null) {
            pendingNumbers.put(ui, num);
        }

        // A cached null contact means the number was looked up earlier and no contact was found,
        // so the profile display name is used instead. This path sets the view and calls back
        // synchronously on the calling thread.
        if (contactManager.isCached(num)) {
            ZangiContact contact = contactManager.getCachedContact(num);
            String str;

            if (ui != null) {
                if (contact == null) {
                    Profile profile = profileManager.getProfile(num);
                    str = UiUtils.getProfileDisplayName(profile, num);
                    ui.setText(str);
                } else {
                    ui.setText(contact.getName());
                }
            }
            if (callback != null) {
                if (contact == null) {
                    Profile profile = profileManager.getProfile(num);
                    str = UiUtils.getProfileDisplayName(profile, num);
                    callback.onResult(str);
                } else {
                    callback.onResult(contact.getName());
                }
            }
            return;
        }

        final WeakReference<TextView> viewRef = new WeakReference<TextView>(ui);
        // A weak reference to the callback is kept, but the lookup below holds the callback itself,
        // so an anonymous callback still receives its result.
        final WeakReference<NameCallback> callbackRef = new WeakReference<NameCallback>(callback);

        // The contact, or null when none is found, is stored with cacheContact, and the profile,
        // or null, with putProfile.
        ZangiApplication.getMainExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                // The name falls back to the stripped number. A profile with only a first name
                // gives that name, and one with first and last name gives both joined by a space.
                // A profile with only a last name, or no profile at all, leaves the number.
                String displayName = num;
                ZangiContact contactObject = contactManager.findContact(num);

                if (contactObject != null) {
                    displayName = contactObject.getName();
                    contactManager.cacheContact(num, contactObject);
                } else {
                    contactManager.cacheContact(num, null);

                    Profile profile = AppServices.getInstance().getProfileManager().getProfile(num);
                    if (profile != null) {
                        if (!StringUtils.isEmptyString(profile.getFirstName()) && !StringUtils.isEmptyString(profile.getLastName())) {
                            displayName = profile.getFirstName() + " " + profile.getLastName();
                        } else if (!StringUtils.isEmptyString(profile.getFirstName())) {
                            displayName = profile.getFirstName();
                        }
                        AppServices.getInstance().getProfileManager().putProfile(num, profile);
                    } else {
                        AppServices.getInstance().getProfileManager().putProfile(num, null);
                    }
                }

                // The text is changed on the view's own thread through post. The check inside runs
                // at that later time, so a request for another number made in the meantime takes
                // precedence.
                TextView currentView = viewRef.get();
                if (currentView != null) {
                    final String name = displayName;
                    currentView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the update if the view is no longer on screen or a recycled
                            // row was already given another number.
                            if (currentView.isShown() && TextUtils.equals(num, pendingNumbers.get(currentView))) {
                                currentView.setText(name);
                            }
                        }
                    });
                }

                // The callback runs on the executor thread after the view update has been posted,
                // but possibly before that update is applied.
                if (callback != null) {
                    callback.onResult(displayName);
                }
            }
        });
    }

}
