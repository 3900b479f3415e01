/*
 * Adds an int cull stamp to every Entity, read and written by casting the entity to
 * EntityStampAccess.
 */
package com.tools.cullpro.mixin;

import com.tools.cullpro.EntityStampAccess;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Entity.class)
public abstract class EntityMixin implements EntityStampAccess {

    /**
     * Cull stamp stored on every {@link Entity}.
     */
    @Unique
    private int cullpro$cullStamp;

    @Override
    @Unique
    public int cullpro$getCullStamp() {
        // Holds zero until first set, as Java defaults int fields.
        return cullpro$cullStamp;
    }

    @Override
    @Unique
    public void cullpro$setCullStamp(int stamp) {
        this.cullpro$cullStamp = stamp;
    }
}
