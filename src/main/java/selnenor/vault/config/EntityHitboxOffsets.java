/*
 * Maps entity registry ids to x, y and z float hitbox offsets, and by default shifts DEATHCAP by
 * 0.4 on y alone. getOffset wraps the lookup in an Optional, and empty() supplies a zero offset
 * that callers can fall back on.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.init.ModEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class EntityHitboxOffsets extends Config {
    @Expose
    private Map<ResourceLocation, EntityHitboxOffset> offsets;

    @Override
    public String getName() {
        return "entity_hitbox_offsets";
    }

    @Override
    protected void reset() {
        // A mutable HashMap, so entries can still be added after reset.
        this.offsets = new HashMap<>();
        this.offsets.put(
                ModEntities.DEATHCAP.getRegistryName(),
                new EntityHitboxOffset(0.0f, 0.4f, 0.0f)
        );
    }

    public Map<ResourceLocation, EntityHitboxOffset> getOffsets() {
        return offsets;
    }

    /**
     * ofNullable makes an absent id and an id mapped to null both come back empty.
     */
    public Optional<EntityHitboxOffset> getOffset(ResourceLocation entityId) {
        return Optional.ofNullable(this.offsets.get(entityId));
    }

    public static class EntityHitboxOffset {
        @Expose
        private float x;
        @Expose
        private float y;
        @Expose
        private float z;

        public EntityHitboxOffset(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public static EntityHitboxOffset empty() {
            return new EntityHitboxOffset(0.0F, 0.0F, 0.0F);
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getZ() {
            return z;
        }
    }
}
