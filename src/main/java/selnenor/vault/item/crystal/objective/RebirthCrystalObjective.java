/*
 * Sets up a vault for a rebirth trial: it pins the seed, caps the party size, fixes the facing and
 * makes the clock infinite. It then installs a RebirthObjective with a DeathObjective nested
 * inside it. One rematch flag drives the party size, the rematch mode and the tooltip. That flag
 * round-trips through NBT and JSON and is written only when true.
 */
package selnenor.vault.item.crystal.objective;

import com.google.gson.JsonObject;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.DeathObjective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.RebirthObjective;
import selnenor.vault.core.vault.player.ClassicListenersLogic;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

public class RebirthCrystalObjective extends CrystalObjective {

    private static final String REMATCH_KEY = "rematch";
    /**
     * Returned by getColor whatever the time, so the tooltip's orElseThrow always finds a value.
     */
    private static final int VESSEL_GOLD = 0xF2C94C;

    /**
     * Starts false for the no-argument constructor until readNbt or readJson sets it.
     */
    private boolean rematch;

    public RebirthCrystalObjective() {
    }

    public RebirthCrystalObjective(boolean rematch) {
        this.rematch = rematch;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        // Every vault configured here gets the same seed, 0.
        vault.set(Vault.SEED, 0L);

        if (vault.get(Vault.LISTENERS).get(Listeners.LOGIC) instanceof ClassicListenersLogic logic) {
            // The cap is set only when the listener logic is ClassicListenersLogic. A rematch
            // allows the configured party maximum, otherwise the cap is 1.
            logic.set(ClassicListenersLogic.MAX_PLAYERS, rematch ? ModConfigs.VESSEL_FIGHT.getParty().getMaxPlayers() : 1);
        }

        vault.get(Vault.WORLD).set(WorldManager.FACING, Direction.SOUTH);
        // The clock never runs out, which is why setsOwnVaultTime reports true.
        vault.ifPresent(Vault.CLOCK, clock -> clock.set(TickClock.INFINITE));

        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            RebirthObjective trial = RebirthObjective.create();

            if (rematch) {
                trial.asRematch();
            }

            // The DeathObjective is added as a child of the trial, not as a top-level objective.
            // Objectives.KEY then records this crystal's objective type.
            objectives.add(trial.add(DeathObjective.create(false)));
            objectives.set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this));
        });
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        // Non-rematch crystals add no tooltip lines.
        if (!this.rematch) {
            return;
        }

        tooltip.add(new TextComponent("Objective: ")
                .m_7220_(new TextComponent("Defeat the Vessel")
                        .m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow()))
                )
        );
    }

    @Override
    public boolean setsOwnVaultTime() {
        return true;
    }

    @Override
    public Optional<Integer> getColor(float time) {
        return Optional.of(VESSEL_GOLD);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();

        if (this.rematch) {
            nbt.m_128379_(REMATCH_KEY, true);
        }

        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Overwrites the flag on every read instead of keeping the previous value.
        this.rematch = nbt.m_128471_(REMATCH_KEY);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        if (this.rematch) {
            json.addProperty(REMATCH_KEY, true);
        }

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // A missing key counts as false, matching writeJson, which leaves the key out when the
        // flag is false.
        this.rematch = json.has(REMATCH_KEY) && json.get(REMATCH_KEY).getAsBoolean();
    }


}
