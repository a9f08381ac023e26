/*
 * Sends a gallery photo and then a picked document from a chat screen to a second user, and holds
 * helpers that other chat tests reuse. The test sets up the phone and the device gallery, logs the
 * peer in on its own signalling link, opens a chat through openChat, and checks each upload in
 * storage and each message on the peer's link. uploaded, received and key find a sent message, its
 * stored object and its copy at the peer. runTransfers runs the TransferService starts that
 * uploads and downloads depend on, sharing one service controller across calls.
 */
package com.zalrebex.wispapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.support.v7.widget.SearchView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.ChatSendTest.find;
import static com.zalrebex.wispapp.ChatSendTest.tap;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In a chat the gallery button shows the phone's photos; a tapped photo is sent with the send
 * button: it goes up to the file storage and the second user gets the image message. A document
 * picked through the file button's picker goes the same way as a file message.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GallerySendTest {
    /**
     * Created on the first TransferService start that runTransfers sees and reused for every later
     * start, so one service instance handles all transfers.
     */
    private static ServiceController<TransferService> transfers;
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void photoPickedInTheChatGalleryReachesPeerAndStorage() throws Exception {
        backend.account("37499000341", "secret");
        backend.account("37499000342", "peer-secret");
        StartApp.connect("37499000341");
        File picture = phoneWithPicture("gallery.jpg");
        byte[] bytes = Files.readAllBytes(picture.toPath());
        // The picture is added to the device gallery, so the chat's gallery shows exactly one
        // item.
        DeviceGallery.install();
        DeviceGallery.add(picture.getPath());
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000342", "password", "peer-secret");
            peer.await(101);
            ConversationActivity chat = openChat("99000342", "+37499000342");

            StartApp.tap(chat.findViewById(R.id.gallery_btn));
            // Polls until the gallery's RecyclerView exists with one child, then taps it; the tap
            // sits inside the condition so it happens only once the item is laid out.
            until(() -> {
                RecyclerView photos = find(chat.findViewById(R.id.chat_fragment_container), RecyclerView.class, R.id.recycler_view);
                return photos != null && photos.getChildCount() == 1 && StartApp.tap(photos.getChildAt(0));
            });
            ChatSendTest.send(chat);

            // uploaded waits for the outgoing IMAGE message whose object is already in storage;
            // its id gives the key checked next.
            ZangiMessage sent = uploaded(backend, "37499000341", "37499000342", ZangiMessage.MessageType.IMAGE);
            assertArrayEquals(bytes, backend.s3().object("whitel", key("37499000341", sent)));
            // received skips earlier messages on the peer's link, such as the thumbnail one, until
            // it reaches the sent id.
            Map<?, ?> received = received(peer, sent);
            assertEquals("37499000341", received.get("from"));
            assertEquals("IMAGE", received.get("msgType"));

            // a document: the file button's first choice opens the device's picker, whose pick is sent
            File document = new File(Environment.getExternalStorageDirectory(), "notes.pdf");
            Files.write(document.toPath(), "%PDF-1.4 notes".getBytes("UTF-8"));
            StartApp.tap(chat.findViewById(R.id.transfer_functional));
            // The file button adds a FILE_TRANSFER fragment among the chat fragment's children;
            // the wait lets it attach before its list is read.
            until(() -> chat.getChatFragment().getChildFragmentManager().findFragmentByTag("FILE_TRANSFER") != null);
            ListView choices = chat.getChatFragment().getChildFragmentManager().findFragmentByTag("FILE_TRANSFER")
                    .getView().findViewById(R.id.call_type_list);
            // Clicking position 0 picks the first choice, which starts the device picker for a
            // result.
            choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
            ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
            // The started intent wraps the picker; its EXTRA_INTENT extra holds the
            // ACTION_GET_CONTENT request.
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // Robolectric does not run the picker, so its answer is delivered directly: RESULT_OK
            // with the document's file Uri.
            shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
            String image = key("37499000341", sent);
            long end = System.currentTimeMillis() + 60000;
            // The image's object is already in the bucket, so a second key means the document's
            // upload has landed; each pass runs transfers, fails after 60 seconds, and idles the
            // main looper between 10 ms sleeps.
            while (backend.s3().keys("whitel").size() < 2) {
                runTransfers();
                assertTrue("not uploaded", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // The key that is not the image's belongs to the document, and its last segment is the
            // document message's id.
            String file = backend.s3().keys("whitel").stream().filter(k -> !k.equals(image)).findFirst().get();
            assertArrayEquals(Files.readAllBytes(document.toPath()), backend.s3().object("whitel", file));
            // the message goes out once the upload is done, while the app's transfers run
            java.util.concurrent.CompletableFuture<Map<?, ?>> got = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                try {
                    Map<?, ?> next;
                    do {
                        next = new ObjectMapper().readValue((String) peer.await(301).get("msg"), Map.class);
                    } while (!file.endsWith("/" + next.get("msgId")));
                    return next;
                } catch (Exception e) {
                    // await and readValue throw checked exceptions that a Supplier cannot; they
                    // are wrapped and come back out of got.get().
                    throw new RuntimeException(e);
                }
            });
            until(() -> runTransfers() && got.isDone());
            received = got.get();
            assertEquals("FILE", received.get("msgType"));
            // The FILE message carries the document's name as its msg text.
            assertEquals("notes.pdf", received.get("msg"));
        }
    }

    /** The phone with storage permission, free space and a picture on its storage. */
    static File phoneWithPicture(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Contacts and both storage permissions are granted before the picture is written; the
        // stats registered next give external storage free space.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // The picture goes to external storage, which the permissions above cover, as a 64x48 red
        // JPEG at quality 90.
        File picture = new File(Environment.getExternalStorageDirectory(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return picture;
    }

    /** From home's chats tab, a new chat with the number typed in the contact search, picked and confirmed. */
    static ConversationActivity openChat(String typed, String shownNumber) throws Exception {
        Activity home = StartApp.launch();
        StartApp.tap(home.findViewById(R.id.fabButton));
        // The floating button starts ConversationActivity; runFor runs the app for a second and
        // returns the activity then shown, which the cast expects to be the chat.
        ConversationActivity chat = (ConversationActivity) StartApp.runFor(home, Duration.ofSeconds(1));
        find(chat.getWindow().getDecorView(), SearchView.class).setQuery(typed, false);
        // tap reports whether a row showing the typed digits was found and tapped, so until
        // retries until the search results hold it.
        until(() -> tap(chat.findViewById(R.id.rv_contacts), typed));
        // the tap selects the number; confirm opens its chat
        until(() -> chat.findViewById(R.id.members_horizontal_scroll_view).isShown());
        StartApp.tap(chat.findViewById(R.id.confirm_button));
        until(() -> StartApp.visibleTexts(chat).contains(shownNumber));
        return chat;
    }

    /** The sent message of the type in the chat once its file is in the storage and it is no longer uploading (-2), running the transfers till then. */
    static ZangiMessage uploaded(BackendServer backend, String from, String jid, ZangiMessage.MessageType type) throws Exception {
        // 60-second deadline; each pass runs pending transfers, scans the chat, then idles the
        // main looper and sleeps 10 ms.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            runTransfers();
            // Messages from both storage queries, by chat id and the first 50 for the jid, are
            // scanned together; duplicates do no harm because the first match returns.
            List<ZangiMessage> chat = new ArrayList<>(WispEngine.getInstance().getStorageService().getMessagesByChatId(jid));
            chat.addAll(WispEngine.getInstance().getStorageService().getMessages(jid, 50, 0));
            for (ZangiMessage m : chat) {
                // A match is the wanted type, outgoing, with status other than -2, and its object
                // already in storage under the sender's key.
                if (m.getMsgType() == type && !m.isIncoming() && m.getMsgStatus() != -2 && backend.s3().object("whitel", key(from, m)) != null) {
                    return m;
                }
            }
            assertTrue("not uploaded", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The message's object name in the storage. */
    static String key(String from, ZangiMessage message) {
        // For sender 37499000341 and message id m1 this gives
        // wispapp/wispappfiletransfer/37499000341/m1.
        return "wispapp/wispappfiletransfer/" + from + "/" + message.getMsgId();
    }

    /** The message as the peer gets it (others, like the thumbnail message, come before). */
    static Map<?, ?> received(SignalLink.Queued peer, ZangiMessage sent) throws Exception {
        Map<?, ?> received;
        do {
            // Each pass consumes the next 301 on the peer's queue and parses its msg field as
            // JSON.
            received = new ObjectMapper().readValue((String) peer.await(301).get("msg"), Map.class);
        } while (!sent.getMsgId().equals(received.get("msgId")));
        return received;
    }

    /** Runs the TransferService starts that TransferUtility asked for, as the host runs started services. */
    static boolean runTransfers() {
        // Drains Robolectric's queue of started services; starts of other services are read and
        // dropped.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (!TransferService.class.getName().equals(next.getComponent().getClassName())) {
                continue;
            }
            if (transfers == null) {
                // The service is created once; every start, the first included, goes to
                // startCommand with its own intent.
                transfers = Robolectric.buildService(TransferService.class, next).create();
            }
            transfers.withIntent(next).startCommand(0, 1);
        }
        // Always true, so callers can chain it with && inside an until condition and run transfers
        // on every poll.
        return true;
    }
}
