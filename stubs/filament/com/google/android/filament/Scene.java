// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
package com.google.android.filament;

import java.util.ArrayList;
import java.util.List;

public class Scene {
    private final List<Integer> entities = new ArrayList<>();
    private Skybox skybox;

    Scene() {}

    public void addEntity(int entity) {
        entities.add(entity);
    }

    public Skybox getSkybox() {
        return skybox;
    }

    public void setSkybox(Skybox skybox) {
        this.skybox = skybox;
    }
}
