// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
// Entities are plain increasing numbers; 0 is never handed out.
package com.google.android.filament;

public class EntityManager {
    private static final EntityManager INSTANCE = new EntityManager();
    private int last;

    private EntityManager() {}

    public static EntityManager get() {
        return INSTANCE;
    }

    public synchronized int create() {
        return ++last;
    }

    /**
     * Frees nothing here, unlike Filament.
     */
    public void destroy(int entity) {}
}
