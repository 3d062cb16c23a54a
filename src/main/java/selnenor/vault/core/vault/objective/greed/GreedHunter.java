/*
 * Spawns and recognises the hunter, with every member static. spawn creates the entity and finds a
 * collision-free floor spot near the prey, falling back to the prey position. It raises that spot
 * for the entrance drop and faces the prey from it. It tags and marks the entity, adds it to the
 * world, applies vault scaling and then the configured health multiplier. Last it starts the drop
 * and sends a gold ring at the landing spot. isHunter identifies hunters later by the tag attached
 * during spawn.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.config.greed.GreedHunterConfig;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.wave.SpawnPlacement;
import selnenor.vault.entity.EntityScaler;
import selnenor.vault.entity.entity.greed.acid.AcidPursuerEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.network.message.GreedPixelBurstMessage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// The hunter seal's guardian, "The Taxman": an Acid Pursuer that drops down near the prey through a
// ring of gold pixels, with its max health raised by the configured multiplier via an attribute modifier.
public final class GreedHunter {

    // Entity tag identifying a hunter among other vault entities.
    public static final String HUNTER_TAG = "the_vault_greed_hunter";

    public static final String DISPLAY_NAME = "The Taxman";

    public static final String SEAL_OWNER = "taxman";

    // Fixed attribute-modifier identity so the health multiplier is applied at most once.
    private static final UUID HUNTER_SCALING_MODIFIER_ID = UUID.fromString("5e7c2a6e-8f3b-4d1a-9c55-6b0f2e1d7a31");
    private static final String HUNTER_SCALING_MODIFIER_NAME = "Taxman scaling";

    // Pixel count and radius of the gold pixel ring at the landing spot.
    private static final int LANDING_RING_PIXEL_COUNT = 90;
    private static final float LANDING_RING_RADIUS = 2.5F;

    // How far above the landing spot the hunter is raised before it drops.
    private static final int ENTRANCE_DROP_HEIGHT = 6;

    /**
     * Static-only holder, never instantiated.
     */
    private GreedHunter() {}

    public static boolean isHunter(Entity entity) {
        // Checks for the same HUNTER_TAG string that spawn attaches, so only entities that went
        // through spawn match.
        return entity.m_19880_().contains(HUNTER_TAG);
    }

    // Spawns the Taxman facing the prey and starts its entrance drop. Returns empty if the entity
    // could not be created.
    public static Optional<AcidPursuerEntity> spawn(ServerLevel world, Vault vault, Vec3 preyPosition,
                                                    AABB roomBounds, RandomSource random) {
        AcidPursuerEntity taxman = ModEntities.ACID_PURSUER.m_20615_(world);
        // On failure nothing is placed and no ring message is sent.
        if (taxman == null) return Optional.empty();

        // Land on a floor spot near the prey; start up to ENTRANCE_DROP_HEIGHT above it if clear.
        Vec3 landing = findSpawnPosition(world, taxman, preyPosition, roomBounds, random);
        // The drop start is derived from the landing spot, not from the prey.
        Vec3 spawnAt = findDropStart(world, taxman, landing);

        // Computed from the horizontal offsets between landing and prey, so the drop height does
        // not change facing. The radian result is converted to degrees and shifted by -90.
        float yaw = (float) (Mth.m_14136_(preyPosition.f_82481_ - landing.f_82481_,
                preyPosition.f_82479_ - landing.f_82479_) * (180F / (float) Math.PI)) - 90F;
        taxman.m_7678_(spawnAt.f_82479_, spawnAt.f_82480_, spawnAt.f_82481_, yaw, 0F);

        // Tag and taxman mark are set before the entity is added to the world, so isHunter already
        // holds when it joins.
        taxman.m_20049_(HUNTER_TAG);
        taxman.markAsTaxman();

        world.m_7967_(taxman);

        // Vault scaling runs first, so the MULTIPLY_TOTAL modifier below multiplies the already
        // scaled max health.
        EntityScaler.scale(vault, taxman);
        applyHealthMultiplier(taxman, ModConfigs.GREED_HUNTER.getHealthMultiplier());

        taxman.startEntranceDrop();
        GreedPixelBurstMessage.sendGatheringRing(world, landing, false, LANDING_RING_PIXEL_COUNT,
                LANDING_RING_RADIUS);

        return Optional.of(taxman);
    }

    // Multiplies max health by the given multiplier once (skipped if already applied) and refills health.
    private static void applyHealthMultiplier(AcidPursuerEntity taxman, double healthMultiplier) {
        // Multipliers of 1 or less are ignored, so config cannot lower health. Example: 3.0 adds a
        // modifier of 2.0, turning 40 max health into 120.
        if (healthMultiplier <= 1D) return;

        AttributeInstance maxHealth = taxman.m_21051_(Attributes.f_22276_);
        // With no attribute or an existing modifier, the method returns early and current health
        // is not refilled.
        if (maxHealth == null || maxHealth.m_22111_(HUNTER_SCALING_MODIFIER_ID) != null) return;

        maxHealth.m_22125_(new AttributeModifier(HUNTER_SCALING_MODIFIER_ID, HUNTER_SCALING_MODIFIER_NAME,
                healthMultiplier - 1D, AttributeModifier.Operation.MULTIPLY_TOTAL));
        // Sets health to the new maximum so the hunter does not start wounded.
        taxman.m_21153_(taxman.m_21233_());
    }

    /**
     * Candidates are filtered through fitsAt, but the prey-position fallback is used without that
     * collision check.
     */
    private static Vec3 findSpawnPosition(ServerLevel world, AcidPursuerEntity taxman, Vec3 preyPosition,
                                          AABB roomBounds, RandomSource random) {
        GreedHunterConfig config = ModConfigs.GREED_HUNTER;

        // Prefer a floor spot within the configured distance band of the prey; otherwise use the prey position.
        return SpawnPlacement.floorSpotAround(world, preyPosition, config.getSpawnDistanceMin(),
                        config.getSpawnDistanceMax(), roomBounds, random, pos -> fitsAt(world, taxman, pos))
                .orElse(preyPosition);
    }

    // The drop start point: raise the landing position by up to ENTRANCE_DROP_HEIGHT, stopping at the
    // first spot the body no longer fits. Falls back to the landing spot itself.
    private static Vec3 findDropStart(ServerLevel world, AcidPursuerEntity taxman, Vec3 landing) {
        // Starting from landing means a blocked first step gives no drop at all.
        Vec3 start = landing;
        for (int dy = 1; dy <= ENTRANCE_DROP_HEIGHT; dy++) {
            Vec3 candidate = landing.m_82520_(0D, dy, 0D);
            // Stops at the first blocked height. Example: clear at +1 to +3 and blocked at +4
            // gives +3, even if +5 and +6 are clear.
            if (fitsAt(world, taxman, candidate)) start = candidate;
            else break;
        }
        return start;
    }

    // A position fits when the hunter's bounding box there has no collision.
    private static boolean fitsAt(ServerLevel world, AcidPursuerEntity taxman, Vec3 candidate) {
        EntityType<?> type = taxman.m_6095_();

        // The box is built from the entity type's dimensions at the candidate, so the spot is
        // tested before the hunter is moved there.
        return world.m_45756_(taxman, type.m_20585_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_));
    }
}
