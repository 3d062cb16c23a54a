/*
 * Holds the full configuration of a vault crystal and moves it between stacks, NBT, bits and JSON.
 * Each part is stored under its own key through a type-keyed adapter (OBJECTIVE, THEME, LAYOUT and
 * so on), and every setter replaces null with that part's default, so only the sigil can be
 * absent. getChildren fixes the order in which configure, the tick hooks and placing reach the
 * parts. Placing runs the children's checks before lighting the frame, and it gives each portal
 * block its own copy taken through an NBT round trip.
 */
package selnenor.vault.item.crystal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.block.VaultPortalBlock;
import selnenor.vault.block.VaultPortalFloorSize;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.hazard.CrystalHazards;
import selnenor.vault.item.crystal.layout.ArchitectCrystalLayout;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.layout.ClassicVaultRoyaleCrystalLayout;
import selnenor.vault.item.crystal.layout.CompoundCrystalLayout;
import selnenor.vault.item.crystal.layout.CrystalLayout;
import selnenor.vault.item.crystal.layout.NullCrystalLayout;
import selnenor.vault.item.crystal.layout.PersonalCrystalLayout;
import selnenor.vault.item.crystal.layout.RebirthCrystalLayout;
import selnenor.vault.item.crystal.model.CrystalModel;
import selnenor.vault.item.crystal.model.NullCrystalModel;
import selnenor.vault.item.crystal.modifiers.CrystalModifiers;
import selnenor.vault.item.crystal.modifiers.DefaultCrystalModifiers;
import selnenor.vault.item.crystal.modifiers.PersonalCrystalModifiers;
import selnenor.vault.item.crystal.objective.*;
import selnenor.vault.item.crystal.properties.CapacityCrystalProperties;
import selnenor.vault.item.crystal.properties.CrystalProperties;
import selnenor.vault.item.crystal.theme.CrystalTheme;
import selnenor.vault.item.crystal.theme.NullCrystalTheme;
import selnenor.vault.item.crystal.theme.RandomPersonalCrystalTheme;
import selnenor.vault.item.crystal.theme.SeriesCrystalTheme;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.item.crystal.time.CrystalTime;
import selnenor.vault.item.crystal.time.InfiniteCrystalTime;
import selnenor.vault.item.crystal.time.NullCrystalTime;
import selnenor.vault.item.crystal.time.PoolCrystalTime;
import selnenor.vault.item.crystal.time.ValueCrystalTime;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Everything a vault crystal holds: its objective, theme, layout, time, modifiers, properties,
 * model and hazards, plus the sigil it was marked with. It lives on the crystal stack (under
 * "CrystalData") and configures the vault the crystal opens.
 */
public class CrystalData extends CrystalEntry implements ISerializable<CompoundTag, JsonObject> {
    public static final String TAG_KEY = "CrystalData";

    /**
     * The registered strings are the ids written under "type" into saved crystals. Renaming or
     * removing one makes existing crystals with that id read back as the part's default instead.
     */
    public static final TypeSupplierAdapter<CrystalObjective> OBJECTIVE = new TypeSupplierAdapter<CrystalObjective>("type", true)
            .register("null", NullCrystalObjective.class, () -> NullCrystalObjective.INSTANCE)
            .register("bingo", BingoCrystalObjective.class, BingoCrystalObjective::new)
            .register("cake", CakeCrystalObjective.class, CakeCrystalObjective::new)
            .register("chaos", ChaosCrystalObjective.class, ChaosCrystalObjective::new)
            .register("elixir", ElixirCrystalObjective.class, ElixirCrystalObjective::new)
            .register("herald", HeraldCrystalObjective.class, HeraldCrystalObjective::new)
            .register("monolith", MonolithCrystalObjective.class, MonolithCrystalObjective::new)
            .register("paradox", ParadoxCrystalObjective.class, ParadoxCrystalObjective::new)
            .register("personal", PersonalCrystalObjective.class, PersonalCrystalObjective::new)
            .register("raid", RaidCrystalObjective.class, RaidCrystalObjective::new)
            .register("scavenger", ScavengerCrystalObjective.class, ScavengerCrystalObjective::new)
            .register("greed_rush", GreedRushCrystalObjective.class, GreedRushCrystalObjective::new)
            .register("pvp", PvPCrystalObjective.class, PvPCrystalObjective::new)
            .register("rebirth", RebirthCrystalObjective.class, RebirthCrystalObjective::new)
            .register("royale", RoyaleCrystalObjective.class, RoyaleCrystalObjective::new)
            .register("royale_pvp", RoyalePvPCrystalObjective.class, RoyalePvPCrystalObjective::new)
            .register("scavenger_bingo", ScavengerBingoCrystalObjective.class, ScavengerBingoCrystalObjective::new)
            .register("time_trial", TimeTrialCrystalObjective.class, TimeTrialCrystalObjective::new)
            .register("vault_royale", VaultRoyaleCrystalObjective.class, VaultRoyaleCrystalObjective::new)
            .register("rune_boss", VaultRuneBossCrystalObjective.class, VaultRuneBossCrystalObjective::new);

    public static final TypeSupplierAdapter<CrystalTheme> THEME = new TypeSupplierAdapter<CrystalTheme>("type", true)
            .register("null", NullCrystalTheme.class, NullCrystalTheme::new)
            .register("value", ValueCrystalTheme.class, ValueCrystalTheme::new)
            .register("series", SeriesCrystalTheme.class, SeriesCrystalTheme::new)
            .register("random_personal", RandomPersonalCrystalTheme.class, RandomPersonalCrystalTheme::new);

    public static final TypeSupplierAdapter<CrystalLayout> LAYOUT = new TypeSupplierAdapter<CrystalLayout>("type", true)
            .register("null", NullCrystalLayout.class, NullCrystalLayout::new)
            .register("classic_infinite", ClassicInfiniteCrystalLayout.class, ClassicInfiniteCrystalLayout::new)
            .register("architect", ArchitectCrystalLayout.class, ArchitectCrystalLayout::new)
            .register("compound", CompoundCrystalLayout.class, CompoundCrystalLayout::new)
            .register("rebirth", RebirthCrystalLayout.class, RebirthCrystalLayout::new)
            .register("personal", PersonalCrystalLayout.class, PersonalCrystalLayout::new)
            .register("classic_vault_royale", ClassicVaultRoyaleCrystalLayout.class, ClassicVaultRoyaleCrystalLayout::new);

    public static final TypeSupplierAdapter<CrystalTime> TIME = new TypeSupplierAdapter<CrystalTime>("type", true)
            .register("null", NullCrystalTime.class, NullCrystalTime::new)
            .register("value", ValueCrystalTime.class, ValueCrystalTime::new)
            .register("pool", PoolCrystalTime.class, PoolCrystalTime::new)
            .register("infinite", InfiniteCrystalTime.class, InfiniteCrystalTime::new);

    public static final TypeSupplierAdapter<CrystalModifiers> MODIFIERS = new TypeSupplierAdapter<CrystalModifiers>("type", true)
            .register("default", DefaultCrystalModifiers.class, DefaultCrystalModifiers::new)
            .register("personal", PersonalCrystalModifiers.class, PersonalCrystalModifiers::new);

    public static final TypeSupplierAdapter<CrystalProperties> PROPERTIES = new TypeSupplierAdapter<CrystalProperties>("type", true)
            .register("capacity", CapacityCrystalProperties.class, CapacityCrystalProperties::new);

    public static final TypeSupplierAdapter<CrystalModel> MODEL = new TypeSupplierAdapter<CrystalModel>("type", true)
            .register("null", NullCrystalModel.class, () -> NullCrystalModel.INSTANCE);

    /**
     * Defaults for a crystal with no data. The setters fall back to these same defaults on null,
     * so these fields are never null. Objective and model share single instances, while the other
     * defaults are fresh objects for each crystal.
     */
    private CrystalObjective objective = NullCrystalObjective.INSTANCE;
    private CrystalTheme theme = new NullCrystalTheme();
    private CrystalLayout layout = new NullCrystalLayout();
    private CrystalTime time = new NullCrystalTime();
    private CrystalModifiers modifiers = new DefaultCrystalModifiers();
    private CrystalProperties properties = new CapacityCrystalProperties();
    private CrystalModel model = NullCrystalModel.INSTANCE;
    private CrystalHazards hazards = new CrystalHazards();
    @Nullable
    private String sigil;

    public static CrystalData empty() {
        return new CrystalData();
    }

    /**
     * A stack without a CrystalData entry yields a crystal with all defaults. Nothing is written
     * back to the stack here.
     */
    public static CrystalData read(ItemStack stack) {
        CrystalData data = new CrystalData();
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_KEY)) {
            data.readNbt(tag.m_128469_(TAG_KEY));
        }
        return data;
    }

    /**
     * writeNbt in this class always returns a value, so this always replaces the stack's
     * CrystalData entry with the full current state.
     */
    public void write(ItemStack stack) {
        this.writeNbt().ifPresent(nbt -> stack.m_41784_().m_128365_(TAG_KEY, nbt));
    }

    /**
     * Builds an independent copy by writing to NBT and reading it back, so changing the copy never
     * touches this crystal. Anything writeNbt omits, such as a part whose adapter writes nothing,
     * comes back as its default.
     */
    public CrystalData copy() {
        CrystalData copy = new CrystalData();
        this.writeNbt().ifPresent(copy::readNbt);
        return copy;
    }

    public CrystalObjective getObjective() {
        return this.objective;
    }

    public CrystalData setObjective(CrystalObjective objective) {
        this.objective = objective == null ? NullCrystalObjective.INSTANCE : objective;
        return this;
    }

    public CrystalTheme getTheme() {
        return this.theme;
    }

    public CrystalData setTheme(CrystalTheme theme) {
        this.theme = theme == null ? new NullCrystalTheme() : theme;
        return this;
    }

    public CrystalLayout getLayout() {
        return this.layout;
    }

    public CrystalData setLayout(CrystalLayout layout) {
        this.layout = layout == null ? new NullCrystalLayout() : layout;
        return this;
    }

    public CrystalTime getTime() {
        return this.time;
    }

    public CrystalData setTime(CrystalTime time) {
        this.time = time == null ? new NullCrystalTime() : time;
        return this;
    }

    public CrystalModifiers getModifiers() {
        return this.modifiers;
    }

    public CrystalData setModifiers(CrystalModifiers modifiers) {
        this.modifiers = modifiers == null ? new DefaultCrystalModifiers() : modifiers;
        return this;
    }

    public CrystalProperties getProperties() {
        return this.properties;
    }

    public CrystalData setProperties(CrystalProperties properties) {
        this.properties = properties == null ? new CapacityCrystalProperties() : properties;
        return this;
    }

    public CrystalModel getModel() {
        return this.model;
    }

    public CrystalData setModel(CrystalModel model) {
        this.model = model == null ? NullCrystalModel.INSTANCE : model;
        return this;
    }

    public CrystalHazards getHazards() {
        return this.hazards;
    }

    public CrystalData setHazards(CrystalHazards hazards) {
        this.hazards = hazards == null ? new CrystalHazards() : hazards;
        return this;
    }

    /**
     * A crystal nothing was done to yet: no modifiers, no sigil, no hazards, still modifiable.
     */
    public boolean isClean() {
        // All four conditions must hold. Having a sigil, any modifier, any hazard, or unmodifiable
        // properties makes the crystal not clean.
        return this.modifiers.isEmpty() && this.sigil == null && this.hazards.isEmpty() && !this.properties.isUnmodifiable();
    }

    public boolean hasSigil() {
        return this.sigil != null;
    }

    @Nullable
    public String getSigil() {
        return this.sigil;
    }

    public CrystalData setSigil(@Nullable String sigil) {
        this.sigil = sigil;
        return this;
    }

    /** A "Sigil:" line naming the crystal's sigil, when it has one. */
    public void addSigilText(List<Component> tooltip) {
        if (this.sigil != null) {
            tooltip.add(new net.minecraft.network.chat.TextComponent("Sigil: ").m_7220_(
                    new net.minecraft.network.chat.TextComponent(this.sigil).m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE)));
        }
    }

    @Override
    public Collection<CrystalEntry> getChildren() {
        // The order here is the order in which every walk over the parts runs, with properties
        // first and hazards last. The model and the sigil are not children, so the default hooks
        // never reach the model.
        return List.of(this.properties, this.layout, this.theme, this.time, this.objective, this.modifiers, this.hazards);
    }

    /**
     * The crystal's own sigil marks the vault when the caller gives none.
     */
    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        // The caller's sigil takes precedence. For example, with this crystal's sigil set to "a",
        // configure(vault, random, null) passes "a" to every child, while configure(vault, random,
        // "b") passes "b".
        super.configure(vault, random, sigil != null ? sigil : this.sigil);
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        // The base addText does nothing, so this loop is the only place children add tooltip text.
        // Lines come out in getChildren order.
        for (CrystalEntry child : this.getChildren()) {
            child.addText(tooltip, minIndex, flag, time, level);
        }
    }

    @Override
    public void onInventoryTick(Level world, Entity entity, int slot, boolean selected) {
        // Delegates to the base, which passes the tick to each child in getChildren order.
        super.onInventoryTick(world, entity, slot, selected);
    }

    /**
     * Used on a complete, empty floor frame of polished vault stone, the crystal lights it: the
     * frame fills with vault portal blocks holding this crystal, and the crystal is used up. A part
     * of the crystal may refuse the placing (a personal crystal on its cooldown): then nothing is lit.
     */
    @Override
    public boolean onPlaced(UseOnContext context) {
        Level level = context.m_43725_();
        // The floor must be built from polished vault stone, as the predicate checks for each
        // block of the frame.
        Optional<VaultPortalFloorSize> size = VaultPortalFloorSize.getPortalSize(level, context.m_8083_(),
                (state, world, pos) -> state.m_60713_(ModBlocks.POLISHED_VAULT_STONE));
        // The frame is checked first, so the children's onPlaced hooks run only on a valid frame.
        // The base combines their results with &=, so every child runs even after one refuses, and
        // a single refusal stops the lighting.
        if (size.isEmpty() || !super.onPlaced(context)) {
            return false;
        }
        // Portal blocks are placed only when m_5776_ is false. The stack below is reduced on both
        // sides.
        if (!level.m_5776_()) {
            BlockState portal = ModBlocks.VAULT_PORTAL.m_49966_().m_61124_(VaultPortalBlock.HORIZONTAL, true);
            size.get().placePortalBlocks(pos -> {
                level.m_7731_(pos, portal, 3);
                if (level.m_7702_(pos) instanceof VaultPortalTileEntity tile) {
                    // Each portal block receives its own copy, taken after the children's onPlaced
                    // ran, so any change they made travels into the portals and no two tiles share
                    // mutable data.
                    tile.setCrystalData(this.copy());
                }
            });
        }
        // Takes one item from the used stack. VaultCrystalItem then writes this data back to that
        // same stack.
        context.m_43722_().m_41774_(1);
        return true;
    }

    @Override
    public void onPortalTick(Level level, BlockPos pos, BlockState state) {
        // Delegates to the base, which passes the portal tick to each child in getChildren order.
        super.onPortalTick(level, pos, state);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Each part goes under its own key. A part whose adapter writes nothing gets no key and
        // reads back as its default. Hazards are written directly, without a type adapter. The
        // result is always present.
        CompoundTag nbt = new CompoundTag();
        OBJECTIVE.writeNbt(this.objective).ifPresent(tag -> nbt.m_128365_("objective", tag));
        THEME.writeNbt(this.theme).ifPresent(tag -> nbt.m_128365_("theme", tag));
        LAYOUT.writeNbt(this.layout).ifPresent(tag -> nbt.m_128365_("layout", tag));
        TIME.writeNbt(this.time).ifPresent(tag -> nbt.m_128365_("time", tag));
        MODIFIERS.writeNbt(this.modifiers).ifPresent(tag -> nbt.m_128365_("modifiers", tag));
        PROPERTIES.writeNbt(this.properties).ifPresent(tag -> nbt.m_128365_("properties", tag));
        MODEL.writeNbt(this.model).ifPresent(tag -> nbt.m_128365_("model", tag));
        this.hazards.writeNbt().ifPresent(tag -> nbt.m_128365_("hazards", tag));
        if (this.sigil != null) {
            nbt.m_128359_("sigil", this.sigil);
        }
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Parts that are missing or unreadable fall back through the setters to their defaults.
        // Hazards are rebuilt before reading, and the sigil is cleared when absent, so reading
        // into an existing object replaces all of its state rather than merging.
        this.setObjective(OBJECTIVE.readNbt(nbt.m_128423_("objective")).orElse(null));
        this.setTheme(THEME.readNbt(nbt.m_128423_("theme")).orElse(null));
        this.setLayout(LAYOUT.readNbt(nbt.m_128423_("layout")).orElse(null));
        this.setTime(TIME.readNbt(nbt.m_128423_("time")).orElse(null));
        this.setModifiers(MODIFIERS.readNbt(nbt.m_128423_("modifiers")).orElse(null));
        this.setProperties(PROPERTIES.readNbt(nbt.m_128423_("properties")).orElse(null));
        this.setModel(MODEL.readNbt(nbt.m_128423_("model")).orElse(null));
        this.hazards = new CrystalHazards();
        if (nbt.m_128441_("hazards")) {
            this.hazards.readNbt(nbt.m_128469_("hazards"));
        }
        this.sigil = nbt.m_128441_("sigil") ? nbt.m_128461_("sigil") : null;
    }

    /**
     * Reads and writes whole crystals in every form (vault and portal data keep them).
     */
    public static class Adapter implements ISimpleAdapter<CrystalData, Tag, JsonElement> {
        public Adapter() {
        }

        @Override
        public void writeBits(@Nullable CrystalData value, BitBuffer buffer) {
            // A null crystal is written as the nullable compound's null form, and readBits turns
            // that back into empty.
            Adapters.COMPOUND_NBT.asNullable().writeBits(value == null ? null : value.writeNbt().orElse(null), buffer);
        }

        @Override
        public Optional<CrystalData> readBits(BitBuffer buffer) {
            return Adapters.COMPOUND_NBT.asNullable().readBits(buffer).map(nbt -> {
                CrystalData data = new CrystalData();
                data.readNbt(nbt);
                return data;
            });
        }

        @Override
        public Optional<Tag> writeNbt(@Nullable CrystalData value) {
            // A null crystal writes nothing. Otherwise the result is the crystal's full compound.
            return value == null ? Optional.empty() : value.writeNbt().map(nbt -> nbt);
        }

        @Override
        public Optional<CrystalData> readNbt(@Nullable Tag nbt) {
            // Any tag that is not a compound, including null, gives empty rather than a crystal
            // with defaults.
            if (!(nbt instanceof CompoundTag compound)) {
                return Optional.empty();
            }
            CrystalData data = new CrystalData();
            data.readNbt(compound);
            return Optional.of(data);
        }

        @Override
        public Optional<JsonElement> writeJson(@Nullable CrystalData value) {
            return value == null ? Optional.empty() : value.writeJson().map(json -> json);
        }

        @Override
        public Optional<CrystalData> readJson(@Nullable JsonElement json) {
            // Only a JSON object is read. Any other element or null gives empty.
            if (!(json instanceof JsonObject object)) {
                return Optional.empty();
            }
            CrystalData data = new CrystalData();
            data.readJson(object);
            return Optional.of(data);
        }
    }
}
