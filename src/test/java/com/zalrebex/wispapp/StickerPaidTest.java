/*
 * Opens the paid package Stars from the store, checks that only the buy button is offered, goes
 * through the buy dialog on an account whose balance doesn't cover the price, and expects a
 * refusal dialog. Afterwards the download button must still be hidden and the sticker manager must
 * still hold no package under 2023.
 */
package com.zalrebex.wispapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zalrebex.wispapp.screens.stikers.StickersTabActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import backend.BackendServer;

import static com.zalrebex.wispapp.GallerySendTest.runTransfers;
import static com.zalrebex.wispapp.RegistrationScreensTest.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * A paid package in the store offers only the buy button; buying it with a balance that doesn't
 * pay for it is refused with the not-enough-credit message, and the package stays locked.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StickerPaidTest {
    @Rule
    public final BackendServer backend = new BackendServer();

    @Test
    public void unpaidPackageStaysLocked() throws Exception {
        backend.account("37499000531", "secret");
        StickersTabActivity store = StickerMarketTest.store("37499000531");
        Activity pack = StickerDownloadTest.openPackage(store, "Stars");
        // Price and names are read from the shown texts, and the buy button has to be up before
        // the test goes on.
        until(() -> runTransfers() && StartApp.visibleTexts(pack).containsAll(Arrays.asList("Stars", "Gold stars", "0.99"))
                && pack.findViewById(R.id.buy_stickers_button).isShown());
        assertFalse(pack.findViewById(R.id.download_stickers_button).isShown());

        StartApp.tap(pack.findViewById(R.id.buy_stickers_button));
        // The main looper is run so the dialog that the tap opens is shown before it is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        // The test goes on through the dialog's negative button, and after it a second dialog is
        // expected.
        StartApp.tap(buy.getButton(DialogInterface.BUTTON_NEGATIVE));
        String refused = pack.getString(R.string.not_enought_credit_for_buy_sticker);
        // The refusal has to be a dialog other than the buy dialog; its message text is compared
        // with the not-enough-credit string.
        until(() -> ShadowDialog.getLatestDialog() != buy && ShadowDialog.getLatestDialog().isShowing()
                && refused.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertFalse(pack.findViewById(R.id.download_stickers_button).isShown());
        // The engine's sticker manager still returns null for 2023, so the refused purchase added
        // no package.
        assertNull(WispEngine.getInstance().getStickerManager().getStickerPackage(2023));
    }
}
