// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
package com.google.android.filament;

public class Skybox {
    private final float[] color = new float[4];
    private int layerMask = 0x1;

    Skybox(float[] color) {
        System.arraycopy(color, 0, this.color, 0, 4);
    }

    public void setColor(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    /** The colour last given (r, g, b, a). */
    public float[] getColor() {
        return color.clone();
    }

    public void setLayerMask(int select, int values) {
        layerMask = (layerMask & ~select) | (values & select);
    }

    public int getLayerMask() {
        return layerMask;
    }

    public static class Builder {
        private final float[] color = new float[4];

        public Builder color(float r, float g, float b, float a) {
            color[0] = r;
            color[1] = g;
            color[2] = b;
            color[3] = a;
            return this;
        }

        public Skybox build(Engine engine) {
            return new Skybox(color);
        }
    }
}
