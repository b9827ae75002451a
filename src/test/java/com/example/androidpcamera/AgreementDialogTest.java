/*
 * Robolectric tests of an AgreementDialog shown over a SettingActivity. They check that its text
 * carries two links that open the agreement and the privacy document in that order. They also
 * check how the OK and cancel controls report to the listener and whether each one closes the
 * dialog.
 */
package com.example.androidpcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.example.androidpcamera.dialogs.AgreementDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgreementDialogTest {

    private SettingActivity activity;
    private AgreementDialog dialog;
    /**
     * Records callback names in order, so a test can check both which callbacks ran and their
     * sequence.
     */
    private final StringBuilder told = new StringBuilder();

    @Before
    public void showDialog() {
        activity = Robolectric.setupActivity(SettingActivity.class);
        dialog = new AgreementDialog(activity, new AgreementDialog.OnResultListener() {
            @Override
            public void onAgree() {
                told.append("agree");
            }

            @Override
            public void onCancel() {
                told.append("cancel");
            }
        });
        dialog.show();
    }

    @Test
    public void titlesLinkToTheirDocuments() {
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // Exactly two clickable spans are expected, and the span at index i must cover the i-th
        // title and open toWhat i.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (int toWhat = 0; toWhat < 2; toWhat++) {
            String title = text.subSequence(text.getSpanStart(links[toWhat]), text.getSpanEnd(links[toWhat])).toString();
            assertEquals(toWhat == 0 ? "《用户协议》" : "《隐私政策》", title);
            // Clicking the span records an activity start on the host, which assertOpensDocument
            // then inspects.
            links[toWhat].onClick(content);
            SettingActivityTest.assertOpensDocument(toWhat, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void okAgreesAndClosesWhileCancelOnlyTells() {
        // Cancel only calls the listener, and the dialog stays showing.
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertEquals("cancel", told.toString());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.tv_ok).performClick();
        // "cancelagree" shows that onAgree ran once after the earlier onCancel, and that OK
        // dismissed the dialog.
        assertEquals("cancelagree", told.toString());
        assertFalse(dialog.isShowing());
    }
}
