/*
 * Hands a chat message straight to the signalling library's chat handler while the screen is off
 * and no app screen is open. The test checks the one notification that results, then follows its
 * tap. No backend runs here, so the engine is started by hand and the native service it asks for
 * is run by the test. The tap's intent is started through NavigationManagerActivity, and the test
 * runs it until it reaches the conversation with the sender.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A chat message arriving from the signalling library while the screen is off and no screen of
 * the app is open is shown as a notification; its tap goes through NavigationManagerActivity to
 * the conversation with the sender, which shows the message.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageNotificationTest {

    @Test
    public void incomingMessageInBackgroundIsNotifiedAndTapOpensItsChat() throws Exception {
        StartApp.installNativeLibrary();
        Application app = RuntimeEnvironment.getApplication();
        WispEngine engine = WispEngine.getInstance();
        StartApp.signIn("37499000131");
        // The secondary start comes before the main one, and the main one asks for the service
        // that is read back next.
        engine.startSecondary();
        engine.start();
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the native service is built from the
        // recorded intent and given one start command.
        Robolectric.buildService(NativeService.class, service).create().startCommand(0, 1);
        // Marking the phone as not interactive is what puts the screen off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        ZangiMessage message = new ZangiMessage();
        message.setMsgId("m-131");
        message.setFrom("37499000222");
        message.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
        message.setMsg("hello");
        message.setTime(System.currentTimeMillis());
        // The message reaches the app as a text chat event carrying the message's JSON, just as
        // the library would deliver it.
        ZangiWrapper.chatHandler(new MessageEvent(RtmpEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE,
                new ObjectMapper().writeValueAsString(message), null));
        // The main looper is idled so the notification gets posted before it is read.
        ShadowLooper.idleMainLooper();

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification must be shown, and its text must be the message body.
        assertEquals(1, shown.size());
        assertEquals("hello", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Sending the content intent records the activity that the tap would start.
        shown.get(0).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(NavigationManagerActivity.class.getName(), tap.getComponent().getClassName());
        // The navigation activity is run for two seconds, and the activity it leads to is what
        // comes back.
        Activity chat = StartApp.runFor(Robolectric.buildActivity(NavigationManagerActivity.class, tap).setup().get(), Duration.ofSeconds(2));
        assertTrue(chat instanceof ConversationActivity);
        // The conversation that is now open must be the one with the sender.
        assertEquals("37499000222", engine.getMessagingService().getCurrentConversation().getConversationJid());
        // The message view must end up showing the body "hello".
        until(() -> ChatSendTest.shown(chat.findViewById(R.id.conversationLinear2), "hello") != null);
    }
}
