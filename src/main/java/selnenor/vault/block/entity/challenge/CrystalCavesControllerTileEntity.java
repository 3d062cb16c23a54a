/*
 * Crystal caves challenge controller that keeps its room settings in its own tag: surgery, cave-in
 * settings, an optional jackpot and a pile radius. It hands them, with its uuid, dimension,
 * position and room zone, to a new CrystalCavesChallengeManager. Ticking is suppressed until
 * surgery and caveIn are both present, so the base tick never reaches createManager without them.
 * Save and load extend the base tag with these fields.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.core.vault.challenge.crystal.CrystalCaveIn;
import selnenor.vault.core.vault.challenge.crystal.CrystalCavesChallengeManager;
import selnenor.vault.core.vault.challenge.crystal.CrystalJackpot;
import selnenor.vault.core.vault.challenge.crystal.CrystalSurgery;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class CrystalCavesControllerTileEntity extends ChallengeControllerBlockEntity<CrystalCavesChallengeManager> {
    private static final String SURGERY = "surgery";
    private static final String CAVE_IN = "caveIn";
    private static final String PILE_RADIUS = "pileRadius";
    private static final String JACKPOT = "jackpot";
    @Nullable private CrystalSurgery surgery;
    @Nullable private CrystalCaveIn.Settings caveIn;
    @Nullable private CrystalJackpot jackpot;
    /**
     * Passed unchanged to the manager; it is always written, unlike the nullable settings.
     */
    private int pileRadius;

    public CrystalCavesControllerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.CRYSTAL_CAVES_CONTROLLER_TILE_ENTITY, pos, state);
    }

    @Override
    public void onTick(Level world, BlockPos pos, BlockState state) {
        // Skipping the whole base tick also stops state timing, the sound and the upper-half fill
        // until both settings are loaded.
        if (this.surgery == null || this.caveIn == null) {
            return;
        }

        super.onTick(world, pos, state);
    }

    @Override
    public CrystalCavesChallengeManager createManager() {
        // The guard repeats the tick's check and additionally requires a server level, which the
        // room zone and dimension lookups need.
        if (this.surgery == null || this.caveIn == null || !(this.f_58857_ instanceof ServerLevel world)) {
            throw new IllegalStateException("crystal caves controller at " + this.f_58858_ + " has no room numbers");
        }

        return new CrystalCavesChallengeManager(
                this.uuid,
                world.m_46472_(),
                this.f_58858_,
                CrystalCavesChallengeManager.roomZone(world, this.f_58858_),
                this.surgery,
                this.caveIn,
                this.jackpot,
                this.pileRadius
        );
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);

        // Absent settings are left out of the tag; the load method reads a missing compound (type
        // 10) back as null.
        if (this.surgery != null) {
            nbt.m_128365_(SURGERY, this.surgery.writeNbt());
        }

        if (this.caveIn != null) {
            nbt.m_128365_(CAVE_IN, this.caveIn.writeNbt());
        }

        if (this.jackpot != null) {
            nbt.m_128365_(JACKPOT, this.jackpot.writeNbt());
        }

        nbt.m_128405_(PILE_RADIUS, this.pileRadius);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // Each setting is replaced on every load, so a tag without a key clears a value held
        // before.
        this.surgery = nbt.m_128425_(SURGERY, 10) ? CrystalSurgery.readNbt(nbt.m_128469_(SURGERY)) : null;
        this.caveIn = nbt.m_128425_(CAVE_IN, 10) ? CrystalCaveIn.Settings.readNbt(nbt.m_128469_(CAVE_IN)) : null;
        this.jackpot = nbt.m_128425_(JACKPOT, 10) ? CrystalJackpot.readNbt(nbt.m_128469_(JACKPOT)) : null;
        this.pileRadius = nbt.m_128451_(PILE_RADIUS);
    }
}
