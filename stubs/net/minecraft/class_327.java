// Stand-in for Minecraft's TextRenderer (intermediary class_327): the stand-in draws text as plain strings.
package net.minecraft;

public class class_327 {
}
