// Stand-in for Minecraft's PlayerLikeEntity (intermediary class_11890), with the Entity members the mod calls.
package net.minecraft;

public abstract class class_11890 {
    private static int nextId;
    private final int id = nextId++;

    public int method_5628() {
        return this.id;
    }

    public abstract String method_5820();

    public abstract class_2561 method_5477();

    // no scoreboard team decorates the name here
    public class_2561 method_5476() {
        return method_5477();
    }
}
