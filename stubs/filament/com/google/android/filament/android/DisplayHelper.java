// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
package com.google.android.filament.android;

import android.content.Context;
import android.view.Display;

import com.google.android.filament.Renderer;

public class DisplayHelper {
    private final Context context;
    private Renderer renderer;
    private Display display;

    public DisplayHelper(Context context) {
        this.context = context;
    }

    public void attach(Renderer renderer, Display display) {
        this.renderer = renderer;
        this.display = display;
    }

    public void detach() {
        renderer = null;
        display = null;
    }
}
