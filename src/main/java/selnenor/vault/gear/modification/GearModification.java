package selnenor.vault.gear.modification;

import selnenor.vault.gear.crafting.VaultGearCraftingHelper;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistryEntry;

/**
 * One change a focus (or the sealer, or a unique level-up) makes to a piece of gear. canApply
 * tells whether it would work, doModification makes it; apply does both.
 */
public abstract class GearModification extends ForgeRegistryEntry<GearModification> {
    protected GearModification() {
    }

    protected GearModification(ResourceLocation id) {
        this.setRegistryName(id);
    }

    /**
     * The item the artisan screens show for this modification.
     */
    public abstract ItemStack getDisplayStack();

    /** Which material stacks apply this modification: those of its display item (its focus). */
    public java.util.function.Predicate<ItemStack> getStackFilter() {
        ItemStack focus = this.getDisplayStack();
        return stack -> !focus.m_41619_() && stack.m_150930_(focus.m_41720_());
    }

    public List<Component> getDescription(ItemStack materialStack) {
        List<Component> lines = new ArrayList<>();
        ResourceLocation id = this.getRegistryName();
        if (id != null) {
            lines.add(new TranslatableComponent("the_vault.gear_modification." + id.m_135815_() + ".description"));
        }
        return lines;
    }

    /**
     * A line of this modification's own text (its key under the modification's id).
     */
    protected MutableComponent makeModificationComponent(String key) {
        ResourceLocation id = this.getRegistryName();
        return new TranslatableComponent("the_vault.gear_modification." + (id == null ? "unknown" : id.m_135815_()) + "." + key);
    }

    /**
     * Whether the modification spends crafting potential, plating and coins.
     */
    public boolean costsCraftingResources() {
        return true;
    }

    public boolean costsCraftingResources(ItemStack gear) {
        return this.costsCraftingResources();
    }

    public boolean isForUniqueGear() {
        return false;
    }

    /**
     * Whether the player picks one affix line for the modification to work on.
     */
    public boolean aimsAtLine() {
        return false;
    }

    /**
     * The gear rule that decides whether the gear accepts this modification at all.
     */
    public GearAction getGearAction() {
        return GearAction.ARTISAN_FOCUS;
    }

    /**
     * By default, modifiable gear accepts the modification.
     */
    public Result canApply(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        if (!VaultGearData.hasData(stack) || !VaultGearData.read(stack).isModifiable()) {
            return Result.errorUnmodifiable();
        }
        // Checked on a copy, so nothing is spent here.
        if (this.spendsPotential(stack) && !VaultGearCraftingHelper.reducePotential(stack.m_41777_(), player, this)) {
            return Result.makeGenericError("out_of_potential");
        }
        return Result.makeSuccess();
    }

    /**
     * Whether applying this spends the gear's crafting potential: every paid modification does,
     * except the one that refills it.
     */
    protected boolean spendsPotential(ItemStack stack) {
        return this.costsCraftingResources(stack);
    }

    public abstract Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand);

    /** Checks and then applies the modification; true when it was applied. */
    public boolean apply(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        Result check = this.canApply(stack, materialStack, player, rand);
        if (!check.success()) {
            return false;
        }
        if (!this.doModification(stack, materialStack, player, rand).success()) {
            return false;
        }
        if (this.spendsPotential(stack)) {
            VaultGearCraftingHelper.reducePotential(stack, player, this);
        }
        return true;
    }

    /**
     * Whether a modification worked and, when not, why: a generic error shared by all
     * modifications or one of this modification's own (its key under the modification's id).
     */
    public record Result(boolean success, boolean genericError, @Nullable String errorSuffixKey) {
        private static final Result SUCCESS = new Result(true, false, null);

        public static Result makeSuccess() {
            return SUCCESS;
        }

        public static Result makeGenericError(String key) {
            return new Result(false, true, key);
        }

        public static Result makeActionError(String key) {
            return new Result(false, false, key);
        }

        public static Result errorUnmodifiable() {
            return makeGenericError("unmodifiable");
        }

        public static Result errorInternal() {
            return makeGenericError("internal");
        }

        @Nullable
        public Component getError(GearModification modification) {
            if (this.success || this.errorSuffixKey == null) {
                return null;
            }
            if (this.genericError) {
                return new TranslatableComponent("the_vault.gear_modification." + this.errorSuffixKey);
            }
            ResourceLocation id = modification.getRegistryName();
            String name = id == null ? "unknown" : id.m_135815_();
            return new TranslatableComponent("the_vault.gear_modification." + name + "." + this.errorSuffixKey);
        }
    }
}
