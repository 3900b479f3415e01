/*
 * Accessor interface that exposes a ParticleGroup's internal particles queue to any code that
 * casts a group to it.
 */
package com.tools.cullpro.mixin;

import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link ParticleGroup}'s {@code particles} queue.
 */
@Mixin(ParticleGroup.class)
public interface ParticleGroupAccess {
    /**
     * The string must match the target field's name.
     */
    @Accessor("particles")
    Queue<Particle> cullpro$getParticles();
}
