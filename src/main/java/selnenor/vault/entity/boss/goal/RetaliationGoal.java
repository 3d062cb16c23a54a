/*
 * Tracks whether the boss has been hurt and when it last had an active attack move, and forces
 * retaliationAttack when both conditions and the cooldown allow. A Forge LivingHurtEvent listener
 * registered in m_8056_ sets the hurt flag, m_8037_ checks the conditions on each tick, and
 * m_8041_ unregisters the listener. Ability-haste stacking shortens the cooldown, and all settings
 * and timers round-trip through NBT.
 */
package selnenor.vault.entity.boss.goal;

import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.entity.boss.VaultBossEntity;
import selnenor.vault.entity.boss.trait.ITrait;
import selnenor.vault.entity.boss.trait.ModifierType;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Sets the boss's active move to retaliationAttack after it has taken damage and has had no active
 * move for more than attackDelay ticks. This is then held off for cooldownAfterRetaliation ticks.
 */
public class RetaliationGoal extends Goal implements ITrait {
    public static final String TYPE = "retaliation";
    protected final VaultBossBaseEntity boss;
    private int attackDelay = 80;
    /**
     * Move name written into the boss's active move when retaliation fires.
     */
    private String retaliationAttack = "ground_slam";
    private float damageMultiplier = 1.5F;
    private int cooldownAfterRetaliation = 300;
    /**
     * Game time when the boss last had any active move; retaliation waits until more than
     * attackDelay ticks have passed since it.
     */
    private long lastSuccessfulAttackTime = 0L;
    private boolean hasTakenDamage = false;
    /**
     * Starts at 0, so the cooldown check passes once game time reaches cooldownAfterRetaliation.
     */
    private long lastRetaliationTime = 0L;

    /**
     * Kept so m_8041_ can hand the same listener instance to unregister.
     */
    private Consumer<LivingHurtEvent> onHurtListener;
    private int stackSize = 1;

    public RetaliationGoal(VaultBossBaseEntity boss) {
        this.boss = boss;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void apply(VaultBossEntity boss) {
        boss.addTraitGoal(this);
    }

    @Override
    public void addStack(@Nullable ITrait trait, ModifierType modifierType, VaultBossEntity boss) {
        // Only ability-haste stacks from another RetaliationGoal count; every other combination is
        // ignored.
        if (modifierType != ModifierType.ABILITY_HASTE || !(trait instanceof RetaliationGoal retaliationGoal)) return;
        this.stackSize++;

        // Divides the incoming goal's cooldown rather than this one's already reduced value, so
        // stacks do not compound. With 300, the second stack gives 150 and the third gives 300/3 =
        // 100, using integer division.
        cooldownAfterRetaliation = retaliationGoal.cooldownAfterRetaliation / this.stackSize;
    }

    public void m_8037_() {
        // Any active move refreshes the timestamp, including the retaliation move set below, so attackDelay
        // restarts once that move ends.
        if (this.boss.getActiveAttackMove().isPresent()) {
            this.lastSuccessfulAttackTime = this.boss.m_183503_().m_46467_();
        }

        if (canRetaliate()) {
            performRetaliation();
        }
    }

    /**
     * Checks the cooldown first, then both rules. Example: hurt, last move seen at 1000,
     * attackDelay 80, last retaliation at 500 with cooldown 300, so this returns false through
     * 1080 and true from 1081.
     */
    private boolean canRetaliate() {
        long currentTime = this.boss.m_183503_().m_46467_();

        if (currentTime - this.lastRetaliationTime < this.cooldownAfterRetaliation) {
            return false;
        }

        boolean hasntAttackedRecently = currentTime - this.lastSuccessfulAttackTime > this.attackDelay;
        return hasntAttackedRecently && this.hasTakenDamage;
    }

    private void performRetaliation() {
        this.boss.setActiveAttackMove(this.retaliationAttack);
        this.lastRetaliationTime = this.boss.m_183503_().m_46467_();
        // Resetting the flag means only damage taken after this retaliation can trigger the next
        // one.
        this.hasTakenDamage = false;
    }

    /**
     * Registers a fresh listener on each start and counts attackDelay from now, so no retaliation
     * fires until that delay has passed since the goal started.
     */
    public void m_8056_() {
        this.onHurtListener = this::onBossHurt;
        MinecraftForge.EVENT_BUS.addListener(this.onHurtListener);

        this.lastSuccessfulAttackTime = this.boss.m_183503_().m_46467_();
    }

    private void onBossHurt(LivingHurtEvent event) {
        // The bus delivers hurt events for every living entity; comparing entity ids keeps only
        // this boss's.
        if (event.getEntity().m_142049_() == this.boss.m_142049_()) {
            this.hasTakenDamage = true;
        }
    }

    public void m_8041_() {
        if (this.onHurtListener != null) {
            MinecraftForge.EVENT_BUS.unregister(this.onHurtListener);
        }
    }

    /**
     * Always usable; all gating happens in canRetaliate.
     */
    public boolean m_8036_() {
        return true;
    }

    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("AttackDelay", this.attackDelay);
        nbt.m_128359_("RetaliationAttack", this.retaliationAttack);
        nbt.m_128350_("DamageMultiplier", this.damageMultiplier);
        // The stored cooldown is the value after any haste division, and StackSize is saved too,
        // so loading restores the reduced cooldown without recomputing it.
        nbt.m_128405_("CooldownAfterRetaliation", this.cooldownAfterRetaliation);
        nbt.m_128356_("LastSuccessfulAttackTime", this.lastSuccessfulAttackTime);
        nbt.m_128379_("HasTakenDamage", this.hasTakenDamage);
        nbt.m_128356_("LastRetaliationTime", this.lastRetaliationTime);
        nbt.m_128405_("StackSize", this.stackSize);
        return nbt;
    }

    public void deserializeNBT(CompoundTag nbt, VaultBossBaseEntity boss) {
        // Settings go through setAttributes, then the timers and stack count are restored
        // directly.
        setAttributes(
                nbt.m_128451_("AttackDelay"),
                nbt.m_128461_("RetaliationAttack"),
                nbt.m_128457_("DamageMultiplier"),
                nbt.m_128451_("CooldownAfterRetaliation")
        );
        this.lastSuccessfulAttackTime = nbt.m_128454_("LastSuccessfulAttackTime");
        this.hasTakenDamage = nbt.m_128471_("HasTakenDamage");
        this.lastRetaliationTime = nbt.m_128454_("LastRetaliationTime");
        this.stackSize = nbt.m_128451_("StackSize");
    }

    public RetaliationGoal setAttributes(
            int attackDelay,
            String retaliationAttack,
            float damageMultiplier,
            int cooldownAfterRetaliation
    ) {
        this.attackDelay = attackDelay;
        this.retaliationAttack = retaliationAttack;
        this.damageMultiplier = damageMultiplier;
        this.cooldownAfterRetaliation = cooldownAfterRetaliation;
        return this;
    }
}
