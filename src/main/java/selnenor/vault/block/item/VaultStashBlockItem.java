/*
 * Block item for the vault stash that keeps, in the stack's tag, which look to show and which tint
 * to use, and offers static helpers to write and read them. showingLook writes both values
 * together, while shownLookOf and shownTintOf read them back and fall back when the tag or key is
 * absent. On the client it passes the models found in its kind folder to loadModels' consumer and
 * hands all drawing to one shared VaultStashItemRenderer.
 */
package selnenor.vault.block.item;

import selnenor.vault.block.render.VaultStashItemRenderer;
import selnenor.vault.item.render.core.IManualModelLoading;
import selnenor.vault.item.render.core.KindModels;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.IItemRenderProperties;

public class VaultStashBlockItem extends BlockItem implements IManualModelLoading {
    /**
     * Folder name given to KindModels.find, and loadModels passes every location found there on to
     * the consumer.
     */
    public static final String MODEL_FOLDER = "vault_stash";
    public static final String PLACEHOLDER_MODEL = "placeholder";

    /**
     * Tag keys for the look and tint; being private, only the static helpers below read or write
     * them.
     */
    private static final String SHOWN_LOOK = "ShownLook";
    private static final String SHOWN_TINT = "ShownTint";

    public VaultStashBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /** Stamps the shown look + tint onto the stack. */
    public static ItemStack showingLook(ItemStack stack, String modelLook, int tint) {
        // Writes both keys and then returns the same stack it was given, so a call can be chained.
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(SHOWN_LOOK, modelLook);
        tag.m_128405_(SHOWN_TINT, tint);
        return stack;
    }

    /** The look the stack currently shows ("" when the stack has no tag). */
    public static String shownLookOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(SHOWN_LOOK);
    }

    /** The stamped tint, or fallback when unstamped. */
    public static int shownTintOf(ItemStack stack, int fallback) {
        CompoundTag tag = stack.m_41783_();
        // The key is checked as well as the tag, so a stack whose tag lacks ShownTint also gets
        // the fallback.
        return (tag != null && tag.m_128441_(SHOWN_TINT)) ? tag.m_128451_(SHOWN_TINT) : fallback;
    }

    @Override
    public void loadModels(Consumer<ModelResourceLocation> resourceConsumer) {
        KindModels.find(MODEL_FOLDER).forEach(resourceConsumer);
    }

    @Override
    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                // Every stack of this item is drawn by this single shared renderer object.
                return VaultStashItemRenderer.INSTANCE;
            }
        });
    }
}
