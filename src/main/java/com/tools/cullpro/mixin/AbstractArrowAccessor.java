/*
 * Mixin invoker that lets other code call an arrow's isInGround check by casting it to this
 * interface.
 */
package com.tools.cullpro.mixin;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link AbstractArrow}'s {@code isInGround()} method.
 */
@Mixin(AbstractArrow.class)
public interface AbstractArrowAccessor {
    /**
     * The string must name the target method.
     */
    @Invoker("isInGround")
    boolean cullpro$isInGround();
}
