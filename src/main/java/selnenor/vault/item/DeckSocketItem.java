/*
 * Manages deck socket stacks whose state lives in item tags: a rolled core under one key, or a
 * pool key and legacy modifier keys on an unrolled socket. An inventory tick that passes the level
 * check while a player holds an unrolled socket rolls a core through rollFor, and setCore then
 * strips every pre-roll key, so the presence of a core is the one test the rest of the class
 * relies on. Name, tooltip, model, tints and glint all branch on getCore: rolled stacks read from
 * the core, unrolled ones fall back to the configured unrolled look. Only rolled sockets are
 * accepted for recycling, and every one pays the configured juice amount.
 */
package selnenor.vault.item;

import selnenor.vault.VaultMod;
import selnenor.vault.config.VaultRecyclerConfig;
import selnenor.vault.config.card.DeckCoresConfig;
import selnenor.vault.core.card.deck.CoreLine;
import selnenor.vault.core.card.deck.CoreLineText;
import selnenor.vault.core.card.deck.DeckCore;
import selnenor.vault.core.card.deck.DeckCoreRoller;
import selnenor.vault.core.card.deck.DeckMigration;
import selnenor.vault.core.card.modifier.deck.BountyDeckModifier;
import selnenor.vault.core.card.modifier.deck.DeckModifier;
import selnenor.vault.core.card.modifier.deck.ResourceDoubleDeckModifier;
import selnenor.vault.core.card.modifier.deck.ResourceRequirementDeckModifier;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.core.DataInitializationItem;
import selnenor.vault.item.gear.RecyclableItem;
import selnenor.vault.item.render.core.ManualModelItem;
import selnenor.vault.item.render.core.ManualModelItemRenderer;
import selnenor.vault.item.render.glint.GlintConfiguration;
import selnenor.vault.item.render.glint.GlintHelper;
import selnenor.vault.item.render.glint.IGlintProvider;
import selnenor.vault.util.SidedHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.IItemRenderProperties;

import org.jetbrains.annotations.Nullable;

/**
 * Socket item holding a {@link DeckCore}. It starts unrolled and rolls its core from the stored
 * pool on the first inventory tick in a player's inventory. Sockets with a core recycle into
 * card juice.
 */
public class DeckSocketItem extends Item implements ManualModelItem, DataInitializationItem, RecyclableItem, IGlintProvider {
    /**
     * Compound holding the rolled core; its presence is how getCore, recycling and the inventory
     * tick tell a rolled socket from an unrolled one.
     */
    private static final String TAG_CORE = "Core";
    // Legacy sockets carrying a DeckModifier; converted to a core when rolled.
    private static final String TAG_LEGACY_MODIFIER = "DeckModifier";
    /**
     * Model id carried by legacy sockets; getModelLocation still shows it until the socket rolls,
     * and setCore then removes it.
     */
    private static final String TAG_LEGACY_MODEL = "ModifierModel";
    // Pool key an unrolled socket rolls its core from.
    private static final String TAG_POOL = "Modifier";
    /**
     * Legacy key with no reader in this class; clearLegacy only deletes it.
     */
    private static final String TAG_LEGACY_ROLL = "ModifierRoll";
    /**
     * Pool used when a stack has no tag or no pool key, and one of the two creative tab entries.
     */
    private static final String DEFAULT_POOL = "@default";
    /**
     * Only referenced by the creative tab listing; rolling passes it to DeckCoreRoller.kindOf like
     * any other stored pool key.
     */
    private static final String GREED_CORE_POOL = "@greed_core";
    // Look used for the name colour and model of an unrolled socket.
    private static final String UNROLLED_LOOK = "greater";
    /**
     * Fixed id returned by getUuid for every socket stack, so all sockets share one recycler
     * identity.
     */
    private static final UUID RECYCLE_ID = UUID.fromString("5b0e7c1d-3f2a-4d8e-9c61-7a4f2e8b0d93");
    public DeckSocketItem(ResourceLocation id, Properties pProperties) {
        super(pProperties);
        setRegistryName(id);
    }

    /** Socket holding the given core. */
    public static ItemStack create(DeckCore core) {
        ItemStack stack = new ItemStack(ModItems.DECK_SOCKET);
        // Goes through setCore, so the new stack carries only the core key and none of the
        // pre-roll keys.
        setCore(stack, core);
        return stack;
    }

    /** Unrolled socket that rolls its core from {@code pool} on pickup. */
    public static ItemStack unrolled(String pool) {
        ItemStack stack = new ItemStack(ModItems.DECK_SOCKET);
        // Writes only the pool key; with no core present, the first qualifying inventory tick
        // rolls from this pool.
        stack.m_41784_().m_128359_(TAG_POOL, pool);
        return stack;
    }

    /** The installed (rolled) core — empty for an unrolled socket. */
    public static Optional<DeckCore> getCore(ItemStack stack) {
        // Any other item, a tagless stack, or a stack without the core key counts as unrolled and
        // gives empty.
        if (!stack.m_150930_(ModItems.DECK_SOCKET) || stack.m_41783_() == null || !stack.m_41783_().m_128441_(TAG_CORE)) {
            return Optional.empty();
        }
        // The stored compound is decoded on each call; nothing is cached on the item.
        return Optional.of(DeckCore.readNbt(stack.m_41783_().m_128469_(TAG_CORE)));
    }

    /**
     * Legacy accessor for the old deck modifier; always empty.
     */
    @Deprecated(since = "4.0.3", forRemoval = true)
    public static Optional<DeckModifier<?>> getDeckModifier(ItemStack stack) {
        return Optional.empty();
    }

    /**
     * Legacy setter: stores an old-style deck modifier, which the socket converts into a core when
     * it is rolled.
     */
    public static void setDeckModifier(ItemStack stack, DeckModifier<?> modifier) {
        DeckModifier.ADAPTER.writeNbt(modifier).ifPresent(tag -> stack.m_41784_().m_128365_(TAG_LEGACY_MODIFIER, tag));
    }

    public static void setCore(ItemStack stack, DeckCore core) {
        CompoundTag tag = stack.m_41784_();
        // Overwrites any earlier core stored under the same key.
        tag.m_128365_(TAG_CORE, core.writeNbt());
        // Removing the pool and legacy keys right after writing the core means a rolled socket is
        // never rolled again and never shows a legacy model.
        clearLegacy(tag);
    }

    /**
     * Deletes all four pre-roll keys, including the pool, so the pool a core came from is not kept
     * on the stack.
     */
    private static void clearLegacy(CompoundTag tag) {
        tag.m_128473_(TAG_LEGACY_MODIFIER);
        tag.m_128473_(TAG_LEGACY_MODEL);
        tag.m_128473_(TAG_POOL);
        tag.m_128473_(TAG_LEGACY_ROLL);
    }

    @Override
    public boolean isValidInput(ItemStack input) {
        // Unrolled sockets are refused, and so is every socket when the configured juice is zero
        // or less.
        return getCore(input).isPresent() && ModConfigs.DECK_CORES.getRecycleJuice() > 0;
    }

    @Override
    public float getResultPercentage(ItemStack input) {
        // Full output with no reduction, whatever the stack holds.
        return 1;
    }

    @Override
    public Optional<UUID> getUuid(ItemStack stack) {
        return Optional.of(RECYCLE_ID);
    }

    @Override
    public VaultRecyclerConfig.RecyclerOutput getOutput(ItemStack input) {
        // The configured amount is read at call time and passed as both arguments.
        int juice = ModConfigs.DECK_CORES.getRecycleJuice();
        return CardItem.recycleIntoCardJuice(juice, juice);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Before configs load the inherited name is used, because the colours below come from
        // config.
        if (!ModConfigs.isInitialized()) return super.m_7626_(stack);

        // A rolled socket shows its core's name and colour; an unrolled one shows "Core" in the
        // colour configured for UNROLLED_LOOK.
        return getCore(stack).map(core -> new TextComponent(core.name())
                .m_130948_(Style.f_131099_.m_178520_(core.nameColour())))
                .orElseGet(() -> new TextComponent("Core")
                        .m_130948_(Style.f_131099_.m_178520_(ModConfigs.DECK_CORES.getNameColour(UNROLLED_LOOK))));
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Non-player holders never roll, and neither does a tick that fails the level check, so a
        // roll always has a player whose greed tier can be read.
        if (level.m_5776_() || !(entity instanceof Player player)) return;

        // Already rolled sockets are left alone; this check limits each socket to a single roll.
        if (getCore(stack).isPresent()) return;

        // First tick in a player's inventory: roll a core from the stored pool or the default.
        Optional<DeckCore> rolled = rollFor(stack, SidedHelper.getGreedTier(player), JavaRandom.ofNanoTime());
        // An empty roll leaves the stack unchanged, so the next tick tries again.
        if (rolled.isEmpty()) return;

        setCore(stack, rolled.get());
        // Runs only after a core has actually been written to the stack.
        player.f_36096_.m_38946_();
    }

    /**
     * Picks the roll source in a fixed order: no tag uses the default pool, a legacy modifier wins
     * over a pool key, a pool key comes next, and anything else falls back to the default pool.
     * The same random drives both the kind choice and the roll.
     */
    private static Optional<DeckCore> rollFor(ItemStack stack, int greedTier, RandomSource random) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return Optional.of(DeckCoreRoller.roll(DeckCoreRoller.kindOf(DEFAULT_POOL, random), greedTier, random));

        // When the legacy modifier fails to decode, the pool key or the default pool is used instead.
        if (tag.m_128441_(TAG_LEGACY_MODIFIER)) {
            Optional<DeckCore> converted = DeckModifier.ADAPTER.readNbt(tag.m_128469_(TAG_LEGACY_MODIFIER)).map(legacy -> convertLegacy(legacy, greedTier, random));
            if (converted.isPresent()) return converted;
        }

        if (tag.m_128441_(TAG_POOL))
            return Optional.of(DeckCoreRoller.roll(DeckCoreRoller.kindOf(tag.m_128461_(TAG_POOL), random), greedTier, random));

        return Optional.of(DeckCoreRoller.roll(DeckCoreRoller.kindOf(DEFAULT_POOL, random), greedTier, random));
    }

    // Income modifiers migrate to a matching core; anything else rolls a fresh stat core.
    private static DeckCore convertLegacy(DeckModifier<?> legacy, int greedTier, RandomSource random) {
        // Only these three modifier types count as income and go through DeckMigration, which is
        // not given the greed tier; every other legacy modifier is dropped in favour of a fresh
        // "stat" roll at the player's greed tier.
        boolean income = legacy instanceof ResourceRequirementDeckModifier || legacy instanceof ResourceDoubleDeckModifier || legacy instanceof BountyDeckModifier;
        return income ? DeckMigration.convertCore(legacy, random) : DeckCoreRoller.roll("stat", greedTier, random);
    }

    @Override
    public void initialize(ItemStack stack, RandomSource rand) {
        // No intrinsic values — the core rolls on inventory tick.
    }

    @Override
    public void loadModels(Consumer<ModelResourceLocation> consumer) {
        // Any failure is logged and ends the scan; models already passed to the consumer stay
        // registered.
        try {
            ResourceManager resourceManager = Minecraft.m_91087_().m_91098_();

            Set<String> loadedModels = new HashSet<>();
            String targetPath = "models/item/deck_cores";

            // Lists every .json resource under the deck core model folder.
            Collection<ResourceLocation> resources = resourceManager.m_6540_(targetPath, (resourceLocation ->
                    resourceLocation.endsWith(".json")
            ));
            
            // Only resources in this one namespace are registered.
            resources.stream()
                    .filter(resourceLocation -> "the_vault".equals(resourceLocation.m_135827_()))
                    .map(resourceLocation -> {
                        String path = resourceLocation.m_135815_();
                        if (!path.startsWith("models/")) {
                            return null;
                        }

                        // Strips the folder prefix and extension, e.g.
                        // "models/item/deck_cores/x.json" becomes "deck_cores/x", registered as
                        // namespace:deck_cores/x#inventory; the loadedModels set drops duplicates.
                        String modelPath = path.substring("models/item/".length()).replace(".json", "");

                        return ResourceLocation.fromNamespaceAndPath(resourceLocation.m_135827_(), modelPath);
                    })
                    .filter(modelId -> modelId != null && loadedModels.add(modelId.toString()))
                    .forEach(modelId -> consumer.accept(new ModelResourceLocation(modelId + "#inventory")));
                    
        } catch (Exception e) {
            VaultMod.LOGGER.error("Error loading deck socket models from directory", e);
        }
    }

    @Override
    public ModelResourceLocation getModelLocation(ItemStack stack) {
        // Returns null when the stack check fails or configs are not loaded yet.
        if (stack.m_41619_() || !ModConfigs.isInitialized()) return null;

        // Model precedence: the rolled core's model, then a legacy model key on an unrolled
        // socket, then the configured unrolled model.
        String model = getCore(stack).map(DeckCore::modelId)
                .orElseGet(() -> stack.m_41783_() != null && stack.m_41783_().m_128441_(TAG_LEGACY_MODEL)
                        ? stack.m_41783_().m_128461_(TAG_LEGACY_MODEL)
                        : ModConfigs.DECK_CORES.getModel(UNROLLED_LOOK));

        return new ModelResourceLocation(model);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public IntUnaryOperator layerTints(ItemStack stack) {
        // Before configs load, or on an unrolled socket, the inherited tints apply.
        Optional<DeckCore> core = ModConfigs.isInitialized() ? getCore(stack) : Optional.empty();
        if (core.isEmpty()) return ManualModelItem.super.layerTints(stack);

        // One tint role per model layer for the core's look; gem roles take the core's own ink,
        // others a fixed RGB from config.
        List<DeckCoresConfig.LayerTint> roles = ModConfigs.DECK_CORES.getLayerTints(core.get().look());
        int[] inks = new int[roles.size()];
        // Inks are computed once here, so the returned operator does no config lookups per layer.
        for (int i = 0; i < inks.length; i++) inks[i] = inkOf(roles.get(i), core.get());

        // Indices outside the configured roles get 0xFFFFFF: with two roles, indices 0 and 1 read
        // inks[0] and inks[1], while index 2 falls through.
        return idx -> (idx >= 0 && idx < inks.length) ? inks[idx] : 0xFFFFFF;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    @Nullable
    public GlintConfiguration getGlintConfiguration(ItemStack stack) {
        if (!ModConfigs.isInitialized()) return null;

        // Null for unrolled sockets, or when the core's look has no configured rim glint.
        return getCore(stack).flatMap(core -> GlintHelper.deckCoreRim(core.look())).orElse(null);
    }

    @OnlyIn(Dist.CLIENT)
    private static int inkOf(DeckCoresConfig.LayerTint role, DeckCore core) {
        return role.gem() ? core.gemInk() : role.fixedRgb();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltips, TooltipFlag flag) {
        Optional<DeckCore> core = getCore(stack);
        if (core.isEmpty()) {
            tooltips.add(new TextComponent("Rolls its lines when you pick it up").m_130940_(ChatFormatting.GRAY));
            return;
        }

        // Stat lines also show their requirement.
        for (CoreLine line : core.get().lines()) {
            tooltips.add(CoreLineText.headline(line));
            if (line.kind().isStat()) tooltips.add(CoreLineText.requirement(line, null));
        }
    }

    @Override
    public void m_6787_(CreativeModeTab category, NonNullList<ItemStack> items) {
        // Nothing is added unless the category check passes.
        if (!m_41389_(category)) return;

        // Unrolled sockets for both loot pools.
        items.add(unrolled(DEFAULT_POOL));
        // Both entries are unrolled, so a socket taken from the tab still rolls on its first
        // qualifying tick.
        items.add(unrolled(GREED_CORE_POOL));
    }

    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        // Every socket stack renders through the single shared ManualModelItemRenderer instance.
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                return ManualModelItemRenderer.INSTANCE;
            }
        });
    }
}
