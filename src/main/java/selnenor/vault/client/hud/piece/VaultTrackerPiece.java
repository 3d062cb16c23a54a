/*
 * Shows a small in-vault HUD table: a heading, then one line per Row with an icon, a label, a
 * count and an optional grey XP figure. width() and render() both call refresh() first. refresh()
 * re-reads the player's stat book at most every REFRESH_TICKS ticks. It then rebuilds the cached
 * strings and pixel widths that both methods rely on. While no stats are at hand, the rows fall
 * back to each Row's sample values, which are only drawn while the HUD is being edited.
 */
package selnenor.vault.client.hud.piece;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.OptionBindings;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.summary.VaultExitContainerScreenData;
import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudPiece;
import selnenor.vault.client.hud.HudPieceContext;
import selnenor.vault.client.hud.HudShow;
import selnenor.vault.client.hud.HudShowChoice;
import selnenor.vault.client.hud.HudSpot;
import selnenor.vault.client.hud.VaultHud;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.config.VaultStatsConfig;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.StatsCollector;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.TextUtil;
import selnenor.vault.util.VaultRarity;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** A live tally of this run's stats. */
public final class VaultTrackerPiece implements HudPiece {

    private static final String ID = "vault_tracker";
    private static final Component TITLE = new TextComponent("Vault Tracker");
    private static final String HEADING = "This vault";

    /**
     * Offered in this order in the show menu; ALWAYS is given the label "On".
     */
    private static final List<HudShowChoice> SHOW_CHOICES = List.of(
        HudShowChoice.of(HudShow.OFF),
        HudShowChoice.of(HudShow.HOLD_KEY),
        HudShowChoice.of(HudShow.ALWAYS, "On"),
        HudShowChoice.of(HudShow.TOGGLE_KEY)
    );

    /** Ticks between re-reads. */
    private static final int REFRESH_TICKS = 10;

    /**
     * Layout in unscaled pixels: labels start 11 px right of the icon column, and the first row
     * starts 12 px below the heading.
     */
    private static final int ICON_SIZE = 8;
    private static final int LABEL_LEFT = ICON_SIZE + 3;
    private static final int XP_GAP = 4;
    private static final int FIRST_ROW_TOP = ICON_SIZE + 4;
    private static final int ROW_HEIGHT = ICON_SIZE + 2;
    private static final int HEADING_RGB = 0xFFAA00;
    private static final int LABEL_RGB = 0xAAAAAA;
    private static final int COUNT_RGB = 0xFFFFFF;
    private static final int XP_RGB = 0x555555;

    /** One line of the tracker. Order is the on-screen order. */
    public enum Row {
        /**
         * The two numbers are the count and XP shown when there is no live data, so the piece has
         * realistic content while being positioned in the editor.
         */
        CHESTS("Chests", 14, 1204F),
        ORES("Ores", 9, 310F),
        MOBS("Mobs", 63, 510F),
        TANKS("Tanks", 4, 160F),
        CHAMPIONS("Champions", 2, 240F),
        /** Coins are counted rather than read off a stat book - see {@link HudCurrencies}. */
        COINS("Coins", 1284, 0F);

        private final String label;
        /** What the row shows while no vault stats are at hand. */
        private final int sampleCount;
        private final float sampleXp;
        @Nullable
        private ItemStack icon;

        Row(String label, int sampleCount, float sampleXp) {
            this.label = label;
            this.sampleCount = sampleCount;
            this.sampleXp = sampleXp;
        }

        /**
         * Built lazily on first render and then reused, so no ItemStack is allocated per frame.
         */
        private ItemStack icon() {
            if (this.icon == null) {
                this.icon = new ItemStack(this.iconItem());
            }
            return this.icon;
        }

        private Item iconItem() {
            return switch (this) {
                case CHESTS -> ModBlocks.WOODEN_CHEST_ITEM;
                case ORES -> Items.f_42415_;
                case MOBS -> Items.f_42681_;
                case TANKS -> Items.f_42740_;
                case CHAMPIONS -> Items.f_42430_;
                case COINS -> ModBlocks.VAULT_GOLD;
            };
        }
    }

    /**
     * Cached once, because values() returns a fresh array on each call; every per-row array below
     * is indexed by ordinal.
     */
    private static final Row[] ROWS = Row.values();
    private final int[] counts = new int[ROWS.length];
    private final float[] xp = new float[ROWS.length];

    /** Cached as text so render does no number formatting every frame. */
    private final String[] labelTexts = new String[ROWS.length];
    private final String[] countTexts = new String[ROWS.length];
    private final String[] xpTexts = new String[ROWS.length];
    /** The same row text, measured once at {@link #buildTexts()}. */
    private final int[] labelWidths = new int[ROWS.length];
    private final int[] countWidths = new int[ROWS.length];
    private final int[] xpWidths = new int[ROWS.length];

    /**
     * refresh() compares against these to decide whether it is due; the initial MIN_VALUE tick
     * makes the first call go through.
     */
    @Nullable
    private Player refreshedFor;
    private int refreshedAtTick = Integer.MIN_VALUE;
    /**
     * textsForData records whether the cached texts came from real stats, so that a switch back to
     * samples triggers exactly one rebuild.
     */
    private boolean hasData;
    private boolean textsForData;
    private boolean textsBuilt;
    private int headingWidth;

    private VaultTrackerPiece() {}

    public static void register() {
        VaultHud.register(new VaultTrackerPiece());
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Component title() {
        return TITLE;
    }

    @Override
    public HudGroup group() {
        return HudGroup.VAULT;
    }

    @Override
    public String description() {
        return "This run so far. Servers can turn it off with a gamerule.";
    }

    @Override
    public HudSpot homeSpot() {
        return HudSpot.at(HudAnchor.LEFT, 4, 16);
    }

    @Override
    public List<HudShowChoice> showChoices() {
        return SHOW_CHOICES;
    }

    @Override
    public boolean scalable() {
        return true;
    }

    @Override
    public boolean onlyInVault() {
        return true;
    }

    /** Off on any server that turns the gamerule off. */
    @Override
    public boolean appliesNow() {
        Player player = VaultHudPlayer.get();
        return player != null && player.f_19853_.m_46469_().m_46207_(ModGameRules.VAULT_TRACKER);
    }

    @Override
    public String conditionLabel() {
        return "off on this server";
    }

    @Override
    public List<OptionEntry> lookOptions() {
        return List.of(OptionBindings.toggle(
            ModOptions.HUD_TRACKER_XP, OptionsMenuTab.HUD, "", "XP in grey",
            "The vault XP each line gave you."
        ));
    }

    /**
     * The widest of the heading and every row, so the box follows the live numbers; refresh() runs
     * first so the widths are current.
     */
    @Override
    public int width() {
        this.refresh();
        boolean showXp = ModOptions.HUD_TRACKER_XP.getValue();
        int width = this.headingWidth;
        for (int i = 0; i < ROWS.length; i++) {
            // Label width already includes its trailing space, so the count sits right after it,
            // as in render().
            int line = LABEL_LEFT + this.labelWidths[i] + this.countWidths[i];
            // XP is only counted when the option is on and the row has XP text, which matches
            // render().
            if (showXp && this.xpWidths[i] > 0) {
                line += XP_GAP + this.xpWidths[i];
            }
            width = Math.max(width, line);
        }
        return width;
    }

    @Override
    public int height() {
        // Six rows give 12 + 6 * 10 - 2 = 70; the final 2 drops the spacing below the last row.
        return FIRST_ROW_TOP + ROWS.length * ROW_HEIGHT - 2;
    }

    private void refresh() {
        Player player = VaultHudPlayer.get();
        // With no player the tick is MIN_VALUE, so a missing player still counts as a change when
        // one appears.
        int tick = player == null ? Integer.MIN_VALUE : player.f_19797_;
        // Due on a new player, on a tick that went backwards (for example a fresh player counter),
        // or after 10 ticks. Last read at 100: tick 105 is skipped and tick 110 re-reads.
        boolean due = player != this.refreshedFor
            || tick < this.refreshedAtTick
            || tick - this.refreshedAtTick >= REFRESH_TICKS;
        // Texts must be built at least once even when not due, because width() and render() read
        // the cached arrays.
        if (!due && this.textsBuilt) {
            return;
        }
        this.refreshedFor = player;
        this.refreshedAtTick = tick;

        StatCollector stats = player == null ? null : statsOf(player);
        this.hasData = stats != null;
        if (stats != null) {
            this.readStats(stats);
        }
        // Rebuild while data comes in, once when it stops, and on first use.
        if (this.hasData || this.textsForData || !this.textsBuilt) {
            this.buildTexts();
        }
    }

    /** The player's own book for the vault they are standing in, if one is to be had. */
    @Nullable
    private static StatCollector statsOf(Player player) {
        // Outside a vault level there is nothing to read, even if a client vault is still recorded
        // as active.
        if (!VaultUtils.isVaultLevel(player.f_19853_)) {
            return null;
        }
        Optional<Vault> vault = ClientVaults.getActive();
        // Both a missing vault and a vault without the STATS entry give null, which refresh()
        // treats as no data.
        if (vault.isEmpty() || !vault.get().has(Vault.STATS)) {
            return null;
        }
        StatsCollector collector = vault.get().get(Vault.STATS);
        return collector == null ? null : collector.get(player.m_142081_());
    }

    /** Tallies each row's count and vault XP from the stat book. */
    private void readStats(StatCollector stats) {
        VaultStatsConfig config = ModConfigs.VAULT_STATS;
        // add() accumulates, so the totals must be zeroed before every re-read.
        Arrays.fill(this.counts, 0);
        Arrays.fill(this.xp, 0F);

        this.addChests(stats.getLootedChests(), config.getChests());
        this.addChests(stats.getLootedBarrels(), config.getBarrels());

        // Coin piles and treasure sand are left out of the ore count.
        Map<ResourceLocation, Float> blockXp = config.getBlocksMined();
        // Blocks absent from the config fall back to the "default" entry, and to 0 XP if that
        // entry is absent too.
        float defaultBlockXp = blockXp.getOrDefault(DEFAULT_KEY, 0F);
        for (Object2IntMap.Entry<ResourceLocation> mined : stats.getMinedBlocks().object2IntEntrySet()) {
            String path = mined.getKey().m_135815_();
            if (COIN_PILE_PATH.equals(path) || TREASURE_SAND_PATH.equals(path)) {
                continue;
            }
            // XP is per block times count: 5 of a block worth 2.0 adds 5 to the count and 10 to
            // the XP.
            this.add(Row.ORES, mined.getIntValue(), blockXp.getOrDefault(mined.getKey(), defaultBlockXp) * mined.getIntValue());
        }

        Map<ResourceLocation, Float> mobXp = config.getMobsKilled();
        float defaultMobXp = mobXp.getOrDefault(DEFAULT_KEY, 0F);
        for (Object2IntMap.Entry<ResourceLocation> killed : stats.getEntitiesKilled().object2IntEntrySet()) {
            // Kills whose id path ends in "_tank" go to TANKS, and all others to MOBS; both use
            // the same XP table.
            Row row = killed.getKey().m_135815_().endsWith(TANK_SUFFIX) ? Row.TANKS : Row.MOBS;
            this.add(row, killed.getIntValue(), mobXp.getOrDefault(killed.getKey(), defaultMobXp) * killed.getIntValue());
        }

        this.add(Row.CHAMPIONS, stats.getChampionsKilledTotal(), config.getChampionKillExperience(stats));

        // The gold total is clamped to the int range before the cast, so a larger value cannot
        // wrap negative.
        this.add(Row.COINS, (int) Math.min(Integer.MAX_VALUE, HudCurrencies.goldGainedThisVault()), 0F);

        // Every row's XP takes the displayed multiplier.
        float multiplier = VaultExitContainerScreenData.getDisplayedXpMultiplier(stats);
        for (int i = 0; i < ROWS.length; i++) {
            this.xp[i] *= multiplier;
        }
    }

    /**
     * A chest type missing from the config maps to an empty map, so its rarities count but give 0
     * XP.
     */
    private void addChests(
        Map<VaultChestType, Map<VaultRarity, Integer>> looted,
        Map<VaultChestType, Map<VaultRarity, Float>> xpByType
    ) {
        for (Map.Entry<VaultChestType, Map<VaultRarity, Integer>> type : looted.entrySet()) {
            Map<VaultRarity, Float> xpByRarity = xpByType.getOrDefault(type.getKey(), Map.of());
            for (Map.Entry<VaultRarity, Integer> rarity : type.getValue().entrySet()) {
                this.add(Row.CHESTS, rarity.getValue(), xpByRarity.getOrDefault(rarity.getKey(), 0F) * rarity.getValue());
            }
        }
    }

    private void add(Row row, int count, float gainedXp) {
        this.counts[row.ordinal()] += count;
        this.xp[row.ordinal()] += gainedXp;
    }

    /**
     * Needs the game's font, so it runs only on the render thread via refresh().
     */
    private void buildTexts() {
        Font font = Minecraft.m_91087_().f_91062_;
        this.headingWidth = font.m_92895_(HEADING);
        for (Row row : ROWS) {
            int i = row.ordinal();
            // Uses the live totals when hasData is set, and otherwise the Row sample values.
            int count = this.hasData ? this.counts[i] : row.sampleCount;
            float gainedXp = this.hasData ? this.xp[i] : row.sampleXp;
            this.labelTexts[i] = row.label + " ";
            this.countTexts[i] = TextUtil.fullNumber(count);
            // XP below 1 gives empty text, which also hides it in width() and render(). 12.6 is
            // rounded and shown as "(13 XP)".
            this.xpTexts[i] = gainedXp >= 1F ? "(" + TextUtil.fullNumber(Math.round(gainedXp)) + " XP)" : "";
            this.labelWidths[i] = font.m_92895_(this.labelTexts[i]);
            this.countWidths[i] = font.m_92895_(this.countTexts[i]);
            // A width of 0 is the marker the XP checks use for no XP text.
            this.xpWidths[i] = this.xpTexts[i].isEmpty() ? 0 : font.m_92895_(this.xpTexts[i]);
        }
        this.textsForData = this.hasData;
        this.textsBuilt = true;
    }

    @Override
    public void render(HudPieceContext context) {
        this.refresh();
        // Without stats the piece only draws (sample values) while the HUD is being edited.
        if (!this.hasData && !context.editing()) {
            return;
        }

        PoseStack poseStack = context.poseStack();
        Font font = Minecraft.m_91087_().f_91062_;
        // The fourth entry of this RenderSystem colour array is used as alpha for every colour
        // below, so the whole piece fades together.
        float alpha = RenderSystem.m_157197_()[3];
        boolean showXp = ModOptions.HUD_TRACKER_XP.getValue();

        font.m_92750_(poseStack, HEADING, 0, 0, ColorUtil.withAlpha(HEADING_RGB, alpha));

        for (Row row : ROWS) {
            int i = row.ordinal();
            // Rows are 10 px apart below the 12 px heading band, so MOBS (ordinal 2) sits at 32.
            int top = FIRST_ROW_TOP + i * ROW_HEIGHT;
            // The item is drawn at half scale inside a pushed pose, so a standard 16 px item fills
            // the 8 px icon column; the pop keeps the scale off the text.
            poseStack.m_85836_();
            poseStack.m_85837_(0, top, 0);
            poseStack.m_85841_(0.5F, 0.5F, 1F);
            InventoryHudHelper.renderScaledGuiItem(poseStack, row.icon(), 0, 0, false, alpha);
            poseStack.m_85849_();
            // Restore the shader colour after the item render.
            RenderSystem.m_157429_(1F, 1F, 1F, alpha);

            // The count starts right after the measured label, and the XP starts a 4 px gap after
            // the count.
            float countLeft = LABEL_LEFT + this.labelWidths[i];
            font.m_92750_(poseStack, this.labelTexts[i], LABEL_LEFT, top, ColorUtil.withAlpha(LABEL_RGB, alpha));
            font.m_92750_(poseStack, this.countTexts[i], countLeft, top, ColorUtil.withAlpha(COUNT_RGB, alpha));
            if (showXp && this.xpWidths[i] > 0) {
                font.m_92750_(poseStack, this.xpTexts[i], countLeft + this.countWidths[i] + XP_GAP, top, ColorUtil.withAlpha(XP_RGB, alpha));
            }
        }
    }

    /**
     * The config key whose value is used for blocks and mobs that have no entry of their own.
     */
    private static final ResourceLocation DEFAULT_KEY = ResourceLocation.parse("default");
    /** The trailing segment of every tank's entity id - they tally apart from mobs. */
    private static final String TANK_SUFFIX = "_tank";
    /** Mined blocks left out of the ore count. */
    private static final String COIN_PILE_PATH = "coin_pile";
    private static final String TREASURE_SAND_PATH = "treasure_sand";
}
