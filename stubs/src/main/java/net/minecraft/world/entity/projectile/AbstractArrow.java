// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.projectile.AbstractArrow (only what the mod uses).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public boolean f_36703_;
    protected int f_36704_;
    public Pickup f_36705_ = Pickup.DISALLOWED;
    public int f_36706_;
    private int life;
    private double baseDamage = 2.0D;
    private int knockback;
    private boolean critArrow;
    private byte pierceLevel;
    private SoundEvent soundEvent;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.soundEvent = this.m_7239_();
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        this.m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        this.m_5602_(shooter);
        if (shooter instanceof Player) {
            this.f_36705_ = Pickup.ALLOWED;
        }
    }

    public void m_36740_(SoundEvent soundEvent) {
        this.soundEvent = soundEvent;
    }

    /**
     * Empty here; Minecraft registers the synced flag and pierce-level data in this method.
     */
    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // No line of this stub counts f_36706_ down, unlike Minecraft, which lowers it by one each
        // tick; so once m_8060_ sets it to 7, the check in m_6123_ stays false.
        if (this.f_36703_) {
            ++this.f_36704_;
            ++this.life;
            if (this.life >= 1200) {
                this.m_146870_();
            }
            return;
        }
        this.f_36704_ = 0;
        HitResult hit = ProjectileUtil.m_37294_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS) {
            this.m_6532_(hit);
            this.f_19812_ = true;
        }
        if (this.m_146910_()) {
            return;
        }
        Vec3 motion = this.m_20184_();
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        this.m_37283_();
        float inertia = this.m_20069_() ? this.m_6882_() : 0.99F;
        this.m_20256_(motion.m_82490_(inertia));
        if (!this.m_20068_()) {
            Vec3 slowed = this.m_20184_();
            this.m_20334_(slowed.f_82479_, slowed.f_82480_ - 0.05D, slowed.f_82481_);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity target = result.m_82443_();
        float speed = (float) this.m_20184_().m_82553_();
        int damage = (int) Math.ceil(Math.max(speed * this.baseDamage, 0.0D));
        if (this.critArrow) {
            damage = (int) Math.min((long) this.f_19796_.nextInt(damage / 2 + 2) + damage, Integer.MAX_VALUE);
        }
        Entity owner = this.m_37282_();
        DamageSource source = DamageSource.m_19346_(this, owner == null ? this : owner);
        if (owner instanceof LivingEntity living) {
            living.m_21335_(target);
        }
        if (target.m_6469_(source, (float) damage)) {
            if (target instanceof LivingEntity living) {
                if (this.knockback > 0) {
                    Vec3 push = this.m_20184_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(this.knockback * 0.6D);
                    if (push.m_82556_() > 0.0D) {
                        living.m_5997_(push.f_82479_, 0.1D, push.f_82481_);
                    }
                }
                this.m_7761_(living);
            }
            // With a pierce level above zero this stub never discards the arrow or tracks pierced
            // entities, unlike Minecraft, which skips entities already pierced and discards the
            // arrow once it has pierced more than the level allows.
            if (this.pierceLevel <= 0) {
                this.m_146870_();
            }
        } else {
            this.m_20256_(this.m_20184_().m_82490_(-0.1D));
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        Vec3 at = result.m_82450_();
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        this.f_36703_ = true;
        this.f_36706_ = 7;
        this.critArrow = false;
        this.pierceLevel = 0;
    }

    protected void m_6901_() {
        ++this.life;
        if (this.life >= 1200) {
            this.m_146870_();
        }
    }

    /**
     * Returns null here, unlike Minecraft, which returns the arrow hit sound.
     */
    protected SoundEvent m_7239_() {
        return null;
    }

    protected final SoundEvent m_36784_() {
        return this.soundEvent;
    }

    protected void m_7761_(LivingEntity target) {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128376_("life", (short) this.life);
        tag.m_128379_("inGround", this.f_36703_);
        tag.m_128344_("pickup", (byte) this.f_36705_.ordinal());
        tag.m_128347_("damage", this.baseDamage);
        tag.m_128379_("crit", this.critArrow);
        tag.m_128344_("PierceLevel", this.pierceLevel);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.life = tag.m_128448_("life");
        this.f_36703_ = tag.m_128471_("inGround");
        if (tag.m_128425_("damage", 99)) {
            this.baseDamage = tag.m_128459_("damage");
        }
        this.f_36705_ = Pickup.m_36808_(tag.m_128445_("pickup"));
        this.critArrow = tag.m_128471_("crit");
        this.pierceLevel = tag.m_128445_("PierceLevel");
    }

    @Override
    public void m_6123_(Player player) {
        if (this.f_19853_ != null && !this.f_19853_.f_46443_ && (this.f_36703_ || this.m_36797_()) && this.f_36706_ <= 0) {
            boolean pickedUp = this.f_36705_ == Pickup.ALLOWED || this.f_36705_ == Pickup.CREATIVE_ONLY && player.m_150110_().f_35937_
                    || this.m_36797_() && this.m_37282_() == player;
            if (this.f_36705_ == Pickup.ALLOWED && !player.m_150109_().m_36054_(this.m_7941_())) {
                pickedUp = false;
            }
            if (pickedUp) {
                player.m_7938_(this, 1);
                this.m_146870_();
            }
        }
    }

    protected abstract ItemStack m_7941_();

    public void m_36781_(double damage) {
        this.baseDamage = damage;
    }

    public double m_36789_() {
        return this.baseDamage;
    }

    public void m_36735_(int knockback) {
        this.knockback = knockback;
    }

    public int m_150123_() {
        return this.knockback;
    }

    public void m_36762_(boolean crit) {
        this.critArrow = crit;
    }

    public boolean m_36792_() {
        return this.critArrow;
    }

    public void m_36767_(byte level) {
        this.pierceLevel = level;
    }

    public byte m_36796_() {
        return this.pierceLevel;
    }

    /**
     * Always false here; Minecraft reads a synced no-physics flag.
     */
    public boolean m_36797_() {
        return false;
    }

    protected float m_6882_() {
        return 0.6F;
    }

    public void m_36745_(LivingEntity shooter, float power) {
        // The shooter is ignored here; Minecraft also adds a difficulty term and applies Power,
        // Punch and Flame enchantments from the shooter.
        this.m_36781_(power * 2.0F + this.f_19796_.nextGaussian() * 0.25D);
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY;

        public static Pickup m_36808_(int ordinal) {
            if (ordinal < 0 || ordinal > values().length) {
                ordinal = 0;
            }
            return values()[ordinal];
        }
    }
}
