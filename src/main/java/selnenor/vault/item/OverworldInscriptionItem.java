/*
 * Defines a single-stack inscription item that keeps its data in the stack's tag: a structure id,
 * a list of item stacks as a placement cost, a model index and a color. The static getters read
 * these entries and fall back to defaults when the tag or key is missing, and the setters create
 * the tag when needed. The color tints the default display name, and the structure id is looked up
 * in the template registry for the tooltip. Rendering is handed to a custom item renderer.
 */
package selnenor.vault.item;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.render.OverworldInscriptionItemRenderer;
import selnenor.vault.item.render.core.IManualModelLoading;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.IItemRenderProperties;

import org.jetbrains.annotations.Nullable;

public class OverworldInscriptionItem extends Item implements IManualModelLoading {

    /**
     * These tag keys are shared by each getter and setter pair, so changing one leaves data
     * already stored on existing stacks unread.
     */
    private static final String STRUCTURE_ID_TAG = "structureId";
    private static final String COST_TAG = "placementCost";
    private static final String MODEL_TAG = "model";
    private static final String COLOR_TAG = "color";
    /**
     * This is the highest model index that loadModels registers. At 0 only one model is loaded,
     * even though setModel accepts any int.
     */
    private static final int MAX_MODEL = 0;

    public OverworldInscriptionItem() {
        super(new Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
        this.setRegistryName(VaultMod.id("overworld_inscription"));
    }

    @Nullable
    public static ResourceLocation getStructureId(ItemStack stack) {
        // Returns null when there is no tag or no structure id entry, so callers must handle null.
        if (!stack.m_41782_() || stack.m_41783_() == null || !stack.m_41783_().m_128441_(STRUCTURE_ID_TAG)) {
            return null;
        }
        return ResourceLocation.m_135820_(stack.m_41783_().m_128461_(STRUCTURE_ID_TAG));
    }

    public static void setStructureId(ItemStack stack, ResourceLocation structureId) {
        // The id is stored in its string form, which getStructureId parses back.
        stack.m_41784_().m_128359_(STRUCTURE_ID_TAG, structureId.toString());
    }

    public static List<ItemStack> getPlacementCost(ItemStack stack) {
        if (!stack.m_41782_() || stack.m_41783_() == null) {
            // List.of() is immutable, unlike the ArrayList returned when costs exist, so adding to
            // the result fails in this case.
            return List.of();
        }
        CompoundTag tag = stack.m_41783_();
        // 9 = list tag, 10 = compound tag
        if (!tag.m_128425_(COST_TAG, 9)) {
            return List.of();
        }
        ListTag list = tag.m_128437_(COST_TAG, 10);
        List<ItemStack> cost = new ArrayList<>(list.size());
        for (Tag entry : list) {
            // Each compound entry is decoded back into one stack, in the order it was stored.
            cost.add(ItemStack.m_41712_((CompoundTag) entry));
        }
        return cost;
    }

    public static void setPlacementCost(ItemStack stack, List<ItemStack> cost) {
        ListTag list = new ListTag();
        for (ItemStack entry : cost) {
            // Empty stacks are dropped. For example, a cost of an empty stack followed by three
            // items is stored and read back as a single entry.
            if (entry.m_41619_()) {
                continue;
            }
            list.add(entry.m_41739_(new CompoundTag()));
        }
        // This replaces any earlier cost list. An empty input stores an empty list rather than
        // removing the key.
        stack.m_41784_().m_128365_(COST_TAG, list);
    }

    public static int getModel(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_() != null && stack.m_41783_().m_128425_(MODEL_TAG, 3)) {
            return stack.m_41783_().m_128451_(MODEL_TAG);
        }
        // Model 0 is the default when no int model entry exists.
        return 0;
    }

    public static void setModel(ItemStack stack, int model) {
        stack.m_41784_().m_128405_(MODEL_TAG, model);
    }

    public static int getColor(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_() != null && stack.m_41783_().m_128425_(COLOR_TAG, 3)) {
            return stack.m_41783_().m_128451_(COLOR_TAG);
        }
        // Defaults to 0xFFFFFF, plain white, when no color is stored.
        return 0xFFFFFF;
    }

    public static void setColor(ItemStack stack, int color) {
        stack.m_41784_().m_128405_(COLOR_TAG, color);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // A custom display name takes precedence over the colored default name
        if (stack.m_41782_()
                && stack.m_41783_() != null
                && stack.m_41783_().m_128425_("display", 10)
        ) {
            CompoundTag display = stack.m_41783_().m_128469_("display");
            if (display.m_128425_("Name", 8)) {
                // Malformed name JSON is ignored, so the tinted default name is used instead.
                try {
                    Component name = Component.Serializer.m_130701_(display.m_128461_("Name"));
                    if (name != null) {
                        return name;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // The base name is turned into a mutable component before its style color is set to the
        // stored RGB int.
        return super.m_7626_(stack)
                .m_6881_()
                .m_130938_(style -> style.m_178520_(getColor(stack)));
    }

    @Override
    public void m_7373_(ItemStack pStack, @Nullable Level pLevel,
                        List<Component> pTooltipComponents, TooltipFlag pIsAdvanced) {
        super.m_7373_(pStack, pLevel, pTooltipComponents, pIsAdvanced);
        ResourceLocation structureId = getStructureId(pStack);
        if (structureId != null) {
            // The fallback text covers both an id with no registered template and a template key
            // whose name is null.
            String name = "Template Not Found";
            TemplateKey templateKey = VaultRegistry.TEMPLATE.getKey(structureId);
            if (templateKey != null) {
                name = templateKey.getName();
            }
            if (name == null) {
                name = "Template Not Found";
            }
            pTooltipComponents.add(new TextComponent("Template: ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(name)
                            .m_130940_(ChatFormatting.WHITE))
            );
        }
    }

    @Override
    public void loadModels(Consumer<ModelResourceLocation> consumer) {
        for (int i = 0; i <= MAX_MODEL; i++) {
            // For i = 0, this registers the_vault:overworld_inscription/0#inventory.
            consumer.accept(new ModelResourceLocation("the_vault:overworld_inscription/%d#inventory".formatted(i)));
        }
    }

    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        // The render properties send item-stack rendering for this item to the shared
        // OverworldInscriptionItemRenderer instance.
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                return OverworldInscriptionItemRenderer.INSTANCE;
            }
        });
    }
}
