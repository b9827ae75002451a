/*
 * Renders one bundled PDF asset page by page into bitmaps and adds each page as an ImageView to
 * the pages container, with a back control that finishes the screen. The "toWhat" extra chooses
 * the document, and all loading and rendering happens synchronously in onCreate.
 */
package com.example.androidpcamera;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.baselib.base.BaseActivity;
import com.example.baselib.utils.DDLog;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

/**
 * 显示用户协议（toWhat 0）或隐私政策（toWhat 1）
 */
public class PdfActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Any value other than 1, including a missing extra that defaults to 0, selects
        // agreement.pdf.
        String name = getIntent().getIntExtra("toWhat", 0) == 1 ? "privacy.pdf" : "agreement.pdf";
        LinearLayout pages = findViewById(R.id.ll_pages);
        try {
            // PdfBox-Android needs its resource loader initialised with a context before a
            // document is loaded.
            PDFBoxResourceLoader.init(getApplicationContext());
            PDDocument document = PDDocument.load(getAssets().open(name));
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                ImageView page = new ImageView(this);
                // Keeps the rendered page's aspect ratio when the view is sized.
                page.setAdjustViewBounds(true);
                page.setImageBitmap(renderer.renderImage(i));
                pages.addView(page);
            }
            document.close();
        } catch (Exception e) {
            // On any failure the error is logged, and the screen keeps whatever pages were already
            // added.
            DDLog.e("打开文档失败:" + e.getMessage());
        }
    }
}
