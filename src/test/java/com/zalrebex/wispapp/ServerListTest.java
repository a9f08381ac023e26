package com.zalrebex.wispapp;

import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.settings.more.settings.ServerListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import static com.zalrebex.wispapp.SettingsScreensTest.home;
import static com.zalrebex.wispapp.SettingsScreensTest.hosted;
import static com.zalrebex.wispapp.SettingsScreensTest.open;
import static org.junit.Assert.assertEquals;

/**
 * The drawer's server row (hidden in this build) opens the server list; the server picked there
 * is stored as the signalling host. A host name the test hosts file doesn't know is picked, so
 * the restarted engine reaches no address.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerListTest {
    private static final String NUMBER = "37499000531";
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void pickedServerIsStored() throws Exception {
        backend.account(NUMBER, "secret");
        HomeActivity home = home(NUMBER);

        AppCompatActivity servers = open(home.findViewById(R.id.server_layout));
        ServerListFragment list = hosted(servers, ServerListFragment.class);
        ListView rows = list.getView().findViewById(R.id.server_list);
        assertEquals(28, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("media1.example", WispEngine.getInstance().getConfigurationService()
                .getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null));
    }
}
