/*
 * Sends a PET-series pet to its owner's bed while the owner sleeps. It starts only when the
 * sleeping owner has a sleeping position and is within 10 blocks, and it paths the pet to the bed
 * on start. Each tick, once the pet is close, it places the pet on the bed and marks it sleeping.
 * Stopping the goal clears the flag and the cached owner and bed.
 */
package selnenor.vault.entity.ai;

import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.item.CompanionSeries;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class PetSleepOnBedGoal extends Goal {
    private final PetEntity pet;
    private Player owner;
    private BlockPos bedPos;

    public PetSleepOnBedGoal(PetEntity pet) {
        this.pet = pet;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (pet.getPetSeries() != CompanionSeries.PET) return false; // Only for the PET companion series
        this.owner = pet.getOwner();
        if (owner != null && owner.m_5803_()) {
            Optional<BlockPos> sleepPos = owner.m_21257_();
            if (sleepPos.isEmpty()) return false;
            this.bedPos = sleepPos.get();
            return pet.m_20280_(owner) < 100.0D;  // Within 10 blocks of owner
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // Distance is not rechecked, so the goal lasts as long as the owner sleeps, even if the
        // pet is pushed away.
        return owner != null && owner.m_5803_();
    }

    @Override
    public void m_8056_() {
        if (bedPos != null) {
            pet.m_21573_().m_26519_(
                    bedPos.m_123341_() + 0.5,
                    bedPos.m_123342_() + 0.1,  // Slightly above bed
                    bedPos.m_123343_() + 0.5,
                    1.0
            );
        }
    }

    @Override
    public void m_8041_() {
        pet.setSleeping(false);
        owner = null;
        bedPos = null;
    }

    @Override
    public void m_8037_() {
        if (bedPos == null) return;

        // A squared distance of at most 1 means within one block of the bed centre; the pet is
        // then set 0.4 above the bed's block position.
        if (pet.m_20275_(bedPos.m_123341_() + 0.5, bedPos.m_123342_(), bedPos.m_123343_() + 0.5) <= 1.0D) {
            pet.m_21573_().m_26573_();
            pet.m_6034_(bedPos.m_123341_() + 0.5, bedPos.m_123342_() + 0.4, bedPos.m_123343_() + 0.5);
            pet.setSleeping(true);
        } else {
            // Farther away, the pet is kept awake, so a pet knocked off the bed stops sleeping on
            // the next tick.
            pet.setSleeping(false);
        }
    }
}
