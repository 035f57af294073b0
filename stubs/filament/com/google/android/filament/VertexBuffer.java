// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
// The vertex data is taken and not kept: nothing is drawn from it.
package com.google.android.filament;

import java.nio.Buffer;

public class VertexBuffer {
    public enum VertexAttribute { POSITION, CUSTOM0, UV0 }

    public enum AttributeType { FLOAT2, FLOAT3 }

    VertexBuffer() {}

    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {}

    public static class Builder {
        public Builder bufferCount(int count) {
            return this;
        }

        public Builder vertexCount(int count) {
            return this;
        }

        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType type, int byteOffset, int byteStride) {
            return this;
        }

        public VertexBuffer build(Engine engine) {
            return new VertexBuffer();
        }
    }
}
