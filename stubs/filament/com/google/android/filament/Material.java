// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
// The compiled material payload is taken and not read: nothing is shaded here.
package com.google.android.filament;

import java.nio.Buffer;

public class Material {
    Material() {}

    public MaterialInstance createInstance() {
        return new MaterialInstance();
    }

    public static class Builder {
        public Builder payload(Buffer buffer, int size) {
            return this;
        }

        /**
         * Any payload builds here; Filament rejects an invalid one.
         */
        public Material build(Engine engine) {
            return new Material();
        }
    }
}
