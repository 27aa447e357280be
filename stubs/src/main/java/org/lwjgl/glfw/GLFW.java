package org.lwjgl.glfw;

/**
 * Stand-in for the Android launcher's LWJGL fork: only its call that shows or hides the Android
 * keyboard, which here says so on standard output.
 */
public final class GLFW {
    private GLFW() {
    }

    public static void setAndroidTextInputActive(boolean active) {
        System.out.println("[GLFW] Android keyboard " + (active ? "shown" : "hidden"));
    }
}
