// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
// A texture keeps the pixels of its level 0 (RGBA, one byte a channel); the other levels would
// only be mipmaps of it, and usage, sampler and format change nothing here.
package com.google.android.filament;

import java.nio.ByteBuffer;

public class Texture {
    public static final class Usage {
        public static final int SAMPLEABLE = 0x1;
        public static final int UPLOADABLE = 0x2;
        public static final int GEN_MIPMAPPABLE = 0x4;

        private Usage() {}
    }

    public enum Sampler { SAMPLER_2D }

    public enum InternalFormat { SRGB8_A8 }

    public enum Format { RGBA }

    public enum Type { UBYTE }

    private final int width;
    private final int height;
    private byte[] pixels;

    Texture(Builder builder) {
        width = builder.width;
        height = builder.height;
    }

    /** Fills the whole of the level. */
    public void setImage(Engine engine, int level, PixelBufferDescriptor buffer) {
        setImage(engine, level, 0, 0, width, height, buffer);
    }

    /** Fills a rectangle of the level; rows are taken from the buffer top to bottom, width * 4 bytes each. */
    public void setImage(Engine engine, int level, int xoffset, int yoffset, int width, int height, PixelBufferDescriptor buffer) {
        if (level != 0) return;
        if (pixels == null) pixels = new byte[this.width * this.height * 4];
        ByteBuffer source = buffer.storage.duplicate();
        for (int row = 0; row < height; row++) {
            source.get(pixels, ((yoffset + row) * this.width + xoffset) * 4, width * 4);
        }
    }

    public void generateMipmaps(Engine engine) {}

    /** Level 0's RGBA bytes, rows from the top; null until an image is set. */
    public byte[] getImage() {
        return pixels == null ? null : pixels.clone();
    }

    public static class Builder {
        private int width = 1;
        private int height = 1;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder levels(int levels) {
            return this;
        }

        public Builder usage(int usage) {
            return this;
        }

        public Builder sampler(Sampler sampler) {
            return this;
        }

        public Builder format(InternalFormat format) {
            return this;
        }

        public Texture build(Engine engine) {
            return new Texture(this);
        }
    }

    public static class PixelBufferDescriptor {
        final ByteBuffer storage;
        final Format format;
        final Type type;

        public PixelBufferDescriptor(ByteBuffer storage, Format format, Type type) {
            this.storage = storage;
            this.format = format;
            this.type = type;
        }
    }
}
