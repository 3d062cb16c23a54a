/*
 * Block entity for a material shrine that splits its work by side. On the server, on every 20th
 * game tick, it finds the vault's material shrine objective, has it find or roll this position's
 * shrine once per instance, then has it recompute the lit state. On the client, every tick, it
 * feeds the hover-text fade, reads the lit flag from the block state, and spawns motes colored by
 * the shrine's rarity. A ring plays on the tick the shrine goes from unlit to lit, and strands and
 * item sparkles run for as long as it stays lit. The three-color palette is cached until the
 * rarity changes.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.ObeliskBlock;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.objective.MaterialShrineObjective;
import selnenor.vault.core.vault.objective.shrine.MaterialShrine;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.VaultRarity;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class MaterialShrineTileEntity extends BlockEntity {
    // Height of the floating item above the block's floor, in blocks.
    public static final double FLOATING_ITEM_HEIGHT = 2.45;

    // The server checks the shrine once per second.
    private static final int SERVER_CHECK_INTERVAL_TICKS = 20;

    // Motes flow up from the base of the pedestal, in two strands that wind around it.
    private static final int FLOW_INTERVAL_TICKS = 2;
    /**
     * Reduced particles use this longer gap, giving a third as many strand spawns as All.
     */
    private static final int DECREASED_FLOW_INTERVAL_TICKS = 6;
    private static final int FLOW_STRANDS = 2;
    /**
     * At 0.21 radians per tick a strand circles the pedestal once in about 30 ticks.
     */
    private static final double FLOW_RADIANS_PER_TICK = 0.21;
    private static final double FLOW_RADIUS = 0.45;
    /**
     * Each strand mote starts between 0.25 and 0.75 above the block's floor.
     */
    private static final double FLOW_START_HEIGHT = 0.25;
    private static final double FLOW_START_HEIGHT_SPREAD = 0.5;

    // Occasional motes rise from where the item floats.
    private static final int ITEM_SPARKLE_INTERVAL_TICKS = 25;
    private static final int ITEM_SPARKLE_MOTES = 3;
    private static final double ITEM_SPARKLE_SPREAD = 0.2;

    // A ring of motes gathers around the shrine the moment it lights.
    private static final int ACTIVATION_RING_PIXELS = 28;
    private static final double ACTIVATION_RING_RADIUS = 1.8;

    // Lifts the ring a touch above the block's floor.
    private static final double ACTIVATION_RING_FLOOR_OFFSET = 0.05;

    // How far a mote's color is pushed toward white.
    private static final float PARTICLE_COLOR_LIFT = 0.5f;

    /**
     * Both the first palette entry and the fallback base when a rarity gives no color.
     */
    private static final int WHITE_RGB = 0xFFFFFF;

    // Whether the shrine's reward has been found or rolled on the server.
    private boolean rewardRolled;
    //True once the first client tick has run, so a shrine that loads lit doesn't flare as if it had just lit.
    private boolean hasTickedOnClient;
    /**
     * Lit flag from the previous client tick; comparing against it finds the unlit-to-lit edge.
     */
    private boolean wasLit;
    //Client only. Fades the hover text in while the shrine is looked at.
    private final HoverTextFade hoverText = new HoverTextFade();
    //The rarity the colors below were derived from, so they are only rebuilt when it changes. Null until first built.
    private VaultRarity particleColorsRarity;
    //{white, rarity color lifted toward white, rarity color}.
    private int[] particleColors;

    public MaterialShrineTileEntity(BlockPos pos, BlockState blockState) {
        super(ModBlocks.MATERIAL_SHRINE_TILE_ENTITY, pos, blockState);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, MaterialShrineTileEntity tile) {
        if (level.m_5776_()) {
            tile.tickClient(state);
        } else {
            tile.tickServer(level, pos);
        }
    }

    private void tickServer(Level level, BlockPos pos) {
        // Only game times that are multiples of 20 get past this; every other tick returns at
        // once.
        if (level.m_46467_() % MaterialShrineTileEntity.SERVER_CHECK_INTERVAL_TICKS != 0)
            return;

        ServerVaults.get(level).ifPresent(vault ->
            MaterialShrineObjective.findInVault(vault).ifPresent(obj -> {
                // The flag makes find-or-roll run once per instance; nothing here saves it, so a
                // reloaded entity calls it again.
                if (!this.rewardRolled) {
                    obj.findOrRollShrine(vault, pos);
                    this.rewardRolled = true;
                }

                // Recompute the lit state on every check.
                obj.updateLitState(level, pos);
            })
        );
    }

    /**
     * Whether the local player looks at either half of the shrine.
     */
    @OnlyIn(Dist.CLIENT)
    public static boolean isLookedAtByLocalPlayer(BlockPos lowerHalfPos) {
        // Checks the given lower half and the half above it, so a look at either block counts.
        return GreedMatrixTileEntity.isLookedAtByLocalPlayer(lowerHalfPos)
                || GreedMatrixTileEntity.isLookedAtByLocalPlayer(lowerHalfPos.m_7494_());
    }

    /** The active vault's shrine at this position, or empty when there is none. */
    @OnlyIn(Dist.CLIENT)
    public Optional<MaterialShrine> findShrine() {
        // Empty both when no vault is active and when the active vault has no shrine at this
        // position.
        return ClientVaults.getActive().flatMap(vault -> MaterialShrineObjective.findShrineAt(vault, this.f_58858_));
    }

    @OnlyIn(Dist.CLIENT)
    public float getHoverTextAlpha(float partialTick) {
        return this.hoverText.get(partialTick);
    }

    @OnlyIn(Dist.CLIENT)
    private void tickClient(BlockState state) {
        // Bails out unless the level is a ClientLevel, which every particle spawner below takes.
        if (!(this.f_58857_ instanceof ClientLevel clientLevel)) return;

        Optional<MaterialShrine> shrine = this.findShrine();
        BlockPos pos = this.f_58858_;
        // The fade is fed false whenever the shrine is missing, even if the block is looked at.
        boolean showHoverText = shrine.isPresent() && isLookedAtByLocalPlayer(pos);
        this.hoverText.tick(showHoverText);

        boolean lit = state.m_61143_(ObeliskBlock.FILLED);
        // With no shrine the palette falls back to COMMON's colors.
        int[] colors = this.getParticleColors(shrine.map(MaterialShrine::getRarity).orElse(VaultRarity.COMMON));

        // The ring only plays on an unlit-to-lit edge seen after the first client tick; a shrine
        // that loads already lit only sets wasLit.
        if (lit && this.hasTickedOnClient && !this.wasLit) {
            this.spawnActivationParticles(clientLevel, colors);
        }

        // Updated on every tick, lit or not, so a shrine that goes dark and relights plays the
        // ring again.
        this.wasLit = lit;
        this.hasTickedOnClient = true;

        if (lit) {
            spawnLitParticles(clientLevel, colors);
        }
    }

    /**
     * The mote palette for the rarity: white, the rarity's color lifted toward white, and the rarity's color itself.
     * Rebuilt only when the rarity changes.
     */
    @OnlyIn(Dist.CLIENT)
    private int[] getParticleColors(VaultRarity rarity) {
        // Compared with !=; the first call always builds, since the cached rarity starts null.
        if (rarity != this.particleColorsRarity) {
            Integer rarityRgb = rarity.color.m_126665_();
            // A rarity whose color gives no RGB value uses white as the base for both the lifted
            // and plain entries.
            int baseRgb = rarityRgb == null ? WHITE_RGB : rarityRgb;
            this.particleColors = new int[]{
                    WHITE_RGB,
                    ColorUtil.liftTowardWhite(baseRgb, PARTICLE_COLOR_LIFT),
                    baseRgb
            };
            // Stored only after the array is built, so later calls with the same rarity return
            // that same array.
            this.particleColorsRarity = rarity;
        }
        return this.particleColors;
    }

    /**
     * A ring of motes gathering around the shrine the moment it lights.
     */
    @OnlyIn(Dist.CLIENT)
    private void spawnActivationParticles(ClientLevel clientLevel, int[] colors) {
        // Centre of the block on x and z; the ring's height is set just above the floor.
        double cx = this.f_58858_.m_123341_() + 0.5;
        double cz = this.f_58858_.m_123343_() + 0.5;
        // The count of 28 goes through the particle-setting scaler rather than being used as is.
        GreedDripParticle.spawnGatheringRing(clientLevel, cx, this.f_58858_.m_123342_() + ACTIVATION_RING_FLOOR_OFFSET, cz,
                GreedDripParticle.scaleForParticleSetting(ACTIVATION_RING_PIXELS), ACTIVATION_RING_RADIUS, colors);
    }

    /**
     * While lit: two strands of motes winding up the pedestal, sparser on reduced particles, and on all particles
     * occasional motes rising from the floating item. Nothing on minimal particles.
     */
    @OnlyIn(Dist.CLIENT)
    private void spawnLitParticles(ClientLevel clientLevel, int[] colors) {
        ParticleStatus ps = Minecraft.m_91087_().f_91066_.f_92073_;
        // Minimal particles spawn nothing at all, neither strands nor sparkles.
        if (ps == ParticleStatus.MINIMAL) return;

        long gameTime = clientLevel.m_46467_();
        double cx = this.f_58858_.m_123341_() + 0.5;
        double cz = this.f_58858_.m_123343_() + 0.5;

        // All spawns strands every 2 ticks; Decreased, the only other setting left here, every 6.
        int flowInterval = ps == ParticleStatus.ALL ? FLOW_INTERVAL_TICKS : DECREASED_FLOW_INTERVAL_TICKS;
        if (gameTime % flowInterval == 0) {
            // The angle comes from game time alone, e.g. tick 100 gives 21 radians, so each
            // strand's place follows the clock rather than a stored phase.
            double angle = gameTime * FLOW_RADIANS_PER_TICK;
            for (int strand = 0; strand < FLOW_STRANDS; strand++) {
                // Strands sit evenly around the circle: with two, the second is pi radians
                // opposite the first.
                double strandAngle = angle + 2.0 * Math.PI * strand / FLOW_STRANDS;
                // Only the start height is random; the place on the circle comes from the angle.
                double y = this.f_58858_.m_123342_() + FLOW_START_HEIGHT + clientLevel.f_46441_.nextDouble() * FLOW_START_HEIGHT_SPREAD;
                GreedDripParticle.spawnFlowingMote(clientLevel,
                        cx + Math.cos(strandAngle) * FLOW_RADIUS, y, cz + Math.sin(strandAngle) * FLOW_RADIUS, colors);
            }
        }

        // Motes rise from the floating item now and then, following its bob.
        if (ps == ParticleStatus.ALL && gameTime % ITEM_SPARKLE_INTERVAL_TICKS == 0) {
            double y = this.f_58858_.m_123342_() + FLOATING_ITEM_HEIGHT
                    + GreedMatrixTileEntity.getBobOffset(gameTime, 0);
            // Every 25 ticks on All, three motes rise from the item's height.
            for (int i = 0; i < ITEM_SPARKLE_MOTES; i++) {
                // nextDouble*2-1 spans -1 to 1, so each mote lands within 0.2 of the centre on x
                // and on z.
                double x = cx + (clientLevel.f_46441_.nextDouble() * 2 - 1) * ITEM_SPARKLE_SPREAD;
                double z = cz + (clientLevel.f_46441_.nextDouble() * 2 - 1) * ITEM_SPARKLE_SPREAD;
                GreedDripParticle.spawnRisingMote(clientLevel, x, y, z, colors);
            }
        }
    }

    /**
     * Keep this box in step with FLOATING_ITEM_HEIGHT, which at 2.45 must stay inside the raised
     * part.
     */
    @Override
    public AABB getRenderBoundingBox() {
        // Covers the block and the floating item above it.
        return new AABB(this.f_58858_).m_82400_(0.5).m_82363_(0.0, 3.0, 0.0);
    }
}
