/*
 * Connects the level extractor to EntityRenderLimiter at three points. Each entity extraction pass
 * first opens a limiter frame with the current camera position. Per-entity visibility checks then
 * ask the limiter whether that entity should be hidden. Changing the level resets the limiter so
 * tracked state does not carry over between worlds.
 */
package com.tools.cullpro.mixin;

import com.tools.cullpro.EntityRenderLimiter;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks entity extraction for the render limiter.
 *
 * <ul>
 *   <li>{@code extractVisibleEntities} – opens a render-limiter frame.</li>
 *   <li>{@code setLevel} – resets the limiter on world change.</li>
 *   <li>{@code isEntityVisible} – hides entities the limiter rejects.</li>
 *</ul>
 */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixin {

    //  Render-limiter frame lifecycle
    @Inject(method = "extractVisibleEntities", at = @At("HEAD"))
    private void cullpro$beginEntityPass(Camera camera,
                                         Frustum frustum,
                                         DeltaTracker deltaTracker,
                                         LevelRenderState levelRenderState,
                                         CallbackInfo ci) {
        // Runs at the head of the pass, so the frame and camera position are set before the pass's
        // own work begins.
        EntityRenderLimiter.beginFrame(camera.position());
    }

    @Inject(method = "setLevel", at = @At("HEAD"))
    private void cullpro$resetOnLevelChange(ClientLevel level, CallbackInfo ci) {
        // Runs before the extractor switches level, so nothing tracked for the previous world
        // survives the change.
        EntityRenderLimiter.reset();
    }

    //  Entity visibility gate
    @Inject(
            method   = "isEntityVisible",
            at       = @At("HEAD"),
            cancellable = true
    )
    private void cullpro$hideExcessEntities(Entity entity,
                                            Frustum frustum,
                                            double x, double y, double z,
                                            float partialTick,
                                            long gameTime,
                                            CallbackInfoReturnable<Boolean> cir) {
        // When the limiter hides the entity, setting the return value cancels isEntityVisible, so
        // the original check never runs and the entity counts as not visible; otherwise the
        // original method decides as usual.
        if (EntityRenderLimiter.shouldHide(entity)) {
            cir.setReturnValue(false);
        }
    }
}
