package selnenor.vault.skill.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * A skill learned in tiers. Each tier is its own learnable skill (tier 1 first); learning raises
 * the tier by one and pays that tier's cost, regretting lowers it and refunds it. Gear can add
 * bonus tiers on top of the learned ones (never past the last tier), which changes the tier
 * skill in effect ({@link #getChild()}).
 */
public class TieredSkill extends LearnableSkill implements TickingSkill {

    private List<LearnableSkill> tiers = new ArrayList<>();
    private int tier;
    private int bonusTier;
    private int maxLearnableTier = -1;

    public TieredSkill(int unlockLevel, int learnPointCost, int regretPointCost, List<? extends LearnableSkill> tiers) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.tiers = new ArrayList<>(tiers);
        this.linkChildren();
    }

    public TieredSkill() {
    }

    public List<LearnableSkill> getTiers() {
        return this.tiers;
    }

    @Override
    protected List<? extends Skill> getSubSkills() {
        return this.tiers;
    }

    /**
     * The learned tier, without gear bonuses.
     */
    public int getUnmodifiedTier() {
        return this.tier;
    }

    public int getBonusTier() {
        return this.bonusTier;
    }

    /**
     * The tier in effect: the learned tier plus bonus tiers, up to the last tier. Bonuses do not
     * apply to a skill that is not learned.
     */
    public int getActualTier() {
        return this.tier <= 0 ? 0 : Math.min(this.tier + this.bonusTier, this.tiers.size());
    }

    /**
     * How many tiers may be learned: the configured limit, or every tier.
     */
    public int getMaxLearnableTier() {
        return this.maxLearnableTier < 0 ? this.tiers.size() : Math.min(this.maxLearnableTier, this.tiers.size());
    }

    /**
     * The tier skill for the given tier (1 is the first), or null past either end.
     */
    @Nullable
    public LearnableSkill getChild(int tier) {
        return tier >= 1 && tier <= this.tiers.size() ? this.tiers.get(tier - 1) : null;
    }

    /**
     * The tier skill in effect, or the first tier while nothing is learned.
     */
    @Nullable
    public LearnableSkill getChild() {
        return this.getChild(Math.max(1, this.getActualTier()));
    }

    public boolean hasPrestigePowerTiers() {
        return !this.tiers.isEmpty() && this.tiers.get(0) instanceof PrestigePower;
    }

    /**
     * The highest tier learned, for prestige power tiers that keep their tiers when moved.
     */
    public int getHighestUnlockedTier() {
        return this.tier;
    }

    @Override
    public boolean isUnlocked() {
        return this.tier > 0;
    }

    @Override
    public int getLearnPointCost() {
        LearnableSkill next = this.getChild(this.tier + 1);
        return next == null ? this.learnPointCost : next.getLearnPointCost();
    }

    @Override
    public int getUnlockLevel() {
        LearnableSkill next = this.getChild(this.tier + 1);
        return next == null ? this.unlockLevel : next.getUnlockLevel();
    }

    /**
     * The points spent on all learned tiers.
     */
    @Override
    public int getSpentLearnPoints() {
        return this.getSpentLearnPoints(this.tier);
    }

    /**
     * The points spent to reach the given tier.
     */
    public int getSpentLearnPoints(int tier) {
        int spent = 0;

        for (int i = 1; i <= tier; i++) {
            LearnableSkill child = this.getChild(i);
            spent += child == null ? 0 : child.getLearnPointCost();
        }

        return spent;
    }

    @Override
    public boolean canLearn(SkillContext context) {
        LearnableSkill next = this.getChild(this.tier + 1);
        return next != null && this.tier < this.getMaxLearnableTier()
                && context.getLevel() >= next.getUnlockLevel() && context.getLearnPoints() >= next.getLearnPointCost();
    }

    /**
     * Raises the tier by one: the old tier skill leaves, the new one comes into effect.
     */
    @Override
    public void learn(SkillContext context) {
        LearnableSkill next = this.getChild(this.tier + 1);

        if (next == null) {
            return;
        }

        LearnableSkill old = this.isUnlocked() ? this.getChild() : null;

        if (old != null) {
            old.setPresent(false, context);
        }

        context.setLearnPoints(context.getLearnPoints() - next.getLearnPointCost());
        this.tier++;
        this.setPresent(true);
        LearnableSkill current = this.getChild();

        if (current != null) {
            current.setPresent(true, context);
        }
    }

    @Override
    public boolean canRegret(SkillContext context) {
        return this.tier > 0;
    }

    /**
     * Lowers the tier by one and refunds that tier's cost.
     */
    @Override
    public void regret(SkillContext context) {
        if (this.tier <= 0) {
            return;
        }

        LearnableSkill old = this.getChild();

        if (old != null) {
            old.setPresent(false, context);
        }

        LearnableSkill regretted = this.getChild(this.tier);
        context.setLearnPoints(context.getLearnPoints() + (regretted == null ? 0 : regretted.getLearnPointCost()));
        this.tier--;
        this.setPresent(this.tier > 0);

        if (this.tier > 0) {
            LearnableSkill current = this.getChild();

            if (current != null) {
                current.setPresent(true, context);
            }
        }
    }

    /**
     * Sets the learned tier directly (no points change hands); the tier skill in effect follows.
     */
    public void setTier(int tier, SkillContext context) {
        LearnableSkill old = this.isUnlocked() ? this.getChild() : null;

        if (old != null) {
            old.setPresent(false, context);
        }

        this.tier = Math.max(0, Math.min(tier, this.tiers.size()));
        this.setPresent(this.tier > 0);

        if (this.tier > 0 && this.getChild() != null) {
            this.getChild().setPresent(true, context);
        }
    }

    /**
     * Sets the gear bonus; the tier skill in effect moves when the actual tier changes.
     */
    public void setBonusTier(int bonusTier, SkillContext context) {
        if (bonusTier == this.bonusTier) {
            return;
        }

        LearnableSkill old = this.isUnlocked() ? this.getChild() : null;
        this.bonusTier = Math.max(0, bonusTier);
        LearnableSkill current = this.isUnlocked() ? this.getChild() : null;

        if (old != current) {
            if (old != null) {
                old.setPresent(false, context);
            }

            if (current != null) {
                current.setPresent(true, context);
            }
        }
    }

    /**
     * Keeps the gear bonus current for a server player, then ticks the tier skill in effect.
     */
    @Override
    public void onTick(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(player ->
                this.setBonusTier(SkillBonusTierCache.getBonuses(player).getBonus(this), context));

        if (this.isUnlocked() && this.getChild() instanceof TickingSkill ticking) {
            ticking.onTick(context);
        }
    }

    @Override
    public void onClientTick(SkillContext context) {
        if (this.isUnlocked() && this.getChild() instanceof TickingSkill ticking) {
            ticking.onClientTick(context);
        }
    }

    /**
     * Takes over the learned tier of another copy of this skill (capped at this copy's tiers)
     * without running any hooks or spending points.
     */
    public void copyProgressFrom(TieredSkill other) {
        this.tier = Math.min(other.tier, this.tiers.size());
        this.setPresent(this.tier > 0);

        for (LearnableSkill child : this.tiers) {
            child.setPresent(false);
        }

        if (this.tier > 0 && this.getChild() != null) {
            this.getChild().setPresent(true);
        }
    }

    /**
     * Restores the learned tier from saved progress onto the config copy.
     */
    public static Skill restoreTiered(SkillProgress progress, @Nullable Skill current, SkillContext context) {
        if (current instanceof TieredSkill tiered) {
            int tier = 0;
            int spent = 0;

            if (progress.kind() == SkillProgress.Kind.PRESTIGE_TIERED) {
                tier = progress.highestUnlockedTier();
            } else {
                while (tier < tiered.tiers.size() && spent < progress.spentLearnPoints()) {
                    spent += tiered.tiers.get(tier).getLearnPointCost();
                    tier++;
                }
            }

            tiered.tier = Math.min(tier, tiered.tiers.size());
            tiered.setPresent(tiered.tier > 0);

            if (tiered.tier > 0 && tiered.getChild() != null) {
                tiered.getChild().setPresent(true);
            }
        }

        return current;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.tiers.size(), buffer);

        for (LearnableSkill child : this.tiers) {
            Adapters.SKILL.writeBits(child, buffer);
        }

        Adapters.INT_SEGMENTED_3.writeBits(this.tier, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.bonusTier, buffer);
        Adapters.INT.writeBits(this.maxLearnableTier, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        this.tiers = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            Adapters.SKILL.readBits(buffer).ifPresent(skill -> this.tiers.add((LearnableSkill) skill));
        }

        this.tier = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        this.bonusTier = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        this.maxLearnableTier = Adapters.INT.readBits(buffer).orElse(-1);
        this.linkChildren();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            ListTag list = new ListTag();

            for (LearnableSkill child : this.tiers) {
                Adapters.SKILL.writeNbt(child).ifPresent(list::add);
            }

            nbt.m_128365_("tiers", list);
            nbt.m_128405_("tier", this.tier);
            nbt.m_128405_("maxLearnableTier", this.maxLearnableTier);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.tiers = new ArrayList<>();
        ListTag list = nbt.m_128437_("tiers", Tag.TAG_COMPOUND);

        for (int i = 0; i < list.size(); i++) {
            Adapters.SKILL.readNbt(list.m_128728_(i)).ifPresent(skill -> this.tiers.add((LearnableSkill) skill));
        }

        this.tier = nbt.m_128451_("tier");
        this.maxLearnableTier = nbt.m_128441_("maxLearnableTier") ? nbt.m_128451_("maxLearnableTier") : -1;
        this.linkChildren();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            JsonArray array = new JsonArray();

            for (LearnableSkill child : this.tiers) {
                Adapters.SKILL.writeJson(child).ifPresent(array::add);
            }

            json.add("tiers", array);

            if (this.maxLearnableTier >= 0) {
                json.addProperty("maxLearnableTier", this.maxLearnableTier);
            }

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.tiers = new ArrayList<>();

        if (json.has("tiers") && json.get("tiers").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("tiers")) {
                Adapters.SKILL.readJson(element).ifPresent(skill -> this.tiers.add((LearnableSkill) skill));
            }
        }

        this.maxLearnableTier = json.has("maxLearnableTier") ? json.get("maxLearnableTier").getAsInt() : -1;
        this.linkChildren();
    }
}
