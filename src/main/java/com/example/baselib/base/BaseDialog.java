/*
 * Dialog base that inflates the given layout in its constructor and then calls the subclass's
 * initView with the context, so subclasses look up their views there. setSize changes the window's
 * layout parameters afterwards.
 */
package com.example.baselib.base;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context, int layoutId) {
        super(context);
        setContentView(layoutId);
        initView(context);
    }

    protected abstract void initView(Context context);

    /**
     * 设置窗口大小，高度在前
     */
    public void setSize(int height, int width) {
        Window window = getWindow();
        // Changed parameters take effect only once they are written back with setAttributes.
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = height;
        params.width = width;
        window.setAttributes(params);
    }
}
