// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
package com.google.android.filament;

/**
 * Each create call returns a fresh stub object, and the engine keeps its backend and one
 * renderable manager. flush, flushAndWait and every destroy call except destroyEntity do nothing
 * here, whereas Filament submits or frees native work.
 */
public class Engine {
    public enum Backend { VULKAN }

    private final Backend backend;
    private final RenderableManager renderableManager = new RenderableManager();

    Engine(Backend backend) {
        this.backend = backend;
    }

    public Backend getBackend() {
        return backend;
    }

    public RenderableManager getRenderableManager() {
        return renderableManager;
    }

    public Renderer createRenderer() {
        return new Renderer();
    }

    public Scene createScene() {
        return new Scene();
    }

    public View createView() {
        return new View();
    }

    public Camera createCamera(int entity) {
        return new Camera(entity);
    }

    public SwapChain createSwapChain(Object surface, long flags) {
        return new SwapChain(surface, flags);
    }

    public Fence createFence() {
        return new Fence();
    }

    public void flush() {}

    public void flushAndWait() {}

    public void destroyEntity(int entity) {
        renderableManager.destroy(entity);
    }

    public void destroySwapChain(SwapChain swapChain) {}

    public void destroyFence(Fence fence) {}

    public void destroyMaterialInstance(MaterialInstance instance) {}

    public void destroyMaterial(Material material) {}

    public void destroyVertexBuffer(VertexBuffer buffer) {}

    public void destroyIndexBuffer(IndexBuffer buffer) {}

    public void destroyTexture(Texture texture) {}

    public void destroySkybox(Skybox skybox) {}

    public void destroyView(View view) {}

    public void destroyColorGrading(ColorGrading colorGrading) {}

    public void destroyScene(Scene scene) {}

    public void destroyCameraComponent(int entity) {}

    public void destroyRenderer(Renderer renderer) {}

    public void destroy() {}

    public static class Builder {
        private Backend backend;

        public Builder backend(Backend backend) {
            this.backend = backend;
            return this;
        }

        public Engine build() {
            return new Engine(backend);
        }
    }
}
