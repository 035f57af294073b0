// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
// The index data is taken and not kept: nothing is drawn from it.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {
    IndexBuffer() {}

    public void setBuffer(Engine engine, Buffer buffer) {}

    public static class Builder {
        public enum IndexType { USHORT }

        public Builder indexCount(int count) {
            return this;
        }

        public Builder bufferType(IndexType type) {
            return this;
        }

        public IndexBuffer build(Engine engine) {
            return new IndexBuffer();
        }
    }
}
