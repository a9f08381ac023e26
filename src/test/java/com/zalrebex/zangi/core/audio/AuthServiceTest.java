package com.zalrebex.zangi.core.audio;

import android.os.Looper;

import com.zalrebex.wispapp.StartApp;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.core.callback.ServiceResultCallback;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up through the message sender, called as the register screens call it, against the
 * backend stand-in at its real address.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AuthServiceTest {
    private static final String USER_ID = "37499000001";

    @Rule
    public final BackendServer backend = new BackendServer();
    private AuthService sender;

    @Before
    public void setUp() throws Exception {
        StartApp.installNativeLibrary();
        RuntimeEnvironment.getApplication();
        sender = WispEngine.getInstance().getAuthService();
    }

    @Test
    public void newNumberRegistersWithSmsPin() throws Exception {
        assertEquals("NONE", call(cb -> sender.checkNumber("99000001", "374", cb)).getBody());
        String password = sender.generatePassword();
        assertTrue(((LoginResultItem) call(cb -> sender.registerUser(USER_ID, password, cb)).getBody()).isDummy());
        assertTrue(call(cb -> sender.requestVerification(USER_ID, "en", false, cb)).isOk());

        String pin = backend.pin(USER_ID);
        assertTrue(call(cb -> sender.verify(USER_ID, pin, false, cb)).isOk());
        assertTrue(call(cb -> sender.verify(USER_ID, password, pin, false, cb)).isOk());

        assertFalse(((LoginResultItem) call(cb -> sender.registerUser(USER_ID, password, cb)).getBody()).isDummy());
        assertEquals("EXISTS", call(cb -> sender.checkNumber("99000001", "374", cb)).getBody());
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        String password = sender.generatePassword();
        call(cb -> sender.registerUser(USER_ID, password, cb));
        call(cb -> sender.requestVerification(USER_ID, "en", false, cb));
        String pin = backend.pin(USER_ID);
        String wrong = pin.substring(0, 3) + (pin.charAt(3) == '0' ? '1' : '0');

        ServiceResult<?> result = call(cb -> sender.verify(USER_ID, wrong, false, cb));
        assertFalse(result.isOk());
        assertEquals("Pin code is not valid", result.getMessage());
        assertFalse(call(cb -> sender.verify(USER_ID, password, wrong, false, cb)).isOk());
        assertTrue(((LoginResultItem) call(cb -> sender.registerUser(USER_ID, password, cb)).getBody()).isDummy());
    }

    /** Runs one request and the main looper until its callback has the result. */
    private static ServiceResult<?> call(Consumer<ServiceResultCallback> request) throws InterruptedException {
        AtomicReference<ServiceResult<?>> result = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        request.accept(new ServiceResultCallback() {
            @Override
            public Object onResult(ServiceResult<?> serviceResult) {
                result.set(serviceResult);
                done.set(true);
                return null;
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no reply from the server", result.get());
        return result.get();
    }
}
