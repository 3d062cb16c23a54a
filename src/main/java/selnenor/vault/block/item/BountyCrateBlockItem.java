/*
 * Item form of the bounty crate, whose display name and item model come from the crate kind and
 * tier stored on the stack. VaultCrateBlock reads the kind and tier, KindModels builds model
 * locations under one folder, and a shared BountyCrateItemRenderer instance draws the item.
 */
package selnenor.vault.block.item;

import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.block.render.BountyCrateItemRenderer;
import selnenor.vault.item.render.core.IManualModelLoading;
import selnenor.vault.item.render.core.KindModels;
import selnenor.vault.util.RomanNumber;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.IItemRenderProperties;

public class BountyCrateBlockItem extends BlockItem implements IManualModelLoading {
    public static final String MODEL_FOLDER = "bounty_crate";
    private static final String PLAIN_MODEL = "plain";

    public BountyCrateBlockItem(Block blockIn, Properties builder) {
        super(blockIn, builder);
    }

    /**
     * A null kind maps to the plain model, so stacks without a kind still get a location in the
     * same folder.
     */
    public static ModelResourceLocation getModelFor(@Nullable String kind) {
        return KindModels.location(MODEL_FOLDER, kind == null ? PLAIN_MODEL : kind);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        int tier = VaultCrateBlock.getBountyCrateTier(stack);
        // When a kind is present, the name is the translation key of the item description id plus
        // "." plus the kind. Without a kind, it falls back to the normal block item name, and the
        // tier is ignored.
        return VaultCrateBlock.getBountyCrateKind(stack)
                .<Component>map(kind -> {
                    MutableComponent comp = new TranslatableComponent(m_5524_() + "." + kind);
                    // Tiers below 2 get no suffix; for example, tier 3 appends a space followed by
                    // RomanNumber.toRoman(3).
                    return tier >= 2 ? comp.m_130946_(" " + RomanNumber.toRoman(tier)) : comp;
                })
                .orElseGet(() -> super.m_7626_(stack));
    }

    @Override
    public void loadModels(Consumer<ModelResourceLocation> modelRegister) {
        // Passes each location the renderer finds to the register callback, so the kind models are
        // registered for loading.
        BountyCrateItemRenderer.findKindModels().forEach(modelRegister);
    }

    @Override
    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        // Routes all item-stack rendering for this item to the single shared renderer instance
        // instead of the default item model path.
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                return BountyCrateItemRenderer.INSTANCE;
            }
        });
    }
}
