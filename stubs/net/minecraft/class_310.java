// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the current screen, player, world and options,
// and a task queue that each tick runs before the screen's tick and Fabric's end-of-tick event.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    // the scaled size of a 1920x1080 window at GUI scale 3
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    private static class_310 instance;

    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_642 serverEntry;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        // A null screen stays null here; Minecraft opens the title screen when no world is loaded.
        if (screen != null) {
            screen.method_25423(this, WIDTH, HEIGHT);
        }
    }

    public class_642 method_1558() {
        return this.serverEntry;
    }

    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    public void method_1574() {
        for (Runnable task; (task = this.tasks.poll()) != null; ) {
            task.run();
        }
        if (this.field_1755 != null) {
            this.field_1755.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
