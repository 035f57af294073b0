// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class MaterialInstance {
    public enum FloatElement {
        FLOAT4(4);

        final int size;

        FloatElement(int size) {
            this.size = size;
        }
    }

    private final Map<String, Object> parameters = new HashMap<>();

    MaterialInstance() {}

    public void setParameter(String name, float x) {
        parameters.put(name, x);
    }

    public void setParameter(String name, float x, float y) {
        parameters.put(name, new float[] {x, y});
    }

    public void setParameter(String name, float x, float y, float z, float w) {
        parameters.put(name, new float[] {x, y, z, w});
    }

    /** Keeps the texture; the sampler only says how it would be filtered. */
    public void setParameter(String name, Texture texture, TextureSampler sampler) {
        parameters.put(name, texture);
    }

    /** An array parameter: count elements of the given type, from element offset of v. */
    public void setParameter(String name, FloatElement type, float[] v, int offset, int count) {
        float[] values = new float[count * type.size];
        System.arraycopy(v, offset * type.size, values, 0, values.length);
        parameters.put(name, values);
    }

    /** The value last set: a Float, a float[] (vectors and arrays, copied) or a Texture; null when never set. */
    public Object getParameter(String name) {
        return parameters.get(name);
    }
}
