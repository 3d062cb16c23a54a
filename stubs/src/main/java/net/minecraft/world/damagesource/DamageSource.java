// Stand-in for Minecraft 1.18.2: net.minecraft.world.damagesource.DamageSource (only what the mod uses).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    /**
     * Marked as bypassing magic here, unlike Minecraft, where in-fire damage bypasses armor
     * instead.
     */
    public static final DamageSource f_19305_ = new DamageSource("inFire").m_19382_().m_19383_();
    public static final DamageSource f_19306_ = new DamageSource("lightningBolt");
    public static final DamageSource f_19307_ = new DamageSource("onFire").m_19380_().m_19383_();
    public static final DamageSource f_19308_ = new DamageSource("lava").m_19383_();
    public static final DamageSource f_19309_ = new DamageSource("hotFloor").m_19383_();
    public static final DamageSource f_19310_ = new DamageSource("inWall").m_19380_();
    public static final DamageSource f_19311_ = new DamageSource("cramming").m_19380_();
    public static final DamageSource f_19312_ = new DamageSource("drown").m_19380_();
    public static final DamageSource f_19313_ = new DamageSource("starve").m_19380_().m_19382_();
    public static final DamageSource f_19314_ = new DamageSource("cactus");
    public static final DamageSource f_19315_ = new DamageSource("fall").m_19380_().m_181120_();
    public static final DamageSource f_19316_ = new DamageSource("flyIntoWall").m_19380_();
    public static final DamageSource f_19317_ = new DamageSource("outOfWorld").m_19380_().m_19381_();
    public static final DamageSource f_19318_ = new DamageSource("generic").m_19380_();
    public static final DamageSource f_19319_ = new DamageSource("magic").m_19380_().m_19389_();
    public static final DamageSource f_19320_ = new DamageSource("wither").m_19380_();
    /**
     * Neither this source nor the falling-block one below sets the helmet-damage flag, unlike
     * Minecraft, where both damage helmets.
     */
    public static final DamageSource f_19321_ = new DamageSource("anvil");
    public static final DamageSource f_19322_ = new DamageSource("fallingBlock");
    public static final DamageSource f_19323_ = new DamageSource("dragonBreath").m_19380_();
    public static final DamageSource f_19324_ = new DamageSource("dryout");
    public static final DamageSource f_19325_ = new DamageSource("sweetBerryBush");
    public static final DamageSource f_146701_ = new DamageSource("freeze").m_19380_();

    private boolean damageHelmet;
    private boolean bypassArmor;
    private boolean bypassInvul;
    private boolean bypassMagic;
    private float exhaustion = 0.1F;
    private boolean isFireSource;
    private boolean isProjectile;
    private boolean scalesWithDifficulty;
    private boolean isMagic;
    private boolean isExplosion;
    private boolean isFall;
    private boolean noAggro;
    public final String f_19326_;

    public DamageSource(String msgId) {
        this.f_19326_ = msgId;
    }

    public static DamageSource m_19364_(LivingEntity mob) {
        return new EntityDamageSource("sting", mob);
    }

    public static DamageSource m_19370_(LivingEntity mob) {
        return new EntityDamageSource("mob", mob);
    }

    public static DamageSource m_19346_(AbstractArrow arrow, @Nullable Entity owner) {
        return new IndirectEntityDamageSource("arrow", arrow, owner).m_19366_();
    }

    public static DamageSource m_19344_(Player player) {
        return new EntityDamageSource("player", player);
    }

    public static DamageSource m_19340_(Entity projectile, @Nullable Entity owner) {
        return new IndirectEntityDamageSource("thrown", projectile, owner).m_19366_();
    }

    public static DamageSource m_19367_(Entity direct, @Nullable Entity owner) {
        return new IndirectEntityDamageSource("indirectMagic", direct, owner).m_19380_().m_19389_();
    }

    public static DamageSource m_19373_(@Nullable LivingEntity source) {
        // Only the entity branch scales with difficulty here, unlike Minecraft, where the
        // sourceless explosion scales too.
        return source != null ? new EntityDamageSource("explosion.player", source).m_19386_().m_19375_() : new DamageSource("explosion").m_19375_();
    }

    public static DamageSource m_19358_(@Nullable net.minecraft.world.level.Explosion explosion) {
        return m_19373_(explosion != null && explosion.m_46079_() instanceof LivingEntity living ? living : null);
    }

    public boolean m_19360_() {
        return this.isProjectile;
    }

    public DamageSource m_19366_() {
        this.isProjectile = true;
        return this;
    }

    public boolean m_19372_() {
        return this.isExplosion;
    }

    public DamageSource m_19375_() {
        this.isExplosion = true;
        return this;
    }

    public boolean m_19376_() {
        return this.bypassArmor;
    }

    public boolean m_181123_() {
        return this.damageHelmet;
    }

    public float m_19377_() {
        return this.exhaustion;
    }

    public boolean m_19378_() {
        return this.bypassInvul;
    }

    public boolean m_19379_() {
        return this.bypassMagic;
    }

    @Nullable
    public Entity m_7640_() {
        return this.m_7639_();
    }

    @Nullable
    public Entity m_7639_() {
        return null;
    }

    public DamageSource m_19380_() {
        this.bypassArmor = true;
        this.exhaustion = 0.0F;
        return this;
    }

    public DamageSource m_181119_() {
        this.damageHelmet = true;
        return this;
    }

    public DamageSource m_19381_() {
        this.bypassInvul = true;
        return this;
    }

    public DamageSource m_19382_() {
        this.bypassMagic = true;
        this.exhaustion = 0.0F;
        return this;
    }

    public DamageSource m_19383_() {
        this.isFireSource = true;
        return this;
    }

    public DamageSource m_146706_() {
        this.noAggro = true;
        return this;
    }

    public boolean m_146707_() {
        return this.noAggro;
    }

    /**
     * Always uses the plain key with the victim alone, unlike Minecraft, which switches to the
     * .player key and names the entity holding kill credit when there is one.
     */
    public Component m_6157_(LivingEntity victim) {
        String key = "death.attack." + this.f_19326_;
        return new TranslatableComponent(key, victim.m_5446_());
    }

    public boolean m_19384_() {
        return this.isFireSource;
    }

    public String m_19385_() {
        return this.f_19326_;
    }

    public DamageSource m_19386_() {
        this.scalesWithDifficulty = true;
        return this;
    }

    public boolean m_7986_() {
        return this.scalesWithDifficulty;
    }

    public boolean m_19387_() {
        return this.isMagic;
    }

    public DamageSource m_19389_() {
        this.isMagic = true;
        return this;
    }

    public boolean m_149630_() {
        return this.isFall;
    }

    public DamageSource m_181120_() {
        this.isFall = true;
        return this;
    }

    public boolean m_19390_() {
        Entity entity = this.m_7639_();
        return entity instanceof Player player && player.m_150110_().f_35937_;
    }

    @Nullable
    public Vec3 m_7270_() {
        return null;
    }

    @Override
    public String toString() {
        return "DamageSource (" + this.f_19326_ + ")";
    }
}
