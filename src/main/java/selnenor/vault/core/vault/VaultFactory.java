package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.companion.CompanionEggHunt;
import selnenor.vault.core.vault.dungeons.DungeonInstances;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.core.vault.stat.StatsCollector;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.vault.time.TickTimer;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.PersonalCrystalObjective;
import selnenor.vault.item.crystal.time.CrystalPillarTime;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a new vault from a crystal: the parts every vault has, with their defaults, and then
 * the crystal's configuration (level, theme, layout, objective, time, modifiers ...). The vault
 * still has to be added to ServerVaults, which makes its world and starts it.
 */
public final class VaultFactory {

    private VaultFactory() {
    }

    public static Vault create(Version version, CrystalData crystal, @Nullable ServerPlayer owner) {
        return create(version, crystal, owner, null);
    }

    public static Vault create(Version version, CrystalData crystal, @Nullable ServerPlayer owner, @Nullable String sigil) {
        long seed = JavaRandom.ofNanoTime().nextLong();
        RandomSource random = JavaRandom.ofInternal(seed);
        Vault vault = new Vault();

        vault.set(Vault.ID, UUID.randomUUID());
        vault.set(Vault.VERSION, version);
        vault.set(Vault.SEED, seed);

        if (owner != null) {
            vault.set(Vault.OWNER, owner.m_142081_());
        }

        // The vault is marked with the given sigil, else with the crystal's own.
        String mark = sigil != null ? sigil : crystal.getSigil();

        if (mark != null) {
            vault.set(Vault.SIGIL, mark);
        }

        vault.set(Vault.LEVEL, new VaultLevel().set(VaultLevel.VALUE, 0));
        // Vault worlds are built on a grid of 47-block cells; the crystal's layout picks the pattern.
        vault.set(Vault.WORLD, new WorldManager().set(WorldManager.GENERATOR, new GridGenerator()
                .set(GridGenerator.CELL_X, 47).set(GridGenerator.CELL_Z, 47)));
        vault.set(Vault.OBJECTIVES, new Objectives());
        vault.set(Vault.MODIFIERS, new Modifiers());
        vault.set(Vault.LISTENERS, new Listeners());
        vault.set(Vault.CLOCK, new TickTimer());
        vault.set(Vault.STATS, new StatsCollector());
        vault.set(Vault.HAZARDS, new VaultHazards());
        vault.set(Vault.SOUND, new SoundManager());
        vault.set(Vault.ROOM_CACHE, new RoomCache());
        vault.set(Vault.MAP_MARKERS, new WaypointMarkers());
        vault.set(Vault.DUNGEONS, new DungeonInstances());
        vault.set(Vault.COMPANION_EGG_HUNT, new CompanionEggHunt());

        crystal.configure(vault, random, sigil);
        CrystalPillarTime.applyTo(vault, crystal);
        // The clock waits in the start room until a runner steps out of it (Runner.tickServer).
        vault.get(Vault.CLOCK).set(TickClock.PAUSED);

        // A personal vault's clock shows the time its owner's inscriptions add.
        if (crystal.getObjective() instanceof PersonalCrystalObjective personal) {
            personal.configureTime(vault);
        }

        return vault;
    }
}
