// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
// Nothing runs on a GPU here, so every fence has already passed.
package com.google.android.filament;

public class Fence {
    public enum Mode { DONT_FLUSH }

    public enum FenceStatus { CONDITION_SATISFIED, TIMEOUT_EXPIRED }

    Fence() {}

    public FenceStatus wait(Mode mode, long timeoutNanos) {
        return FenceStatus.CONDITION_SATISFIED;
    }
}
