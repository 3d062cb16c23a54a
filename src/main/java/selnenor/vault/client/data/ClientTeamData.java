/*
 * Holds the client's view of its team plus a short feed of teammate events, all in static state
 * written by the receive methods and read through the getters. receiveTeam replaces the whole team
 * snapshot at once. The receiveTeammate methods push feed lines to the front of a list capped at
 * four, merging repeated XP or heal events from the same teammate within two seconds.
 * getVisibleFeedLines prunes lines whose lifetime since their last gain has run out, and
 * TeamFeedLine supplies each line's text, fade and sliding row values. clearClientCache returns
 * everything to the no-team state.
 */
package selnenor.vault.client.data;

import selnenor.vault.network.message.ClientboundTeamFeedMessage;
import selnenor.vault.network.message.ClientboundTeamMessage;
import selnenor.vault.world.data.TeamSharing;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientTeamData {

    /**
     * Window in which a new event of the same kind from the same teammate updates an existing line
     * instead of adding a new one.
     */
    private static final long FEED_LINE_MERGE_MS = 2000;
    /**
     * Counted from the last gain, not from when the line first appeared, so merged events keep a
     * line alive longer.
     */
    private static final long FEED_LINE_LIFETIME_MS = 5000;
    /**
     * The final second of the lifetime is the fade; getFadeOutProgress maps 1000 down to 0 ms left
     * onto 0 up to 1.
     */
    private static final long FEED_LINE_FADE_MS = 1000;
    public static final int MAX_FEED_LINES = 4;

    /**
     * An empty list means no team; isInTeam and sharesWithTeam depend on this.
     */
    private static final List<ClientboundTeamMessage.Member> members = new ArrayList<>();
    private static final List<TeamFeedLine> feedLines = new ArrayList<>();

    private static String teamName = "";
    private static Set<TeamSharing> sharing = EnumSet.noneOf(TeamSharing.class);
    private static int maxTeamSize;

    public static void receiveTeam(String teamName, Set<TeamSharing> sharing, List<ClientboundTeamMessage.Member> members, int maxTeamSize) {
        ClientTeamData.teamName = teamName;
        ClientTeamData.sharing = TeamSharing.copyOf(sharing);
        // Clears and refills the same list, so a reference returned earlier by getMembers sees the
        // new members.
        ClientTeamData.members.clear();
        ClientTeamData.members.addAll(members);
        ClientTeamData.maxTeamSize = maxTeamSize;
    }

    public static void receiveTeammateXp(String playerName, int xp) {
        long now = System.currentTimeMillis();

        // Scans newest first; the first XP line from the same player inside the merge window
        // absorbs the gain. Example: 50 XP at t=0 then 30 XP at t=1500 give one line showing +80
        // XP with its lifetime restarted at 1500; a gain at t=4000 is 2500 ms after that and
        // starts a new line.
        for (TeamFeedLine line : feedLines) {
            if (line.kind == ClientboundTeamFeedMessage.Kind.VAULT_XP
                && line.teammateName.equals(playerName)
                && now - line.lastGainEpochMillis < FEED_LINE_MERGE_MS) {
                line.vaultExp += xp;
                line.lastGainEpochMillis = now;
                return;
            }
        }

        addFeedLine(new TeamFeedLine(ClientboundTeamFeedMessage.Kind.VAULT_XP, playerName, xp, "", now));
    }

    public static void receiveTeammateResearch(String playerName, String researchName) {
        addFeedLine(new TeamFeedLine(ClientboundTeamFeedMessage.Kind.RESEARCH, playerName, 0, researchName, System.currentTimeMillis()));
    }

    public static void receiveTeammateHeal(String healingPlayerName) {
        long now = System.currentTimeMillis();

        for (TeamFeedLine line : feedLines) {
            if (line.kind == ClientboundTeamFeedMessage.Kind.HEALED
                && line.teammateName.equals(healingPlayerName)
                && now - line.lastGainEpochMillis < FEED_LINE_MERGE_MS) {
                // A heal carries no amount, so merging only restarts the lifetime of the existing
                // line.
                line.lastGainEpochMillis = now;
                return;
            }
        }

        addFeedLine(new TeamFeedLine(ClientboundTeamFeedMessage.Kind.HEALED, healingPlayerName, 0, "", now));
    }

    private static void addFeedLine(TeamFeedLine line) {
        // Newest goes to index 0 and the oldest is dropped from the end, so a fifth line evicts
        // the oldest even if it still has time left.
        feedLines.add(0, line);
        while (feedLines.size() > MAX_FEED_LINES) {
            feedLines.remove(feedLines.size() - 1);
        }
    }

    public static List<ClientTeamData.TeamFeedLine> getVisibleFeedLines(long now) {
        // Prunes in place and returns the backing list itself, not a copy, so the caller sees
        // later additions and removals.
        Iterator<TeamFeedLine> iterator = feedLines.iterator();
        while (iterator.hasNext()) {
            TeamFeedLine line = iterator.next();
            // A line expires once 5000 ms have passed since its last gain; exactly 0 ms left
            // already counts as expired.
            if (line.getMillisLeft(now) <= 0) {
                iterator.remove();
            }
        }
        return feedLines;
    }

    public static boolean isInTeam() {
        return !members.isEmpty();
    }

    public static String getTeamName() {
        return teamName;
    }

    public static Set<TeamSharing> getSharing() {
        return sharing;
    }

    public static boolean sharesWithTeam(TeamSharing type) {
        // Sharing flags from a snapshot with no members are ignored because the member list is
        // empty.
        return isInTeam() && sharing.contains(type);
    }

    public static List<ClientboundTeamMessage.Member> getMembers() {
        return members;
    }

    public static List<ClientboundTeamMessage.Member> getTeammates(UUID playerId) {
        // Excludes only the given player; if playerId is not a member, every member is returned.
        return members.stream().filter(member -> !member.playerId().equals(playerId)).toList();
    }

    public static int getMaxTeamSize() {
        return maxTeamSize;
    }

    /**
     * Resets every field to its initial value, so isInTeam turns false and the feed empties.
     */
    public static void clearClientCache() {
        members.clear();
        feedLines.clear();
        teamName = "";
        sharing = EnumSet.noneOf(TeamSharing.class);
        maxTeamSize = 0;
    }

    public static class TeamFeedLine {
        private final ClientboundTeamFeedMessage.Kind kind;
        private final String teammateName;
        private final String researchName;
        private final long shownEpochMillis;
        private int vaultExp;
        private long lastGainEpochMillis;
        /**
         * NaN marks a line that has not been placed yet, so slideTowardRow snaps it to its first
         * target row instead of sliding in from 0.
         */
        private float displayedRow = Float.NaN;

        /**
         * Cached text with the vaultExp it was built from, so merged XP gains trigger a rebuild
         * while unchanged lines reuse it.
         */
        private Component head;
        private int headExp;

        private TeamFeedLine(ClientboundTeamFeedMessage.Kind kind, String teammateName, int vaultExp, String researchName, long now) {
            this.kind = kind;
            this.teammateName = teammateName;
            this.vaultExp = vaultExp;
            this.researchName = researchName;
            this.shownEpochMillis = now;
            this.lastGainEpochMillis = now;
        }

        public Component getHead() {
            // The null check covers the first call; RESEARCH and HEALED lines keep vaultExp at 0,
            // so their text is built only once.
            if (head == null || headExp != vaultExp) {
                headExp = vaultExp;
                head = switch (kind) {
                    // Uses grouping separators under Locale.ROOT, for example 12345 becomes
                    // +12,345 XP.
                    case VAULT_XP -> new TextComponent(String.format(Locale.ROOT, "+%,d XP", vaultExp)).m_130938_(s -> s.m_178520_(XP_RGB));
                    case RESEARCH -> new TextComponent("Learnt ").m_7220_(new TextComponent(researchName).m_130940_(ChatFormatting.AQUA));
                    case HEALED -> new TextComponent("Healed by").m_130940_(ChatFormatting.GREEN);
                };
            }
            return head;
        }

        public String getTeammateName() {
            return teammateName;
        }

        public long getMillisSinceShown(long now) {
            return now - shownEpochMillis;
        }

        public long getMillisSinceLastGain(long now) {
            return now - lastGainEpochMillis;
        }

        public long getMillisLeft(long now) {
            return FEED_LINE_LIFETIME_MS - getMillisSinceLastGain(now);
        }

        public float getFadeOutProgress(long now) {
            // Example: with 400 ms left, 1 - 400/1000 gives 0.6; with more than 1000 ms left the
            // raw value is negative and clamps to 0, and after expiry it clamps to 1.
            return Math.max(0, Math.min(1, 1 - getMillisLeft(now) / ((float) FEED_LINE_FADE_MS)));
        }

        public float slideTowardRow(int targetRow, float speed) {
            if (Float.isNaN(displayedRow)) {
                displayedRow = targetRow;
            } else {
                // Covers the fraction speed of the remaining distance each call; from row 0 toward
                // row 2 at speed 0.5 it reads 1, 1.5, 1.75, approaching 2 without reaching it.
                displayedRow += (targetRow - displayedRow) * speed;
            }
            return displayedRow;
        }

        private static final int XP_RGB = 0xFFE637;
    }
}
