/*
 * Holds the shared settings of a vault crystal (seed, vault and challenge ids, level, grade,
 * exotic pillar override and several flags) and applies them when a vault is configured. The level
 * starts unset and is filled from the holding player's vault stats on an inventory tick, so the
 * tooltip shows a placeholder until then. Tooltip text puts the level line at the given index,
 * then the parent's text, then the state lines at the end of the list. NBT and JSON forms use the
 * same keys and conditions. Each reader assigns every field, using its default when a key is
 * absent, so a read fully replaces the prior state.
 */
package selnenor.vault.item.crystal.properties;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultLevel;
import selnenor.vault.core.vault.challengecrystal.ChallengeVaults;
import selnenor.vault.item.crystal.CrystalEntry;
import selnenor.vault.item.crystal.VaultCrystalGrade;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Lombok generates the getters and setters on the fields below; with chain = true each setter
 * returns this, so calls can be chained.
 */
public abstract class CrystalProperties extends CrystalEntry implements ISerializable<CompoundTag, JsonObject> {

    /**
     * These public key names are shared by the NBT and JSON forms.
     */
    public static final String CHALLENGE_KEY = "challenge";
    public static final String GRADE_KEY = "grade";
    private static final String EXOTIC_PILLARS_KEY = "exotic_pillars";
    private static final int EXOTIC_TEXT_RGB = 0xF2C94C;

    @Getter @Setter @Accessors(chain = true)
    protected long customSeed = 0;

    @Getter @Setter @Accessors(chain = true)
    protected UUID vaultId = null;

    @Getter @Setter @Accessors(chain = true)
    protected UUID challengeUuid = null;

    /**
     * Only a setter is generated here; getLevel wraps the value in an Optional, and null means the
     * level is not yet known.
     */
    @Setter @Accessors(chain = true)
    protected Integer level = null;

	/**
	 * This flag is stored under the key "exhausted" in both NBT and JSON, so renaming that key
	 * would drop the flag from data that is already stored.
	 */
	@Getter @Setter @Accessors(chain = true)
	protected boolean unmodifiable = false;

	@Getter @Setter @Accessors(chain = true)
	protected boolean bingoBustCompatible = false;

	@Getter @Setter @Accessors(chain = true)
	protected net.minecraft.resources.ResourceLocation objectiveModifier = null;

	/**
	 * The ID of the challenge this vault represents.
	 * If non-null, the vault is marked as a challenge vault when configured.
	 */
	@Setter @Accessors(chain = true)
	protected String challengeId = null;

	/**
	 * The grade supplies the exotic pillar count when no explicit override is set. It is stored as
	 * its id string and resolved through VaultCrystalGrade.fromId when read.
	 */
	@Getter @Setter @Accessors(chain = true)
	protected VaultCrystalGrade grade = null;

	/**
	 * Explicit override for exotic pillar count. When null, grade default is used.
	 */
	@Setter @Accessors(chain = true)
	protected Integer exoticPillars = null;

	public boolean hasObjectiveModifier() {
		return this.objectiveModifier != null;
	}

	/**
	 * An empty result means this is not a challenge crystal; isChallenge tests the same field.
	 */
	public Optional<String> getChallengeId() {
		return Optional.ofNullable(this.challengeId);
	}

	public boolean isChallenge() {
		return this.challengeId != null;
	}

	/**
	 * The ember count is written only when a challenge id is present, but it is always read back,
	 * defaulting to 0. configure passes it to ChallengeVaults.mark.
	 */
	@Getter @Setter @Accessors(chain = true)
	protected int challengeEmbers = 0;

    public Optional<Integer> getLevel() {
        return Optional.ofNullable(this.level);
    }

    /**
     * An explicit override wins even when it is 0; otherwise the grade's default is used, and
     * there are 0 pillars when there is no grade. For example, override 5 gives 5 whatever the
     * grade, and override null with grade null gives 0.
     */
    public int getExoticPillarCount() {
        if (this.exoticPillars != null) {
            return this.exoticPillars;
        }
        return this.grade == null ? 0 : this.grade.defaultExoticPillars();
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        // An unset level becomes 0 and a negative stored level is clamped to 0; for example, a
        // stored -3 gives a vault level of 0.
        int level = Math.max(this.getLevel().orElse(0), 0);
        vault.set(Vault.LEVEL, new VaultLevel().set(VaultLevel.VALUE, level));
        // Only crystals with a challenge id mark the vault, and that happens before the parent
        // configuration runs.
        if (this.challengeId != null) {
            ChallengeVaults.mark(vault, this.challengeId, this.challengeEmbers);
        }
        super.configure(vault, random, sigil);
    }

    @Override
    public void onInventoryTick(Level world, Entity entity, int slot, boolean selected) {
        // This runs only while the level is unset and the holder is a ServerPlayer for which
        // m_20194_ returns non-null. After the first fill the null check stops further lookups, so
        // the crystal keeps the level the player had at that tick.
        if(this.level == null && entity instanceof ServerPlayer && entity.m_20194_() != null) {
            this.level = PlayerVaultStatsData.get(entity.m_20194_()).getVaultStats((ServerPlayer) entity).getVaultLevel();
        }
        super.onInventoryTick(world, entity, slot, selected);
    }

    @Override
    public void addText(List<Component> list, int len, TooltipFlag flag, float totalPower, int pCrystalLevel) {
        // The level line is inserted at index len, not appended. Before the first inventory tick
        // fills the level, it shows a gray placeholder.
        if(this.level == null) {
            list.add(len, new TextComponent("Level: ???").m_130940_(ChatFormatting.GRAY));
        } else {
            list.add(len, new TextComponent("Level: ").m_7220_(new TextComponent("" + this.level).m_6270_(Style.f_131099_.m_178520_(11583738))));
        }
        super.addText(list, len, flag, totalPower, pCrystalLevel);

		// State lines go to the end of the list, after the parent's lines, rather than at index
		// len.
		addStateLines(list);
	}

	/**
	 * Lines are appended in a fixed order: the exotic lines, then Unmodifiable, then Bingo Bust
	 * Compatible.
	 */
	public void addStateLines(List<Component> list) {
		this.addExoticLines(list);

		if (this.unmodifiable) {
			list.add(new TextComponent("Unmodifiable").m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xA84242))));
        }

		if (this.bingoBustCompatible) {
			list.add(new TextComponent("Bingo Bust Compatible").m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0x299EF2))));
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void addExoticLines(List<Component> list) {
        // Nothing is shown below four pillars; for example, a grade default of 3 with no override
        // adds no lines.
        if (this.getExoticPillarCount() < 4) {
            return;
        }

        list.add(new TextComponent("Exotic").m_6270_(Style.f_131099_.m_178520_(EXOTIC_TEXT_RGB)));
        // The description line is added only when Screen.m_96638_ returns true; the Exotic heading
        // is shown regardless.
        if (Screen.m_96638_()) {
            list.add(new TextComponent("  Higher chance of Exotic modifiers, higher capacity and more time!")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();
        // Each key is added only when its adapter returns a present value.
        Adapters.UUID.writeNbt(this.vaultId).ifPresent(vaultId -> tag.m_128365_("vault_id", vaultId));
        Adapters.UUID.writeNbt(this.challengeUuid).ifPresent(id -> tag.m_128365_("challenge_uuid", id));
        Adapters.INT.writeNbt(this.level).ifPresent(level -> tag.m_128365_("level", level));
        Adapters.BOOLEAN.writeNbt(this.unmodifiable).ifPresent(exhausted -> tag.m_128365_("exhausted", exhausted));
        Adapters.LONG.writeNbt(this.customSeed).ifPresent(seed -> tag.m_128365_("seed", seed));
        Adapters.BOOLEAN.writeNbt(this.bingoBustCompatible).ifPresent(compatibleBingo -> tag.m_128365_("bingo_bust_compatible", compatibleBingo));
        Adapters.IDENTIFIER.writeNbt(this.objectiveModifier).ifPresent(id -> tag.m_128365_("objective_modifier", id));
		Adapters.UTF_8.asNullable().writeNbt(this.challengeId).ifPresent(id -> tag.m_128365_(CHALLENGE_KEY, id));
		// Embers are written only alongside a challenge id, so a crystal without one carries no
		// embers key and reads back 0.
		if (this.challengeId != null) {
			Adapters.INT.writeNbt(this.challengeEmbers).ifPresent(e -> tag.m_128365_("challenge_embers", e));
        }
        // The grade is stored by its id string, and a null grade writes no key at all.
        if(this.grade != null) {
            Adapters.UTF_8.writeNbt(this.grade.getId()).ifPresent(id -> tag.m_128365_(GRADE_KEY, id));
        }
		Adapters.INT.writeNbt(this.exoticPillars).ifPresent(count -> tag.m_128365_(EXOTIC_PILLARS_KEY, count));
        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag tag) {
        this.vaultId = Adapters.UUID.readNbt(tag.m_128423_("vault_id")).orElse(null);
        this.challengeUuid = Adapters.UUID.readNbt(tag.m_128423_("challenge_uuid")).orElse(null);
        this.level = Adapters.INT.readNbt(tag.m_128423_("level")).orElse(null);
        this.unmodifiable = Adapters.BOOLEAN.readNbt(tag.m_128423_("exhausted")).orElse(false);
        this.customSeed = Adapters.LONG.readNbt(tag.m_128423_("seed")).orElse(0L);
        this.bingoBustCompatible = Adapters.BOOLEAN.readNbt(tag.m_128423_("bingo_bust_compatible")).orElse(false);
        this.objectiveModifier = Adapters.IDENTIFIER.readNbt(tag.m_128423_("objective_modifier")).orElse(null);
		this.challengeId = Adapters.UTF_8.asNullable().readNbt(tag.m_128423_(CHALLENGE_KEY)).orElse(null);
		this.challengeEmbers = Adapters.INT.readNbt(tag.m_128423_("challenge_embers")).orElse(0);
        // A missing or unrecognised grade id yields null, and getExoticPillarCount then returns 0
        // unless a pillar override is stored.
        this.grade = Adapters.UTF_8.readNbt(tag.m_128423_(GRADE_KEY)).flatMap(VaultCrystalGrade::fromId).orElse(null);
		this.exoticPillars = Adapters.INT.readNbt(tag.m_128423_(EXOTIC_PILLARS_KEY)).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject object = new JsonObject();
        Adapters.UUID.writeJson(this.vaultId).ifPresent(vaultId -> object.add("vault_id", vaultId));
        Adapters.UUID.writeJson(this.challengeUuid).ifPresent(id -> object.add("challenge_uuid", id));
        Adapters.INT.writeJson(this.level).ifPresent(level -> object.add("level", level));
        Adapters.BOOLEAN.writeJson(this.unmodifiable).ifPresent(exhausted -> object.add("exhausted", exhausted));
        Adapters.LONG.writeJson(this.customSeed).ifPresent(seed -> object.add("seed", seed));
        Adapters.BOOLEAN.writeJson(this.bingoBustCompatible).ifPresent(compatibleBingo -> object.add("bingo_bust_compatible", compatibleBingo));
        Adapters.IDENTIFIER.writeJson(this.objectiveModifier).ifPresent(id -> object.add("objective_modifier", id));
		Adapters.UTF_8.asNullable().writeJson(this.challengeId).ifPresent(id -> object.add(CHALLENGE_KEY, id));
		if (this.challengeId != null) {
			Adapters.INT.writeJson(this.challengeEmbers).ifPresent(e -> object.add("challenge_embers", e));
        }
        if(this.grade != null) {
            Adapters.UTF_8.writeJson(this.grade.getId()).ifPresent(id -> object.add(GRADE_KEY, id));
        }
		Adapters.INT.writeJson(this.exoticPillars).ifPresent(count -> object.add(EXOTIC_PILLARS_KEY, count));
        return Optional.of(object);
    }

    @Override
    public void readJson(JsonObject object) {
        // This uses the same keys and defaults as readNbt, so a missing JSON member resets its
        // field in the same way.
        this.vaultId = Adapters.UUID.readJson(object.get("vault_id")).orElse(null);
        this.challengeUuid = Adapters.UUID.readJson(object.get("challenge_uuid")).orElse(null);
        this.level = Adapters.INT.readJson(object.get("level")).orElse(null);
        this.unmodifiable = Adapters.BOOLEAN.readJson(object.get("exhausted")).orElse(false);
        this.customSeed = Adapters.LONG.readJson(object.get("seed")).orElse(0L);
        this.bingoBustCompatible = Adapters.BOOLEAN.readJson(object.get("bingo_bust_compatible")).orElse(false);
        this.objectiveModifier = Adapters.IDENTIFIER.readJson(object.get("objective_modifier")).orElse(null);
		this.challengeId = Adapters.UTF_8.asNullable().readJson(object.get(CHALLENGE_KEY)).orElse(null);
		this.challengeEmbers = Adapters.INT.readJson(object.get("challenge_embers")).orElse(0);
        this.grade = Adapters.UTF_8.readJson(object.get(GRADE_KEY)).flatMap(VaultCrystalGrade::fromId).orElse(null);
		this.exoticPillars = Adapters.INT.readJson(object.get(EXOTIC_PILLARS_KEY)).orElse(null);
    }
}
