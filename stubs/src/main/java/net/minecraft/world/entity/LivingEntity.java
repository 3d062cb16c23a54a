// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.LivingEntity (only what the mod uses).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.Event.Result;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final NonNullList<ItemStack> lastHandItemStacks = NonNullList.m_122780_(2, ItemStack.f_41583_);
    private final NonNullList<ItemStack> lastArmorItemStacks = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** lastDamageSource and lastDamageStamp */
    @javax.annotation.Nullable
    public DamageSource f_20950_;
    public long f_20951_;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public float f_20898_;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    protected boolean f_20890_;
    protected int f_20889_;
    @Nullable
    protected Player f_20888_;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20913_;
    public int f_20921_;
    public int f_20922_;
    public float f_20924_;
    private float health;
    private float absorptionAmount;
    private int arrowCount;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;
    private boolean fallFlying;
    private int fallFlyTicks;
    public int f_20891_;
    public float f_20923_;
    public float f_20925_;
    public long f_20930_;
    private boolean jumping;
    private float speed;
    private Optional<BlockPos> sleepingPos = Optional.empty();
    private final CombatTracker combatTracker = new CombatTracker(this);
    protected net.minecraft.world.entity.ai.Brain<?> f_20939_;

    /**
     * The game's constructor also sets a random starting yaw and a step height of 0.6, and builds
     * the brain from an empty NBT map rather than a Dynamic with null ops.
     */
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.f_20939_ = this.m_8075_(new com.mojang.serialization.Dynamic<>(null, null));
        this.health = this.m_21233_();
        this.f_20885_ = this.m_146908_();
    }

    /**
     * Forge's version also adds its swim speed, nametag distance and entity gravity attributes,
     * which this stub leaves out.
     */
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    @Override
    protected void m_8097_() {
    }

    // brain

    protected net.minecraft.world.entity.ai.Brain.Provider<?> m_5490_() {
        return net.minecraft.world.entity.ai.Brain.m_21923_(com.google.common.collect.ImmutableList.of());
    }

    protected net.minecraft.world.entity.ai.Brain<?> m_8075_(com.mojang.serialization.Dynamic<?> dynamic) {
        return this.m_5490_().m_22073_(dynamic);
    }

    public net.minecraft.world.entity.ai.Brain<?> m_6274_() {
        return this.f_20939_;
    }

    // attributes

    public AttributeMap m_21204_() {
        return this.attributes;
    }

    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) {
        return this.attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return this.attributes.m_22181_(attribute);
    }

    public double m_21172_(Attribute attribute) {
        return this.attributes.m_22185_(attribute);
    }

    // health

    public float m_21223_() {
        return this.health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, this.m_21233_()));
    }

    public final float m_21233_() {
        return (float) this.m_21133_(Attributes.f_22276_);
    }

    public void m_5634_(float amount) {
        amount = ForgeHooks.onLivingHeal(this, amount);
        if (amount <= 0.0F) {
            return;
        }
        float current = this.m_21223_();
        if (current > 0.0F) {
            this.m_21153_(current + amount);
        }
    }

    public boolean m_21224_() {
        return this.m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !this.m_146910_() && this.m_21223_() > 0.0F;
    }

    public float m_6103_() {
        return this.absorptionAmount;
    }

    public void m_7911_(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    public int m_21230_() {
        return (int) Math.floor(this.m_21133_(Attributes.f_22284_));
    }

    public boolean m_5801_() {
        return true;
    }

    public boolean m_6124_() {
        return false;
    }

    public boolean m_21222_() {
        return this.m_6336_() == MobType.f_21641_;
    }

    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    public Random m_21187_() {
        return this.f_19796_;
    }

    public boolean m_6162_() {
        return false;
    }

    public float m_6134_() {
        return this.m_6162_() ? 0.5F : 1.0F;
    }

    public int m_21234_() {
        return this.arrowCount;
    }

    public void m_21317_(int count) {
        this.arrowCount = count;
    }

    public CombatTracker m_21231_() {
        return this.combatTracker;
    }

    // effects

    public Collection<MobEffectInstance> m_21220_() {
        return this.activeEffects.values();
    }

    public Map<MobEffect, MobEffectInstance> m_21221_() {
        return this.activeEffects;
    }

    public boolean m_21023_(MobEffect effect) {
        return this.activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) {
        return this.activeEffects.get(effect);
    }

    public final boolean m_7292_(MobEffectInstance instance) {
        return this.m_147207_(instance, null);
    }

    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) {
        if (!this.m_7301_(instance)) {
            return false;
        }
        MobEffectInstance existing = this.activeEffects.get(instance.m_19544_());
        ForgeEventFactory.onPotionAdded(this, existing, instance, source);
        if (existing == null) {
            this.activeEffects.put(instance.m_19544_(), instance);
            this.m_142540_(instance, source);
            return true;
        }
        if (existing.m_19558_(instance)) {
            this.m_141973_(existing, true, source);
            return true;
        }
        return false;
    }

    public boolean m_7301_(MobEffectInstance instance) {
        Result applicable = ForgeEventFactory.onPotionApplicable(this, instance);
        if (applicable != Result.DEFAULT) {
            return applicable == Result.ALLOW;
        }
        if (this.m_6336_() == MobType.f_21641_) {
            MobEffect effect = instance.m_19544_();
            return effect != MobEffects.f_19605_ && effect != MobEffects.f_19614_;
        }
        return true;
    }

    public void m_147215_(MobEffectInstance instance, @Nullable Entity source) {
        if (this.m_7301_(instance)) {
            MobEffectInstance previous = this.activeEffects.put(instance.m_19544_(), instance);
            if (previous == null) {
                this.m_142540_(instance, source);
            } else {
                this.m_141973_(instance, true, source);
            }
        }
    }

    @Nullable
    public MobEffectInstance m_6234_(@Nullable MobEffect effect) {
        return this.activeEffects.remove(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        if (ForgeEventFactory.onPotionRemove(this, effect)) {
            return false;
        }
        MobEffectInstance removed = this.m_6234_(effect);
        if (removed != null) {
            this.m_7285_(removed);
            return true;
        }
        return false;
    }

    public boolean m_21219_() {
        if (this.f_19853_ != null && this.f_19853_.f_46443_) {
            return false;
        }
        boolean any = false;
        Iterator<MobEffectInstance> it = this.activeEffects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next();
            if (ForgeEventFactory.onPotionRemove(this, instance.m_19544_())) {
                continue;
            }
            it.remove();
            this.m_7285_(instance);
            any = true;
        }
        return any;
    }

    protected void m_142540_(MobEffectInstance instance, @Nullable Entity source) {
        if (this.f_19853_ == null || !this.f_19853_.f_46443_) {
            instance.m_19544_().m_6385_(this, this.attributes, instance.m_19564_());
        }
    }

    protected void m_141973_(MobEffectInstance instance, boolean reapply, @Nullable Entity source) {
        if (reapply && (this.f_19853_ == null || !this.f_19853_.f_46443_)) {
            MobEffect effect = instance.m_19544_();
            effect.m_6386_(this, this.attributes, instance.m_19564_());
            effect.m_6385_(this, this.attributes, instance.m_19564_());
        }
    }

    protected void m_7285_(MobEffectInstance instance) {
        if (this.f_19853_ == null || !this.f_19853_.f_46443_) {
            instance.m_19544_().m_6386_(this, this.attributes, instance.m_19564_());
        }
    }

    protected void m_21217_() {
        Iterator<MobEffect> it = this.activeEffects.keySet().iterator();
        List<MobEffectInstance> expired = new ArrayList<>();
        while (it.hasNext()) {
            MobEffect effect = it.next();
            MobEffectInstance instance = this.activeEffects.get(effect);
            if (!instance.m_19552_(this, () -> this.m_141973_(instance, true, null))) {
                if (this.f_19853_ == null || !this.f_19853_.f_46443_) {
                    ForgeEventFactory.onPotionExpiry(this, instance);
                    it.remove();
                    expired.add(instance);
                }
            }
        }
        for (MobEffectInstance instance : expired) {
            this.m_7285_(instance);
        }
    }

    // equipment

    public abstract Iterable<ItemStack> m_6168_();

    public abstract ItemStack m_6844_(EquipmentSlot slot);

    public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm m_5737_();

    public Iterable<ItemStack> m_6167_() {
        List<ItemStack> all = new ArrayList<>();
        for (ItemStack stack : this.m_6168_()) {
            all.add(stack);
        }
        all.add(this.m_21205_());
        all.add(this.m_21206_());
        return all;
    }

    public ItemStack m_21205_() {
        return this.m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return this.m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND) {
            return this.m_6844_(EquipmentSlot.MAINHAND);
        }
        if (hand == InteractionHand.OFF_HAND) {
            return this.m_6844_(EquipmentSlot.OFFHAND);
        }
        throw new IllegalArgumentException("Invalid hand " + hand);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            this.m_8061_(EquipmentSlot.MAINHAND, stack);
        } else {
            if (hand != InteractionHand.OFF_HAND) {
                throw new IllegalArgumentException("Invalid hand " + hand);
            }
            this.m_8061_(EquipmentSlot.OFFHAND, stack);
        }
    }

    public boolean m_21093_(java.util.function.Predicate<ItemStack> predicate) {
        return predicate.test(this.m_21205_()) || predicate.test(this.m_21206_());
    }

    public boolean m_21055_(net.minecraft.world.item.Item item) {
        return this.m_21205_().m_150930_(item) || this.m_21206_().m_150930_(item);
    }


    /**
     * Unlike the game, carved pumpkins and skulls don't map to HEAD here, nor elytra to CHEST or
     * shields to OFFHAND; only Forge's slot and armor items are checked.
     */
    public static EquipmentSlot m_147233_(ItemStack stack) {
        EquipmentSlot slot = stack.getEquipmentSlot();
        if (slot != null) {
            return slot;
        }
        if (stack.m_41720_() instanceof net.minecraft.world.item.ArmorItem armor) {
            return armor.m_40402_();
        }
        return EquipmentSlot.MAINHAND;
    }

    public void m_6674_(InteractionHand hand) {
        this.m_21011_(hand, false);
    }

    public void m_21190_(InteractionHand hand) {
        this.m_21011_(hand, false);
    }

    /**
     * The thresholds 3 here and 6 in m_8107_ are fixed. The game derives them from a swing
     * duration of 6 that Haste shortens and Mining Fatigue lengthens, and a server also broadcasts
     * the swing.
     */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        if (!this.f_20911_ || this.f_20913_ >= 3 || this.f_20913_ < 0) {
            this.f_20913_ = -1;
            this.f_20911_ = true;
            this.f_20912_ = hand;
        }
    }

    /**
     * Empty here; the game broadcasts an entity event so clients show the break effect for the
     * slot's item.
     */
    public void m_21166_(EquipmentSlot slot) {
    }


    // using items

    public boolean m_6117_() {
        return !this.f_20935_.m_41619_();
    }

    public InteractionHand m_7655_() {
        return this.f_20912_;
    }

    public ItemStack m_21211_() {
        return this.f_20935_;
    }

    public int m_21212_() {
        return this.f_20936_;
    }

    public int m_21252_() {
        return this.m_6117_() ? this.f_20935_.m_41779_() - this.m_21212_() : 0;
    }

    /**
     * The hand in use shares a field with the swinging hand, so swinging the other hand during use
     * ends the use on the next tick; the game keeps the used hand in separate synced flags.
     */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = this.m_21120_(hand);
        if (!stack.m_41619_() && !this.m_6117_()) {
            int duration = ForgeEventFactory.onItemUseStart(this, stack, stack.m_41779_());
            if (duration <= 0) {
                return;
            }
            this.f_20935_ = stack;
            this.f_20936_ = duration;
            this.f_20912_ = hand;
        }
    }

    public void m_5810_() {
        if (!this.f_20935_.m_41619_() && !ForgeEventFactory.onUseItemStop(this, this.f_20935_, this.m_21212_())) {
            this.f_20935_.m_41674_(this.f_19853_, this, this.m_21212_());
        }
        this.m_21253_();
    }

    protected void m_21329_() {
        if (!this.f_20935_.m_41619_() && this.m_6117_()) {
            ItemStack copy = this.f_20935_.m_41777_();
            ItemStack result = ForgeEventFactory.onItemUseFinish(this, copy, this.m_21212_(), this.f_20935_.m_41671_(this.f_19853_, this));
            if (result != this.f_20935_) {
                this.m_21008_(this.m_7655_(), result);
            }
            this.clearUsing();
        }
    }

    private void clearUsing() {
        this.f_20935_ = ItemStack.f_41583_;
        this.f_20936_ = 0;
    }

    /**
     * Unlike the game, this matches the held stack by identity rather than by item ignoring
     * damage, releases the item rather than just stopping when they differ, and ignores items used
     * on release.
     */
    private void updatingUsingItem() {
        if (this.m_6117_()) {
            ItemStack held = this.m_21120_(this.m_7655_());
            if (held != this.f_20935_) {
                this.m_5810_();
                return;
            }
            this.f_20936_ = ForgeEventFactory.onItemUseTick(this, this.f_20935_, this.f_20936_);
            if (this.f_20936_ < 0) {
                this.m_21253_();
                return;
            }
            if (this.f_20936_ > 0) {
                this.f_20935_.m_41731_(this.f_19853_, this, this.f_20936_);
            }
            if (--this.f_20936_ <= 0 && this.f_19853_ != null && !this.f_19853_.f_46443_) {
                this.m_21329_();
            }
        }
    }

    public void m_21253_() {
        this.f_20935_ = ItemStack.f_41583_;
        this.f_20936_ = 0;
    }

    /**
     * The game also requires the shield-block tool action and at least 5 ticks of use; here any
     * item with the BLOCK animation counts at once.
     */
    public boolean m_21254_() {
        return this.m_6117_() && this.f_20935_.m_41780_() == net.minecraft.world.item.UseAnim.BLOCK;
    }

    public void m_21315_() {
        java.util.Map<EquipmentSlot, ItemStack> changed = new java.util.EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack previous = slot.m_20743_() == EquipmentSlot.Type.HAND ? this.lastHandItemStacks.get(slot.m_20749_()) : this.lastArmorItemStacks.get(slot.m_20749_());
            ItemStack current = this.m_6844_(slot);
            if (!ItemStack.m_41728_(current, previous)) {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent(this, slot, previous, current));
                changed.put(slot, current);
                if (!previous.m_41619_()) {
                    this.m_21204_().m_22161_(previous.m_41638_(slot));
                }
                if (!current.m_41619_()) {
                    this.m_21204_().m_22178_(current.m_41638_(slot));
                }
            }
        }
        for (java.util.Map.Entry<EquipmentSlot, ItemStack> entry : changed.entrySet()) {
            EquipmentSlot slot = entry.getKey();
            ItemStack copy = entry.getValue().m_41777_();
            if (slot.m_20743_() == EquipmentSlot.Type.HAND) {
                this.lastHandItemStacks.set(slot.m_20749_(), copy);
            } else {
                this.lastArmorItemStacks.set(slot.m_20749_(), copy);
            }
        }
    }

    public double m_182332_() {
        return this.m_21023_(MobEffects.f_19603_) ? 0.1F * (this.m_21124_(MobEffects.f_19603_).m_19564_() + 1) : 0.0D;
    }

    protected float m_6118_() {
        return 0.42F;
    }

    /**
     * Unlike the game, the jump ignores the block jump factor and adds no sprint boost.
     */
    protected void m_6135_() {
        double jump = this.m_6118_() + this.m_182332_();
        Vec3 motion = this.m_20184_();
        this.m_20334_(motion.f_82479_, jump, motion.f_82481_);
        this.f_19812_ = true;
        ForgeHooks.onLivingJump(this);
    }

    protected float m_6108_() {
        return 0.8F;
    }

    public boolean m_6142_() {
        return this.f_19853_ != null && !this.f_19853_.f_46443_;
    }

    public ItemStack m_6298_(ItemStack weapon) {
        return ItemStack.f_41583_;
    }

    protected int m_6552_(Player player) {
        return 0;
    }

    protected void m_6138_() {
        if (this.f_19853_ == null) {
            return;
        }
        for (Entity other : this.f_19853_.m_6249_(this, this.m_142469_(), entity -> entity.m_6094_())) {
            this.m_7324_(other);
        }
    }

    protected void m_7324_(Entity entity) {
        entity.m_7334_(this);
    }

    protected void m_7355_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
    }

    public void m_7938_(Entity entity, int count) {
    }

    // combat

    @Nullable
    public LivingEntity m_21188_() {
        return this.lastHurtByMob;
    }

    public int m_21213_() {
        return this.lastHurtByMobTimestamp;
    }

    public void m_6703_(@Nullable LivingEntity entity) {
        this.lastHurtByMob = entity;
        this.lastHurtByMobTimestamp = this.f_19797_;
    }

    public void m_6598_(@Nullable Player player) {
        this.f_20888_ = player;
        this.f_20889_ = this.f_19797_;
    }

    @Nullable
    public LivingEntity m_21214_() {
        return this.lastHurtMob;
    }

    public int m_21215_() {
        return this.lastHurtMobTimestamp;
    }

    public void m_21335_(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
        } else {
            this.lastHurtMob = null;
        }
        this.lastHurtMobTimestamp = this.f_19797_;
    }

    @Nullable
    public LivingEntity m_21232_() {
        return this.lastHurtByMob;
    }

    public boolean m_6779_(LivingEntity target) {
        return target.m_6084_() && !(target instanceof Player player && (player.m_5833_() || player.m_150110_().f_35934_));
    }

    public boolean m_6549_(EntityType<?> type) {
        return true;
    }

    public boolean m_142066_() {
        return !this.m_20147_() && this.m_142065_();
    }

    public boolean m_142065_() {
        return !this.m_5833_() && this.m_6084_();
    }

    public boolean m_142582_(Entity other) {
        if (other.f_19853_ != this.f_19853_ || this.f_19853_ == null) {
            return false;
        }
        Vec3 from = new Vec3(this.m_20185_(), this.m_20188_(), this.m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0D) {
            return false;
        }
        return this.f_19853_.m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }


    /**
     * This is much reduced from the game: there is no shield blocking, knockback, hurt sound,
     * entity event, or Totem of Undying check before death.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!ForgeHooks.onLivingAttack(this, source, amount)) {
            return false;
        }
        if (this.m_6673_(source)) {
            return false;
        }
        if (this.f_19853_ != null && this.f_19853_.f_46443_) {
            return false;
        }
        if (this.m_21224_()) {
            return false;
        }
        if (source.m_19384_() && this.m_21023_(MobEffects.f_19607_)) {
            return false;
        }
        boolean hurtAgain = true;
        if (this.f_19802_ > 10) {
            if (amount <= this.f_20898_) {
                return false;
            }
            this.m_6475_(source, amount - this.f_20898_);
            this.f_20898_ = amount;
            hurtAgain = false;
        } else {
            this.f_20898_ = amount;
            this.f_19802_ = 20;
            this.m_6475_(source, amount);
            this.f_20917_ = 10;
            this.f_20916_ = this.f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) {
            this.m_6703_(living);
            living.m_21335_(this);
        }
        if (hurtAgain) {
            this.m_5834_();
        }
        if (this.m_21224_()) {
            this.m_6667_(source);
        }
        return true;
    }

    /**
     * The game also wears down armor durability before this reduction; this stub does not.
     */
    protected float m_21161_(DamageSource source, float amount) {
        if (!source.m_19376_()) {
            amount = CombatRules.m_19272_(amount, (float) this.m_21230_(), (float) this.m_21133_(Attributes.f_22285_));
        }
        return amount;
    }

    /**
     * The game goes on to cut damage by the armor's protection enchantments; this stub stops after
     * Resistance.
     */
    protected float m_6515_(DamageSource source, float amount) {
        if (source.m_19379_()) {
            return amount;
        }
        if (this.m_21023_(MobEffects.f_19606_) && source != DamageSource.f_19317_) {
            int level = (this.m_21124_(MobEffects.f_19606_).m_19564_() + 1) * 5;
            amount = Math.max(amount * (25 - level) / 25.0F, 0.0F);
        }
        return amount;
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (this.m_6673_(source)) {
            return;
        }
        amount = ForgeHooks.onLivingHurt(this, source, amount);
        if (amount <= 0.0F) {
            return;
        }
        amount = this.m_21161_(source, amount);
        amount = this.m_6515_(source, amount);
        float afterAbsorb = Math.max(amount - this.m_6103_(), 0.0F);
        this.m_7911_(this.m_6103_() - (amount - afterAbsorb));
        afterAbsorb = ForgeHooks.onLivingDamage(this, source, afterAbsorb);
        if (afterAbsorb != 0.0F) {
            this.combatTracker.m_19289_(source, this.m_21223_(), afterAbsorb);
            this.m_21153_(this.m_21223_() - afterAbsorb);
        }
    }

    /**
     * Unlike the game, score goes to the source's entity, with the last-hurt-by-player tick as its
     * count. No kill-credit lookup, death broadcast or dying pose follows.
     */
    public void m_6667_(DamageSource source) {
        if (ForgeHooks.onLivingDeath(this, source)) {
            return;
        }
        if (this.m_146910_() || this.f_20890_) {
            return;
        }
        Entity killer = source.m_7639_();
        this.f_20890_ = true;
        if (killer != null) {
            killer.m_5993_(this, this.f_20889_, source);
        }
        if (this.f_19853_ != null && !this.f_19853_.f_46443_) {
            this.m_6668_(source);
        }
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        float[] fall = ForgeHooks.onLivingFall(this, distance, multiplier);
        if (fall == null) {
            return false;
        }
        distance = fall[0];
        multiplier = fall[1];
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        if (damage > 0) {
            this.m_6469_(source, (float) damage);
            return true;
        }
        return false;
    }

    /**
     * Unlike the game, recently hit here means any mob hit it rather than a player within the last
     * 100 ticks. Looting is 0, and the mob-loot rule, equipment and experience drops are skipped.
     */
    protected void m_6668_(DamageSource source) {
        boolean recentlyHit = this.lastHurtByMob != null;
        this.captureDrops(new ArrayList<>());
        this.m_7472_(source, 0, recentlyHit);
        this.m_7625_(source, recentlyHit);
        Collection<net.minecraft.world.entity.item.ItemEntity> drops = this.captureDrops(null);
        if (!ForgeHooks.onLivingDrops(this, source, drops, 0, recentlyHit)) {
            for (net.minecraft.world.entity.item.ItemEntity drop : drops) {
                this.f_19853_.m_7967_(drop);
            }
        }
    }

    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    protected void m_7625_(DamageSource source, boolean recentlyHit) {
    }

    /**
     * The game removes the entity only on the server side and first broadcasts the death-smoke
     * entity event; here removal happens on either side.
     */
    protected void m_6153_() {
        ++this.f_20919_;
        if (this.f_20919_ == 20 && !this.m_146910_()) {
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = ForgeHooks.onLivingKnockBack(this, (float) strength, x, z);
        if (event.isCanceled()) {
            return;
        }
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0D - this.m_21133_(Attributes.f_22278_);
        if (strength > 0.0D) {
            this.f_19812_ = true;
            Vec3 motion = this.m_20184_();
            Vec3 push = new Vec3(x, 0.0D, z).m_82541_().m_82490_(strength);
            this.m_20334_(motion.f_82479_ / 2.0D - push.f_82479_, this.m_20096_() ? Math.min(0.4D, motion.f_82480_ / 2.0D + strength) : motion.f_82480_,
                    motion.f_82481_ / 2.0D - push.f_82481_);
        }
    }

    public int m_21256_() {
        return this.fallFlyTicks;
    }

    /**
     * The game also checks that the landing spot is free of collisions and liquid, moves the
     * entity back if it is not, and can show particles; this stub does none of these.
     */
    public boolean m_20984_(double x, double y, double z, boolean particles) {
        if (this.f_19853_ == null) {
            return false;
        }
        BlockPos target = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        while (target.m_123342_() > this.f_19853_.m_141937_() && this.f_19853_.m_8055_(target.m_7495_()).m_60795_()) {
            target = target.m_7495_();
        }
        if (target.m_123342_() <= this.f_19853_.m_141937_()) {
            return false;
        }
        this.m_6021_(x, target.m_123342_(), z);
        return true;
    }

    public boolean m_21255_() {
        return this.fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }

    public void m_6862_(boolean jumping) {
        this.jumping = jumping;
    }

    public float m_6113_() {
        return this.speed;
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    public Optional<BlockPos> m_21257_() {
        return this.sleepingPos;
    }

    public boolean m_5803_() {
        return this.sleepingPos.isPresent();
    }

    protected boolean m_6107_() {
        return this.m_21224_();
    }

    /**
     * Always false here; the game lets undead mobs breathe underwater.
     */
    public boolean m_6040_() {
        return false;
    }

    /** isPickable: a living entity can be hit until it is removed. */
    @Override
    public boolean m_6087_() {
        return !this.m_146910_();
    }

    /** isPushable */
    @Override
    public boolean m_6094_() {
        return this.m_6084_() && !this.m_5833_() && !this.m_6147_();
    }

    /**
     * Always false here; the game checks whether the block at the entity's feet is climbable.
     */
    public boolean m_6147_() {
        return false;
    }

    public boolean m_5789_() {
        return false;
    }

    public float m_6080_() {
        return this.f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    // sounds

    @Nullable
    protected SoundEvent m_7975_(DamageSource source) {
        // Null here and in m_5592_; the game returns the generic hurt and death sounds.
        return null;
    }

    @Nullable
    protected SoundEvent m_5592_() {
        return null;
    }

    protected float m_6121_() {
        return 1.0F;
    }

    public float m_6100_() {
        return this.m_6162_() ? (this.f_19796_.nextFloat() - this.f_19796_.nextFloat()) * 0.2F + 1.5F : (this.f_19796_.nextFloat() - this.f_19796_.nextFloat()) * 0.2F + 1.0F;
    }

    // ticking

    @Override
    public void m_8119_() {
        if (ForgeHooks.onLivingUpdate(this)) {
            return;
        }
        super.m_8119_();
        if (this.f_19853_ != null && !this.f_19853_.f_46443_) {
            this.m_21315_();
        }
        this.fallFlyTicks = this.fallFlying ? this.fallFlyTicks + 1 : 0;
        this.updatingUsingItem();
        this.m_8107_();
        if (this.m_21224_()) {
            this.m_6153_();
        }
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (this.f_20916_ > 0) {
            --this.f_20916_;
        }
        if (this.f_19802_ > 0) {
            --this.f_19802_;
        }
        this.m_21217_();
        this.f_20884_ = this.f_20883_;
        this.f_20886_ = this.f_20885_;
    }

    /**
     * This only advances the arm swing; the game's version also handles jumping, movement input,
     * travel and pushing.
     */
    public void m_8107_() {
        if (this.f_20911_) {
            ++this.f_20913_;
            if (this.f_20913_ >= 6) {
                this.f_20913_ = 0;
                this.f_20911_ = false;
            }
        } else {
            this.f_20913_ = 0;
        }
    }

    public void m_7023_(Vec3 travel) {
        this.m_6478_(MoverType.SELF, this.m_20184_());
    }

    // saving

    @Override
    public void m_7380_(CompoundTag tag) {
        // The game also saves HurtByTimestamp, the sleeping position and the brain; this stub does
        // not.
        tag.m_128350_("Health", this.m_21223_());
        tag.m_128376_("HurtTime", (short) this.f_20916_);
        tag.m_128376_("DeathTime", (short) this.f_20919_);
        tag.m_128350_("AbsorptionAmount", this.m_6103_());
        tag.m_128365_("Attributes", this.attributes.m_22180_());
        if (!this.activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance instance : this.activeEffects.values()) {
                list.add(instance.m_19555_(new CompoundTag()));
            }
            tag.m_128365_("ActiveEffects", list);
        }
        tag.m_128379_("FallFlying", this.fallFlying);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        this.m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128425_("Attributes", 9) && this.f_19853_ != null && !this.f_19853_.f_46443_) {
            this.attributes.m_22168_(tag.m_128437_("Attributes", 10));
        }
        if (tag.m_128425_("ActiveEffects", 9)) {
            ListTag list = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < list.size(); ++i) {
                MobEffectInstance instance = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (instance != null) {
                    this.activeEffects.put(instance.m_19544_(), instance);
                }
            }
        }
        if (tag.m_128425_("Health", 99)) {
            this.m_21153_(tag.m_128457_("Health"));
        }
        this.f_20916_ = tag.m_128448_("HurtTime");
        this.f_20919_ = tag.m_128448_("DeathTime");
        this.fallFlying = tag.m_128471_("FallFlying");
    }
}
