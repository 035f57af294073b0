// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
package com.google.android.filament;

public class ColorGrading {
    private final ToneMapper toneMapper;
    private final boolean luminanceScaling;
    private final boolean gamutMapping;

    ColorGrading(Builder builder) {
        toneMapper = builder.toneMapper;
        luminanceScaling = builder.luminanceScaling;
        gamutMapping = builder.gamutMapping;
    }

    public static class Builder {
        private ToneMapper toneMapper;
        private boolean luminanceScaling;
        private boolean gamutMapping;

        public Builder toneMapper(ToneMapper toneMapper) {
            this.toneMapper = toneMapper;
            return this;
        }

        public Builder luminanceScaling(boolean enabled) {
            luminanceScaling = enabled;
            return this;
        }

        public Builder gamutMapping(boolean enabled) {
            gamutMapping = enabled;
            return this;
        }

        public ColorGrading build(Engine engine) {
            return new ColorGrading(this);
        }
    }
}
