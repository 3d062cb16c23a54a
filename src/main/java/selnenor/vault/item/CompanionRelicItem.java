package selnenor.vault.item;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.config.CompanionRelicsConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.core.VaultLevelItem;
import selnenor.vault.item.render.CompanionRelicItemRenderer;
import selnenor.vault.item.render.core.IManualModelLoading;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.IItemRenderProperties;

/**
 * @brief
 * This class represents the Companion Relic item.
 */
public class CompanionRelicItem extends Item implements IManualModelLoading, VaultLevelItem {
    /**
     * getModifiers and setModifiers write the literal "modifiers" key, so this constant and those
     * literals must stay identical.
     */
    private static final String MODIFIERS_TAG = "modifiers";
    private static final String MODEL_TAG = "model";
    private static final String ANCIENT_TAG = "isAncient";
    private static final String GREED_TAG = "isGreed";

    public CompanionRelicItem(CreativeModeTab group, ResourceLocation id) {
        super(new Item.Properties().m_41491_(group).m_41487_(1));
        this.setRegistryName(id);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Ancient is checked before greed, so a stack carrying both flags is named as ancient.
        if (isAncient(stack)) {
            return new TextComponent("Ancient Companion Relic").m_130948_(Style.f_131099_.m_178520_(16766720));
        } else if (isGreed(stack)) {
            return new TextComponent("Greedy Companion Relic").m_130948_(Style.f_131099_.m_178520_(3066993));
        } else {
            return new TextComponent("Companion Relic").m_130948_(Style.f_131099_.m_178520_(14274371));
        }
    }

    /**
     * @brief
     * This method will create a new Companion Relic ItemStack.
     * @param modifier The model and the modifiers to be added to the Companion Relic.
     * @return The Companion Relic ItemStack.
     */
    public static ItemStack create(Pair<Integer, List<ResourceLocation>> modifier) {
        // The pair's first value is the model number and its second value is the modifier list.
        return create(modifier.getSecond(), modifier.getFirst());
    }

    /**
     * @brief
     * This method will create a new Companion Relic ItemStack.
     * @param modifier The modifier to be added to the Companion Relic.
     * @return The Companion Relic ItemStack.
     */
    public static ItemStack create(ResourceLocation modifier, int model) {
        return create(List.of(modifier), model);
    }

    /**
     * @brief
     * This method will create a new Companion Relic ItemStack.
     * @param modifiers The modifiers to be added to the Companion Relic.
     * @return The Companion Relic ItemStack.
     */
    public static ItemStack create(List<ResourceLocation> modifiers, int model) {
        // Modifiers and model are the only tag entries written here; the ancient and greed flags
        // stay absent and read as false.
        ItemStack stack = new ItemStack(ModItems.COMPANION_RELIC);
        setModifiers(stack, modifiers);
        setModel(stack, model);
        return stack;
    }

    /**
     * @brief
     * This method will get the modifiers of the Companion Relic ItemStack.
     * @param stack The Companion Relic ItemStack.
     * @return The modifiers of the Companion Relic ItemStack.
     */
    public static List<ResourceLocation> getModifiers(ItemStack stack) {
        List<ResourceLocation> modifiers = new ArrayList<>();
        // A stack without a tag yields an empty list. Type 8 is the NBT string type, and any entry
        // that is not a StringTag is skipped.
        if (stack.m_41782_()) {
            ListTag list = stack.m_41783_().m_128437_("modifiers", 8);
            for (Tag child : list) {
                if (child instanceof StringTag stringTag) {
                    modifiers.add(ResourceLocation.parse(stringTag.m_7916_()));
                }
            }
        }
        return modifiers;
    }

    /**
     * @brief
     * This method will set the modifiers of the Companion Relic ItemStack.
     * @param stack     The Companion Relic ItemStack.
     * @param modifiers The modifiers to be added to the Companion Relic ItemStack.
     */
    public static void setModifiers(ItemStack stack, List<ResourceLocation> modifiers) {
        ListTag list = new ListTag();
        for (ResourceLocation id : modifiers) {
            list.add(StringTag.m_129297_(id.toString()));
        }
        // Replaces any earlier modifier list completely; an empty input list stores an empty list.
        stack.m_41784_().m_128365_("modifiers", list);
    }

    /**
     * @brief
     * The purpose of this field is to set the model of the Companion Relic ItemStack.
     *
     * @param stack The Companion Relic ItemStack.
     */
    public static void setModel(ItemStack stack, int model) {
        stack.m_41784_().m_128405_(MODEL_TAG, model);
    }

    /**
     * @brief
     * This method will get the model of the Companion Relic ItemStack.
     * The purpose of this field is to get the model of the Companion Relic ItemStack.
     *
     * @param stack The Companion Relic ItemStack.
     */
    public static int getModel(ItemStack stack) {
        // A stack without a tag reports model 0, which is below the first model number that
        // loadModels registers.
        return stack.m_41782_() ? stack.m_41783_().m_128451_(MODEL_TAG) : 0;
    }

    public static boolean isAncient(ItemStack stack) {
        // A missing tag or a missing flag both read as false.
        return stack.m_41782_() && stack.m_41783_().m_128471_(ANCIENT_TAG);
    }

    public static void setAncient(ItemStack stack, boolean ancient) {
        stack.m_41784_().m_128379_(ANCIENT_TAG, ancient);
    }

    public static boolean isGreed(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(GREED_TAG);
    }

    public static void setGreed(ItemStack stack, boolean greed) {
        stack.m_41784_().m_128379_(GREED_TAG, greed);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);

        List<ResourceLocation> modifiers = getModifiers(stack);
        if (!modifiers.isEmpty()) {
            for (ResourceLocation id : modifiers) {
                // Ids with no registered modifier are skipped, so they add no tooltip line.
                VaultModifierRegistry.getOpt(id).ifPresent(modifier -> {
                    tooltip.add(new TextComponent(" • " + modifier.getDisplayName())
                            .m_130948_(Style.f_131099_.m_131148_(modifier.getDisplayTextColor())));
                    // Descriptions are added only while Screen.m_96638_() is true, and empty
                    // descriptions are never shown.
                    if (Screen.m_96638_()) {
                        String desc = modifier.getDisplayDescription();
                        if (!desc.isEmpty()) {
                            tooltip.add(new TextComponent("    " + desc).m_130940_(ChatFormatting.DARK_GRAY));
                        }
                    }
                });
            }
        }
    }

    /**
     * @brief
     * This method will load the models of the Companion Relics.
     * The models will be loaded with the ModelResourceLocation class.
     * The models will be loaded with the following format:
     * the_vault:companion_relics/1#inventory
     * the_vault:companion_relics/2#inventory
     *
     * @param consumer The consumer that will be used to load the models.
     */
    @Override
    public void loadModels(Consumer<ModelResourceLocation> consumer) {
        // A separate config instance is read here and then removed from ModConfigs.CONFIGS, so it
        // serves only this model list.
        CompanionRelicsConfig relicsConfig = new CompanionRelicsConfig().readConfig();
        ModConfigs.CONFIGS.remove(relicsConfig);

        // Registers models 1 through getMaxModels() inclusive. For example, a maximum of 3 gives
        // companion_relics/1, /2 and /3, while a maximum of 0 or less registers none.
        for (int i = 1; i < relicsConfig.getMaxModels() + 1; i++) {
            consumer.accept(new ModelResourceLocation("the_vault:companion_relics/%d#inventory".formatted(i)));
        }
    }

    /**
     * @brief
     * The initializeClient method will be used to initialize the client side of the item.
     * This method will allow the CompanionRelicItem to use the CompanionRelicItemRenderer.
     *
     * @param consumer The consumer that will be used to initialize the client side of the item.
     */
    @Override
    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                return CompanionRelicItemRenderer.INSTANCE;
            }
        });
    }

    @Override
    public boolean m_5812_(ItemStack pStack) {
        // Returns the greed flag, so this override is true only for greed relics.
        return isGreed(pStack);
    }

    @Override
    public void initializeVaultLoot(int vaultLevel, ItemStack stack, @Nullable BlockPos pos, @Nullable Vault vault) {
        // A "pool" tag selects the config pool to roll from; an untagged stack rolls from all entries
        if (stack.m_41782_() && stack.m_41783_().m_128425_("pool", 8)) {
            String pool = stack.m_41783_().m_128461_("pool");
            // A pool string that does not parse leaves the stack unchanged.
            ResourceLocation rl = ResourceLocation.m_135820_(pool);
            if (rl == null) {
                return;
            }
            // If no entry resolves for this pool and level, the stack keeps its tag, including
            // "pool".
            ModConfigs.COMPANION_RELICS.getEntry(rl, vaultLevel, JavaRandom.ofNanoTime()).ifPresent(resolved -> {
                ItemStack newStackWithNBT = ModConfigs.COMPANION_RELICS.createRelicStack(resolved, JavaRandom.ofNanoTime());
                // Only the generated tag is copied, and it replaces the whole tag. This drops
                // "pool" along with anything else the stack held.
                stack.m_41751_(newStackWithNBT.m_41783_());
            });
        } else if (!stack.m_41782_()) {
            ModConfigs.COMPANION_RELICS.getRandom(vaultLevel, JavaRandom.ofNanoTime())
                    .ifPresent(resolved -> {
                        stack.m_41751_(ModConfigs.COMPANION_RELICS.createRelicStack(resolved, JavaRandom.ofNanoTime()).m_41783_());
                    });
        }
    }
}
