/*
 * Sends a location from a chat and checks that the second account receives it. The test starts the
 * map picker itself from the intent the chat started for a result, and gives the phone a GPS fix
 * before the picker is set up. The send menu item must finish the picker. The peer must then get a
 * LOCATION message with the fix's latitude and longitude.
 */
package com.zalrebex.wispapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wispapp.screens.ConversationActivity;
import com.zalrebex.wispapp.screens.sms.MapLocationPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import backend.BackendServer;
import backend.SignalLink;
import backend.SignalServer;

import static com.zalrebex.wispapp.GallerySendTest.openChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In a chat the location button opens the map at the phone's last known place; its send item
 * sends that point as a location message, which the second user gets.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LocationSendTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void pointPickedOnTheMapReachesPeer() throws Exception {
        backend.account("37499000381", "secret");
        backend.account("37499000382", "peer-secret");
        StartApp.connect("37499000381");
        // the phone: location allowed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        try (SignalLink.Queued peer = SignalLink.open(SignalServer.HOST, 5223)) {
            peer.link.send("op", "login", "user", "37499000382", "password", "peer-secret");
            peer.await(101);
            ConversationActivity chat = openChat("99000382", "+37499000382");

            StartApp.tap(chat.findViewById(R.id.location_btn));
            // The location button starts the picker for a result, and Robolectric records that
            // intent instead of opening the map.
            ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(MapLocationPicker.class.getName(), started.intent.getComponent().getClassName());
            // The controller is built from that intent but not yet created, so the location
            // manager can be set up before the picker reads it.
            ActivityController<MapLocationPicker> picker = Robolectric.buildActivity(MapLocationPicker.class, started.intent);
            // the phone's GPS has a fix in Yerevan
            LocationManager locations = (LocationManager) picker.get().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setLocationEnabled(true);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(40.18);
            fix.setLongitude(44.51);
            // The fix is stamped with the current time, so it counts as a fresh last known place.
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
            // setup runs the picker through create, start and resume, so it starts with the fix
            // already in place.
            Activity map = picker.setup().get();
            shadowOf(map).clickMenuItem(R.id.send_location_button);
            // Sending must close the picker.
            assertTrue(map.isFinishing());

            // The peer's message carries its payload as a JSON string in the msg field, which is
            // parsed into a map here.
            Map<?, ?> received = new ObjectMapper().readValue((String) peer.await(301).get("msg"), Map.class);
            assertEquals("LOCATION", received.get("msgType"));
            // msgInfo holds latitude and longitude joined by an asterisk; the asterisk is escaped
            // because split takes a regular expression.
            String[] point = ((String) received.get("msgInfo")).split("\\*");
            // A tolerance of 0.0001 allows for how the coordinates were formatted in the text, so
            // 40.18 and 44.51 must come back to four places.
            assertEquals(40.18, Double.parseDouble(point[0]), 0.0001);
            assertEquals(44.51, Double.parseDouble(point[1]), 0.0001);
        }
    }
}
