/*
 * Turns a vault modifier into an item stack that, when used inside a vault, adds that modifier to
 * the vault. The modifier id is kept under the "Modifier" key of the stack's tag. It is written
 * once by initialize and read back by getModifierFromStack for use, the tooltip, the name and
 * rendering. On the client, loadModels registers one model per modifier icon, and ItemRenderer
 * draws the stack with the model whose location is built the same way from the icon id.
 */
package selnenor.vault.item;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.config.VaultModifiersConfig;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.VaultModifierItemUseEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.core.DataInitializationItem;
import selnenor.vault.item.render.core.IManualModelLoading;
import selnenor.vault.item.render.core.SpecialItemRenderer;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.IItemRenderProperties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VaultModifierItem extends Item implements DataInitializationItem, IManualModelLoading {
   private static final String KEY = "Modifier";

   public VaultModifierItem(ResourceLocation id) {
      super(new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41497_(Rarity.EPIC));
      this.setRegistryName(id);
   }

   /**
    * Gives empty when the stack has no tag or no "Modifier" entry; otherwise the stored string is
    * parsed as a ResourceLocation and looked up in VaultModifierRegistry.
    */
   public static Optional<VaultModifier<?>> getModifierFromStack(ItemStack stack) {
      if (!stack.m_41782_()) {
         return Optional.empty();
      } else if (!stack.m_41783_().m_128441_("Modifier")) {
         return Optional.empty();
      } else {
         ResourceLocation modifierId = ResourceLocation.m_135820_(stack.m_41783_().m_128461_("Modifier"));
         return VaultModifierRegistry.getOpt(modifierId);
      }
   }

   @Override
   public void initialize(ItemStack stack, RandomSource rand) {
      // Only fills in a modifier when none is stored yet, so a stack that already has one keeps it
      // when initialized again.
      if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Modifier")) {
         ResourceLocation id = ModConfigs.SKILL_SCROLLS.getRandomModifier(rand);
         // A null pick from ModConfigs.SKILL_SCROLLS leaves the stack without a modifier, and
         // getModifierFromStack will then give empty for it.
         if (id != null) {
            stack.m_41784_().m_128359_("Modifier", id.toString());
         }
      }
   }

   @Override
   public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.m_21120_(hand);
      // The modifier is applied only on the server side and only for a ServerPlayer; nothing
      // happens on the client or when the level is not a vault.
      if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
         getModifierFromStack(stack).ifPresent(modifier -> VaultUtils.getVault(level).ifPresent(vault -> {
            // Listeners of the PRE phase may cancel the use or change the modifier, so every later
            // step uses pre.getModifier() and not the modifier read from the stack.
            VaultModifierItemUseEvent.Data pre = CommonEvents.VAULT_MODIFIER_ITEM_USE.invoke(serverPlayer, vault, modifier, VaultModifierItemUseEvent.Phase.PRE);
            if (!pre.isCancelled()) {
               // Adds exactly one instance of the modifier, seeded from the current nano time.
               vault.get(Vault.MODIFIERS).addModifier(pre.getModifier(), 1, true, JavaRandom.ofNanoTime());
               Component text = new TextComponent("")
                  .m_7220_(player.m_5446_())
                  .m_7220_(new TextComponent(" added ").m_130940_(ChatFormatting.GRAY))
                  .m_7220_(pre.getModifier().getChatDisplayNameComponent(1))
                  .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY));

               for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
                  listener.getPlayer().ifPresent(other -> {
                     // Only listeners that are Runner instances hear the sound and get the chat
                     // line; other listeners in the vault are skipped.
                     if (listener instanceof Runner) {
                        level.m_6263_(null, other.m_20185_(), other.m_20186_(), other.m_20189_(), SoundEvents.f_12210_, SoundSource.PLAYERS, 0.9F, 1.2F);
                        other.m_5661_(text, false);
                     }
                  });
               }

               // The stack shrinks by one only after the modifier has been added; a cancelled PRE
               // event or a missing vault leaves it untouched.
               stack.m_41774_(1);
               // POST fires after the stack is consumed, with the modifier that was actually
               // added.
               CommonEvents.VAULT_MODIFIER_ITEM_USE.invoke(serverPlayer, vault, pre.getModifier(), VaultModifierItemUseEvent.Phase.POST);
            }
         }));
      }

      return InteractionResultHolder.m_19092_(stack, level.m_5776_());
   }

   @Override
   public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
      super.m_7373_(stack, level, tooltipComponents, isAdvanced);
      getModifierFromStack(stack).ifPresent(modifier -> {
         tooltipComponents.add(TextComponent.f_131282_);
         tooltipComponents.add(
            new TextComponent("Modifier: ")
               .m_130940_(ChatFormatting.GRAY)
               .m_7220_(new TextComponent(modifier.getDisplayName()).m_130948_(Style.f_131099_.m_131148_(modifier.getDisplayTextColor())))
         );
         // The description line is shown only while Screen.m_96638_() holds, and only when the
         // formatted text is not empty.
         if (Screen.m_96638_()) {
            String descriptionTxt = modifier.getDisplayDescriptionFormatted(1);
            if (!descriptionTxt.isEmpty()) {
               Component description = new TextComponent("  " + descriptionTxt).m_130940_(ChatFormatting.DARK_GRAY);
               tooltipComponents.add(description);
            }
         }

         tooltipComponents.add(new TextComponent("Consume to add this modifier to your vault.").m_130940_(ChatFormatting.YELLOW));
      });
   }

   @Override
   public Component m_7626_(ItemStack stack) {
      Optional<VaultModifier<?>> modifier = getModifierFromStack(stack);
      // A stack with a modifier is named after it, in the modifier's text colour; a stack without
      // one falls back to a copy of the default name.
      return modifier.<Component>map(mod -> new TextComponent(mod.getDisplayName()).m_130948_(Style.f_131099_.m_131148_(mod.getDisplayTextColor())))
         .orElse(super.m_7626_(stack).m_6881_());
   }

   @Override
   public void initializeClient(Consumer<IItemRenderProperties> consumer) {
      // Every stack shares the one static ItemRenderer.INSTANCE.
      consumer.accept(new IItemRenderProperties() {
         @Override
         public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
            return VaultModifierItem.ItemRenderer.INSTANCE;
         }
      });
   }

   @Override
   public void loadModels(Consumer<ModelResourceLocation> consumer) {
      // A fresh VaultModifiersConfig is read here, and that same instance is then removed from
      // ModConfigs.CONFIGS.
      VaultModifiersConfig config = (VaultModifiersConfig)new VaultModifiersConfig().readConfig();
      ModConfigs.CONFIGS.remove(config);

      for (VaultModifier<?> modifier : VaultModifierRegistry.getAll().toList()) {
         modifier.getIcon().ifPresent(id -> {
            // Only the last path segment of the icon id is kept. For example, an icon path of
            // "modifiers/fire/blaze" gives "the_vault:modifiers/blaze#inventory", so icons ending
            // in the same segment share one model.
            String[] parts = modifier.getIcon().get().m_135815_().split("/");
            String last = parts[parts.length - 1];
            consumer.accept(new ModelResourceLocation("the_vault:modifiers/" + last + "#inventory"));
         });
      }
   }

   @OnlyIn(Dist.CLIENT)
   public static class ItemRenderer extends SpecialItemRenderer {
      public static final VaultModifierItem.ItemRenderer INSTANCE = new VaultModifierItem.ItemRenderer();

      @Override
      public void m_108829_(
         @NotNull ItemStack stack,
         @NotNull ItemTransforms.TransformType transformType,
         @NotNull PoseStack poseStack,
         @NotNull MultiBufferSource buffer,
         int light,
         int overlay
      ) {
         // Builds the model location exactly as loadModels does; the two must stay in step or the
         // model asked for here is one that was never registered. Stacks without a modifier or
         // icon draw nothing.
         VaultModifierItem.getModifierFromStack(stack).flatMap(VaultModifier::getIcon).ifPresent(id -> {
            String[] parts = id.m_135815_().split("/");
            String last = parts[parts.length - 1];
            this.renderModel(
               new ModelResourceLocation("the_vault:modifiers/" + last + "#inventory"),
               16777215,
               stack,
               transformType,
               poseStack,
               buffer,
               light,
               overlay,
               null
            );
         });
      }
   }
}
