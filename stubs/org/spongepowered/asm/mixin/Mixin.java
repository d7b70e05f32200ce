// Stand-in for Mixin's @Mixin, kept at run time so the stand-in game can find the target class.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mixin {
    /**
     * Required here; Mixin's value defaults to empty.
     */
    Class<?>[] value();

    int priority() default 1000;
}
