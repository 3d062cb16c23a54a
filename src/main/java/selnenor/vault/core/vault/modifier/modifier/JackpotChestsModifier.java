/*
 * Makes looted vault chests sometimes "erupt", throwing fresh copies of themselves onto nearby
 * free ground. initServer listens for chest loot generation and filters the chests. It counts
 * qualifying loots in a per-vault LootedChestWindow held in a static map. When the window's target
 * count is reached, it re-arms the window, expires one stack through spendStack and calls erupt,
 * which picks landing spots and hands ThrownBlocks one throw per chest. releaseServer drops the
 * window only when no other context still maps to the same vault, so several contexts of one vault
 * share a single counter.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.world.ThrownBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/*
  Jackpot Chests
  whitelist - which chest types can erupt when looted.
  chestsMin / chestsMax - range for the number of chests thrown out per eruption.
  withinLootedChests - the eruption fires on a random looted chest among the next 1..N.
  landingRadius - how far from the looted chest the copies may land.

  Each eruption throws copies of the looted chest (fresh chest data) and expires one stack.
 */
public class JackpotChestsModifier extends VaultModifier<JackpotChestsModifier.Properties> {
    /**
     * Passed unchanged to ThrownBlocks.throwFrom for every eruption.
     */
    private static final int STAGGER_MILLIS = 120;
    /**
     * One window per vault id rather than per context, so every stack of this modifier in a vault
     * advances the same loot count.
     */
    private static final Map<UUID, LootedChestWindow> WINDOWS_BY_VAULT = new ConcurrentHashMap<>();
    /**
     * Context id to vault id, kept only so releaseServer can tell whether any other live context
     * still uses a vault's window.
     */
    private static final Map<UUID, UUID> VAULT_BY_CONTEXT = new ConcurrentHashMap<>();

    public JackpotChestsModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        this.setDescriptionFormatter((merged, props, stacks) -> merged.formatted(stacks));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        VAULT_BY_CONTEXT.put(context.getUUID(), vault.get(Vault.ID));

        // Each context registers under its own id, so one vault may have several listeners;
        // isFirstLiveStackFor below lets only one of them act for a given player.
        CommonEvents.CHEST_LOOT_GENERATION.post().register(context.getUUID(), data -> {
            VaultChestTileEntity lootedChest = data.getTileEntity();
            // The event is global, so chests whose m_58904_ is not this vault's world are ignored.
            if (lootedChest.m_58904_() != world) return;

            Block block = data.getState().m_60734_();
            if (!(block instanceof VaultChestBlock chestBlock)) return;
            if (!properties.erupts(chestBlock.getType())) return;
            // Chests that are themselves copies never erupt, so one eruption cannot chain into
            // further eruptions from its own landings.
            if (ChestRespawnModifier.isCopiedChest(lootedChest)) return;
            if (!isFirstLiveStackFor(vault, context, data.getPlayer().m_142081_())) return;

            UUID vaultId = vault.get(Vault.ID);
            // The first qualifying loot in a vault creates the window lazily. Later loots reuse it
            // until it fires.
            LootedChestWindow window = WINDOWS_BY_VAULT.computeIfAbsent(
                    vaultId, id -> LootedChestWindow.armed(properties, data.getRandom())
            );
            // Loots that fall short of the window's target only advance the counter and stop here.
            if (!window.countLootedChest()) return;

            // Re-arm for the next eruption before spending a stack
            WINDOWS_BY_VAULT.put(vaultId, LootedChestWindow.armed(properties, data.getRandom()));
            spendStack(vault, context.getUUID());
            // The fresh chest data is built once from the looted chest, and every copy thrown in
            // this eruption lands with that same tag object.
            erupt(world, data.getPos(), data.getState(),
                    ChestRespawnModifier.createFreshChestData(lootedChest), data.getRandom());
        });
    }

    @Override
    public void releaseServer(ModifierContext context) {
        UUID vaultId = VAULT_BY_CONTEXT.remove(context.getUUID());
        // When two contexts point at one vault, releasing the first leaves the window in place.
        // Only the last release removes it.
        if (vaultId != null && !VAULT_BY_CONTEXT.containsValue(vaultId)) {
            WINDOWS_BY_VAULT.remove(vaultId);
        }
        super.releaseServer(context);
    }

    private void spendStack(Vault vault, UUID contextId) {
        Modifiers modifiers = vault.get(Vault.MODIFIERS);
        // Only the entry whose context matches the listener that fired is expired. If none
        // matches, nothing is spent.
        modifiers.getEntriesOf(this).stream()
                .filter(entry -> entry.getContext().getUUID().equals(contextId))
                .findFirst()
                .ifPresent(modifiers::expire);
    }

    private void erupt(VirtualWorld world, BlockPos origin, BlockState lootedState,
                       CompoundTag freshChestData, RandomSource random) {
        int wanted = properties.rollChestCount(random);
        List<BlockPos> freeSpots = ChestRespawnModifier.findFreeChestSpots(
                world, origin, properties.getLandingRadius(),
                ChestRespawnModifier.singleChestFacing(lootedState, Direction.NORTH)
        );
        // The looted chest's own position is never a landing spot, even if the search returned it.
        freeSpots.remove(origin);
        // A java.util.Random seeded from the vault's RandomSource keeps the shuffle tied to that
        // source instead of fresh entropy.
        Collections.shuffle(freeSpots, new Random(random.nextLong()));

        List<ThrownBlocks.Throw> throwsToMake = new ArrayList<>();
        for (BlockPos spot : freeSpots) {
            // Fewer free spots than the rolled count simply yields fewer throws; zero spots still
            // calls throwFrom with an empty list.
            if (throwsToMake.size() >= wanted) break;
            // Skips a spot that already has a throw, so no two chests are aimed at the same block.
            if (throwsToMake.stream().anyMatch(each -> each.spot().equals(spot))) continue;

            Direction facing = Direction.m_122407_(random.nextInt(4));
            BlockState chestState = ChestRespawnModifier.singleChestFacing(lootedState, facing);
            // The thrown block is the default state of the looted block, while the landing
            // callback places chestState with the random facing picked above.
            throwsToMake.add(new ThrownBlocks.Throw(
                    spot, facing, lootedState.m_60734_().m_49966_(),
                    () -> placeLanding(world, spot, chestState, freshChestData)
            ));
        }

        ThrownBlocks.throwFrom(world, origin, true, ThrownBlocks.Path.ARC, STAGGER_MILLIS, Integer.MAX_VALUE, throwsToMake);
    }

    private static void placeLanding(VirtualWorld world, BlockPos spot, BlockState chestState,
                                     CompoundTag freshChestData) {
        // The landing sound plays only when placeCopiedChest reports success, so a blocked landing
        // stays silent.
        if (ChestRespawnModifier.placeCopiedChest(world, spot, chestState, freshChestData)) {
            world.m_5594_(null, spot, SoundEvents.f_144053_, SoundSource.BLOCKS, 1.0F, 1.2F);
        }
    }

    private static final class LootedChestWindow {
        private final int firesOnLootedChest;
        private int lootedChests;

        private LootedChestWindow(int firesOnLootedChest) {
            this.firesOnLootedChest = firesOnLootedChest;
        }

        private static LootedChestWindow armed(Properties properties, RandomSource random) {
            // The target is uniform in 1..N. For example, N = 3 gives 1 + nextInt(3), which is 1,
            // 2 or 3. An N of 0 or below is clamped, so the window fires on the very next
            // qualifying loot.
            return new LootedChestWindow(1 + random.nextInt(Math.max(1, properties.getWithinLootedChests())));
        }

        private boolean countLootedChest() {
            lootedChests++;
            // Uses >= rather than ==, so a window can only fire; the caller always replaces it
            // afterwards.
            return lootedChests >= firesOnLootedChest;
        }
    }

    public static class Properties {
        @Expose
        private final List<VaultChestType> whitelist;
        @Expose
        private final int chestsMin;
        @Expose
        private final int chestsMax;
        @Expose
        private final int withinLootedChests;
        @Expose
        private final int landingRadius;

        public Properties(List<VaultChestType> whitelist, int chestsMin, int chestsMax, int withinLootedChests, int landingRadius) {
            this.whitelist = whitelist;
            this.chestsMin = chestsMin;
            this.chestsMax = chestsMax;
            this.withinLootedChests = withinLootedChests;
            this.landingRadius = landingRadius;
        }

        public boolean erupts(VaultChestType type) {
            // A missing whitelist means no chest type ever erupts.
            return this.whitelist != null && this.whitelist.contains(type);
        }

        public int rollChestCount(RandomSource random) {
            int low = Math.min(this.chestsMin, this.chestsMax);
            int high = Math.max(this.chestsMin, this.chestsMax);
            // Swapped bounds are tolerated. For example, min 5 and max 2 gives 2 + nextInt(4),
            // which is 2..5. Equal bounds always return that value.
            return low + random.nextInt(high - low + 1);
        }

        public int getWithinLootedChests() { return this.withinLootedChests; }
        /**
         * Clamped to at least 1 so the spot search always covers some area.
         */
        public int getLandingRadius() { return Math.max(1, this.landingRadius); }
    }
}
