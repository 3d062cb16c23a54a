/*
 * Keeps an item entity fixed in mid-air and makes it shed tinted particles on the client, using a
 * pair of colours held both as synced entity data and as plain fields. The create factory places
 * it at a block centre, and setColor writes both copies; saving writes the plain fields and
 * loading feeds them back through setColor so clients get them again. Each tick clears its
 * velocity, and the move override does nothing. A touch that ends its life plays a sound at the
 * player.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.FloatingAltarItemParticle;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkHooks;

public class FloatingGodAltarItemEntity extends ItemEntity {
    /**
     * Synced keys registered for this class; playEffects reads them on the client, where the plain
     * fields below stay at their defaults.
     */
    private static final EntityDataAccessor<Integer> COLOR1 = SynchedEntityData.m_135353_(FloatingGodAltarItemEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COLOR2 = SynchedEntityData.m_135353_(FloatingGodAltarItemEntity.class, EntityDataSerializers.f_135028_);

    private int color1 = 0xFF_FF_FF;
    private int color2 = 0xFF_FF_FF;

    public FloatingGodAltarItemEntity(EntityType<? extends ItemEntity> type, Level world) {
        super(type, world);

    }

    public FloatingGodAltarItemEntity(Level worldIn, double x, double y, double z) {
        this(ModEntities.FLOATING_ALTAR_ITEM, worldIn);
        this.m_6034_(x, y, z);
        this.m_146922_(this.f_19796_.nextFloat() * 360.0F);
        // Gives a random heading and a starting velocity with x and z in [-0.1, 0.1) and y of 0.2.
        this.m_20334_(f_19796_.nextDouble() * 0.2 - 0.1, 0.2, f_19796_.nextDouble() * 0.2 - 0.1);
    }

    public FloatingGodAltarItemEntity(Level worldIn, double x, double y, double z, ItemStack stack) {
        this(worldIn, x, y, z);
        this.m_32045_(stack);
        // Pushes the age limit to the largest int, so it is never reached in practice.
        this.lifespan = Integer.MAX_VALUE;
    }

    public static FloatingGodAltarItemEntity create(Level world, BlockPos pos, ItemStack stack) {
        // Offsets by 0.5 on each axis to centre it in the block, e.g. pos (3, 64, -2) gives (3.5,
        // 64.5, -1.5).
        return new FloatingGodAltarItemEntity(world, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
    }

    @Override
    protected void m_8097_() {
        // Both keys must be defined here, with white as the default, before setColor or
        // playEffects can use them.
        super.m_8097_();
        this.m_20088_().m_135372_(COLOR1, 0xFF_FF_FF);
        this.m_20088_().m_135372_(COLOR2, 0xFF_FF_FF);
    }

    public FloatingGodAltarItemEntity setColor(int color) {
        this.setColor(color, color);
        this.color1 = color; this.color2 = color;
        return this;
    }

    @Override
    public boolean m_20223_(CompoundTag pCompound) {
        // The plain fields are written, not the synced values. They stay white until a setColor
        // call has run on this instance.
        pCompound.m_128405_("color1", color1); pCompound.m_128405_("color2", color2);
        return super.m_20223_(pCompound);
    }

    @Override
    public void m_20258_(CompoundTag pCompound) {
        // Going through setColor rather than assigning the fields puts the loaded colours back
        // into the synced data.
        setColor(pCompound.m_128451_("color1"), pCompound.m_128451_("color2"));
        super.m_20258_(pCompound);
    }

    public FloatingGodAltarItemEntity setColor(int color1, int color2) {
        this.f_19804_.m_135381_(COLOR1, color1);
        this.f_19804_.m_135381_(COLOR2, color2);
        this.color1 = color1; this.color2 = color2;
        return this;
    }

    @Override
    public void m_8119_() {
        // Velocity is cleared before the parent tick runs, so that tick has no motion to carry
        // forward.
        m_20256_(Vec3.f_82478_);
        super.m_8119_();

        // Particles spawn only on the client side and only while the entity is still alive.
        if (m_6084_() && this.f_19853_.m_5776_()) {
            this.playEffects();
        }
    }

    // The item stays in place and is never moved
    @Override
    public void m_6478_(MoverType type, Vec3 velocity) {
    }

    @Override
    public AABB m_6921_() {
        // The box returned here is the parent box grown by 3 blocks on every side.
        return super.m_6921_().m_82400_(3D);
    }

    @OnlyIn(Dist.CLIENT)
    private void playEffects() {
        ParticleEngine mgr = Minecraft.m_91087_().f_91061_;
        int color1 = this.m_20088_().m_135370_(COLOR1);
        int color2 = this.m_20088_().m_135370_(COLOR2);
        // The particle sits 0.25 above the entity, and the tick count is passed modulo 360, so at
        // tick 725 the value passed is 5.
        Particle particle = mgr.m_107370_((ParticleOptions) ModParticles.FLOATING_ALTAR_ITEM.get(),
                this.m_20182_().m_7096_(), this.m_20182_().m_7098_() + 0.25, this.m_20182_().m_7094_(),
                0.25, this.f_19797_ % 360, 0);
        // Only a particle of the expected type is linked back to this entity and tinted.
        if (particle instanceof FloatingAltarItemParticle floatingAltarItemParticle) {
            floatingAltarItemParticle.setEntity(this);
            // A random blend factor gives each particle its own shade between the two colours.
            int col = ColorUtil.blendColors(color1, color2, this.f_19796_.nextFloat());
            // Splits the RGB int into channels, e.g. 0x336699 gives r 0.2, g 0.4, b 0.6.
            float b = (float) (col & 255) / 255.0F;
            float g = (float) (col >> 8 & 255) / 255.0F;
            float r = (float) (col >> 16 & 255) / 255.0F;
            particle.m_107253_(r, g, b);
        }
    }

    @Override
    public void m_6123_(Player player) {

        // Liveness is compared before and after the parent handles the touch, so the sound plays
        // only when this touch ended it.
        boolean wasAlive = m_6084_();
        super.m_6123_(player);

        if(wasAlive && !m_6084_()) {
            player.m_20193_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12210_, SoundSource.PLAYERS, 0.6F, 1.0F);
        }
    }

    @Override
    public boolean m_20068_() {
        // Gravity is always reported as off.
        return true;
    }

    @Override
    public Packet<?> m_5654_() {
        // Spawning goes through the Forge hook so clients can create this custom entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
