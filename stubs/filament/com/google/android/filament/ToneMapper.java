// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
package com.google.android.filament;

public class ToneMapper {
    ToneMapper() {}

    public static class Linear extends ToneMapper {
        public Linear() {}
    }
}
