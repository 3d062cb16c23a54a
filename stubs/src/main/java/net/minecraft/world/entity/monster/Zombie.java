// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.Zombie (only what the mod uses).
package net.minecraft.world.entity.monster;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Zombie extends Monster {
    private boolean baby;
    private boolean canBreakDoors;
    private int inWaterTime;
    private int conversionTime;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public Zombie(Level level) {
        this(EntityType.f_20501_, level);
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22277_, 35.0D).m_22268_(Attributes.f_22279_, 0.23F).m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22284_, 2.0D).m_22266_(Attributes.f_22287_);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.m_6878_();
    }

    /**
     * Only melee, stroll and player targeting here; Minecraft also targets villagers, iron golems
     * and baby turtles.
     */
    protected void m_6878_() {
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, false));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public boolean m_34330_() {
        return this.conversionTime > 0;
    }

    public boolean m_34331_() {
        return this.canBreakDoors;
    }

    /**
     * Only stores the flag; Minecraft also adds or removes a door-breaking goal.
     */
    public void m_34336_(boolean canBreakDoors) {
        this.canBreakDoors = canBreakDoors && this.m_7586_();
    }

    protected boolean m_7586_() {
        return true;
    }

    @Override
    public boolean m_6162_() {
        return this.baby;
    }

    @Override
    public void m_6863_(boolean baby) {
        this.baby = baby;
    }

    protected boolean m_5884_() {
        return true;
    }

    @Override
    public void m_8119_() {
        if (this.f_19853_ != null && !this.f_19853_.f_46443_ && this.m_6084_() && !this.m_21525_()) {
            if (this.m_34330_()) {
                --this.conversionTime;
                if (this.conversionTime < 0) {
                    this.m_7595_();
                }
            } else if (this.m_5884_()) {
                // Counts any time in water; Minecraft counts only with the eyes under water.
                if (this.m_20069_()) {
                    ++this.inWaterTime;
                    if (this.inWaterTime >= 600) {
                        this.conversionTime = 300;
                    }
                } else {
                    this.inWaterTime = -1;
                }
            }
        }
        super.m_8119_();
    }

    /**
     * Only ends the countdown; Minecraft turns the zombie into a drowned.
     */
    protected void m_7595_() {
        this.conversionTime = -1;
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Nullable
    protected SoundEvent m_7660_() {
        return null;
    }

    /**
     * Adds no weapon; Minecraft may give an iron sword or shovel.
     */
    @Override
    protected void m_6851_(DifficultyInstance difficulty) {
        super.m_6851_(difficulty);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("IsBaby", this.m_6162_());
        tag.m_128379_("CanBreakDoors", this.m_34331_());
        tag.m_128405_("InWaterTime", this.m_20069_() ? this.inWaterTime : -1);
        tag.m_128405_("DrownedConversionTime", this.m_34330_() ? this.conversionTime : -1);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.m_6863_(tag.m_128471_("IsBaby"));
        this.m_34336_(tag.m_128471_("CanBreakDoors"));
        this.inWaterTime = tag.m_128451_("InWaterTime");
        if (tag.m_128425_("DrownedConversionTime", 99) && tag.m_128451_("DrownedConversionTime") > -1) {
            this.conversionTime = tag.m_128451_("DrownedConversionTime");
        }
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnData, @Nullable CompoundTag tag) {
        // Skips Minecraft's baby, jockey and door-breaking rolls.
        spawnData = super.m_6518_(level, difficulty, reason, spawnData, tag);
        this.m_6851_(difficulty);
        return spawnData;
    }
}
