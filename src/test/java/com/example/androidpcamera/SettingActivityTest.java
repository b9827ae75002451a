/*
 * Drives SettingActivity under Robolectric: each document entry must start PdfActivity with its
 * own toWhat value, and the back entry must finish the activity.
 */
package com.example.androidpcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void entriesOpenTheirDocumentsAndBackCloses() {
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        setting.findViewById(R.id.tv_agreement).performClick();
        // getNextStartedActivity takes the oldest unread started intent off the queue, so each
        // check sees only the intent its own click started.
        assertOpensDocument(0, shadowOf(setting).getNextStartedActivity());
        setting.findViewById(R.id.tv_private).performClick();
        assertOpensDocument(1, shadowOf(setting).getNextStartedActivity());

        setting.findViewById(R.id.tv_back).performClick();
        assertTrue(setting.isFinishing());
    }

    static void assertOpensDocument(int toWhat, Intent intent) {
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
        // A missing extra reads as -1, so an intent without toWhat cannot pass as document 0.
        assertEquals(toWhat, intent.getIntExtra("toWhat", -1));
    }
}
