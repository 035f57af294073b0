// Stand-in for Filament (the renderer), whose native library cannot load on a JVM.
// It draws nothing and keeps what it is given.
// The matrices are column-major 4x4 (element [column * 4 + row]), as OpenGL lays them out.
package com.google.android.filament;

public class Camera {
    public enum Fov { VERTICAL }

    private final int entity;
    private final double[] view = identity();
    private final double[] projection = identity();
    private float focusDistance;

    Camera(int entity) {
        this.entity = entity;
    }

    public int getEntity() {
        return entity;
    }

    /** Right-handed look-at with +Y up: the camera looks down its -Z axis at the center. */
    public void lookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ) {
        double[] f = normalize(centerX - eyeX, centerY - eyeY, centerZ - eyeZ);
        // side = forward x up, with up = (0, 1, 0)
        double[] s = normalize(-f[2], 0.0, f[0]);
        double[] u = {s[1] * f[2] - s[2] * f[1], s[2] * f[0] - s[0] * f[2], s[0] * f[1] - s[1] * f[0]};
        double[] eye = {eyeX, eyeY, eyeZ};
        for (int column = 0; column < 3; column++) {
            view[column * 4] = s[column];
            view[column * 4 + 1] = u[column];
            view[column * 4 + 2] = -f[column];
            view[column * 4 + 3] = 0.0;
        }
        view[12] = -dot(s, eye);
        view[13] = -dot(u, eye);
        view[14] = dot(f, eye);
        view[15] = 1.0;
    }

    /** Perspective projection; fovInDegrees is the vertical field of view. */
    public void setProjection(double fovInDegrees, double aspect, double near, double far, Fov direction) {
        double f = 1.0 / Math.tan(Math.toRadians(fovInDegrees) / 2.0);
        java.util.Arrays.fill(projection, 0.0);
        projection[0] = f / aspect;
        projection[5] = f;
        projection[10] = (far + near) / (near - far);
        projection[11] = -1.0;
        projection[14] = 2.0 * far * near / (near - far);
    }

    /** The world-to-camera matrix, written into out (a new array when out is null). */
    public double[] getViewMatrix(double[] out) {
        return copy(view, out);
    }

    /** The projection matrix, written into out (a new array when out is null). */
    public double[] getProjectionMatrix(double[] out) {
        return copy(projection, out);
    }

    public float getFocusDistance() {
        return focusDistance;
    }

    public void setFocusDistance(float distance) {
        focusDistance = distance;
    }

    private static double[] identity() {
        return new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    private static double[] copy(double[] matrix, double[] out) {
        // A short out array is replaced by a new one here; Filament throws instead.
        double[] result = out != null && out.length >= 16 ? out : new double[16];
        System.arraycopy(matrix, 0, result, 0, 16);
        return result;
    }

    private static double[] normalize(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / length, y / length, z / length};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
