/*
 * Defines a husk variant for lab elite fights. It keeps the parent's goals, adds an
 * EliteFightHoldGoal at priority 0 and supplies a HuskEliteMoves kit. Any fight change resets the
 * burrowed flags. It spawns ScarabEntity instances tagged with its m_142081_ value and counts the
 * live ones near it. When m_6667_ runs, each of those scarabs takes damage equal to its own
 * m_21223_. It also emits block particles, and its immunity is fixed at ModifierPredicate.TRUE.
 */
package selnenor.vault.entity.entity.elite;

import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.entity.elite.fight.EliteFight;
import selnenor.vault.entity.entity.elite.fight.EliteFightHoldGoal;
import selnenor.vault.entity.entity.elite.fight.EliteFightKit;
import selnenor.vault.entity.entity.elite.fight.HuskEliteMoves;
import selnenor.vault.entity.entity.elite.fight.LabElite;
import selnenor.vault.init.ModEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class EliteHuskEntity extends Husk implements IModifierImmunity, LabElite {
    /**
     * Passed to m_82400_ on this entity's box; scarabs outside it are neither counted nor damaged.
     */
    private static final double SCARAB_SEARCH_RADIUS = 48;

    private EliteFight fight;

    public EliteHuskEntity(EntityType<? extends Husk> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(0, new EliteFightHoldGoal(this, this));
    }

    @Override
    public EliteFightKit createFightKit() {
        return new HuskEliteMoves.Kit();
    }

    @Override
    @Nullable
    public EliteFight getFight() {
        return this.fight;
    }

    @Override
    public void setFight(@Nullable EliteFight fight) {
        this.fight = fight;
        // Runs for null too, so attaching or detaching a fight always clears both burrow flags.
        this.setBurrowed(false);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // Skipped when m_20145_ holds; VaultParticleDensity decides per tick whether a particle
        // appears.
        if (!this.m_20145_() && VaultParticleDensity.rollMobAmbientParticle(this.f_19853_)) {
            BlockState blockState = Blocks.f_49992_.m_49966_();
            this.f_19853_.m_7106_(new BlockParticleOption(ParticleTypes.f_123814_, blockState),
                    this.m_20208_(0.9), this.m_20186_() + 1.9F, this.m_20262_(0.9),
                    0, 0.01, 0);
        }
    }

    public void setBurrowed(boolean burrowed) {
        // Both flags are always set together, so they never disagree.
        this.m_6842_(burrowed);
        this.m_20331_(burrowed);
    }

    public int countLivingScarabs() {
        return this.ownScarabs().size();
    }

    public void releaseScarab(Vec3 launch) {
        ScarabEntity scarab = ModEntities.SCARAB.m_20615_(this.f_19853_);

        // If the entity type yields null, nothing is spawned.
        if (scarab == null) {
            return;
        }

        if (this.m_21532_()) {
            // Carries this entity's m_21532_ state over to the scarab.
            scarab.m_21530_();
        }

        // Spawns one block above this entity with launch as its initial motion.
        scarab.m_20219_(this.m_20182_().m_82520_(0, 1, 0));
        scarab.m_20256_(launch);

        // ownScarabs matches scarabs by this value.
        scarab.setOwner(this.m_142081_());

        this.f_19853_.m_7967_(scarab);
        // Pitch varies between 0.95 and 1.05.
        scarab.m_5496_(SoundEvents.f_11868_, 1.0F,
                0.95f + scarab.m_21187_().nextFloat() * 0.1f);
    }

    private List<ScarabEntity> ownScarabs() {
        // Keeps only scarabs that pass m_6084_ and whose owner equals this entity's m_142081_; a
        // null owner never matches.
        return this.f_19853_.m_6443_(ScarabEntity.class,
                this.m_142469_().m_82400_(SCARAB_SEARCH_RADIUS),
                (scarab) -> scarab.m_6084_() && this.m_142081_().equals(scarab.getOwner())
        );
    }

    @Override
    public void m_6667_(DamageSource cause) {
        super.m_6667_(cause);

        // Runs after super. The source is built from this entity and passed through three modifier
        // calls.
        this.ownScarabs()
                .forEach((scarab) -> scarab.m_6469_(
                        DamageSource.m_19370_(this).m_19380_().m_19381_().m_19382_(), scarab.m_21223_())
                );
    }

    /**
     * setImmunity discards its argument, so this value stays fixed.
     */
    @Override
   public ModifierPredicate getImmunity() {
      return ModifierPredicate.TRUE;
   }

   @Override
   public void setImmunity(ModifierPredicate predicate) {
   }
}
