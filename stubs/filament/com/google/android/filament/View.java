// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
package com.google.android.filament;

public class View {
    public enum AntiAliasing { FXAA }

    private Scene scene;
    private Camera camera;
    private ColorGrading colorGrading;
    private Viewport viewport = new Viewport(0, 0, 0, 0);
    private boolean postProcessingEnabled;
    private boolean shadowingEnabled;
    private AntiAliasing antiAliasing;
    private int visibleLayers = 0x1;
    private DynamicResolutionOptions dynamicResolutionOptions = new DynamicResolutionOptions();
    private DepthOfFieldOptions depthOfFieldOptions = new DepthOfFieldOptions();

    View() {}

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public ColorGrading getColorGrading() {
        return colorGrading;
    }

    public void setColorGrading(ColorGrading colorGrading) {
        this.colorGrading = colorGrading;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    public boolean isPostProcessingEnabled() {
        return postProcessingEnabled;
    }

    public void setPostProcessingEnabled(boolean enabled) {
        postProcessingEnabled = enabled;
    }

    public void setShadowingEnabled(boolean enabled) {
        shadowingEnabled = enabled;
    }

    public AntiAliasing getAntiAliasing() {
        return antiAliasing;
    }

    public void setAntiAliasing(AntiAliasing antiAliasing) {
        this.antiAliasing = antiAliasing;
    }

    /** Sets the layers picked by select to the bits in values (8 layers). */
    public void setVisibleLayers(int select, int values) {
        visibleLayers = (visibleLayers & ~select) | (values & select);
    }

    /** The layer bits last set. */
    public int getVisibleLayers() {
        return visibleLayers;
    }

    public DynamicResolutionOptions getDynamicResolutionOptions() {
        return dynamicResolutionOptions;
    }

    public void setDynamicResolutionOptions(DynamicResolutionOptions options) {
        dynamicResolutionOptions = options;
    }

    public DepthOfFieldOptions getDepthOfFieldOptions() {
        return depthOfFieldOptions;
    }

    public void setDepthOfFieldOptions(DepthOfFieldOptions options) {
        depthOfFieldOptions = options;
    }

    public static class DynamicResolutionOptions {
        public boolean enabled;
        public boolean homogeneousScaling;
        public float minScale = 1f;
        public float maxScale = 1f;
    }

    public static class DepthOfFieldOptions {
        public boolean enabled;
        public boolean nativeResolution;
        public float cocScale = 1f;
        public int foregroundRingCount;
        public int backgroundRingCount;
        public int fastGatherRingCount;
        public int maxForegroundCOC;
        public int maxBackgroundCOC;
    }
}
