package net.minecraft.client;

import de.maxhenkel.voicechat.Voicechat;
import imgui.moulberry92.ImGui;

/**
 * Stand-in for Minecraft: the game class with its static FPS counter. As the mod loader would, it
 * starts the stand-in mods, then runs a few short periods, counting the frames of each.
 */
public final class Minecraft {
    public static int fps;

    private Minecraft() {
    }

    public static void main(String[] args) throws Exception {
        ImGui.init();
        Voicechat.start();
        for (int period = 0; period < 3; period++) {
            int frames = 0;
            long end = System.nanoTime() + 1_000_000_000L;
            while (System.nanoTime() < end) {
                Thread.sleep(16);
                frames++;
            }
            fps = frames;
        }
    }
}
