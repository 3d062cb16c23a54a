/*
 * Holds the crystal's modifier stacks and two flags, clarity and random modifiers, and passes
 * every stack to the vault's modifiers when the vault is configured. Crafting first checks the
 * crystal's properties for room. It then adds the stacks and grows the recorded size by their
 * total; simulate runs the check alone. Tooltips show the stacks as a list or on one line, or show
 * "???" for random modifiers without clarity. The list and both flags are saved in NBT, each stack
 * as a modifier id and a size.
 */
package selnenor.vault.item.crystal.modifiers;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.CrystalEntry;
import selnenor.vault.item.crystal.properties.CapacityCrystalProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;

/**
 * The vault modifiers a crystal carries into its vault, in stacks. Crafting adds modifiers within
 * the crystal's capacity; clarity shows them on the crystal, random modifiers hide them.
 * Curses (the catalyst config's bad modifiers) make the vault more likely to be rotten.
 */
public abstract class CrystalModifiers extends CrystalEntry implements ISerializable<CompoundTag, JsonObject>, Iterable<VaultModifierStack> {
    /**
     * Multiplied by the curse count in getRottenChancePercent.
     */
    private static final int ROTTEN_PERCENT_PER_CURSE = 10;
    /** The modifier pools a crystal with random modifiers draws from, plain and exotic. */
    public static final ResourceLocation RANDOM_MODIFIER_POOL = VaultMod.id("random_modifier");
    public static final ResourceLocation EXOTIC_RANDOM_MODIFIER_POOL = VaultMod.id("exotic_random_modifier");
    /** The curse an entry put on past the crystal's capacity adds, and the second an inscription's time adds per stack. */
    public static final ResourceLocation CURSE = VaultMod.id("curse");
    public static final ResourceLocation EXTENDED = VaultMod.id("extended");

    /**
     * When filled through add, there is at most one stack per modifier; readNbt adds stacks
     * directly and does not merge duplicates.
     */
    protected final List<VaultModifierStack> list = new ArrayList<>();
    protected boolean clarity;
    protected boolean randomModifiers;

    /**
     * Returns the live list; iteration, isEmpty and the tooltips all read through it.
     */
    public List<VaultModifierStack> getList() {
        return this.list;
    }

    @Override
    public Iterator<VaultModifierStack> iterator() {
        return this.getList().iterator();
    }

    public boolean isEmpty() {
        return this.getList().isEmpty();
    }

    /**
     * Merges into a stack of the same modifier, or adds a new stack.
     */
    public void add(VaultModifierStack other) {
        for (VaultModifierStack stack : this.list) {
            // Modifiers are compared by identity, not by id.
            if (stack.getModifier() == other.getModifier()) {
                // E.g. merging a stack of 3 into an existing stack of 2 of the same modifier
                // leaves one stack of 5.
                stack.grow(other.getSize());
                return;
            }
        }
        this.list.add(other.copy());
    }

    public boolean addByCrafting(CrystalData crystal, List<VaultModifierStack> modifiers, boolean simulate) {
        // The room check uses the total size of all stacks, and either all are added or none; e.g.
        // stacks of 2 and 3 need room for 5.
        int total = modifiers.stream().mapToInt(VaultModifierStack::getSize).sum();
        if (!this.hasRoom(crystal, total)) {
            return false;
        }
        if (!simulate) {
            modifiers.forEach(modifier -> this.add(modifier));
            // Size grows once, by the total, after every stack has been added.
            this.grow(crystal, total);
        }
        return true;
    }

    public boolean addByCrafting(CrystalData crystal, VaultModifierStack modifier, boolean bypassLimit, boolean simulate) {
        // bypassLimit skips the whole room check, so an unmodifiable crystal is changed too and
        // its size still grows.
        if (!bypassLimit && !this.hasRoom(crystal, modifier.getSize())) {
            return false;
        }
        if (!simulate) {
            this.add(modifier);
            this.grow(crystal, modifier.getSize());
        }
        return true;
    }

    private boolean hasRoom(CrystalData crystal, int size) {
        // Unmodifiable crystals never have room, whatever the size.
        if (crystal.getProperties().isUnmodifiable()) {
            return false;
        }
        if (crystal.getProperties() instanceof CapacityCrystalProperties capacity) {
            // With no capacity value the room is unlimited; e.g. a value of 3 fits a size of 3 but
            // not 4.
            return capacity.getCapacity().map(left -> left >= size).orElse(true);
        }
        // Properties without capacity set no limit.
        return true;
    }

    private void grow(CrystalData crystal, int size) {
        if (crystal.getProperties() instanceof CapacityCrystalProperties capacity) {
            // Only capacity properties record the added size; other properties are left unchanged.
            capacity.setSize(capacity.getSize() + size);
        }
    }

    public boolean hasClarity() {
        return this.clarity;
    }

    public void setClarity(boolean flag) {
        this.clarity = flag;
    }

    public boolean hasRandomModifiers() {
        return this.randomModifiers;
    }

    public void setRandomModifiers(boolean flag) {
        this.randomModifiers = flag;
    }

    public int getCurseCount() {
        int curses = 0;
        for (VaultModifierStack stack : this.getList()) {
            // With no catalyst config loaded nothing counts as a curse; curses count by stack
            // size, so a bad stack of 3 is 3 curses.
            if (ModConfigs.VAULT_CRYSTAL_CATALYST != null && ModConfigs.VAULT_CRYSTAL_CATALYST.isBad(stack.getModifierId())) {
                curses += stack.getSize();
            }
        }
        return curses;
    }

    /**
     * Each curse adds ten percent; ten curses make the vault always rotten.
     */
    public int getRottenChancePercent() {
        // E.g. 4 curses give 40, and 12 give 120, which is capped to 100.
        return Math.min(100, this.getCurseCount() * ROTTEN_PERCENT_PER_CURSE);
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        // Does nothing if the vault has no modifiers; each stack is added with its size and the
        // given random source.
        vault.ifPresent(Vault.MODIFIERS, modifiers -> {
            for (VaultModifierStack stack : this.getList()) {
                modifiers.addModifier(stack.getModifier(), stack.getSize(), true, random);
            }
        });
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        if (this.getList().isEmpty()) {
            return;
        }
        // Clarity wins: with clarity set, the full list shows even when the modifiers are random.
        if (!this.hasClarity() && this.hasRandomModifiers()) {
            tooltip.add(new TextComponent("Modifiers: ").m_7220_(new TextComponent("???").m_130940_(ChatFormatting.GRAY)));
            return;
        }
        // The filter accepts every stack, so all of them are listed under the grey header.
        this.addCatalystModifierInformation(stack -> true, new TextComponent("Modifiers").m_130940_(ChatFormatting.GRAY), tooltip);
    }

    /**
     * One line with every modifier, for the short crystal tooltip.
     */
    public void addCompactText(List<Component> lines, int minIndex, TooltipFlag flag, float time, int level) {
        if (this.getList().isEmpty()) {
            return;
        }
        // Unlike addText, this ignores both flags and always shows every stack's name.
        MutableComponent line = new TextComponent("");
        boolean first = true;
        for (VaultModifierStack stack : this.getList()) {
            // The flag keeps the separator off before the first name, giving "A, B, C".
            if (!first) {
                line.m_130946_(", ");
            }
            line.m_7220_(stack.getModifier().getNameComponentFormatted(stack.getSize()));
            first = false;
        }
        lines.add(line);
    }

    /** The given modifiers on one line, as the short crystal tooltip shows them. */
    public static void addCompactModifierLines(List<VaultModifierStack> modifiers, List<Component> lines) {
        if (modifiers.isEmpty()) {
            return;
        }
        MutableComponent line = new TextComponent("");
        // Same one-line form as addCompactText, but for any list; the i > 0 test replaces the
        // first flag.
        for (int i = 0; i < modifiers.size(); i++) {
            if (i > 0) {
                line.m_130946_(", ");
            }
            line.m_7220_(modifiers.get(i).getModifier().getNameComponentFormatted(modifiers.get(i).getSize()));
        }
        lines.add(line);
    }

    /** The given modifiers under a "Modifiers:" header, one per line. */
    public static void addModifierLines(List<VaultModifierStack> modifiers, List<Component> lines) {
        if (modifiers.isEmpty()) {
            return;
        }
        lines.add(new TextComponent("Modifiers").m_130940_(ChatFormatting.GRAY).m_130946_(":"));
        for (VaultModifierStack stack : modifiers) {
            lines.add(new TextComponent(" \u2022 ").m_130940_(ChatFormatting.GRAY).m_7220_(stack.getModifier().getNameComponentFormatted(stack.getSize())));
        }
    }

    protected void addCatalystModifierInformation(Predicate<VaultModifierStack> filter, Component header, List<Component> text) {
        // Filters first, so if no stack passes, neither the header nor any line is added.
        List<VaultModifierStack> shown = this.getList().stream().filter(filter).toList();
        if (shown.isEmpty()) {
            return;
        }
        // The header is wrapped in a fresh component and followed by a colon.
        text.add(new TextComponent("").m_7220_(header).m_130946_(":"));
        for (VaultModifierStack stack : shown) {
            text.add(new TextComponent(" \u2022 ").m_130940_(ChatFormatting.GRAY).m_7220_(stack.getModifier().getNameComponentFormatted(stack.getSize())));
        }
    }

    protected void addNonCatalystModifierInformation(Predicate<VaultModifierStack> filter, Component header, List<Component> text) {
        // Gives the same output as the catalyst form, through the same formatting path.
        this.addCatalystModifierInformation(filter, header, text);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        ListTag list = new ListTag();
        for (VaultModifierStack stack : this.list) {
            CompoundTag entry = new CompoundTag();
            // Stacks are saved by modifier id, so reading needs the registry to know that id.
            entry.m_128359_("id", stack.getModifierId().toString());
            entry.m_128405_("size", stack.getSize());
            list.add(entry);
        }
        nbt.m_128365_("list", list);
        nbt.m_128379_("clarity", this.clarity);
        nbt.m_128379_("random_modifiers", this.randomModifiers);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.list.clear();
        ListTag list = nbt.m_128437_("list", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // An id the registry does not know gives null, and that stack is skipped.
            VaultModifier<?> modifier = VaultModifierRegistry.get(new ResourceLocation(entry.m_128461_("id")));
            if (modifier != null) {
                // Stacks are added directly rather than through add, so duplicate ids in the tag
                // stay separate stacks.
                this.list.add(VaultModifierStack.of(modifier, entry.m_128451_("size")));
            }
        }
        this.clarity = nbt.m_128471_("clarity");
        this.randomModifiers = nbt.m_128471_("random_modifiers");
    }
}
