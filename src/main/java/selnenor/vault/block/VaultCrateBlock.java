/*
 * Builds, places and opens reward crates. Loot goes onto a crate item as a list of serialized
 * oversized stacks under BlockEntityTag.items. Placing copies that list, the bounty kind and, for
 * greed crates, the whole item tag into the VaultCrateTileEntity. Using the block drops the loot,
 * credits greed reputation, then replaces the crate with air. Bounty crates can be handed out
 * empty with only a kind and tier, and withRolledBountyCrateLoot fills them from a loot table,
 * while greed crates keep their tier, reputation and flags in the item's root tag.
 */
package selnenor.vault.block;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.VaultCrateTileEntity;
import selnenor.vault.config.greed.GreedBoxConfig;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.Version;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.network.message.GreedCacheOpenedMessage;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A reward crate. Its item carries the loot under BlockEntityTag ("items", oversized stacks);
 * placed, the crate keeps it in its tile, and opening it (right click) spills the loot and
 * removes the crate. Bounty crates also carry a kind and tier, whose loot is rolled when the crate
 * is handed out.
 */
public class VaultCrateBlock extends Block implements EntityBlock {
    /**
     * This is the item sub-tag holding the loot, and both readLoot and writeLoot go through it.
     */
    private static final String BLOCK_ENTITY_TAG = "BlockEntityTag";
    private static final String ITEMS_KEY = "items";
    /**
     * The bounty and greed keys live in the item's root tag, beside BlockEntityTag.
     */
    private static final String BOUNTY_KIND_KEY = "BountyCrateKind";
    private static final String BOUNTY_TIER_KEY = "BountyCrateTier";
    /**
     * Placement checks this key to decide whether the item's tag becomes the tile's greed cache.
     */
    private static final String GREED_TIER_KEY = "GreedCrateTier";
    private static final String REPUTATION_KEY = "Reputation";
    private static final String JACKPOT_KEY = "Jackpot";
    private static final String DOUBLED_KEY = "Doubled";

    private final Type type;

    public VaultCrateBlock(Type type) {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76275_).m_60913_(1.0F, 6.0F).m_60918_(SoundType.f_56736_).m_60955_());
        this.type = type;
    }

    /** The bounty crate. */
    public VaultCrateBlock() {
        this(Type.BOUNTY);
    }

    public Type getType() {
        return this.type;
    }

    /** The crate block for a type; types without a block of their own use the champion crate. */
    public static Block getCrateBlock(Type type) {
        // Only four types have a block of their own. The other ten, GREED among them, all become
        // the champion crate, so a greed cache item is a champion crate block item.
        return switch (type) {
            case BOUNTY -> ModBlocks.VAULT_CRATE_BOUNTY;
            case GREED_CHEST -> ModBlocks.VAULT_CRATE_GREED_CHEST;
            case RUNE_BOSS -> ModBlocks.VAULT_CRATE_RUNE_BOSS;
            case RAID -> ModBlocks.VAULT_CRATE_RAID;
            default -> ModBlocks.VAULT_CRATE_CHAMPION;
        };
    }

    public static ItemStack getCrateWithLoot(Type type, List<ItemStack> loot) {
        List<OverSizedItemStack> items = new ArrayList<>();
        for (ItemStack stack : loot) {
            if (!stack.m_41619_()) {
                items.add(OverSizedItemStack.of(stack));
            }
        }
        return getCrateWithLootOversized(type, items);
    }

    public static ItemStack getCrateWithLootOversized(Type type, List<OverSizedItemStack> loot) {
        ItemStack crate = new ItemStack(getCrateBlock(type));
        writeLoot(crate, loot);
        return crate;
    }

    private static void writeLoot(ItemStack crate, List<OverSizedItemStack> loot) {
        ListTag list = new ListTag();
        for (OverSizedItemStack stack : loot) {
            // Empty oversized stacks are skipped here, so readLoot never sees them.
            if (!stack.isEmpty()) {
                list.add(stack.serialize());
            }
        }
        // This creates BlockEntityTag when absent and overwrites any earlier items list, so
        // writing twice keeps only the latest loot.
        crate.m_41698_(BLOCK_ENTITY_TAG).m_128365_(ITEMS_KEY, list);
    }

    /** The loot a crate item carries. */
    public static List<OverSizedItemStack> readLoot(ItemStack crate) {
        List<OverSizedItemStack> loot = new ArrayList<>();
        // A missing BlockEntityTag means no loot rather than an error.
        CompoundTag tag = crate.m_41737_(BLOCK_ENTITY_TAG);
        if (tag != null) {
            // Reading with the compound type gives an empty list when the key is missing or holds
            // another type, so the loop then runs zero times.
            ListTag list = tag.m_128437_(ITEMS_KEY, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                OverSizedItemStack stack = OverSizedItemStack.deserialize(list.m_128728_(i));
                if (!stack.isEmpty()) {
                    loot.add(stack);
                }
            }
        }
        return loot;
    }

    // Bounty crates

    public static ItemStack getBountyCrateOfKind(String kind, int tier) {
        ItemStack crate = new ItemStack(ModBlocks.VAULT_CRATE_BOUNTY);
        crate.m_41784_().m_128359_(BOUNTY_KIND_KEY, kind);
        // The tier is floored at 1, so 0 or -2 are stored as 1. The item gets no loot here, since
        // that is rolled later.
        crate.m_41784_().m_128405_(BOUNTY_TIER_KEY, Math.max(1, tier));
        return crate;
    }

    public static Optional<String> getBountyCrateKind(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // The result is empty when the item has no tag or no kind key.
        return tag != null && tag.m_128441_(BOUNTY_KIND_KEY) ? Optional.of(tag.m_128461_(BOUNTY_KIND_KEY)) : Optional.empty();
    }

    public static int getBountyCrateTier(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing tier, or a stored value below 1, reads as 1.
        return tag != null && tag.m_128441_(BOUNTY_TIER_KEY) ? Math.max(1, tag.m_128451_(BOUNTY_TIER_KEY)) : 1;
    }

    /** The registered loot table of a bounty crate kind and tier, if there is one. */
    @Nullable
    public static LootTableKey findBountyCrateLootTable(String kind, int tier) {
        // The kind is lower-cased and the tier appended, so kind "Miner" at tier 3 looks up
        // bounty_crate/miner_3 first.
        ResourceLocation tiered = VaultMod.id("bounty_crate/" + kind.toLowerCase(Locale.ROOT) + "_" + tier);
        LootTableKey key = VaultRegistry.LOOT_TABLE.getKey(tiered);
        // If no tiered table is registered, the untiered bounty_crate/miner is tried, and the
        // result is null when neither exists.
        return key != null ? key : VaultRegistry.LOOT_TABLE.getKey(VaultMod.id("bounty_crate/" + kind.toLowerCase(Locale.ROOT)));
    }

    /**
     * A bounty crate of a kind whose loot is not rolled yet gets it rolled now for the player at
     * the level; anything else is handed back unchanged.
     */
    public static ItemStack withRolledBountyCrateLoot(ItemStack stack, ServerPlayer player, int level) {
        Optional<String> kind = getBountyCrateKind(stack);
        // The stack comes back unchanged when there is no kind, the item is not a block item of a
        // VaultCrateBlock, or loot is already written. The last check means a second call does not
        // roll again.
        if (kind.isEmpty() || !(stack.m_41720_() instanceof net.minecraft.world.item.BlockItem blockItem)
                || !(blockItem.m_40614_() instanceof VaultCrateBlock) || !readLoot(stack).isEmpty()) {
            return stack;
        }
        LootTableKey table = findBountyCrateLootTable(kind.get(), getBountyCrateTier(stack));
        if (table == null) {
            // With no matching loot table, the crate stays empty.
            return stack;
        }
        LootTableGenerator generator = new LootTableGenerator(Version.latest(), table, 0.0F);
        generator.setSource(player);
        // The roll is seeded from the nano-time clock, so each call rolls differently.
        generator.generate(JavaRandom.ofNanoTime());
        List<OverSizedItemStack> loot = new ArrayList<>();
        generator.getItems().forEachRemaining(item -> loot.add(OverSizedItemStack.of(item)));
        // The roll works on a copy, so the stack passed in is left untouched, and the copy keeps
        // its kind and tier tags.
        ItemStack rolled = stack.m_41777_();
        writeLoot(rolled, loot);
        return rolled;
    }

    // Greed crates

    public static ItemStack rollGreedCrate(ServerPlayer player, int tier) {
        // Reads the player's vault level from stored stats and rolls with a fresh Random.
        int vaultLevel = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player).getVaultLevel();
        return rollGreedCrate(tier, vaultLevel, new Random());
    }

    public static ItemStack rollGreedCrate(int tier, int vaultLevel, Random random) {
        if (tier <= 0) {
            // A tier of 0 or below is rejected before any config roll.
            throw new IllegalArgumentException("Greed crate tier must be at least 1, was " + tier);
        }
        GreedBoxConfig.GreedCacheLoot loot = ModConfigs.GREED_BOX.rollCacheLoot(tier, vaultLevel, random);
        return getGreedCacheWithLoot(tier, loot.jackpot(), loot.reputation(), loot.rewards());
    }

    public static ItemStack getGreedCacheWithLoot(int tier, boolean jackpot, List<ItemStack> loot) {
        // This shorthand uses zero reputation, which use later skips crediting.
        return getGreedCacheWithLoot(tier, jackpot, 0, loot);
    }

    public static ItemStack getGreedCacheWithLoot(int tier, boolean jackpot, int reputation, List<ItemStack> loot) {
        // Type GREED resolves to the champion crate block, and the greed fields are then written
        // into the root tag, next to BlockEntityTag.
        ItemStack crate = getCrateWithLoot(Type.GREED, loot);
        CompoundTag tag = crate.m_41784_();
        tag.m_128405_(GREED_TIER_KEY, tier);
        tag.m_128379_(JACKPOT_KEY, jackpot);
        tag.m_128405_(REPUTATION_KEY, reputation);
        return crate;
    }

    public static ItemStack getGreedChestCrateWithLoot(int tier, int reputation, boolean doubled, List<ItemStack> loot) {
        // The layout matches a greed cache but has DOUBLED in place of JACKPOT. When opened, the
        // jackpot flag therefore reads false, because a missing boolean key reads as false.
        ItemStack crate = getCrateWithLoot(Type.GREED_CHEST, loot);
        CompoundTag tag = crate.m_41784_();
        tag.m_128405_(GREED_TIER_KEY, tier);
        tag.m_128405_(REPUTATION_KEY, reputation);
        tag.m_128379_(DOUBLED_KEY, doubled);
        return crate;
    }

    // Placed crate

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.m_5776_() && level.m_7702_(pos) instanceof VaultCrateTileEntity tile) {
            // Loot is read from the item's BlockEntityTag and may be an empty list.
            tile.setLoot(readLoot(stack));
            getBountyCrateKind(stack).ifPresent(tile::setBountyCrateKind);
            if (stack.m_41783_() != null && stack.m_41783_().m_128441_(GREED_TIER_KEY)) {
                // The whole root tag is copied, so later changes to the item do not reach the
                // tile's cache. A crate without a greed tier gets no cache.
                tile.setGreedCache(stack.m_41783_().m_6426_());
            }
        }
    }

    /** Opening the crate spills its loot where it stood and removes it. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof VaultCrateTileEntity tile) {
            // This is null for a crate placed without greed data, and then no reputation is
            // credited and no message is sent.
            CompoundTag greed = tile.takeGreedCache();
            if (greed != null && player instanceof ServerPlayer serverPlayer) {
                int reputation = greed.m_128451_(REPUTATION_KEY);
                // Zero or missing reputation adds nothing, while a value of 5 adds 5 to the
                // player's greed reputation.
                if (reputation > 0) {
                    PlayerGreedTreeData.get(serverPlayer.m_183503_()).addGreedReputation(serverPlayer, reputation);
                }
                // Nearby players are told the tier, reputation, jackpot flag and whether this is
                // the greed-chest crate.
                GreedCacheOpenedMessage.sendToNearbyPlayers(serverPlayer.m_183503_(), pos, greed.m_128451_(GREED_TIER_KEY),
                        reputation, greed.m_128471_(JACKPOT_KEY), this.type == Type.GREED_CHEST, player);
            }
            for (OverSizedItemStack stack : tile.takeLoot()) {
                // Each oversized stack is split with splitByStackSize, and every piece is popped
                // out at the crate's position.
                for (ItemStack split : stack.splitByStackSize()) {
                    Block.m_49840_(level, pos, split);
                }
            }
        }
        // A null player plays the sound to everyone nearby, the user included.
        level.m_5594_(null, pos, SoundEvents.f_11749_, SoundSource.BLOCKS, 1.0F, 1.0F);
        // Replacing the crate with air after the loot is taken discards the tile, and flag 3
        // notifies neighbours and sends the change to clients. This runs even when no crate tile
        // was found.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.VAULT_CRATE_TILE_ENTITY.m_155264_(pos, state);
    }

    /**
     * Only BOUNTY, GREED_CHEST, RUNE_BOSS and RAID map to blocks of their own in getCrateBlock.
     */
    public enum Type {
        BOUNTY,
        CHAMPION,
        GREED,
        GREED_CHEST,
        RUNE_BOSS,
        BINGO,
        CHAOS,
        ELIXIR,
        MATERIAL_SHRINE,
        MONOLITH,
        PARADOX,
        ROYALE,
        SCAVENGER,
        RAID
    }
}
