/*
 * Defines a one-per-stack item that adds a three-line tooltip and is drawn by a custom renderer
 * instead of a plain item model. Its two client hooks split the rendering setup. loadModels passes
 * the jar and ghast models from GhastInABottleItemRenderer to the consumer so they are loaded.
 * initializeClient supplies render properties that point at the renderer's shared instance.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModItems;
import selnenor.vault.item.render.GhastInABottleItemRenderer;
import selnenor.vault.item.render.core.IManualModelLoading;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.IItemRenderProperties;

public class GhastInABottleItem extends Item implements IManualModelLoading {
    public GhastInABottleItem(ResourceLocation id) {
        super(new Properties()
                .m_41491_(ModItems.VAULT_MOD_GROUP)
                .m_41487_(1));
        // The registry name comes from the id the caller passes in, not from a fixed value in this
        // class.
        this.setRegistryName(id);
    }

    @Override
    public void m_7373_(@Nonnull ItemStack stack, @Nullable Level level,
                        @Nonnull List<Component> tooltip, @Nonnull TooltipFlag flag) {
        // The first two grey lines form one sentence split across lines. The third is darker,
        // which sets the vault restriction apart.
        tooltip.add(new TextComponent("Wear it in a Curios slot to fly anywhere")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(new TextComponent("outside vaults. Needs the Angel expertise.")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(new TextComponent("The ghast won't follow you into a vault.")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void loadModels(Consumer<ModelResourceLocation> consumer) {
        // Only these two models are handed over here.
        consumer.accept(GhastInABottleItemRenderer.JAR_MODEL);
        consumer.accept(GhastInABottleItemRenderer.GHAST_MODEL);
    }

    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        // The anonymous properties object returns the same shared renderer on every call instead
        // of creating one per stack.
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                return GhastInABottleItemRenderer.INSTANCE;
            }
        });
    }
}
