package com.tools.cullpro.mixin;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleLimit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link ParticleEngine}'s particle-limit check
 * so other CullPro mixins can reuse it.
 */
@Mixin(ParticleEngine.class)
public interface ParticleEngineAccess {
    /**
     * Lets the add hook ask the engine whether a limit group has room before the vanilla add runs.
     */
    @Invoker("hasSpaceInParticleLimit")
    boolean cullpro$hasSpaceInParticleLimit(ParticleLimit particleLimit);
}
