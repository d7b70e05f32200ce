// Stand-in for Minecraft's PlayerEntityRenderState (intermediary class_10055), with the EntityRenderState fields the mod reads.
package net.minecraft;

public class class_10055 {
    public int field_53528;
    // the scoreboard line under the name
    public class_2561 field_53525;
    public class_2561 field_53337;
    public class_243 field_53338;
    public boolean field_53334;
    public int field_61820;
    public double field_53332;
    public boolean field_62758;
}
