/*
 * Shows a modal agreement dialog whose text turns the first and last 《…》 titles into blue links,
 * each opening PdfActivity with a different "toWhat" extra. The OK button reports onAgree to the
 * listener and dismisses the dialog. Cancel only reports onCancel, so closing is left to the
 * listener. The content is first set as plain text and then replaced by the linked version, so if
 * building the spans throws, the plain text stays.
 */
package com.example.androidpcamera.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.example.androidpcamera.PdfActivity;
import com.example.androidpcamera.R;
import com.example.baselib.base.BaseDialog;
import com.example.baselib.state.GlobalState;

public class AgreementDialog extends BaseDialog {

    public AgreementDialog(Context context, final OnResultListener listener) {
        super(context, R.layout.view_dialog_agreement);
        // Neither outside touches nor the back key close it; the dialog ends only through its
        // buttons or dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setSize(GlobalState.screenHeight * 9/10, GlobalState.screenWidth /2);
        TextView txtTitle = findViewById(R.id.tv_title);
        txtTitle.setText(context.getResources().getString(R.string.txt_agreement_title));
        TextView txtContent = findViewById(R.id.tv_content);
        txtContent.setText(context.getResources().getString(R.string.txt_agreement_content));
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAgree();
                dismiss();
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
            }
        });

        try {
            String contentStr = context.getResources().getString(R.string.txt_agreement_content);
            // Both link ranges come from the same string: A runs from the first 《 to the first 》,
            // B from the last 《 to the last 》, so with exactly two titles each gets its own range.
            final int startA = contentStr.indexOf("《");
            final int startB = contentStr.lastIndexOf("《");
            final int closeA = contentStr.indexOf("》");
            final int closeB = contentStr.lastIndexOf("》");


            ClickableSpan spanA = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(getContext(), PdfActivity.class);
                    // The first title opens PdfActivity with toWhat 0; the second link sends 1.
                    intent.putExtra("toWhat",0);
                    getContext().startActivity(intent);
                }
            };

            ClickableSpan spanB = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(getContext(), PdfActivity.class);
                    intent.putExtra("toWhat",1);
                    getContext().startActivity(intent);
                }
            };

            SpannableString spannableString = new SpannableString(contentStr);
            ForegroundColorSpan foreSpanA = new ForegroundColorSpan(Color.BLUE);
            // setSpan's end is exclusive, so adding one keeps the closing 》 blue and clickable; in
            // "see 《A》 and 《B》", startA is 4, closeA 6 and endA 7.
            int endA = closeA + 1;
            spannableString.setSpan(foreSpanA, startA, endA, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan foreSpanB = new ForegroundColorSpan(Color.BLUE);
            int endB = closeB + 1;
            spannableString.setSpan(foreSpanB, startB, endB, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(spanA, startA, endA, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(spanB, startB, endB, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView would not pass taps on to the
            // ClickableSpans.
            txtContent.setMovementMethod(LinkMovementMethod.getInstance());
            txtContent.setText(spannableString);
        } catch(Exception e) {
        }
    }

    @Override
    protected void initView(Context context) {}

    public interface OnResultListener {
        void onAgree();
        void onCancel();
    }
}
