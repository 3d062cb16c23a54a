package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.util.SidedHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A recipe of one of the forges: its kind, its id, the stack it makes and the stacks it costs.
 * Subclasses change what is made (createOutput), what is shown (getDisplayOutput, tooltip),
 * who may craft it (canCraft) and what extra data travels with it (write/readAdditional).
 */
public class VaultForgeRecipe {
    private final ForgeRecipeType type;
    private final ResourceLocation id;
    protected final ItemStack output;
    private final List<ItemStack> inputs = new ArrayList<>();

    public VaultForgeRecipe(ForgeRecipeType type, ResourceLocation id, ItemStack output) {
        this.type = type;
        this.id = id;
        this.output = output;
    }

    public VaultForgeRecipe(ForgeRecipeType type, ResourceLocation id, ItemStack output, List<ItemStack> inputs) {
        this(type, id, output);
        inputs.forEach(input -> this.inputs.add(input.m_41777_()));
    }

    public ForgeRecipeType getType() {
        return this.type;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    /** A copy of the stack the recipe makes, as configured. */
    public ItemStack getOutput() {
        return this.output.m_41777_();
    }

    /** The configured output itself; subclasses copy it before changing it. */
    protected ItemStack getRawOutput() {
        return this.output.m_41777_();
    }

    /** Copies of the input stacks, so callers may change them. */
    public List<ItemStack> getInputs() {
        List<ItemStack> copies = new ArrayList<>(this.inputs.size());
        this.inputs.forEach(input -> copies.add(input.m_41777_()));
        return copies;
    }

    /** The price at a crafting level; forge recipes cost the same at every level. */
    public List<ItemStack> getInputs(int vaultLevel) {
        return this.getInputs();
    }

    public boolean canCraft(Player player) {
        return this.canCraft(player, SidedHelper.getVaultLevel(player));
    }

    public boolean canCraft(Player player, int vaultLevel) {
        return true;
    }

    /** What a craft at this level gives, made from the consumed stacks. */
    public ItemStack createOutput(List<OverSizedItemStack> consumed, ServerPlayer crafter, int vaultLevel) {
        return this.getRawOutput();
    }

    /** What the forge shows in its result slot for this level. */
    public ItemStack getDisplayOutput(int vaultLevel) {
        return this.getRawOutput();
    }

    /** Lines added under the shown output; the plain recipe has none to add. */
    public void addCraftingDisplayTooltip(ItemStack result, List<Component> out) {
    }

    /** Why the recipe cannot be crafted, shown while it is locked; the plain recipe is never locked. */
    public List<Component> getDisabledText() {
        return new ArrayList<>();
    }

    /** Extra data a subclass sends with the recipe; the plain recipe has none. */
    protected void writeAdditional(FriendlyByteBuf buf) {
    }

    protected void readAdditional(FriendlyByteBuf buf) {
    }
}
