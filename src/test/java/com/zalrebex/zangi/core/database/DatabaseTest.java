/*
 * Robolectric tests of the app's per-user and common SQLite storage. The tests reach it through
 * the storage facade, the block-list service and the common store that the engine and application
 * singletons hand out. Before each test, setUp installs the native library, puts ME under a
 * display-name setting and waits for the app executor's queued work. It then stops storage and
 * reopens the main write database, so every test starts from a fresh per-user file that the first
 * test expects to be named ME.db. The tests build unsaved messages and recent calls with the
 * message and recent helpers, store them, and read them back. They check order, de-duplication,
 * unread counts, last-message tracking, group members, contact numbers and block entries.
 */
package com.zalrebex.zangi.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.wispapp.StartApp;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.BlockNumberService;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.database2.DatabaseProvider;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.ItemManager;
import com.zalrebex.zangi.core.util.PhoneUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DatabaseTest {
    /**
     * Own number: message() makes it the sender of outgoing messages and the receiver of incoming
     * ones, and the main database file is expected to carry its name.
     */
    private static final String ME = "37499000001";
    /**
     * The other party's number, used as the chat id, the contact's mobile number and the blocked
     * number; it begins with 374, the code the common database holds for AM.
     */
    private static final String PEER = "37491234567";

    private Context context;
    private StorageFacade storage;

    @Before
    public void setUp() throws Exception {
        StartApp.installNativeLibrary();
        context = RuntimeEnvironment.getApplication();
        // Written before storage is stopped and the write database reopened below; the first test
        // expects that reopened file to be ME.db.
        WispEngine.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ME, true);
        storage = WispEngine.getInstance().getStorageService();
        // closes the per-user database left open by an earlier test, so this test opens a fresh one
        // in its own application's directory; first the app's start-up work, which reads settings
        // from it, finishes
        awaitExecutor();
        storage.stop();
        // Reopens the main database at once, so each test body runs against a newly opened
        // per-user file.
        DatabaseProvider.getMainWriteDatabase(context);
    }

    @Test
    public void bothDatabasesCreateTheirTables() {
        SQLiteDatabase main = DatabaseProvider.getMainReadDatabase(context);
        assertTrue(main.getPath().endsWith("/" + ME + ".db"));
        assertTrue(tables(main).containsAll(Arrays.asList("settings", "recents", "numbers", "contacts", "bucket",
                "bucket_images", "bucket_box", "box_images", "blocked_numbers", "user_profile", "message",
                "t_conversation", "t_group", "t_chat_members", "table_links", "mute_items", "t_msg_status")));

        SQLiteDatabase common = DatabaseProvider.getSecondaryReadDatabase(context);
        assertTrue(tables(common).containsAll(Arrays.asList("countries", "users")));
        // 374 for ISO AM shows that the countries table of the common database holds rows, not
        // just that it was created.
        assertEquals(374, commonStore().getCountryByIso("AM").getCode());
    }

    @Test
    public void messageIsStoredInItsConversation() {
        ZangiMessage first = message("m1", PEER, 1000L, true);
        ChatConversation conv = storage.saveMessage(first);
        ZangiMessage reply = message("m2", PEER, 2000L, false);
        storage.saveMessage(reply);

        // Up to 20 messages from offset 0; the asserts expect oldest first, so m1 (time 1000)
        // comes before m2 (time 2000).
        List<ZangiMessage> chat = storage.getMessages(PEER, 20, 0);
        assertEquals(2, chat.size());
        assertEquals("m1", chat.get(0).getMsgId());
        assertEquals("text m1", chat.get(0).getMsg());
        assertTrue(chat.get(0).isIncoming());
        // The reply, saved without a conversation of its own, lands in the conversation returned
        // by the first save.
        assertEquals(conv.getId(), chat.get(1).getConvId());

        ChatConversation stored = storage.getConversationByJid(PEER);
        assertEquals(conv.getId(), stored.getId());
        // The last message is the newest save, the reply; the test relies on saveMessage giving
        // reply the id it compares against.
        assertEquals(reply.getId(), stored.getLastMessageId().longValue());

        // msgId is unique: a message received twice is kept once
        storage.saveMessage(message("m1", PEER, 3000L, true));
        assertEquals(2, storage.getMessages(PEER, 20, 0).size());
    }

    @Test
    public void unreadCountsOnlyIncomingUntilRead() {
        storage.saveMessage(message("u1", PEER, 1000L, true));
        storage.saveMessage(message("u2", PEER, 2000L, true));
        storage.saveMessage(message("u3", PEER, 3000L, false));
        // u1 and u2 are incoming and so unread (message() sets unread equal to incoming); u3 is
        // outgoing and not counted, giving 2.
        assertEquals(2, storage.getUnreadCount(PEER));
        // The conversation looked up by the peer number carries the same count of 2.
        assertEquals(2, storage.getConversationById(PEER).getUnreadCount());

        storage.markAsRead(PEER);
        assertEquals(0, storage.getUnreadCount(PEER));
    }

    @Test
    public void deletingTheLastMessageMovesTheConversationBack() {
        ZangiMessage first = message("d1", PEER, 1000L, true);
        storage.saveMessage(first);
        ZangiMessage second = message("d2", PEER, 2000L, true);
        storage.saveMessage(second);
        // a delete notice is stored but never becomes the last message
        ZangiMessage notice = message("d3", PEER, 3000L, true);
        notice.setMsgTypeByInt(ZangiMessage.DELETE_MSG);
        storage.saveMessage(notice);
        assertEquals(second.getId(), storage.getConversationByJid(PEER).getLastMessageId().longValue());
        // The notice is removed first, so the deletions below step back only through d2 and d1.
        storage.deleteMessage("d3");

        storage.deleteMessage("d2");
        assertNull(storage.getMessage("d2"));
        // Deleting d2, the last message, makes the one before it, d1, the last.
        assertEquals(first.getId(), storage.getConversationByJid(PEER).getLastMessageId().longValue());

        storage.deleteMessage("d1");
        // With every message gone the conversation is still found, with a last message id of 0
        // rather than null.
        assertEquals(0L, storage.getConversationByJid(PEER).getLastMessageId().longValue());
    }

    @Test
    public void groupIsStoredWithItsMembers() {
        String room = "room42";
        // An unknown room id still yields a conversation with a group attached; its group id is
        // copied into the GroupChat saved below.
        ChatConversation conv = storage.getConversationByJid(room);
        assertNotNull(conv.getGroup());

        GroupChat group = new GroupChat();
        group.setRoomUid(room);
        group.setTitle("Friends");
        group.setGroupId(conv.getGroupId());
        group.addMember(new GroupMember(PEER, GroupMember.MemberRole.GROUP_OWNER));
        group.addMember(new GroupMember(ME, GroupMember.MemberRole.GROUP_USER));
        assertTrue(storage.saveGroupChat(group));

        ChatConversation stored = storage.getConversationById(room);
        assertEquals("Friends", stored.getGroup().getTitle());
        // With a group attached, the conversation's display name comes from the group title.
        assertEquals("Friends", stored.getDisplayName());
        assertEquals(2, stored.getGroup().getMemberList().size());
        // PEER was added as a bare number but is found by its full jid with the chat domain
        // appended.
        assertTrue(stored.getGroup().containsMemberJid(PEER + "@im.chat.example"));
    }

    @Test
    public void contactsAreStoredWithTheirNumbers() {
        ZangiContact contact = new ZangiContact();
        // The lookups below go by extId 501 through getContactByUserId, not by the local id 7.
        contact.setId(7L);
        contact.setExtId(501L);
        contact.setName("Ann Lee");
        contact.setFirstName("Ann");
        contact.setLastName("Lee");
        contact.setStatus(0);
        ZangiNumber mobile = new ZangiNumber();
        mobile.setNumber("091 234567");
        // The full number +PEER, not the local form 091 234567, is what getContact finds below.
        mobile.setFullNumber("+" + PEER);
        mobile.setLabel("mobile");
        // Only mobile is marked Zangi; that one number makes the contact Zangi and the single
        // entry of getZangiContacts.
        mobile.setZangi(true);
        ZangiNumber home = new ZangiNumber();
        home.setNumber("010 555555");
        home.setFullNumber("+37410555555");
        contact.setNumbers(Arrays.asList(mobile, home));
        storage.saveContacts(Collections.singletonList(contact), false);

        ZangiContact stored = storage.getContactByUserId(501L);
        assertEquals("Ann Lee", stored.getName());
        assertEquals(2, stored.getNumbers().size());
        assertTrue(stored.isZangi());
        assertEquals(501L, storage.getContact("+" + PEER).getExtId().longValue());
        assertEquals(1, storage.getZangiContacts().size());
    }

    @Test
    public void recentsKeepTheLastMonth() {
        long now = System.currentTimeMillis();
        assertTrue(storage.addRecent(recent(RecentType.MISSED, "+" + PEER, now - 60000L, "call1")));
        assertTrue(storage.addRecent(recent(RecentType.OUTGOING, "+37410555555", now, "call2")));
        // call3 starts 40 days ago, beyond the month kept, so getAllRecents below returns only
        // call1 and call2.
        assertTrue(storage.addRecent(recent(RecentType.INCOMING, "+37410555555", now - 40L * 24 * 3600 * 1000, "call3")));
        // a call is recorded once
        assertFalse(storage.addRecent(recent(RecentType.MISSED, "+" + PEER, now, "call1")));

        List<RecentItem> all = storage.getAllRecents();
        assertEquals(2, all.size());
        // Newest first: call2 (now) comes before call1 (one minute earlier).
        assertEquals(RecentType.OUTGOING, all.get(0).getType());
        // Only call1 is MISSED, as the second MISSED call1 was refused.
        assertEquals(1, storage.getMissedRecents().size());
        // a number without "+" finds the call stored under its e164 form
        assertEquals(RecentType.MISSED, storage.getRecent(PEER).getType());
    }

    @Test
    public void blockedNumberIsFoundUntilUnblocked() {
        BlockNumberService blocks = WispEngine.getInstance().getBlockListService();
        ZangiBlockNumber blocked = new ZangiBlockNumber();
        blocked.setBlockedNumber(PEER);
        blocked.setBlockedExField("");
        // The id is the number parsed to a long with 374 as the country code; the same value, as a
        // string, removes the entry below.
        blocked.setId(PhoneUtils.parseDigitsToLong(PEER, "374"));
        blocks.addBlockNumber(blocked);

        assertEquals(PEER, blocks.getBlockNumber(PEER).getBlockedNumber());
        assertEquals(1, blocks.getBlockedNumbers().size());

        blocks.removeBlockedNumber(String.valueOf(PhoneUtils.parseDigitsToLong(PEER, "374")));
        assertNull(blocks.getBlockNumber(PEER));
    }

    /** Returns once every thread of the app's executor has finished the work queued before. */
    private static void awaitExecutor() throws InterruptedException {
        // The cast requires the app executor to be a ThreadPoolExecutor, or a ClassCastException
        // ends setUp.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ZangiApplication.getMainExecutorService();
        // The latch needs one count per core thread, so it opens only when every core thread is
        // running one of the tasks queued here.
        CountDownLatch allThreads = new CountDownLatch(executor.getCorePoolSize());
        for (int i = 0; i < executor.getCorePoolSize(); i++) {
            executor.execute(() -> {
                allThreads.countDown();
                try {
                    // Each task blocks its thread until all have started, so no thread can take
                    // two of them; that only happens once every thread has finished what it took
                    // before. An interrupt just ends the wait.
                    allThreads.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        // The test thread waits on the same latch, returning once the last task has counted down.
        allThreads.await();
    }

    private static ItemManager commonStore() {
        return ZangiApplication.getInstance().getZangiCommonStorageService();
    }

    /**
     * Builds an unsaved single-chat message with text "text " plus msgId. When incoming, it is
     * from the chat to ME; otherwise it is from ME to the chat. Only incoming messages are unread.
     */
    private static ZangiMessage message(String msgId, String chat, long time, boolean incoming) {
        ZangiMessage m = new ZangiMessage();
        m.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
        m.setMsgId(msgId);
        m.setChat(chat);
        m.setFrom(incoming ? chat : ME);
        m.setTo(incoming ? ME : chat);
        m.setMsg("text " + msgId);
        m.setTime(time);
        m.setIncoming(incoming);
        m.setUnread(incoming);
        return m;
    }

    /**
     * callId goes into extra and the number into note, and the call lasts one second. The test
     * shows that addRecent refuses a second item with a callId already stored.
     */
    private static RecentItem recent(RecentType type, String number, long start, String callId) {
        RecentItem item = new RecentItem();
        item.setExtra(callId);
        item.setType(type);
        item.setNote(number);
        item.setStartTime(start);
        item.setEndTime(start + 1000L);
        return item;
    }

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        // The type filter keeps only tables, leaving out indexes, views and triggers.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        // The cursor is closed before returning; the database itself stays open for the caller.
        c.close();
        return names;
    }
}
