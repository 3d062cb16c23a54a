// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.item.ItemEntity (only what the mod uses).
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private int health = 5;
    @Nullable
    private UUID thrower;
    @Nullable
    private UUID owner;
    public int lifespan = 6000;
    public final float f_31983_ = (float) (Math.random() * Math.PI * 2.0D);

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.m_146922_(this.f_19796_.nextFloat() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        this.m_6034_(x, y, z);
        this.m_20334_(this.f_19796_.nextDouble() * 0.2D - 0.1D, 0.2D, this.f_19796_.nextDouble() * 0.2D - 0.1D);
        this.m_32045_(stack);
        this.lifespan = stack.m_41619_() ? 6000 : stack.getEntityLifespan(level);
    }

    /**
     * Leaves the lifespan at 6000 instead of asking the stack, as the game's constructors do.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        this.m_6034_(x, y, z);
        this.m_20334_(dx, dy, dz);
        this.m_32045_(stack);
    }

    @Override
    protected void m_8097_() {
    }

    /**
     * Never merges with nearby item stacks or floats in water, both of which the game's tick does.
     */
    @Override
    public void m_8119_() {
        if (this.m_32055_().m_41619_()) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        if (this.pickupDelay > 0 && this.pickupDelay != 32767) {
            --this.pickupDelay;
        }
        // As the game, the item falls, moves by its motion and slows (more on the ground).
        if (!this.m_20068_()) {
            this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        }
        this.m_6478_(net.minecraft.world.entity.MoverType.SELF, this.m_20184_());
        // Uses a fixed 0.6 ground slipperiness, where the game reads the friction of the block
        // below.
        double friction = this.f_19861_ ? 0.6D * 0.98D : 0.98D;
        this.m_20256_(this.m_20184_().m_82542_(friction, 0.98D, friction));
        if (this.age != -32768) {
            ++this.age;
        }
        // Discards at lifespan without Forge's expire event, which in the game can extend the
        // lifespan instead.
        if (this.f_19853_ != null && !this.f_19853_.f_46443_ && this.age >= this.lifespan) {
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Lacks the game's item-specific immunities, such as for fire-resistant items, and its
        // early return on the client.
        if (this.m_6673_(source)) {
            return false;
        }
        this.health = (int) (this.health - amount);
        if (this.health <= 0) {
            this.m_146870_();
        }
        return true;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128376_("Health", (short) this.health);
        tag.m_128376_("Age", (short) this.age);
        tag.m_128376_("PickupDelay", (short) this.pickupDelay);
        tag.m_128405_("Lifespan", this.lifespan);
        if (this.thrower != null) {
            tag.m_128362_("Thrower", this.thrower);
        }
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        if (!this.m_32055_().m_41619_()) {
            tag.m_128365_("Item", this.m_32055_().m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        this.health = tag.m_128448_("Health");
        this.age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) {
            this.pickupDelay = tag.m_128448_("PickupDelay");
        }
        if (tag.m_128441_("Lifespan")) {
            this.lifespan = tag.m_128451_("Lifespan");
        }
        if (tag.m_128403_("Owner")) {
            this.owner = tag.m_128342_("Owner");
        }
        if (tag.m_128403_("Thrower")) {
            this.thrower = tag.m_128342_("Thrower");
        }
        this.m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (this.m_32055_().m_41619_()) {
            this.m_146870_();
        }
    }

    @Override
    public void m_6123_(Player player) {
        if (this.f_19853_ == null || this.f_19853_.f_46443_ || this.pickupDelay > 0) {
            return;
        }
        int hook = net.minecraftforge.event.ForgeEventFactory.onItemPickup(this, player);
        if (hook < 0) {
            return;
        }
        // Only the owner may take an owned item here; the game also lets anyone take it in its
        // last 200 ticks and awards the pickup statistic.
        if (this.pickupDelay == 0 && (this.owner == null || this.owner.equals(player.m_142081_()))) {
            ItemStack stack = this.m_32055_();
            int count = stack.m_41613_();
            ItemStack copy = stack.m_41777_();
            if (hook == 1 || count <= 0 || player.m_150109_().m_36054_(stack)) {
                copy.m_41764_(copy.m_41613_() - this.m_32055_().m_41613_());
                net.minecraftforge.event.ForgeEventFactory.firePlayerItemPickupEvent(player, this, copy);
                player.m_7938_(this, count);
                if (stack.m_41619_()) {
                    this.m_146870_();
                    stack.m_41764_(count);
                }
            }
        }
    }

    @Override
    public Component m_7755_() {
        Component custom = this.m_7770_();
        return custom != null ? custom : new net.minecraft.network.chat.TranslatableComponent(this.m_32055_().m_41778_());
    }

    public ItemStack m_32055_() {
        return this.item;
    }

    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    @Nullable
    public UUID m_32056_() {
        return this.owner;
    }

    public void m_32047_(@Nullable UUID owner) {
        this.owner = owner;
    }

    @Nullable
    public UUID m_32057_() {
        return this.thrower;
    }

    public void m_32052_(@Nullable UUID thrower) {
        this.thrower = thrower;
    }

    public float m_32008_(float partialTicks) {
        return ((float) this.age + partialTicks) / 20.0F + this.f_31983_;
    }

    public int m_32059_() {
        return this.age;
    }

    public void m_32060_() {
        this.pickupDelay = 10;
    }

    public void m_32061_() {
        this.pickupDelay = 0;
    }

    public void m_32062_() {
        this.pickupDelay = 32767;
    }

    public void m_32010_(int delay) {
        this.pickupDelay = delay;
    }

    public boolean m_32063_() {
        return this.pickupDelay > 0;
    }

    public void m_149678_() {
        this.age = -32768;
    }

    public void m_32064_() {
        this.age = -6000;
    }

    public void m_32065_() {
        this.age = this.lifespan - 1;
    }

    @Override
    public Packet<?> m_5654_() {
        return null;
    }
}
