// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
// A renderable keeps its layer mask; geometry, material, bounds, culling and shadows are taken and
// not kept. Instances are numbered from 1; 0 means the entity has no renderable.
package com.google.android.filament;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenderableManager {
    public enum PrimitiveType { TRIANGLES }

    private final Map<Integer, Integer> instances = new HashMap<>();
    private final List<Integer> layerMasks = new ArrayList<>();

    RenderableManager() {}

    public int getInstance(int entity) {
        Integer instance = instances.get(entity);
        return instance == null ? 0 : instance;
    }

    /** Sets the layers picked by select to the bits in values (8 layers). */
    public void setLayerMask(int instance, int select, int values) {
        int mask = layerMasks.get(instance - 1);
        layerMasks.set(instance - 1, (mask & ~select) | (values & select));
    }

    void destroy(int entity) {
        instances.remove(entity);
    }

    private void add(int entity) {
        layerMasks.add(0x1);
        instances.put(entity, layerMasks.size());
    }

    public static class Builder {
        public Builder(int count) {}

        public Builder boundingBox(Box box) {
            return this;
        }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices) {
            return this;
        }

        public Builder material(int index, MaterialInstance material) {
            return this;
        }

        public Builder instances(int count) {
            return this;
        }

        public Builder culling(boolean enabled) {
            return this;
        }

        public Builder castShadows(boolean enabled) {
            return this;
        }

        public Builder receiveShadows(boolean enabled) {
            return this;
        }

        public void build(Engine engine, int entity) {
            engine.getRenderableManager().add(entity);
        }
    }
}
