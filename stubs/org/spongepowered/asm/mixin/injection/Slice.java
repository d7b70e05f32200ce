// Stand-in for Mixin's @Slice, named by MixinExtras' @ModifyReturnValue.
package org.spongepowered.asm.mixin.injection;

public @interface Slice {
}
