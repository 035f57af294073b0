// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
package com.google.android.filament;

public class Renderer {
    private ClearOptions clearOptions = new ClearOptions();
    private long materialTimeEpoch;

    Renderer() {}

    public void setMaterialTimeEpoch(long epochNanos) {
        materialTimeEpoch = epochNanos;
    }

    public void setClearOptions(ClearOptions options) {
        clearOptions = options;
    }

    /** Always ready: a frame can begin on any swap chain. */
    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) {
        // Filament returns false when a frame should be skipped; that path never runs here.
        return true;
    }

    public void render(View view) {}

    public void endFrame() {}

    public static class ClearOptions {
        public boolean clear;
        public boolean discard;
        private final float[] clearColor = new float[4];

        /** Takes the colour as any numbers (the caller passes Float and Double values). */
        public void setClearColor(Number r, Number g, Number b, Number a) {
            clearColor[0] = r.floatValue();
            clearColor[1] = g.floatValue();
            clearColor[2] = b.floatValue();
            clearColor[3] = a.floatValue();
        }
    }
}
