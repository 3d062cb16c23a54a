package selnenor.vault.www.patreon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * The supporter tiers, lowest first. A tier includes every tier below it. Which players hold a
 * tier is only known from the supporters' server (see {@link PatreonManager}).
 */
public enum PatreonTier {
    DWELLER("Dweller", 0xFF5555),
    CHEESER("Cheeser", 0xFFFF55),
    GOBLIN("Goblin", 0x00FF00),
    CHAMPION("Champion", 0xFFAA00),
    LEGEND("Legend", 0x55FFFF, true);

    private final String name;
    private final int rgb;
    private final boolean grantedByTeam;

    PatreonTier(String name, int rgb) {
        this(name, rgb, false);
    }

    PatreonTier(String name, int rgb, boolean grantedByTeam) {
        this.name = name;
        this.rgb = rgb;
        this.grantedByTeam = grantedByTeam;
    }

    public String getName() {
        return this.name;
    }

    public TextColor getColor() {
        return TextColor.m_131266_(this.rgb);
    }

    /** The bracketed tier name shown before a player's name. */
    public String getDisplayPrefix() {
        return "[" + this.name + "]";
    }

    public MutableComponent getPrefix() {
        return new TextComponent(this.getDisplayPrefix()).m_130948_(Style.f_131099_.m_131148_(this.getColor()));
    }

    /** Whether the tier is given by the team rather than bought. */
    public boolean isGrantedByTeam() {
        return this.grantedByTeam;
    }

    /** What the tier gives, for the tier cards. */
    public List<String> getPerks() {
        return List.of(this.name + " patron aura", this.name + " chat prefix");
    }

    /** The gear model textures the tier gives; none are shipped with the mod. */
    public List<ResourceLocation> getModelRewards() {
        return List.of();
    }

    /** The pet types the tier unlocks; none are tied to a tier. */
    public List<String> getPetRewards() {
        return List.of();
    }

    /** This tier and every tier below it, lowest first. */
    public List<PatreonTier> getCurrentAndPreviousTiers() {
        return new ArrayList<>(Arrays.asList(values()).subList(0, this.ordinal() + 1));
    }

    /** The tiers shown to players, lowest first. */
    public static PatreonTier[] getVisibleTiers() {
        return values();
    }

    @Nullable
    public static PatreonTier getHighestTier(Collection<PatreonTier> tiers) {
        return tiers.stream().max(Enum::compareTo).orElse(null);
    }

    /** The tier with this name (or enum name), ignoring case; null for none. */
    @Nullable
    public static PatreonTier fromName(@Nullable String name) {
        for (PatreonTier tier : values()) {
            if (tier.name.equalsIgnoreCase(name) || tier.name().equalsIgnoreCase(name)) {
                return tier;
            }
        }
        return null;
    }

    /** The trail ids the tier unlocks; none are tied to a tier. */
    public List<String> getTrailRewards() {
        return List.of();
    }

    /** The lowest tier whose trail rewards hold the trail. */
    public static Optional<PatreonTier> tierForTrail(String trailId) {
        return Arrays.stream(values()).filter(tier -> tier.getTrailRewards().contains(trailId)).findFirst();
    }

    /** The tier a pet type needs, from the tiers' pet rewards. */
    public static Optional<PatreonTier> tierForPet(String petType) {
        return Arrays.stream(values()).filter(tier -> tier.getPetRewards().contains(petType)).findFirst();
    }
}
