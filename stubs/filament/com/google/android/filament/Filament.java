// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
package com.google.android.filament;

public final class Filament {
    private Filament() {}

    /**
     * Loads nothing, unlike Filament, which loads its native library.
     */
    public static void init() {}
}
