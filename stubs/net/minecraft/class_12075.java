// Stand-in for Minecraft's CameraRenderState (intermediary class_12075): nothing of the camera is used here.
package net.minecraft;

public class class_12075 {
}
