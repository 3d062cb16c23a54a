/*
 * Wraps another crystal objective inside a time-trial objective. The owner UUID comes from the
 * first qualifying inventory tick or placement and is carried through NBT and JSON round trips. It
 * must be set before configure runs, because configure builds a TimeTrialObjective for that owner
 * and replaces the vault clock with a TimeTrialTimer. The tooltip shows the wrapped objective and
 * the best time recorded client-side for its type key.
 */
package selnenor.vault.item.crystal.objective;

import com.google.gson.JsonObject;

import selnenor.vault.client.data.ClientTimeTrialData;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.TimeTrialObjective;
import selnenor.vault.core.vault.time.TimeTrialTimer;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.CrystalEntry;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class TimeTrialCrystalObjective extends CrystalObjective {
    /**
     * Defaults to the shared null objective rather than null, and the constructor, the setter and
     * both readers fall back to it, so getChildren and the tooltip check can rely on a non-null
     * value.
     */
    private CrystalObjective objective = NullCrystalObjective.INSTANCE;
    /**
     * Null until onInventoryTick or onPlaced claims the crystal; once set, neither method replaces
     * it.
     */
    private UUID owner;

    public TimeTrialCrystalObjective() {
    }

    public TimeTrialCrystalObjective(CrystalObjective objective) {
        this.objective = (objective == null) ? NullCrystalObjective.INSTANCE : objective;
    }

    public CrystalObjective getObjective() {
        return this.objective;
    }

    public void setObjective(CrystalObjective objective) {
        this.objective = (objective == null) ? NullCrystalObjective.INSTANCE : objective;
    }

    @Override
    public Collection<CrystalEntry> getChildren() {
        // List.of rejects null elements, which the null-objective fallback keeps from happening.
        return List.of(this.objective);
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        super.configure(vault, random, sigil);

        // The owner check sits inside this callback, so a missing owner fails here rather than
        // adding an objective tied to no player.
        vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            if (this.owner == null)
                throw new IllegalStateException("Time Trial Crystal Objective must have an owner set before configuring the vault.");

            objectives.add(TimeTrialObjective.create(this.owner));
        });

        // Set after super.configure so the time-trial timer is the clock left on the vault, in
        // line with setsOwnVaultTime returning true.
        vault.set(Vault.CLOCK, new TimeTrialTimer());
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Time Trial").m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElse(0xF59733))));

        // Details appear only once the crystal is owned and wraps a real objective; a fresh,
        // unclaimed crystal shows just the header line.
        if (this.owner != null && this.objective != NullCrystalObjective.INSTANCE) {
            String key = CrystalData.OBJECTIVE.getType(this.objective);

            tooltip.add(new TextComponent("  Objective: ")
                    .m_7220_(new TranslatableComponent("objective.the_vault." + key))
                    .m_130948_(Style.f_131099_.m_178520_(this.getColor(time).orElseThrow())));

            int best = ClientTimeTrialData.getObjectiveTime(key);

            // Integer.MAX_VALUE acts as the no-record value: any smaller number is formatted and
            // shown as the best time, while MAX_VALUE itself hides the line.
            if (best < Integer.MAX_VALUE) {
                tooltip.add(new TextComponent("  Best: ").m_7220_(new TextComponent(UIHelper.formatTimeString(best)).m_130948_(Style.f_131099_.m_178520_(0xE0E0E0))));
            }
        }
    }

    @Override
    public boolean setsOwnVaultTime() {
        return true;
    }

    @Override
    public Optional<Integer> getColor(float time) {
        return Optional.of(0xF59733);
    }

    @Override
    public void onInventoryTick(Level world, Entity entity, int slot, boolean selected) {
        // The first player to hold the crystal on the server becomes its owner
        if (this.owner == null && entity instanceof Player player) {
            if (!player.f_19853_.f_46443_)
                this.owner = player.m_142081_();
        }

        super.onInventoryTick(world, entity, slot, selected);
    }

    @Override
    public boolean onPlaced(UseOnContext context) {
        // A crystal placed before it ever sat in an inventory is owned by the player placing it
        if (this.owner == null && context.m_43723_() != null && !context.m_43725_().f_46443_)
            this.owner = context.m_43723_().m_142081_();

        return super.onPlaced(context);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        // Each field is added only when its adapter yields a tag, so either key may be absent from
        // the written compound.
        CrystalData.OBJECTIVE.writeNbt(this.objective).ifPresent(tag -> nbt.m_128365_("objective", tag));
        Adapters.UUID.writeNbt(this.owner).ifPresent(tag -> nbt.m_128365_("owner", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // A missing or unreadable objective falls back to the null objective, and a missing owner
        // leaves the crystal unclaimed, so partial data never leaves the objective null.
        this.objective = CrystalData.OBJECTIVE.readNbt(nbt.m_128469_("objective")).orElse(NullCrystalObjective.INSTANCE);
        this.owner = Adapters.UUID.readNbt(nbt.m_128423_("owner")).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        CrystalData.OBJECTIVE.writeJson(this.objective).ifPresent(obj -> json.add("objective", obj));
        Adapters.UUID.writeJson(this.owner).ifPresent(tag -> json.add("owner", tag));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // The has check keeps getAsJsonObject from being called on an absent key; an absent key
        // means the null objective.
        if (json.has("objective")) {
            this.objective = CrystalData.OBJECTIVE.readJson(json.getAsJsonObject("objective")).orElse(NullCrystalObjective.INSTANCE);
        } else {
            this.objective = NullCrystalObjective.INSTANCE;
        }

        // An absent or unreadable owner resets the field to null, clearing any earlier claim held
        // by this instance.
        this.owner = Adapters.UUID.readJson(json.get("owner")).orElse(null);
    }

}
