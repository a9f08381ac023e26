/*
 * Sends a JPEG from a connected account to a second user through the engine's messaging service,
 * then downloads it back. The peer logs in on a raw signalling link so its incoming messages can
 * be read. TransferService starts queued by the upload and the download are run by
 * GallerySendTest.runTransfers while the test polls. The test checks the stored object against the
 * picture's bytes, that the peer gets the message from the sender, and that the downloaded file
 * has the same bytes.
 */
package com.zalrebex.wispapp;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A picture sent from the app to a second user uploads through the AWS SDK's TransferUtility to the
 * file storage stand-in before the message goes out; the app's download of that message gives the
 * same bytes back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FileTransferTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void pictureUploadsAndDownloads() throws Exception {
        backend.account("37499000311", "secret");
        backend.account("37499000312", "peer-secret");
        WispEngine engine = StartApp.connect("37499000311");
        Application app = RuntimeEnvironment.getApplication();
        // the phone: storage permission granted, free space on its storage
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's StatFs reports the stats registered for a path; 50000 free and available
        // blocks give the app free space on external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        File picture = new File(app.getFilesDir(), "picture.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // These bytes are the reference that both the stored object and the downloaded file must
        // equal.
        byte[] bytes = Files.readAllBytes(picture.toPath());

        // The second user logs in on its own link and waits for 101 before anything is sent, so
        // the messages addressed to it queue there.
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000312", "password", "peer-secret");
            peer.await(101);

            ZangiMessage sent = MessagingService.createImageMessage("37499000312", picture.getPath(), "", false);
            engine.getMessagingService().sendFileMessage(sent);
            // the picture goes up under the message's id; once it is there, the message is stored and sent
            until(() -> GallerySendTest.runTransfers() && engine.getStorageService().getMessage(sent.getMsgId()) != null);
            // Object key: a fixed prefix, the sender's number and the message id, e.g.
            // wispapp/wispappfiletransfer/37499000311/<msgId>.
            assertArrayEquals(bytes, backend.s3().object("whitel",
                    "wispapp/wispappfiletransfer/37499000311/" + sent.getMsgId()));
            Map<?, ?> received;
            // Each await takes the next 301 on the link; messages with another id are read and
            // skipped.
            do { // the thumbnail message goes out first
                received = new ObjectMapper().readValue((String) peer.await(301).get("msg"), Map.class);
            } while (!sent.getMsgId().equals(received.get("msgId")));
            assertEquals("37499000311", received.get("from"));

            ZangiMessage stored = engine.getStorageService().getMessage(sent.getMsgId());
            engine.getMessagingService().downloadFile(stored);
            // The download also goes through TransferService, so transfers keep running until the
            // stored message's status is 2.
            until(() -> GallerySendTest.runTransfers() && engine.getStorageService().getMessage(sent.getMsgId()).getMsgStatus() == 2);
            File downloaded = new File(stored.getFilePath());
            // The download is saved as the message id plus .jpg.
            assertEquals(sent.getMsgId() + ".jpg", downloaded.getName());
            assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
        }
    }
}
