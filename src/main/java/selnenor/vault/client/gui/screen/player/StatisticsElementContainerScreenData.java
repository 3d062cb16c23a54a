package selnenor.vault.client.gui.screen.player;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientStatisticsData;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.player.stats.PlayerStatEntry;
import selnenor.vault.client.gui.screen.stats.GearStatGroup;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.reader.DecimalModifierReader;
import selnenor.vault.gear.reader.IncreasedPercentageReader;
import selnenor.vault.gear.reader.IntegerModifierReader;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;

/**
 * What the statistics tab reads: the player's gear stats (from the player's attribute snapshot),
 * the vault statistics the server last sent, and the favour of each vault god; plus the number and
 * text helpers the stat lists share.
 */
public class StatisticsElementContainerScreenData {
    /** Description lines wrap at this many characters. */
    private static final int DESCRIPTION_WRAP = 40;

    /** The vault statistics in display order: key, name, and whether the value is a whole number. */
    private static final List<VaultStat> VAULT_STATS = List.of(
            new VaultStat("vaults_total", "Vaults Total", "Vaults entered."),
            new VaultStat("vaults_completed", "Vaults Completed", "Vaults left with the objective done."),
            new VaultStat("vaults_bailed", "Vaults Bailed", "Vaults left before the objective was done."),
            new VaultStat("vaults_failed", "Vaults Failed", "Vaults that ended in death or when time ran out."),
            new VaultStat("experience", "Experience", "Vault experience earned in vaults."),
            new VaultStat("crystals_crafted", "Crystals Crafted", "Vault crystals crafted."),
            new VaultStat("mobs_unalived", "Mobs Unalived", "Mobs killed in vaults."),
            new VaultStat("damage_dealt", "Damage Dealt", "Damage dealt in vaults."),
            new VaultStat("damage_taken", "Damage Taken", "Damage taken in vaults."),
            new VaultStat("chests_looted", "Chests Looted", "Vault chests looted."),
            new VaultStat("trapped_chests", "Trapped Chests", "Trapped vault chests opened."),
            new VaultStat("treasure_rooms_opened", "Treasure Rooms Opened", "Treasure rooms opened in vaults."),
            new VaultStat("blocks_mined", "Blocks Mined", "Blocks mined in vaults."));

    private final Player player;

    public StatisticsElementContainerScreenData(Player player) {
        this.player = player;
    }

    private AttributeSnapshot snapshot() {
        return AttributeSnapshotHelper.getInstance().getSnapshot(this.player);
    }

    /**
     * One entry per gear attribute the stat groups list, in group order. Values are read from the
     * player's snapshot each time they are asked for.
     */
    public List<PlayerStatEntry> getStatListPlayer() {
        List<PlayerStatEntry> entries = new ArrayList<>();
        for (GearStatGroup group : GearStatGroup.values()) {
            for (String id : group.getAttributeOrder()) {
                VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(VaultMod.id(id));
                if (attribute == null) {
                    continue;
                }
                VaultGearModifierReader<?> reader = attribute.getReader();
                entries.add(new PlayerStatEntry(id, reader.getModifierName(), attribute, reader.getRgbColor(),
                        () -> snapshotSum(this.snapshot(), attribute), null,
                        value -> valueText(attribute, value),
                        () -> ModConfigs.MENU_PLAYER_STAT_DESCRIPTIONS.getProminentStatDescriptionFor(id),
                        List.of()));
            }
        }
        return entries;
    }

    /** The vault statistics of the shown player, as the server last sent them. */
    public List<PlayerStatEntry> getStatListVault(@Nullable Player data) {
        List<PlayerStatEntry> entries = new ArrayList<>();
        for (VaultStat stat : VAULT_STATS) {
            entries.add(new PlayerStatEntry(stat.key(), stat.name(), null, 0xFFFFFF,
                    () -> ClientStatisticsData.getVaultStatistic(stat.key()), null,
                    value -> String.format(Locale.ROOT, "%,d", Math.round(value)),
                    stat::description, List.of()));
        }
        return entries;
    }

    public List<GodFavour> getGodFavours() {
        List<GodFavour> favours = new ArrayList<>();
        for (VaultGod god : VaultGod.values()) {
            int reputation = ClientStatisticsData.getReputation(god);
            favours.add(new GodFavour(god, iconOf(god), reputation, god.getColor(),
                    new TextComponent(god.getName()).m_130940_(god.getChatColor()),
                    new TextComponent("Reputation: " + reputation)));
        }
        return favours;
    }

    private static TextureAtlasRegion iconOf(VaultGod god) {
        return switch (god) {
            case VELARA -> ScreenTextures.ICON_VELARA;
            case TENOS -> ScreenTextures.ICON_TENOS;
            case WENDARR -> ScreenTextures.ICON_WENDARR;
            case IDONA -> ScreenTextures.ICON_IDONA;
        };
    }

    // === [Shared helpers] ===

    /** The attribute's id path, e.g. "attack_damage". */
    public static String attributeId(VaultGearAttribute<?> attribute) {
        return attribute.getRegistryName() == null ? attribute.toString() : attribute.getRegistryName().m_135815_();
    }

    /** The sum of the numbers in the list; anything that is no number adds nothing. */
    public static double sumOf(List<?> values) {
        double sum = 0.0;
        for (Object value : values) {
            if (value instanceof Number number) {
                sum += number.doubleValue();
            }
        }
        return sum;
    }

    /** Every value the snapshot holds for the attribute, added up. */
    public static double snapshotSum(AttributeSnapshot snapshot, VaultGearAttribute<?> attribute) {
        return sumOf(snapshot.getAttributeValueList(attribute));
    }

    /** The value written the way the attribute's reader writes it: a percent, a whole or a decimal. */
    public static String valueText(VaultGearAttribute<?> attribute, double value) {
        VaultGearModifierReader<?> reader = attribute.getReader();
        if (reader instanceof IncreasedPercentageReader<?> || reader instanceof DecimalModifierReader.Percentage<?>) {
            return trimmed(value * 100.0) + "%";
        }
        if (reader instanceof IntegerModifierReader || reader instanceof DecimalModifierReader.Round<?>) {
            return String.valueOf(Math.round(value));
        }
        return trimmed(value);
    }

    /** Two decimals at most, without trailing zeros: 1.50 gives "1.5", 2.00 gives "2". */
    private static String trimmed(double value) {
        BigDecimal decimal = BigDecimal.valueOf(Math.round(value * 100.0) / 100.0).stripTrailingZeros();
        return decimal.scale() < 0 ? decimal.setScale(0).toPlainString() : decimal.toPlainString();
    }

    /** The description as gray lines, wrapped at word breaks; an empty text gives no lines. */
    public static List<Component> descriptionLines(@Nullable String description) {
        List<Component> lines = new ArrayList<>();
        if (description == null || description.isBlank()) {
            return lines;
        }
        StringBuilder line = new StringBuilder();
        for (String word : description.trim().split("\\s+")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > DESCRIPTION_WRAP) {
                lines.add(new TextComponent(line.toString()).m_130940_(ChatFormatting.GRAY));
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(new TextComponent(line.toString()).m_130940_(ChatFormatting.GRAY));
        }
        return lines;
    }

    private record VaultStat(String key, String name, String description) {
    }

    /** A god's favour with the player: its icon, the reputation and the tooltip texts. */
    public record GodFavour(VaultGod god, TextureAtlasRegion icon, int reputation, int color, Component title,
                            MutableComponent description) {
    }
}
