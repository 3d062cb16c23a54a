// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.Mob (only what the mod uses).
package net.minecraft.world.entity;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    protected int f_21364_;
    protected LookControl f_21342_;
    protected MoveControl f_21343_;
    protected JumpControl f_21341_;
    protected PathNavigation f_21344_;
    public GoalSelector f_21345_;
    public GoalSelector f_21346_;
    @Nullable
    private LivingEntity target;
    private final Sensing sensing;
    private final NonNullList<ItemStack> handItems = NonNullList.m_122780_(2, ItemStack.f_41583_);
    protected final float[] f_21347_ = new float[2];
    private final NonNullList<ItemStack> armorItems = NonNullList.m_122780_(4, ItemStack.f_41583_);
    protected final float[] f_21348_ = new float[4];
    private boolean canPickUpLoot;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean aggressive;
    private BlockPos restrictCenter = new BlockPos(0, 0, 0);
    private float restrictRadius = -1.0F;
    private float zza;
    private final java.util.Map<net.minecraft.world.level.pathfinder.BlockPathTypes, Float> pathfindingMalus = new java.util.EnumMap<>(net.minecraft.world.level.pathfinder.BlockPathTypes.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21345_ = new GoalSelector(level == null ? () -> null : level.m_46658_());
        this.f_21346_ = new GoalSelector(level == null ? () -> null : level.m_46658_());
        this.f_21342_ = new LookControl(this);
        this.f_21343_ = new MoveControl(this);
        this.f_21341_ = new JumpControl(this);
        this.f_21344_ = this.m_6037_(level);
        this.sensing = new Sensing(this);
        Arrays.fill(this.f_21348_, 0.085F);
        Arrays.fill(this.f_21347_, 0.085F);
        if (level != null && !level.f_46443_) {
            this.m_8099_();
        }
    }

    protected void m_8099_() {
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D).m_22266_(Attributes.f_22282_);
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public LookControl m_21563_() {
        return this.f_21342_;
    }

    public MoveControl m_21566_() {
        return this.f_21343_;
    }

    public JumpControl m_21569_() {
        return this.f_21341_;
    }

    public PathNavigation m_21573_() {
        return this.f_21344_;
    }

    public Sensing m_21574_() {
        return this.sensing;
    }

    @Nullable
    public LivingEntity m_5448_() {
        return this.target;
    }

    public void m_6710_(@Nullable LivingEntity target) {
        this.target = target;
    }

    public void m_21564_(float speed) {
        this.zza = speed;
    }

    public int m_8100_() {
        return 80;
    }

    @Nullable
    protected SoundEvent m_7515_() {
        return null;
    }

    public void m_8032_() {
    }

    public int m_8132_() {
        return 40;
    }

    public int m_8085_() {
        return 75;
    }

    public int m_21529_() {
        return 10;
    }

    /**
     * Damage and knockback come only from attributes in this stub, unlike Minecraft, which also
     * adds enchantment bonuses and fire aspect and can disable a held shield.
     */
    public boolean m_7327_(Entity target) {
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        float knockback = (float) this.m_21133_(Attributes.f_22282_);
        boolean hurt = target.m_6469_(DamageSource.m_19370_(this), damage);
        if (hurt) {
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                living.m_147240_(knockback * 0.5F, Math.sin(this.m_146908_() * ((float) Math.PI / 180F)), -Math.cos(this.m_146908_() * ((float) Math.PI / 180F)));
                this.m_20256_(this.m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
            }
            this.m_21335_(target);
        }
        return hurt;
    }

    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnData, @Nullable CompoundTag tag) {
        return spawnData;
    }

    protected void m_6851_(DifficultyInstance difficulty) {
    }

    protected void m_6850_(DifficultyInstance difficulty) {
    }

    public static EquipmentSlot m_147233_(ItemStack stack) {
        return LivingEntity.m_147233_(stack);
    }

    public void m_6863_(boolean baby) {
    }

    public void m_21391_(Entity target, float maxYaw, float maxPitch) {
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        double dy = target.m_20188_() - this.m_20188_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
        float pitch = (float) (-(Math.atan2(dy, horizontal) * (180F / Math.PI)));
        this.m_146926_(this.rotlerp(this.m_146909_(), pitch, maxPitch));
        this.m_146922_(this.rotlerp(this.m_146908_(), yaw, maxYaw));
    }

    private float rotlerp(float from, float to, float max) {
        float delta = to - from;
        while (delta < -180.0F) {
            delta += 360.0F;
        }
        while (delta >= 180.0F) {
            delta -= 360.0F;
        }
        return from + Math.max(-max, Math.min(max, delta));
    }

    @Nullable
    private Entity leashHolder;

    public boolean m_21523_() {
        return this.leashHolder != null;
    }

    @Nullable
    public Entity m_21524_() {
        return this.leashHolder;
    }

    /**
     * The broadcast flag is ignored in this stub, unlike Minecraft, which sends a leash packet to
     * clients when it is set.
     */
    public void m_21463_(Entity holder, boolean broadcast) {
        this.leashHolder = holder;
    }

    /**
     * The broadcast flag is ignored here too, so no leash update reaches clients, unlike
     * Minecraft.
     */
    public void m_21455_(boolean broadcast, boolean dropLead) {
        if (this.leashHolder != null) {
            this.leashHolder = null;
            if (dropLead && this.f_19853_ != null && !this.f_19853_.f_46443_) {
                this.m_19998_(net.minecraft.world.item.Items.f_42655_);
            }
        }
    }

    public double m_142593_(LivingEntity target) {
        return this.m_20205_() * 2.0F * this.m_20205_() * 2.0F + target.m_20205_();
    }

    public void m_6043_() {
        if (this.f_19853_ != null && this.f_19853_.m_46791_() == net.minecraft.world.Difficulty.PEACEFUL && this.m_8028_()) {
            this.m_146870_();
        }
    }

    /**
     * This stub answers true, unlike Minecraft's Mob, which returns false and leaves despawning in
     * peaceful to subclasses such as monsters.
     */
    protected boolean m_8028_() {
        return true;
    }

    public boolean m_8023_() {
        return this.m_21523_();
    }

    /**
     * Only the leash is checked in this stub, unlike Minecraft, which also refuses leashes for
     * enemy mobs.
     */
    public boolean m_6573_(Player player) {
        return !this.m_21523_();
    }

    public void m_21373_() {
    }

    public float m_21439_(net.minecraft.world.level.pathfinder.BlockPathTypes type) {
        Float malus = this.pathfindingMalus.get(type);
        return malus == null ? type.m_77124_() : malus;
    }

    public void m_21441_(net.minecraft.world.level.pathfinder.BlockPathTypes type, float malus) {
        this.pathfindingMalus.put(type, malus);
    }

    public boolean m_6785_(double distance) {
        return true;
    }

    public void m_21530_() {
        this.persistenceRequired = true;
    }

    public boolean m_21532_() {
        return this.persistenceRequired;
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) {
            this.f_21347_[slot.m_20749_()] = chance;
        } else {
            this.f_21348_[slot.m_20749_()] = chance;
        }
    }

    public boolean m_21531_() {
        return this.canPickUpLoot;
    }

    public void m_21553_(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean m_21525_() {
        return this.noAi;
    }

    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean m_5912_() {
        return this.aggressive;
    }

    public boolean m_21444_(BlockPos pos) {
        return this.restrictRadius == -1.0F || this.restrictCenter.m_123331_(pos) < this.restrictRadius * this.restrictRadius;
    }

    public void m_21446_(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = (float) radius;
    }

    public BlockPos m_21534_() {
        return this.restrictCenter;
    }

    public float m_21535_() {
        return this.restrictRadius;
    }

    public void m_147271_() {
        this.restrictRadius = -1.0F;
    }

    public boolean m_21536_() {
        return this.restrictRadius != -1.0F;
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** A player's right-click on the mob goes to its own interaction (leads and spawn eggs are not handled here). */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return this.m_6071_(player, hand);
    }

    @Override
    public Iterable<ItemStack> m_6167_() {
        NonNullList<ItemStack> all = NonNullList.m_122779_();
        all.addAll(this.handItems);
        all.addAll(this.armorItems);
        return all;
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return this.armorItems;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        switch (slot.m_20743_()) {
            case HAND:
                return this.handItems.get(slot.m_20749_());
            case ARMOR:
                return this.armorItems.get(slot.m_20749_());
            default:
                return ItemStack.f_41583_;
        }
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot.m_20743_()) {
            case HAND:
                this.handItems.set(slot.m_20749_(), stack);
                break;
            case ARMOR:
                this.armorItems.set(slot.m_20749_(), stack);
                break;
            default:
                break;
        }
    }

    /**
     * The main arm is fixed at right in this stub, unlike Minecraft, which reads a saved
     * left-handed flag.
     */
    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    /**
     * This stub gives null, unlike Minecraft, where living entities build a spawn packet for
     * clients.
     */
    @Override
    public Packet<?> m_5654_() {
        return null;
    }

    protected void m_8024_() {
    }

    protected final void m_6140_() {
        this.sensing.m_26789_();
        this.f_21346_.m_25373_();
        this.f_21345_.m_25373_();
        this.f_21344_.m_7638_();
        this.m_8024_();
        this.f_21343_.m_8126_();
        this.f_21342_.m_8128_();
        this.f_21341_.m_8124_();
    }

    /**
     * Item pickup is left out in this stub, unlike Minecraft, which collects nearby items here
     * when the mob can pick up loot.
     */
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!this.noAi && this.f_19853_ != null && !this.f_19853_.f_46443_ && !this.m_21224_()) {
            this.m_6140_();
        }
    }

    /**
     * Drop chances, leash data and handedness are not written in this stub, unlike Minecraft, so
     * they are lost on a save and load.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("CanPickUpLoot", this.canPickUpLoot);
        tag.m_128379_("PersistenceRequired", this.persistenceRequired);
        net.minecraft.nbt.ListTag armor = new net.minecraft.nbt.ListTag();
        for (ItemStack stack : this.armorItems) {
            armor.add(stack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("ArmorItems", armor);
        net.minecraft.nbt.ListTag hands = new net.minecraft.nbt.ListTag();
        for (ItemStack stack : this.handItems) {
            hands.add(stack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("HandItems", hands);
        if (this.noAi) {
            tag.m_128379_("NoAI", true);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("CanPickUpLoot", 1)) {
            this.canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        }
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
        if (tag.m_128425_("ArmorItems", 9)) {
            net.minecraft.nbt.ListTag armor = tag.m_128437_("ArmorItems", 10);
            for (int i = 0; i < this.armorItems.size() && i < armor.size(); ++i) {
                this.armorItems.set(i, ItemStack.m_41712_(armor.m_128728_(i)));
            }
        }
        if (tag.m_128425_("HandItems", 9)) {
            net.minecraft.nbt.ListTag hands = tag.m_128437_("HandItems", 10);
            for (int i = 0; i < this.handItems.size() && i < hands.size(); ++i) {
                this.handItems.set(i, ItemStack.m_41712_(hands.m_128728_(i)));
            }
        }
        this.noAi = tag.m_128471_("NoAI");
    }
}
