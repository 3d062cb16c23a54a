/*
 * Builds a spawner's entity data from scratch for targeted tiles, filling it through SpawnerSetup
 * from the configured room kind, mob set and style layer and the current vault's level. Each
 * matching tile gets a new compound. The room kind is applied first, then the mob set, then
 * styles, and the result is merged into the tile's entity data. The random source comes from the
 * context for the tile's position.
 */
package selnenor.vault.core.world.processor.tile;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.wave.SpawnerSetup;
import selnenor.vault.core.vault.wave.SpawnerStyle;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.init.ModConfigs;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Rewrites a spawner's data from its room kind, mob set and style, taking the current vault level
 * into consideration.
 */
public class VaultSpawnerTileProcessor extends TargetTileProcessor<VaultSpawnerTileProcessor> {
    public static final String DEFAULT_TARGET = "the_vault:vault_spawner";

    @Nullable
    private final String mobSet;
    @Nullable
    private final String roomKind;
    @Nullable
    private final SpawnerStyle.Layer style;

    public VaultSpawnerTileProcessor(@Nullable String mobSet, @Nullable String roomKind, @Nullable SpawnerStyle.Layer style) {
        // At least one of the three must be given, so a processor with nothing configured is
        // rejected when it is built.
        if (mobSet == null && roomKind == null && style == null) {
            throw new IllegalArgumentException("A vault_spawner processor needs a mob_set, a room_kind, a style or a mix of them");
        }

        this.mobSet = mobSet;
        this.roomKind = roomKind;
        this.style = style;
    }

    public Optional<String> getMobSet() {
        return Optional.ofNullable(this.mobSet);
    }

    public Optional<String> getRoomKind() {
        return Optional.ofNullable(this.roomKind);
    }

    @Override
    public PartialTile process(PartialTile tile, ProcessorContext context) {
        if (!this.predicate.test(tile)) {
            return tile;
        }

        // Starts empty, so only keys written by the SpawnerSetup calls reach fillInto.
        CompoundTag spawner = new CompoundTag();
        int level = vaultLevel(context);
        RandomSource random = context.getRandom(tile.getPos());

        if (this.roomKind != null) {
            SpawnerSetup.applyRoomKind(spawner, ModConfigs.SPAWN_PROFILES, this.roomKind, level, random);
        }

        if (this.mobSet != null) {
            SpawnerSetup.applyMobSet(
                    spawner,
                    ModConfigs.MOB_SPAWNS,
                    ModConfigs.MOB_TIER_LADDERS,
                    ModConfigs.SPAWN_PROFILES,
                    this.mobSet,
                    level,
                    random
            );
        }

        // Styles are applied whether or not a mob set or room kind was given.
        SpawnerSetup.applyStyles(spawner, ModConfigs.MOB_SPAWNS, ModConfigs.SPAWN_PROFILES, this.mobSet, this.roomKind, this.style);

        PartialCompoundNbt.of(spawner).fillInto(tile.getEntity());
        return tile;
    }

    private static int vaultLevel(ProcessorContext context) {
        Vault vault = context.getVault();
        // No vault, or no LEVEL value, gives level 0, and a negative stored level is raised to 0,
        // so SpawnerSetup never receives a negative level.
        if (vault == null || !vault.has(Vault.LEVEL)) {
            return 0;
        }
        return Math.max(0, vault.get(Vault.LEVEL).get());
    }
}
