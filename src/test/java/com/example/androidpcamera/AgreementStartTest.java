/*
 * Checks the first start of MainActivity with no stored agreement: the AgreementDialog appears,
 * cancelling finishes the activity, and agreeing stores the flag.
 */
package com.example.androidpcamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.example.androidpcamera.dialogs.AgreementDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgreementStartTest {

    /** Later starts are Phone.startMain's: an agreed user sees no agreement. */
    @Test
    public void firstStartAsksForTheAgreement() {
        // Robolectric gives each test fresh preferences, so "agreed" is unset and onCreate shows
        // the dialog.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.tv_cancel).performClick();
        // Cancel leads to ActivityHelper.exitApp, which finishes main because BaseActivity
        // registered it; the dialog itself is not dismissed.
        assertTrue(main.isFinishing());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
        // The value written by apply in onAgree can be read at once through the preferences.
        assertTrue(main.getSharedPreferences("pcamera", Context.MODE_PRIVATE).getBoolean("agreed", false));
    }
}
