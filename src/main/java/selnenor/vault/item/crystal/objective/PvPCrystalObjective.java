/*
 * Sets up a player-versus-player vault from crystal data. configure caps the entry level and
 * player count on the vault's listener logic, lets the "pvp" config pool pick and configure a
 * challenge objective, then adds bail, death and PvP objectives and records this crystal's
 * objective type. The two limits are the only state. writeNbt/readNbt and writeJson/readJson carry
 * them under min_level and max_players, and each pair must use the same keys for a round trip to
 * restore them.
 */
package selnenor.vault.item.crystal.objective;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.BailObjective;
import selnenor.vault.core.vault.objective.DeathObjective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.PvPObjective;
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
import net.minecraft.world.item.TooltipFlag;

public class PvPCrystalObjective extends CrystalObjective {
    /**
     * These are the default entry level and player cap. The no-argument constructor keeps them,
     * and readJson falls back to the same 50 and 8 when a key is absent.
     */
    protected int minLevel = 50;
    protected int maxPlayers = 8;

    public PvPCrystalObjective() {

    }

    public PvPCrystalObjective(int minLevel, int maxPlayers) {
        this.minLevel = minLevel;
        this.maxPlayers = maxPlayers;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        int level = vault.get(Vault.LEVEL).get();

        var listeners = vault.get(Vault.LISTENERS);
        // The limits are written only when the listener logic is a ClassicListenersLogic. Any
        // other logic gets no level or player cap from this crystal.
        if (listeners.get(Listeners.LOGIC) instanceof ClassicListenersLogic listenersLogic) {
            listenersLogic.set(ClassicListenersLogic.MIN_LEVEL, this.minLevel);
            listenersLogic.set(ClassicListenersLogic.MAX_PLAYERS, this.maxPlayers);
        }

        // This picks a challenge objective for the vault's level from the "pvp" pool and
        // configures it before the fixed objectives below are added. If the pool yields none, only
        // those fixed objectives are added.
        ModConfigs.VAULT_CRYSTAL.getRandomObjective(VaultMod.id("pvp"), level, random)
                .ifPresent(challengeObjective -> challengeObjective.configure(vault, random, sigil));

        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            objectives.add(BailObjective.create(true, ClassicPortalLogic.EXIT));
            objectives.add(DeathObjective.create(true));
            objectives.add(PvPObjective.create());

            // The objective key is set after the objectives are added, to the type registered for
            // this crystal class.
            objectives.set(Objectives.KEY, CrystalData.OBJECTIVE.getType(this));
        });
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        // orElseThrow cannot fail here because getColor always returns a present value.
        tooltip.add(new TextComponent("Objective: ").m_7220_(new TextComponent("PvP").m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow()))));
    }

    @Override
    public Optional<Integer> getColor(float time) {
        // A new blender of two red tones is built on every call, so the result depends only on the
        // time argument.
        ColorBlender colorBlender = new ColorBlender(1F).add(0xFF4444, 60F).add(0xCC2222, 60F);
        return Optional.of(colorBlender.getColor(time));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();

        tag.m_128405_("min_level", this.minLevel);
        tag.m_128405_("max_players", this.maxPlayers);

        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.minLevel = nbt.m_128451_("min_level");
        this.maxPlayers = nbt.m_128451_("max_players");
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();

        json.addProperty("min_level", this.minLevel);
        json.addProperty("max_players", this.maxPlayers);

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.minLevel = json.has("min_level") ? json.get("min_level").getAsInt() : 50;
        this.maxPlayers = json.has("max_players") ? json.get("max_players").getAsInt() : 8;
    }
}
