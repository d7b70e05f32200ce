// Stand-in for Minecraft's OrderedRenderCommandQueue (intermediary class_11659): the label submit call.
package net.minecraft;

public interface class_11659 {
    void method_73482(class_4587 matrices, class_243 pos, int y, class_2561 label, boolean notSneaking, int light,
            double squaredDistance, class_12075 cameraState);
}
