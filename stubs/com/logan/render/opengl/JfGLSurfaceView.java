/*
 * Stand-in for the OpenGL YUV renderer: a GLSurfaceView that keeps the latest frame and draws none.
 */
package com.logan.render.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class JfGLSurfaceView extends GLSurfaceView {

    private int width, height;
    private byte[] y, u, v;

    public JfGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void setYUVData(int width, int height, byte[] y, byte[] u, byte[] v) {
        this.width = width;
        this.height = height;
        this.y = y;
        this.u = u;
        this.v = v;
    }
}
