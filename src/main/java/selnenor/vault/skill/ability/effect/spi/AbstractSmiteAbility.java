/*
 * Holds the bolt entity and its renderer that smite abilities share, while the ability class only
 * passes its costs on to ToggleManaAbility. A bolt's colour lives in synced entity data, is saved
 * to and loaded from the entity's tag, and the bolt removes itself once it has lived LIFETIME
 * ticks.
 */
package selnenor.vault.skill.ability.effect.spi;

import selnenor.vault.skill.ability.effect.spi.core.ToggleManaAbility;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * Base of the smite abilities: switched on, they strike nearby foes with coloured bolts from
 * above while the mana lasts. The bolt entity is shared by everything that smites.
 */
public abstract class AbstractSmiteAbility extends ToggleManaAbility {

    /**
     * The mana cost is a rate per second handed to the toggle base, not a one-off cost.
     */
    public AbstractSmiteAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCostPerSecond) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCostPerSecond);
    }

    protected AbstractSmiteAbility() {
    }

    /**
     * A smite bolt: seen for {@link #LIFETIME} ticks in its colour, then gone.
     */
    public static class SmiteBolt extends Entity {
        /**
         * Compared with f_19797_ in m_8119_; 8 ticks is under half a second at the game's usual 20
         * ticks per second.
         */
        public static final int LIFETIME = 8;
        /**
         * Every read and write of the colour goes through this key, whose default is set in
         * m_8097_.
         */
        private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.m_135353_(SmiteBolt.class, EntityDataSerializers.f_135028_);

        public SmiteBolt(EntityType<? extends SmiteBolt> type, Level level) {
            super(type, level);
            this.f_19794_ = true;
        }

        public int getColor() {
            return this.f_19804_.m_135370_(COLOR);
        }

        public void setColor(int color) {
            this.f_19804_.m_135381_(COLOR, color);
        }

        @Override
        protected void m_8097_() {
            // White stays the colour until setColor is called.
            this.f_19804_.m_135372_(COLOR, 0xFFFFFF);
        }

        @Override
        public void m_8119_() {
            super.m_8119_();

            // The bolt discards itself only where the level's f_46443_ is false, and only once
            // f_19797_ has reached LIFETIME.
            if (!this.f_19853_.f_46443_ && this.f_19797_ >= LIFETIME) {
                this.m_146870_();
            }
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            // A tag without Color keeps the current colour, white by default.
            if (tag.m_128441_("Color")) {
                this.setColor(tag.m_128451_("Color"));
            }
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            tag.m_128405_("Color", this.getColor());
        }

        @Override
        public Packet<?> m_5654_() {
            // Forge's spawning packet lets the client create this custom entity type.
            return NetworkHooks.getEntitySpawningPacket(this);
        }
    }

    /**
     * The bolt has no model; it is seen through its light and particles.
     */
    public static class SmiteBoltRenderer extends EntityRenderer<SmiteBolt> {
        public SmiteBoltRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation m_5478_(SmiteBolt entity) {
            // The renderer must name a texture even though it draws no model with it.
            return InventoryMenu.f_39692_;
        }
    }
}
