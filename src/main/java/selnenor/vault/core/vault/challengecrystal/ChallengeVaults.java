package selnenor.vault.core.vault.challengecrystal;

import selnenor.vault.config.ChallengeCrystalConfig;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.player.ClassicListenersLogic;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.EntityHelper;

import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Helpers for challenge vaults. A vault counts as a challenge vault only while it holds a
 * Vault.CHALLENGE tag, which mark writes.
 */
public final class ChallengeVaults {
    // Vault.CHALLENGE payload keys
    private static final String CHALLENGE_ID_KEY = "id";
    private static final String EMBERS_KEY = "embers";
    private static final String MINIMUM_SUMMON_FURY_KEY = "minimum_summon_fury";

    static {
        // Embers are paid when a listener leaves the vault, not when the objective completes. The
        // completion check runs at that moment.
        CommonEvents.LISTENER_LEAVE.register(ChallengeVaults.class, data -> payEmbersOnCompletion(data.getVault(), data.getListener()));
    }

    private ChallengeVaults() {
    }

    /**
     * Class initialization hook. Touching the class executes the static block
     * that registers the ember payout listener.
     */
    public static void init() {
    }

    /**
     * This is stored as NBT under Vault.CHALLENGE. The minimum summon fury shares that tag but is
     * not part of the record.
     */
    public record Marker(String challengeId, int embers) {
        private CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128359_(CHALLENGE_ID_KEY, this.challengeId);
            nbt.m_128405_(EMBERS_KEY, this.embers);
            return nbt;
        }

        private static Marker fromNbt(CompoundTag nbt) {
            // A missing key reads back as an empty id or 0 embers, so a marker without embers pays
            // nothing.
            return new Marker(nbt.m_128461_(CHALLENGE_ID_KEY), nbt.m_128451_(EMBERS_KEY));
        }

        /**
         * Display name of this challenge: the name configured in the challenge crystal config,
         * falling back to the challenge id.
         */
        public String displayName() {
            return ModConfigs.CHALLENGE_CRYSTALS.getChallenge(this.challengeId)
                    .map(challenge -> challenge.getName() == null ? this.challengeId : challenge.getName())
                    .orElse(this.challengeId);
        }
    }

    /**
     * Marks a vault as a challenge instance and limits it to one player per vault.
     *
     * @param vault the vault to mark
     * @param challengeId used for the player-facing challenge name and the config lookup
     * @param embers awarded to each completing runner (0 = no reward)
     */
    public static void mark(Vault vault, String challengeId, int embers) {
        // The tag is built first so the optional fury entry lands in the same compound before it
        // is stored.
        CompoundTag marker = new Marker(challengeId, embers).toNbt();

        // store the configured minimum summon fury only when it is positive
        ModConfigs.CHALLENGE_CRYSTALS.getChallenge(challengeId)
                .map(ChallengeCrystalConfig.Entry::getMinimumSummonFury)
                .filter(minimum -> minimum > 0)
                .ifPresent(minimum -> marker.m_128405_(MINIMUM_SUMMON_FURY_KEY, minimum));

        vault.set(Vault.CHALLENGE, marker);

        // one-player rule
        if (vault.has(Vault.LISTENERS)) {
            // The player cap is applied only if the vault already has listeners. A vault marked
            // without them keeps its existing limit.
            vault.get(Vault.LISTENERS).get(Listeners.LOGIC).set(ClassicListenersLogic.MAX_PLAYERS, 1);
        }
    }

    public static boolean isChallengeVault(Vault vault) {
        return vault != null && vault.has(Vault.CHALLENGE);
    }

    /**
     * The minimum summon fury stamped on this vault when it was marked, or 0 (no
     * gate) for non-challenge vaults.
     */
    public static int getMinimumSummonFury(Vault vault) {
        // Non-positive minimums are never written, so a missing key reads as 0 and means no gate.
        return isChallengeVault(vault) ? vault.get(Vault.CHALLENGE).m_128451_(MINIMUM_SUMMON_FURY_KEY) : 0;
    }

    public static Optional<Marker> getMarker(Vault vault) {
        return isChallengeVault(vault) ? Optional.of(Marker.fromNbt(vault.get(Vault.CHALLENGE))) : Optional.empty();
    }

    /**
     * Sigil rewards are granted outside challenge vaults, and inside them only when the
     * ascension forge config allows it.
     */
    public static boolean grantsSigilRewards(Vault vault) {
        return !isChallengeVault(vault) || ModConfigs.ASCENSION_FORGE.sigilRewardsInChallenges();
    }

    private static void payEmbersOnCompletion(Vault vault, Listener listener) {
        if (!(listener instanceof Runner runner)) {
            return;
        }

        Marker marker = getMarker(vault).orElse(null);
        // Non-runners, non-challenge vaults, zero or negative rewards and runners leaving without
        // completing all get nothing.
        if (marker == null || marker.embers() <= 0 || !VaultUtils.hasCompleted(vault, runner.getId())) {
            return;
        }

        StatCollector stats = vault.get(Vault.STATS).get(runner.getId());
        ItemStack ember = new ItemStack(ModItems.EMBER);
        // The reward is split into stacks no larger than the max stack size. With a max of 64, 150
        // embers become 64, 64 and 22.
        for (int left = marker.embers(); left > 0; left -= ember.m_41741_()) {
            stats.get(StatCollector.REWARD).add(new ItemStack(ModItems.EMBER, Math.min(left, ember.m_41741_())));
        }

        // The chat message needs the player to be online. The reward is added to the stats either
        // way.
        runner.getPlayer().ifPresent(player -> player.m_6352_(
                new TextComponent(marker.displayName() + " complete: +" + marker.embers() + " Embers")
                        .m_130948_(Style.f_131099_.m_178520_(0x72FBFC)),
                Util.f_137441_
        ));
    }

    /** Gives Embers to a player outside of the vault loot pool. */
    public static void giveEmbers(ServerPlayer player, int embers) {
        EntityHelper.giveItems(player, new ItemStack(ModItems.EMBER), embers);
    }
}
