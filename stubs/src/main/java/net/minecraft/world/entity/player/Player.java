// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.player.Player (only what the mod uses).
package net.minecraft.world.entity.player;

import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Forge: a pose that replaces the one the player would take on its own, or null */
    @Nullable
    private net.minecraft.world.entity.Pose forcedPose;

    public void setForcedPose(@Nullable net.minecraft.world.entity.Pose pose) {
        this.forcedPose = pose;
    }

    @Nullable
    public net.minecraft.world.entity.Pose getForcedPose() {
        return this.forcedPose;
    }

    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    protected FoodData f_36097_ = new FoodData();
    private final Abilities abilities = new Abilities();
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    protected int f_36081_;
    private final GameProfile gameProfile;
    private final ItemCooldowns cooldowns = this.m_7478_();
    private int attackStrengthTicker;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.m_20084_(profile.getId() != null ? profile.getId() : UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        this.gameProfile = profile;
        this.f_36095_ = new InventoryMenu(this.inventory, level == null || !level.f_46443_, this);
        this.f_36096_ = this.f_36095_;
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1F)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_).m_22266_(net.minecraftforge.common.ForgeMod.REACH_DISTANCE.get());
    }

    protected ItemCooldowns m_7478_() {
        return new ItemCooldowns();
    }

    @Override
    public Packet<?> m_5654_() {
        return null;
    }

    // identity

    public GameProfile m_36316_() {
        return this.gameProfile;
    }

    @Override
    public Component m_7755_() {
        return new TextComponent(this.gameProfile.getName());
    }

    @Override
    public Component m_5446_() {
        return this.m_7755_();
    }

    @Override
    public String m_6302_() {
        return this.gameProfile.getName();
    }

    // inventory and menus

    public Inventory m_150109_() {
        return this.inventory;
    }

    // Forge hands out the player's inventory as an item handler when asked without a side.
    private final net.minecraftforge.common.util.LazyOptional<net.minecraftforge.items.IItemHandler> inventoryHandler =
            net.minecraftforge.common.util.LazyOptional.of(() -> new net.minecraftforge.items.wrapper.InvWrapper(this.inventory));

    /**
     * Forge also serves sided requests, giving the main inventory for up and down and the
     * equipment for horizontal sides; this stub hands every sided request to the parent.
     */
    @Override
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, @Nullable Direction side) {
        if (cap == net.minecraftforge.items.CapabilityItemHandler.ITEM_HANDLER_CAPABILITY && side == null && this.m_6084_()) {
            return this.inventoryHandler.cast();
        }
        return super.getCapability(cap, side);
    }

    public Abilities m_150110_() {
        return this.abilities;
    }

    public FoodData m_36324_() {
        return this.f_36097_;
    }

    public ItemCooldowns m_36335_() {
        return this.cooldowns;
    }

    public boolean m_36356_(ItemStack stack) {
        return this.inventory.m_36054_(stack);
    }

    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        return net.minecraftforge.common.ForgeHooks.onPlayerTossEvent(this, stack, traceItem);
    }

    /**
     * The stub ignores dropAround and gives the item no motion, where Minecraft scatters it or
     * throws it along the look direction. Adding the item to the capture list or the level is work
     * Minecraft leaves to the server player.
     */
    @Nullable
    public ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean traceItem) {
        if (stack.m_41619_() || this.f_19853_ == null) {
            return null;
        }
        ItemEntity item = new ItemEntity(this.f_19853_, this.m_20185_(), this.m_20188_() - 0.3D, this.m_20189_(), stack);
        item.m_32010_(40);
        if (traceItem) {
            item.m_32052_(this.m_142081_());
        }
        if (this.captureDrops() != null) {
            this.captureDrops().add(item);
        } else {
            this.f_19853_.m_7967_(item);
        }
        return item;
    }

    public float m_36336_() {
        return (float) this.m_21133_(Attributes.f_22286_);
    }

    public java.util.OptionalInt m_5893_(@Nullable net.minecraft.world.MenuProvider provider) {
        return java.util.OptionalInt.empty();
    }

    /**
     * Omits Minecraft's Efficiency bonus, Conduit Power and Aqua Affinity, and slows mining for
     * any contact with water rather than only for eyes under water.
     */
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, @Nullable BlockPos pos) {
        float speed = this.inventory.m_36056_().m_41691_(state);
        net.minecraft.world.effect.MobEffectInstance haste = this.m_21124_(net.minecraft.world.effect.MobEffects.f_19598_);
        if (haste != null) {
            speed *= 1.0F + (haste.m_19564_() + 1) * 0.2F;
        }
        net.minecraft.world.effect.MobEffectInstance fatigue = this.m_21124_(net.minecraft.world.effect.MobEffects.f_19599_);
        if (fatigue != null) {
            switch (fatigue.m_19564_()) {
                case 0 -> speed *= 0.3F;
                case 1 -> speed *= 0.09F;
                case 2 -> speed *= 0.0027F;
                default -> speed *= 8.1E-4F;
            }
        }
        if (this.m_20069_()) {
            speed /= 5.0F;
        }
        if (!this.m_20096_()) {
            speed /= 5.0F;
        }
        return net.minecraftforge.event.ForgeEventFactory.getBreakSpeed(this, state, speed, pos == null ? new BlockPos(0, -1, 0) : pos);
    }

    @Override
    public void m_6135_() {
        super.m_6135_();
        this.m_36399_(this.m_20142_() ? 0.2F : 0.05F);
    }

    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void m_36246_(net.minecraft.stats.Stat<?> stat) {
    }

    public void m_6885_() {
    }

    /**
     * Ignores teams, where Minecraft blocks harm between allies whose team turns friendly fire
     * off.
     */
    public boolean m_7099_(Player other) {
        return true;
    }

    public boolean m_36341_() {
        return this.m_6144_();
    }

    /**
     * Fires the Forge close event and removes the menu, work that Minecraft's player leaves to the
     * server player; no close packet is sent.
     */
    public void m_6915_() {
        if (this.f_36096_ != this.f_36095_) {
            net.minecraftforge.event.ForgeEventFactory.onContainerClose(this, this.f_36096_);
            this.f_36096_.m_6877_(this);
        }
        this.f_36096_ = this.f_36095_;
    }

    /**
     * Ignores the stack's adventure-mode placement tags, which Minecraft checks when building is
     * not allowed.
     */
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) {
        return this.abilities.f_35938_;
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return this.inventory.f_35975_;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) {
            return this.inventory.m_36056_();
        }
        if (slot == EquipmentSlot.OFFHAND) {
            return this.inventory.f_35976_.get(0);
        }
        return slot.m_20743_() == EquipmentSlot.Type.ARMOR ? this.inventory.f_35975_.get(slot.m_20749_()) : ItemStack.f_41583_;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            this.inventory.f_35974_.set(this.inventory.f_35977_, stack);
        } else if (slot == EquipmentSlot.OFFHAND) {
            this.inventory.f_35976_.set(0, stack);
        } else if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
            this.inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    // messages

    /** Chat messages and action-bar text end here; a host prints them (ServerPlayer may route them elsewhere). */
    protected void receiveMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[" + this.m_6302_() + " actionbar] " : "[" + this.m_6302_() + "] ") + message.getString());
    }

    /**
     * Minecraft's player discards these messages and leaves delivery to its subclasses; this stub
     * prints them.
     */
    @Override
    public void m_6352_(Component message, UUID sender) {
        this.receiveMessage(message, false);
    }

    public void m_5661_(Component message, boolean actionBar) {
        this.receiveMessage(message, actionBar);
    }

    // game mode

    public abstract boolean m_5833_();

    public abstract boolean m_7500_();

    /** interactOn: a right-click on an entity; Forge's EntityInteract may cancel it, else the entity, else the held stack answers. */
    public net.minecraft.world.InteractionResult m_36157_(Entity entity, net.minecraft.world.InteractionHand hand) {
        // Omits Minecraft's spectator menu opening, its creative-mode restoring of the held stack
        // and its clearing of a hand the entity used up.
        if (this.m_5833_()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        net.minecraft.world.InteractionResult cancelled = net.minecraftforge.common.ForgeHooks.onInteractEntity(this, entity, hand);
        if (cancelled != null) {
            return cancelled;
        }
        net.minecraft.world.InteractionResult result = entity.m_6096_(this, hand);
        if (result.m_19077_()) {
            return result;
        }
        ItemStack stack = this.m_21120_(hand);
        if (!stack.m_41619_() && entity instanceof LivingEntity living) {
            net.minecraft.world.InteractionResult used = stack.m_41647_(this, living, hand);
            if (used.m_19077_()) {
                return used;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean m_150108_() {
        return !this.abilities.f_35938_;
    }

    // experience and food

    public void m_6756_(int levels) {
        this.f_36078_ += levels;
        if (this.f_36078_ < 0) {
            this.f_36078_ = 0;
            this.f_36080_ = 0.0F;
            this.f_36079_ = 0;
        }
    }

    public void m_6749_(int points) {
        this.f_36080_ += (float) points / (float) this.m_36323_();
        this.f_36079_ = Math.max(0, Math.min(this.f_36079_ + points, Integer.MAX_VALUE));
        while (this.f_36080_ < 0.0F) {
            float f = this.f_36080_ * this.m_36323_();
            if (this.f_36078_ > 0) {
                this.m_6756_(-1);
                this.f_36080_ = 1.0F + f / this.m_36323_();
            } else {
                this.m_6756_(-1);
                this.f_36080_ = 0.0F;
            }
        }
        while (this.f_36080_ >= 1.0F) {
            this.f_36080_ = (this.f_36080_ - 1.0F) * this.m_36323_();
            this.m_6756_(1);
            this.f_36080_ /= this.m_36323_();
        }
    }

    public int m_36323_() {
        if (this.f_36078_ >= 30) {
            return 112 + (this.f_36078_ - 30) * 9;
        }
        return this.f_36078_ >= 15 ? 37 + (this.f_36078_ - 15) * 5 : 7 + this.f_36078_ * 2;
    }

    public void m_36399_(float exhaustion) {
        if (!this.abilities.f_35934_ && (this.f_19853_ == null || !this.f_19853_.f_46443_)) {
            this.f_36097_.m_38703_(exhaustion);
        }
    }

    public boolean m_36391_(boolean ignoreHunger) {
        return this.abilities.f_35934_ || ignoreHunger || this.f_36097_.m_38721_();
    }

    // combat

    public float m_36403_(float partialTicks) {
        float delay = (float) (1.0D / this.m_21133_(Attributes.f_22283_) * 20.0D);
        return Math.max(0.0F, Math.min(1.0F, (this.attackStrengthTicker + partialTicks) / delay));
    }

    public void m_36334_() {
        this.attackStrengthTicker = 0;
    }

    /**
     * attack: Forge's attack event, then a melee hit scaled by the swing's charge (spent as soon as it is read), with
     * Forge's critical hit event, then the held item's hit.
     */
    public void m_5706_(Entity target) {
        // Omits Minecraft's enchantment damage, knockback, sweeping, fire aspect, sounds and
        // stats; the critical test also skips the blindness and sprinting conditions.
        if (!net.minecraftforge.common.ForgeHooks.onPlayerAttackTarget(this, target) || !target.m_6097_()) {
            return;
        }
        float scale = this.m_36403_(0.5F);
        float damage = (float) this.m_21133_(Attributes.f_22281_) * (0.2F + scale * scale * 0.8F);
        this.m_36334_();
        boolean critical = scale > 0.9F && this.f_19789_ > 0.0F && !this.f_19861_ && !this.m_6147_() && !this.m_20069_() && !this.m_20159_() && target instanceof LivingEntity;
        net.minecraftforge.event.entity.player.CriticalHitEvent hit = net.minecraftforge.common.ForgeHooks.getCriticalHit(this, target, critical, critical ? 1.5F : 1.0F);
        if (hit != null) {
            damage *= hit.getDamageModifier();
        }
        if (target.m_6469_(DamageSource.m_19344_(this), damage)) {
            this.m_21335_(target);
            if (target instanceof LivingEntity living) {
                this.m_21205_().m_41640_(living, this);
            }
            this.m_36399_(0.1F);
        }
    }

    public void m_36321_() {
        this.setFallFlying(false);
    }

    /**
     * Skips the drowning, fall, fire and freeze damage game rules that Minecraft checks here.
     */
    @Override
    public boolean m_6673_(DamageSource source) {
        if (super.m_6673_(source)) {
            return true;
        }
        return this.abilities.f_35934_ && !source.m_19378_();
    }

    /**
     * Skips Minecraft's dead check, its shoulder-entity release and its difficulty scaling of
     * damage.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!net.minecraftforge.common.ForgeHooks.onPlayerAttack(this, source, amount)) {
            return false;
        }
        if (this.m_6673_(source)) {
            return false;
        }
        if (this.abilities.f_35934_ && !source.m_19378_()) {
            return false;
        }
        return amount != 0.0F && super.m_6469_(source, amount);
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        ++this.attackStrengthTicker;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        this.inventory.m_36068_();
        // Entities the player touches (items, orbs, arrows) react: that is how a player picks things up.
        if (this.f_19853_ != null && this.m_21223_() > 0.0F && !this.m_5833_()) {
            for (Entity entity : this.f_19853_.m_6249_(this, this.m_142469_().m_82377_(1.0D, 0.5D, 1.0D), entity -> true)) {
                if (!entity.m_146910_()) {
                    entity.m_6123_(this);
                }
            }
        }
    }

    @Override
    public void m_8119_() {
        net.minecraftforge.event.ForgeEventFactory.onPlayerPreTick(this);
        super.m_8119_();
        this.cooldowns.m_41518_();
        if (this.f_19853_ != null && !this.f_19853_.f_46443_) {
            this.f_36097_.m_38710_(this);
            // The open menu sends its changes, as the server player's tick does.
            if (this.f_36096_ != null) {
                this.f_36096_.m_38946_();
            }
            if (this.f_36096_ != null && !this.f_36096_.m_6875_(this)) {
                this.m_6915_();
            }
        }
        net.minecraftforge.event.ForgeEventFactory.onPlayerPostTick(this);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        if (this.abilities.f_35936_) {
            net.minecraftforge.event.ForgeEventFactory.onPlayerFall(this, distance, multiplier);
            return false;
        }
        return super.m_142535_(distance, multiplier, source);
    }

    // saving

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.inventory.m_36035_(tag.m_128437_("Inventory", 10));
        this.inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        this.f_36080_ = tag.m_128457_("XpP");
        this.f_36078_ = tag.m_128451_("XpLevel");
        this.f_36079_ = tag.m_128451_("XpTotal");
        this.f_36081_ = tag.m_128451_("XpSeed");
        this.f_36097_.m_38715_(tag);
        this.abilities.m_35950_(tag);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", this.inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", this.inventory.f_35977_);
        tag.m_128350_("XpP", this.f_36080_);
        tag.m_128405_("XpLevel", this.f_36078_);
        tag.m_128405_("XpTotal", this.f_36079_);
        tag.m_128405_("XpSeed", this.f_36081_);
        this.f_36097_.m_38719_(tag);
        this.abilities.m_35945_(tag);
    }
}
