// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
// UiHelper follows a SurfaceView's holder: a surface created (or first changed) is handed on as the
// native window, each size as a resize, and its destruction as a detach. A holder without a
// Surface (getSurface() null, as under Robolectric) has nothing to hand on and is ignored.
package com.google.android.filament.android;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class UiHelper {
    public enum ContextErrorPolicy { DONT_CHECK }

    public interface RendererCallback {
        void onNativeWindowChanged(Surface surface);

        void onDetachedFromSurface();

        void onResized(int width, int height);
    }

    private final ContextErrorPolicy policy;
    private RendererCallback renderCallback;
    private SurfaceView view;
    private boolean attached;

    private final SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (holder.getSurface() == null) return;
            attached = true;
            if (renderCallback != null) renderCallback.onNativeWindowChanged(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (holder.getSurface() == null) return;
            if (!attached) surfaceCreated(holder);
            if (renderCallback != null) renderCallback.onResized(width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            detachSurface();
        }
    };

    public UiHelper(ContextErrorPolicy policy) {
        this.policy = policy;
    }

    public RendererCallback getRenderCallback() {
        return renderCallback;
    }

    public void setRenderCallback(RendererCallback callback) {
        renderCallback = callback;
    }

    public void attachTo(SurfaceView view) {
        this.view = view;
        view.getHolder().addCallback(holderCallback);
    }

    /** Stops following the view; an attached surface is detached first. */
    public void detach() {
        detachSurface();
        if (view != null) view.getHolder().removeCallback(holderCallback);
        view = null;
    }

    /** True while a surface is attached. */
    public boolean isReadyToRender() {
        return attached;
    }

    public long getSwapChainFlags() {
        return 0L;
    }

    private void detachSurface() {
        if (!attached) return;
        attached = false;
        if (renderCallback != null) renderCallback.onDetachedFromSurface();
    }
}
