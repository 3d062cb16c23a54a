package selnenor.vault.entity.boss.vessel;

/** A floor move the boss makes repeatedly over time. */
public interface VesselFloorRoutine {

    /** @return true when the routine is finished */
    boolean tickAndIsDone(VesselFight fight);
}
