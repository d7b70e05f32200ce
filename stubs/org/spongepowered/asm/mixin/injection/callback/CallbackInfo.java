// Stand-in for Mixin's CallbackInfo, handed to @Inject handlers.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * Has no cancel or isCancelled, unlike Mixin's, so handlers cannot cancel.
 */
public class CallbackInfo {
}
