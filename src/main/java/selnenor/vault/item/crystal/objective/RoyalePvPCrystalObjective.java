/*
 * Combines the royale and PvP setups. configure applies both a minimum level and a player cap and
 * configures a challenge objective from the "pvp" pool. It then adds a vault royale objective,
 * bail, death and PvP objectives before recording this crystal's objective type. Five fields
 * travel through NBT and JSON with the same adapters and keys, and each reader supplies defaults
 * for any that are missing. The tooltip reuses the royale gold label and adds a fixed-color PvP
 * notice.
 */
package selnenor.vault.item.crystal.objective;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.BailObjective;
import selnenor.vault.core.vault.objective.DeathObjective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.PvPObjective;
import selnenor.vault.core.vault.objective.VaultRoyaleObjective;
import selnenor.vault.core.vault.player.ClassicListenersLogic;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.render.ColorBlender;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;

public class RoyalePvPCrystalObjective extends CrystalObjective {
    /**
     * This is written and read with the other fields, and the readers default it to 0.
     */
    protected float objectiveProbability;
    /**
     * This is null after either constructor until a reader runs, and both readers fall back to
     * royale_crate. configure hands it to VaultRoyaleObjective.of.
     */
    protected ResourceLocation startCrateLootTable;
    protected int minLevel = 50;
    /**
     * The initial values match the readers' fallbacks: level 50 and up to 8 players.
     */
    protected int maxPlayers = 8;
    /** Set by a boost modification stone; 1 when unboosted. */
    protected int lootMultiplier = 1;

    public RoyalePvPCrystalObjective() {

    }

    public RoyalePvPCrystalObjective(float objectiveProbability) {
        this.objectiveProbability = objectiveProbability;
    }

    /**
     * This is read and written under loot_multiplier, and the readers default it to 1.
     */
    public int getLootMultiplier() {
        return this.lootMultiplier;
    }

    public void setLootMultiplier(int lootMultiplier) {
        this.lootMultiplier = lootMultiplier;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        int level = vault.get(Vault.LEVEL).get();

        var listeners = vault.get(Vault.LISTENERS);
        // Both the entry level and the player cap apply only when the listener logic is a
        // ClassicListenersLogic. Otherwise neither is set.
        if (listeners.get(Listeners.LOGIC) instanceof ClassicListenersLogic listenersLogic) {
            listenersLogic.set(ClassicListenersLogic.MIN_LEVEL, this.minLevel);
            listenersLogic.set(ClassicListenersLogic.MAX_PLAYERS, this.maxPlayers);
        }

        // The challenge objective is drawn from the same "pvp" pool the PvP crystal uses. It is
        // configured before the fixed objectives; if none is picked, only those are added.
        ModConfigs.VAULT_CRYSTAL.getRandomObjective(VaultMod.id("pvp"), level, random)
                .ifPresent(challengeObjective -> challengeObjective.configure(vault, random, sigil));

        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            // This passes the loot table and the fixed value 500. The royale objective goes in
            // first, then bail, death and PvP, with the type key set last.
            objectives.add(VaultRoyaleObjective.of(this.startCrateLootTable, 500));
            objectives.add(BailObjective.create(true, ClassicPortalLogic.EXIT));
            objectives.add(DeathObjective.create(true));
            objectives.add(PvPObjective.create());

            objectives.set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this));
        });
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Objective: ").m_7220_(new TextComponent("Vault Royale").m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow()))));
        // The PvP notice always uses 0xFF4444, the first tone of the PvP crystal's blend, instead
        // of the time-based gold of the line above.
        tooltip.add(new TextComponent("PvP Enabled").m_130948_(Style.f_131099_.m_178520_(0xFF4444)));
    }

    @Override
    public Optional<Integer> getColor(float time) {
        // This is the same gold blend as the plain royale crystal, so both crystals show the same
        // label color at a given time.
        ColorBlender colorBlender = new ColorBlender(1F).add(0xFFE60D, 60F).add(0xFFB413, 60F);
        return Optional.of(colorBlender.getColor(time));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();

        // Five keys are written, each only when its adapter returns a value. readNbt and readJson
        // expect exactly these names.
        Adapters.FLOAT.writeNbt(this.objectiveProbability).ifPresent(value -> tag.m_128365_("objective_probability", value));
        Adapters.IDENTIFIER.writeNbt(this.startCrateLootTable).ifPresent(value -> tag.m_128365_("start_crate_loot_table", value));
        Adapters.INT_SEGMENTED_7.writeNbt(this.minLevel).ifPresent(value -> tag.m_128365_("min_level", value));
        Adapters.INT_SEGMENTED_7.writeNbt(this.maxPlayers).ifPresent(value -> tag.m_128365_("max_players", value));
        Adapters.INT_SEGMENTED_7.writeNbt(this.lootMultiplier).ifPresent(value -> tag.m_128365_("loot_multiplier", value));

        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Keys the adapters yield nothing for take 0, royale_crate, 50, 8 and 1 in that order.
        this.objectiveProbability = Adapters.FLOAT.readNbt(nbt.m_128423_("objective_probability")).orElse(0F);
        this.startCrateLootTable = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("start_crate_loot_table")).orElse(VaultMod.id("royale_crate"));
        this.minLevel = Adapters.INT_SEGMENTED_7.readNbt(nbt.m_128423_("min_level")).orElse(50);
        this.maxPlayers = Adapters.INT_SEGMENTED_7.readNbt(nbt.m_128423_("max_players")).orElse(8);
        this.lootMultiplier = Adapters.INT_SEGMENTED_7.readNbt(nbt.m_128423_("loot_multiplier")).orElse(1);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        Adapters.FLOAT.writeJson(this.objectiveProbability).ifPresent(value -> json.add("objective_probability", value));
        Adapters.IDENTIFIER.writeJson(this.startCrateLootTable).ifPresent(value -> json.add("start_crate_loot_table", value));
        Adapters.INT_SEGMENTED_7.writeJson(this.minLevel).ifPresent(value -> json.add("min_level", value));
        Adapters.INT_SEGMENTED_7.writeJson(this.maxPlayers).ifPresent(value -> json.add("max_players", value));
        Adapters.INT_SEGMENTED_7.writeJson(this.lootMultiplier).ifPresent(value -> json.add("loot_multiplier", value));

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // This mirrors readNbt key for key, so the same defaults apply to JSON data with missing
        // entries.
        this.objectiveProbability = Adapters.FLOAT.readJson(json.get("objective_probability")).orElse(0F);
        this.startCrateLootTable = Adapters.IDENTIFIER.readJson(json.get("start_crate_loot_table")).orElse(VaultMod.id("royale_crate"));
        this.minLevel = Adapters.INT_SEGMENTED_7.readJson(json.get("min_level")).orElse(50);
        this.maxPlayers = Adapters.INT_SEGMENTED_7.readJson(json.get("max_players")).orElse(8);
        this.lootMultiplier = Adapters.INT_SEGMENTED_7.readJson(json.get("loot_multiplier")).orElse(1);
    }
}
