package com.tools.cullpro.mixin;

import com.tools.cullpro.CullProConfig;
import com.tools.cullpro.ParticleLimiter;

import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link ParticleEngine} so {@link ParticleLimiter} can track and
 * limit client-side particles.
 */
@Mixin(ParticleEngine.class)
public abstract class ParticleEngineMixin {

    /** The engine's particle groups, keyed by render type. */
    @Shadow private Map<ParticleRenderType, ParticleGroup<?>> particles;

    /**
     * Runs {@link ParticleLimiter#beforeAdd} ahead of {@code add(...)} when
     * limiting is enabled, unless the particle's own limit group is already full.
     */
    @Inject(method = "add", at = @At("HEAD"))
    private void cullpro$limitParticles(Particle particle, CallbackInfo ci) {
        CullProConfig cfg = CullProConfig.get();
        if (!cfg.enabled) {
            return;
        }
        // A cap below 1 turns limiting off rather than rejecting every particle.
        if (cfg.maxParticles < 1) {
            return;
        }
        // Skip the limiter when the particle's limit group has no space left
        Optional<ParticleLimit> particleLimit = particle.getParticleLimit();
        // The engine does not add a particle whose limit group is full, so the limiter is not told
        // about it.
        if (particleLimit.isPresent() && !((ParticleEngineAccess) this)
                .cullpro$hasSpaceInParticleLimit(particleLimit.get())) {
            return;
        }
        // Called at HEAD, so the limiter acts before the engine queues the new particle.
        ParticleLimiter.beforeAdd(particle);
    }

    /** Before extraction, let the limiter drop dead particles from its tracking. */
    @Inject(method = "extract", at = @At("HEAD"))
    private void cullpro$dropDeadParticles(ParticlesRenderState out, Frustum frustum, Camera camera,
                                           float partialTick, CallbackInfo ci) {
        // Prunes before the render state is built, reading the engine's live group map directly.
        ParticleLimiter.pruneDead(particles);
    }

    /** Wipe tracked state when all particles are cleared. */
    @Inject(method = "clearParticles", at = @At("HEAD"))
    private void cullpro$forgetParticles(CallbackInfo ci) {
        // Tracked state is cleared alongside the engine's groups so the two stay in step.
        ParticleLimiter.clear();
    }

    /** Wipe tracked state on level change. */
    @Inject(method = "setLevel", at = @At("HEAD"))
    private void cullpro$resetOnLevelChange(ClientLevel level, CallbackInfo ci) {
        ParticleLimiter.clear();
    }
}
