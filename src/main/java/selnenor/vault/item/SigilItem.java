/*
 * Turns a generic sigil stack into a specific sigil by keeping three strings in the stack's tag:
 * SigilPool, SigilId and SigilModel. A stack carrying only a pool is populated by onPopulate,
 * which draws a random definition from that pool, writes the id and model, and drops the pool key;
 * this runs from initializeVaultLoot with a seeded random. The display name, tooltip and
 * creative-tab entries all look the definition up again through readSigil, so they fall back to a
 * plain "Vault Sigil" until the configs are initialized. Rendering goes through a manual model
 * renderer that reads SigilModel, and loadModels registers every sigil model file it can find so
 * those names resolve.
 */
package selnenor.vault.item;

import selnenor.vault.VaultMod;
import selnenor.vault.config.sigil.SigilDefinitionsConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.core.DataInitializationItem;
import selnenor.vault.item.core.VaultLevelItem;
import selnenor.vault.item.render.core.ManualModelItem;
import selnenor.vault.item.render.core.ManualModelItemRenderer;
import selnenor.vault.util.SidedHelper;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.IItemRenderProperties;

import org.jetbrains.annotations.Nullable;

public class SigilItem extends Item implements VaultLevelItem, ManualModelItem {
   public SigilItem() {
      super(new Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(64));
      this.setRegistryName(VaultMod.id("sigil"));
   }

   public static boolean isPopulated(ItemStack stack) {
      // A stack counts as populated only when SigilId is present with tag type 8; the pool key is
      // not considered.
      return stack.m_41782_() && stack.m_41783_() != null && stack.m_41783_().m_128425_("SigilId", 8);
   }

   /**
    * Returns true when the stack is already populated or a pool exists, and false only when there
    * is neither.
    */
   public static boolean onPopulate(ItemStack stack, int level, JavaRandom random) {
      if (isPopulated(stack)) {
         return true;
      } else {
         String pool = getPoolId(stack);
         if (pool == null) {
            return false;
         } else {
            Optional<SigilDefinitionsConfig.SigilDefinition> found = ModConfigs.SIGIL_DEFINITIONS.getRandom(pool, random);
            // When the pool yields no definition nothing is written and the pool key stays, so a
            // later call can try again.
            found.ifPresent(config -> {
               setSigilId(stack, config.getId());
               // Writing the model here as well covers the case where setSigilId's own lookup
               // through readSigil finds nothing, for example before the configs are initialized.
               stack.m_41784_().m_128359_("SigilModel", config.getModelId());
               removePoolId(stack);
            });
            return true;
         }
      }
   }

   public static String getSigilId(ItemStack stack) {
      CompoundTag tag = stack.m_41783_();
      return tag == null ? "" : tag.m_128461_("SigilId");
   }

   public static String getPoolId(ItemStack stack) {
      CompoundTag tag = stack.m_41783_();
      return tag != null && tag.m_128425_("SigilPool", 8) ? tag.m_128461_("SigilPool") : null;
   }

   public static void setSigilId(ItemStack stack, String id) {
      stack.m_41784_().m_128359_("SigilId", id);
      // The model is written only if the id resolves to a known definition; otherwise any earlier
      // SigilModel value is left in place.
      readSigil(stack).ifPresent(sigil -> stack.m_41784_().m_128359_("SigilModel", sigil.getModelId()));
   }

   public static void setPoolId(ItemStack stack, String pool) {
      stack.m_41784_().m_128359_("SigilPool", pool);
   }

   public static void removePoolId(ItemStack stack) {
      if (stack.m_41783_() != null) {
         stack.m_41783_().m_128473_("SigilPool");
      }
   }

   public static Optional<SigilDefinitionsConfig.SigilDefinition> readSigil(ItemStack stack) {
      // Returns empty while the configs are not initialized, which the name, tooltip and
      // creative-tab code rely on for their fallbacks.
      return !ModConfigs.isInitialized() ? Optional.empty() : ModConfigs.SIGIL_DEFINITIONS.get(getSigilId(stack));
   }

   @Override
   public void m_6883_(ItemStack itemStack, Level world, Entity entity, int itemSlot, boolean isSelected) {
      super.m_6883_(itemStack, world, entity, itemSlot, isSelected);
      // Initialization runs only when the world is not client side, so tag changes are made on the
      // server.
      if (!world.f_46443_) {
         DataInitializationItem.doInitialize(itemStack);
      }
   }

   @Override
   public Component m_7626_(ItemStack stack) {
      // A known sigil is shown as its display name in its configured color followed by a white "
      // Vault Sigil"; an unknown one is just "Vault Sigil".
      return readSigil(stack)
         .map(
            s -> new TextComponent(s.getDisplayName())
               .m_130948_(Style.f_131099_.m_131148_(s.getColor()))
               .m_7220_(new TextComponent(" Vault Sigil").m_130940_(ChatFormatting.WHITE))
         )
         .orElseGet(() -> new TextComponent("Vault Sigil").m_130940_(ChatFormatting.WHITE));
   }

   @Override
   @OnlyIn(Dist.CLIENT)
   public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
      super.m_7373_(stack, worldIn, tooltip, flagIn);
      readSigil(stack).ifPresent(sigil -> {
         MutableComponent line = new TextComponent("Sigil: ").m_130940_(ChatFormatting.GRAY);
         line.m_7220_(new TextComponent(sigil.getDisplayName()).m_130948_(Style.f_131099_.m_131148_(sigil.getColor())));
         tooltip.add(line);
         MutableComponent difficultyLine = new TextComponent("+").m_130940_(ChatFormatting.GRAY);
         // The percent pattern multiplies by 100 and keeps at most two decimals, so a difficulty
         // of 0.125 renders as "+12.5% Difficulty".
         DecimalFormat format = new DecimalFormat("#.##%");
         difficultyLine.m_7220_(new TextComponent(format.format(sigil.getDifficulty())).m_130940_(ChatFormatting.WHITE));
         difficultyLine.m_130946_(" Difficulty");
         tooltip.add(difficultyLine);
         // The crate-tier line appears only when a sigil config exists for this id, and its value
         // depends on the local player's vault level, so different players can see different
         // numbers.
         Optional.ofNullable(ModConfigs.SIGIL.get(sigil.getId())).ifPresent(cfg -> {
            int crateTiers = cfg.getLevel(SidedHelper.getVaultLevel(Minecraft.m_91087_().f_91074_)).getExtraCrateTiers();
            MutableComponent crateTierLine = new TextComponent("+").m_130940_(ChatFormatting.GRAY);
            crateTierLine.m_7220_(new TextComponent(String.valueOf(crateTiers)).m_130940_(ChatFormatting.WHITE));
            crateTierLine.m_130946_(" Crate Tiers");
            tooltip.add(crateTierLine);
         });
      });
   }

   @Override
   public void initializeVaultLoot(int vaultLevel, ItemStack stack, @Nullable BlockPos pos, @Nullable Vault vault) {
      // Without a vault the seed comes from the clock, so the draw is not repeatable.
      long seed = vault != null ? vault.get(Vault.SEED) : System.nanoTime();
      if (pos != null) {
         // Mixing in the packed block position gives different chests in the same vault different
         // draws from the same vault seed.
         seed ^= BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
      }

      onPopulate(stack, vaultLevel, JavaRandom.ofInternal(seed));
   }

   @Override
   public ModelResourceLocation getModelLocation(ItemStack stack) {
      // Returns null when the stack has no SigilModel key, leaving the caller without a model for
      // that stack.
      return stack.m_41782_() && stack.m_41783_() != null && stack.m_41783_().m_128441_("SigilModel")
         ? new ModelResourceLocation(stack.m_41783_().m_128461_("SigilModel"))
         : null;
   }

   @Override
   public void loadModels(Consumer<ModelResourceLocation> consumer) {
      try {
         ResourceManager resourceManager = Minecraft.m_91087_().m_91098_();
         Set<String> loadedModels = new HashSet<>();
         String targetPath = "models/item/sigil";
         // Only JSON files under models/item/sigil in the the_vault namespace are taken.
         resourceManager.m_6540_(targetPath, path -> path.endsWith(".json"))
            .stream()
            .filter(resourceLocation -> "the_vault".equals(resourceLocation.m_135827_()))
            .map(
               resourceLocation -> {
                  String path = resourceLocation.m_135815_();
                  if (!path.startsWith("models/")) {
                     return null;
                  } else {
                     String modelPath = path.substring("models/item/".length()).replace(".json", "");
                     return ResourceLocation.fromNamespaceAndPath(resourceLocation.m_135827_(), modelPath);
                  }
               }
            )
            .filter(modelId -> modelId != null && loadedModels.add(modelId.toString()))
            .forEach(modelId -> {
               consumer.accept(new ModelResourceLocation(modelId + "#inventory"));
               VaultMod.LOGGER.info("Loaded sigil model: {}", modelId);
            });
      } catch (Exception e) {
         VaultMod.LOGGER.error("Error loading sigil models from directory", e);
      }
   }

   @Override
   public void m_6787_(CreativeModeTab category, NonNullList<ItemStack> items) {
      if (this.m_41389_(category)) {
         if (ModConfigs.isInitialized()) {
            // One pre-filled stack is added per configured sigil; before the configs are
            // initialized the tab gets no sigils.
            ModConfigs.SIGIL_DEFINITIONS.getSigils().forEach(sigil -> {
               ItemStack stack = new ItemStack(this);
               setSigilId(stack, sigil.getId());
               items.add(stack);
            });
         }
      }
   }

   public void initializeClient(Consumer<IItemRenderProperties> consumer) {
      consumer.accept(new IItemRenderProperties() {
         public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
            // Every sigil stack is drawn by the shared manual model renderer, which is what makes
            // the per-stack SigilModel take effect.
            return ManualModelItemRenderer.INSTANCE;
         }
      });
   }
}
