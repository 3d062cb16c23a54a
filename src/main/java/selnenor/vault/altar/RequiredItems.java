/*
 * Tracks one altar requirement: a list of accepted item stacks, a running count toward a required
 * amount, and an optional exotic alternative offered as a choice. A requirement starts with no
 * choice. openExoticChoice attaches an alternative and marks the choice OPEN, after which
 * choosePlain or chooseExotic settles it through lockChoice; the exotic path first adopts the
 * alternative's items and amounts. takeUpTo and addAmount advance the count, and isComplete
 * compares it to the target. The whole state, including the nested alternative, round-trips
 * through NBT, and copy duplicates it.
 */
package selnenor.vault.altar;

import selnenor.vault.util.nbt.NBTHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.extensions.IForgeItemStack;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class RequiredItems implements INBTSerializable<CompoundTag> {
    private String poolId;
    private final List<ItemStack> items = new ArrayList<>();
    private int currentAmount;
    private int amountRequired;
    /**
     * Becomes OPEN only through openExoticChoice and leaves OPEN through lockChoice, which never
     * stores OPEN.
     */
    private AltarPillarChoice choice = AltarPillarChoice.NO_CHOICE;
    /**
     * Alternative requirement offered while the choice is open; lockChoice clears it, and
     * isOpenChoice treats an OPEN choice without it as not open.
     */
    private RequiredItems exoticOption;
    /**
     * Rewards tied to the exotic option; they are written only when positive and stay readable
     * after the choice is locked.
     */
    private int exoticCapacityGain;
    private int exoticTimeGainSeconds;

    public RequiredItems(String poolId, List<ItemStack> items, int amountRequired) {
        this.poolId = poolId;
        this.items.addAll(items);
        this.amountRequired = amountRequired;
    }

    public RequiredItems(CompoundTag tag) {
        this.deserializeNBT(tag);
    }

    /**
     * Used by copy to carry progress over; the other list constructor leaves currentAmount at 0.
     */
    public RequiredItems(String poolId, List<ItemStack> items, int currentAmount, int amountRequired) {
        this.poolId = poolId;
        this.items.addAll(items);
        this.currentAmount = currentAmount;
        this.amountRequired = amountRequired;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        // A missing pool id is written as a fresh random UUID without being stored in the field,
        // so serializing the same null-pool object twice yields two different ids.
        nbt.m_128359_("poolId", this.poolId == null ? UUID.randomUUID().toString() : this.poolId);
        NBTHelper.writeCollection(nbt, "items", this.items, CompoundTag.class, IForgeItemStack::serializeNBT);
        nbt.m_128405_("currentAmount", this.getCurrentAmount());
        nbt.m_128405_("amountRequired", this.getAmountRequired());
        // Choice, exotic option and gains are written only when set; integer reads of absent keys
        // yield 0, which matches the skipped gains.
        if (this.choice != AltarPillarChoice.NO_CHOICE) {
            nbt.m_128359_("choice", this.choice.getId());
        }
        if (this.exoticOption != null) {
            // The nested requirement is serialized recursively under its own key.
            nbt.m_128365_("exoticOption", this.exoticOption.serializeNBT());
        }
        if (this.exoticCapacityGain > 0) {
            nbt.m_128405_("exoticCapacityGain", this.exoticCapacityGain);
        }
        if (this.exoticTimeGainSeconds > 0) {
            nbt.m_128405_("exoticTimeGainSeconds", this.exoticTimeGainSeconds);
        }
        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // An absent pool id also gets a random UUID here, so every loaded requirement has a
        // non-null id.
        if (nbt.m_128441_("poolId")) {
            this.poolId = nbt.m_128461_("poolId");
        } else {
            this.poolId = UUID.randomUUID().toString();
        }
        // Stacks are appended to the existing list, which is empty when this is called from the
        // tag constructor.
        if (nbt.m_128441_("items"))
            this.items.addAll(NBTHelper.readList(nbt, "items", CompoundTag.class, ItemStack::m_41712_));

        // Older tags held a single stack under this key; it becomes a one-element entry so those
        // tags still load.
        if (nbt.m_128441_("item")) //old nbt
            this.items.add(ItemStack.m_41712_(nbt.m_128469_("item")));

        // Absent integer keys read as 0, so a tag without amounts gives a requirement that is
        // already complete (0 >= 0).
        this.currentAmount = nbt.m_128451_("currentAmount");
        this.amountRequired = nbt.m_128451_("amountRequired");
        this.choice = AltarPillarChoice.fromId(nbt.m_128461_("choice"));
        this.exoticOption = nbt.m_128441_("exoticOption") ? new RequiredItems(nbt.m_128469_("exoticOption")) : null;
        this.exoticCapacityGain = nbt.m_128451_("exoticCapacityGain");
        this.exoticTimeGainSeconds = nbt.m_128451_("exoticTimeGainSeconds");

        // Keeps OPEN paired with an option: an OPEN tag whose option is missing loads as no choice
        // instead of an open choice with nothing behind it.
        if (this.choice == AltarPillarChoice.OPEN && this.exoticOption == null) {
            this.choice = AltarPillarChoice.NO_CHOICE;
        }
    }

    public AltarPillarChoice getChoice() {
        return this.choice;
    }

    public boolean isOpenChoice() {
        return this.choice == AltarPillarChoice.OPEN && this.exoticOption != null;
    }

    public boolean isExotic() {
        return this.choice == AltarPillarChoice.EXOTIC;
    }

    /**
     * Empty unless isOpenChoice holds; callers get the live alternative object, not a copy.
     */
    public Optional<RequiredItems> getExoticOption() {
        return this.isOpenChoice() ? Optional.of(this.exoticOption) : Optional.empty();
    }

    public int getExoticCapacityGain() {
        return this.exoticCapacityGain;
    }

    public int getExoticTimeGainSeconds() {
        return this.exoticTimeGainSeconds;
    }

    public void openExoticChoice(RequiredItems option, int capacityGain, int timeGainSeconds) {
        this.exoticOption = option;
        this.exoticCapacityGain = capacityGain;
        this.exoticTimeGainSeconds = timeGainSeconds;
        this.choice = AltarPillarChoice.OPEN;
    }

    /**
     * An OPEN argument is stored as PLAIN so locking can never leave the choice open; the
     * alternative is dropped in every case, while the exotic gains remain.
     */
    public void lockChoice(AltarPillarChoice lockedChoice) {
        this.choice = lockedChoice == AltarPillarChoice.OPEN ? AltarPillarChoice.PLAIN : lockedChoice;
        this.exoticOption = null;
    }

    public void choosePlain() {
        // Ignored unless a choice is open, so repeated or late calls cannot override an earlier
        // lock.
        if (!this.isOpenChoice()) {
            return;
        }
        this.lockChoice(AltarPillarChoice.PLAIN);
    }

    public void chooseExotic() {
        if (!this.isOpenChoice()) {
            return;
        }
        // The option is kept in a local because lockChoice clears the field. Example: plain needs
        // 64 with 10 given, option needs 8 with 0 given; afterwards this requires 8 with 0 given,
        // and the progress on the plain items is gone.
        RequiredItems option = this.exoticOption;
        this.items.clear();
        this.items.addAll(option.getItems());
        this.amountRequired = option.getAmountRequired();
        this.currentAmount = option.getCurrentAmount();
        this.lockChoice(AltarPillarChoice.EXOTIC);
    }

    public void addStack(ItemStack stack) {
        this.items.add(stack);
    }

    /**
     * Returns the live list, so changes made through it alter this requirement and what gets
     * serialized.
     */
    public List<ItemStack> getItems() {
        return this.items;
    }

    /**
     * Compares the registry name of each stack's item with id; stacks whose item has no registry
     * name are skipped.
     */
    public boolean containsItem(ResourceLocation id) {
        return this.getItems().stream().map(ItemStack::m_41720_).map(ForgeRegistryEntry::getRegistryName).filter(Objects::nonNull).anyMatch(check -> check.equals(id));
    }

    // method : getters/setters

    public int getCurrentAmount() {
        return this.currentAmount;
    }

    public void setCurrentAmount(int currentAmount) {
        this.currentAmount = currentAmount;
    }

    /**
     * No clamping: the count can pass amountRequired or go negative.
     */
    public void addAmount(int amount) {
        this.currentAmount += amount;
    }

    public int getAmountRequired() {
        return this.amountRequired;
    }

    public void setAmountRequired(int amountRequired) {
        this.amountRequired = amountRequired;
    }

    public boolean isComplete() {
        return this.getCurrentAmount() >= this.getAmountRequired();
    }

    /**
     * Accepts at most what is still missing and never a negative amount. Example: required 10,
     * current 7, offered 5 gives min(5, 3) = 3, current becomes 10 and 3 is returned; with current
     * already 12 the gap is -2 and 0 is taken.
     */
    public int takeUpTo(int offered) {
        int taken = Math.max(0, Math.min(offered, this.getAmountRequired() - this.getCurrentAmount()));
        this.currentAmount += taken;
        return taken;
    }

    /**
     * Reduces stacks to their distinct item types; stack counts and tags are ignored.
     */
    public static Set<Item> itemSetOf(List<ItemStack> stacks) {
        Set<Item> items = new HashSet<>();

        for (ItemStack stack : stacks) {
            items.add(stack.m_41720_());
        }

        return items;
    }

    /**
     * The items list is new but holds the same ItemStack instances, while the exotic option is
     * copied recursively. A changed stack is therefore seen by both objects, but a changed option
     * is not.
     */
    public RequiredItems copy() {
        RequiredItems copy = new RequiredItems(this.poolId, this.items, this.currentAmount, this.amountRequired);
        copy.choice = this.choice;
        copy.exoticOption = this.exoticOption == null ? null : this.exoticOption.copy();
        copy.exoticCapacityGain = this.exoticCapacityGain;
        copy.exoticTimeGainSeconds = this.exoticTimeGainSeconds;
        return copy;
    }

    public String getPoolId() {
        return this.poolId;
    }
}
