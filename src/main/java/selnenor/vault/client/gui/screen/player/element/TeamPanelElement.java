/*
 * Renders the player's team tab inside a scrolling, clipped container: the team's title, sharing,
 * members, invite list and leave control, or a prompt to create a team when the player has none.
 * Each update reads the client team data, the tab list and local timers into an immutable
 * PanelState snapshot. Rows are rebuilt only when that snapshot differs from the one last shown.
 * Rows are stacked by passing a y offset through the add helpers, each returning the next free y.
 * Clicks send server actions and record local timestamps that feed later snapshots, so time
 * passing alone can change what is shown.
 */
package selnenor.vault.client.gui.screen.player.element;

import com.mojang.authlib.GameProfile;

import selnenor.vault.client.data.ClientTeamData;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ClickableLabelElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.PlayerFaceElement;
import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.framework.element.spi.IUpdateableElement;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.player.CreateTeamScreen;
import selnenor.vault.network.message.ClientboundTeamMessage;
import selnenor.vault.network.message.ServerboundTeamActionMessage;
import selnenor.vault.world.data.PlayerInviteTracker;
import selnenor.vault.world.data.TeamSharing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvents;

public class TeamPanelElement extends VerticalScrollClipContainer<TeamPanelElement> implements IUpdateableElement {
   private static final int TOP_MARGIN = 3;
   private static final int ROW_HEIGHT = 11;
   private static final int SECTION_GAP = 6;
   private static final int FACE_SIZE = 8;
   private static final int NAME_X = 11;
   private static final int BUTTON_HEIGHT = 20;
   private static final int TOOLTIP_WRAP_WIDTH = 170;
   /**
    * Time the leave prompt stays armed after the first click; readState checks the same 3000 ms
    * span.
    */
   private static final long LEAVE_CONFIRM_WINDOW_MS = 3000L;
   /**
    * A "Sent" marker lasts as long as a team invite does, converted from seconds to milliseconds;
    * for example, a 60 second invite gives 60000 ms.
    */
   private static final long INVITE_SENT_WINDOW_MS = PlayerInviteTracker.InviteKind.TEAM.getDurationSeconds() * 1000L;
   private static final TextColor TEXT_COLOR = TextColor.m_131266_(0);
   private static final TextColor MUTED_TEXT_COLOR = TextColor.m_131270_(ChatFormatting.DARK_GRAY);
   private static final TextColor HOVER_COLOR = TextColor.m_131270_(ChatFormatting.DARK_GREEN);
   private static final TextColor LEAVE_COLOR = TextColor.m_131270_(ChatFormatting.DARK_RED);
   /**
    * Only this panel's own invite clicks are recorded here, keyed by target player. Entries are
    * never removed; isInviteSent decides whether each one has expired.
    */
   private final Map<UUID, Long> inviteSentEpochMillisByPlayerId = new HashMap<>();
   /**
    * Zero means never armed. Against a real epoch time, now minus 0 is far above 3000, so the
    * prompt reads as disarmed.
    */
   private long leaveConfirmArmedEpochMillis;
   /**
    * Null until the first onUpdate; equals(null) is false, so the first call always builds rows.
    */
   private TeamPanelElement.PanelState shownState;

   public TeamPanelElement(ISpatial spatial) {
      super(spatial, Padding.of(2, 0));
      // Builds rows straight away so the panel has content before its first periodic update.
      this.onUpdate();
   }

   @Override
   public void onUpdate() {
      TeamPanelElement.PanelState currentState = this.readState();
      // Record equality compares every component, including the time-derived leave and invite
      // flags. A rebuild therefore also happens when one of those windows expires, not only when
      // server data changes.
      if (!currentState.equals(this.shownState)) {
         this.shownState = currentState;
         this.rebuildRows(currentState);
         ScreenLayout.requestLayout();
      }
   }

   private TeamPanelElement.PanelState readState() {
      // The team collections are copied into the snapshot, so comparing it on a later update still
      // reflects what was shown.
      List<ClientboundTeamMessage.Member> members = List.copyOf(ClientTeamData.getMembers());
      long now = System.currentTimeMillis();
      // For example, armed at 10000 ms, the prompt is still armed at 12999 ms, since 2999 < 3000,
      // and disarmed at 13000 ms.
      boolean leaveConfirmArmed = now - this.leaveConfirmArmedEpochMillis < 3000L;
      // An empty member list means no team, and then no invite section is drawn, so the tab list
      // is not scanned at all.
      List<TeamPanelElement.InvitablePlayer> invitablePlayers = members.isEmpty()
         ? List.of()
         : this.readInvitablePlayers(members, now);
      return new TeamPanelElement.PanelState(
         ClientTeamData.getTeamName(),
         Set.copyOf(ClientTeamData.getSharing()),
         members,
         ClientTeamData.getMaxTeamSize(),
         invitablePlayers,
         leaveConfirmArmed
      );
   }

   private List<TeamPanelElement.InvitablePlayer> readInvitablePlayers(List<ClientboundTeamMessage.Member> members, long now) {
      Set<UUID> memberIds = members.stream().map(ClientboundTeamMessage.Member::playerId).collect(Collectors.toSet());
      Minecraft minecraft = Minecraft.m_91087_();
      LocalPlayer localPlayer = minecraft.f_91074_;
      ClientPacketListener connection = minecraft.m_91403_();
      // Takes every tab-list entry except the local player and current members, sorted by name
      // ignoring case. The result is empty when there is no player or connection.
      return localPlayer != null && connection != null
         ? connection.m_105142_()
            .stream()
            .map(PlayerInfo::m_105312_)
            .filter(profile -> !profile.getId().equals(localPlayer.m_142081_()))
            .filter(profile -> !memberIds.contains(profile.getId()))
            .sorted(Comparator.comparing(GameProfile::getName, String.CASE_INSENSITIVE_ORDER))
            .map(
               profile -> new TeamPanelElement.InvitablePlayer(
                  profile.getId(), profile.getName(), this.isInviteSent(profile.getId(), now)
               )
            )
            .toList()
         : List.of();
   }

   private boolean isInviteSent(UUID playerId, long now) {
      Long sentEpochMillis = this.inviteSentEpochMillisByPlayerId.get(playerId);
      // With a 60000 ms window, an invite sent at 1000 counts as sent at 60999 and not at 61000.
      return sentEpochMillis != null && now - sentEpochMillis < INVITE_SENT_WINDOW_MS;
   }

   private void rebuildRows(TeamPanelElement.PanelState state) {
      // Every rebuild discards all earlier rows and recreates the whole panel from the snapshot.
      this.innerContainerElement.getElementStore().removeAllElements();
      // Team membership is judged only by a non-empty member list, not by the team name.
      if (state.isInTeam()) {
         this.addTeamRows(state);
      } else {
         this.addNoTeamRows(state);
      }
   }

   private void addTeamRows(TeamPanelElement.PanelState state) {
      TextComponent title = new TextComponent(state.teamName());
      title.m_130948_(Style.f_131099_.m_131148_(TEXT_COLOR));
      // Appends a muted size suffix to the name; for example, 2 members of 4 gives "Name  2/4".
      title.m_7220_(new TextComponent("  " + state.members().size() + "/" + state.maxTeamSize()).m_130948_(Style.f_131099_.m_131148_(MUTED_TEXT_COLOR)));
      int y = this.addTitleRow(title, this.describeTeam(state), 3);
      // The muted line lists only the sharing options that cannot change at any time. The
      // switchable ones get their own toggle rows just below it.
      y = this.addMutedRow(TeamSharing.describeShared(fixedSharing(state.sharing())), y);
      y = this.addSwitchableSharingRows(state.sharing(), y);
      y += 6;

      for (ClientboundTeamMessage.Member member : state.members()) {
         y = this.addMemberRow(member, y);
      }

      // The invite section is dropped once the team is full, and the leave row moves up to follow
      // the members directly.
      if (!state.isTeamFull()) {
         y = this.addInviteSection(state.invitablePlayers(), y + 6);
      }

      // The leave row always comes last, after a 6 pixel gap.
      this.addLeaveRow(state.leaveConfirmArmed(), y + 6);
   }

   private void addNoTeamRows(TeamPanelElement.PanelState state) {
      int y = this.addTitleRow(
         new TextComponent("Team").m_130948_(Style.f_131099_.m_131148_(TEXT_COLOR)), describeMakingATeam(state.maxTeamSize()), 3
      );
      y = this.addMutedRow("You're not in a team yet.", y);
      y = this.addMutedRow("Make one, or accept an invite.", y);
      // The button is created with zero width. Its layout callback stretches it to the inner width
      // minus one pixel each layout pass.
      this.addElement(
         new NineSliceButtonElement<>(
               Spatials.positionXY(0, y + 6).size(0, 20),
               ScreenTextures.BUTTON_EMPTY_TEXTURES,
               () -> {
                  // Plays the usual click sound by hand before switching to the creation screen.
                  Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                  Minecraft.m_91087_().m_91152_(new CreateTeamScreen());
               }
            )
            .tint(VaultButtonTint.CONFIRM)
            .label(() -> new TextComponent("Create Team"))
            .layout((screen, gui, parent, world) -> world.width(this.innerWidth() - 1))
      );
   }

   private int addTitleRow(Component title, List<Component> infoTooltip, int y) {
      this.addElement(new LabelElement<>(Spatials.positionXY(0, y), title, LabelTextStyle.defaultStyle()));
      // The "?" label shares the title's y and is pushed to the right edge during layout. Hovering
      // it shows the info tooltip passed in.
      this.addElement(
         new LabelElement<>(
               Spatials.positionXY(0, y),
               new TextComponent("?").m_130948_(Style.f_131099_.m_131148_(MUTED_TEXT_COLOR)),
               LabelTextStyle.defaultStyle()
            )
            .layout((screen, gui, parent, world) -> world.translateX(this.innerWidth() - world.width() - 1))
            .tooltip(Tooltips.multi(() -> infoTooltip))
      );
      // A title row takes a full row plus 2 extra pixels; starting at 3, the next row begins at
      // 16.
      return y + 11 + 2;
   }

   private int addMutedRow(String text, int y) {
      this.addElement(
         new LabelElement<>(
            Spatials.positionXY(0, y),
            new TextComponent(text).m_130948_(Style.f_131099_.m_131148_(MUTED_TEXT_COLOR)),
            LabelTextStyle.defaultStyle()
         )
      );
      return y + 11;
   }

   private static Set<TeamSharing> fixedSharing(Set<TeamSharing> sharing) {
      // Keeps only the options fixed when the team was made, meaning those that cannot change at
      // any time.
      return sharing.stream().filter(shared -> !shared.changesAnyTime()).collect(Collectors.toSet());
   }

   private int addSwitchableSharingRows(Set<TeamSharing> sharing, int y) {
      // Walks the enum rather than the set, so toggle rows keep a stable order whatever the set's
      // iteration order.
      for (TeamSharing switchable : TeamSharing.values()) {
         if (switchable.changesAnyTime()) {
            boolean shared = sharing.contains(switchable);
            String rowName = switchable.getDisplayName() + " sharing";
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(new TextComponent(rowName));
            // Each toggle row builds one tooltip and shares it between its name label and its
            // On/Off label.
            tooltip.addAll(UIHelper.wrapToTooltipLines(switchable.getDescription(), 170, ChatFormatting.GRAY));
            tooltip.add(new TextComponent(shared ? "Click to turn it off" : "Click to turn it on").m_130940_(ChatFormatting.DARK_GRAY));
            this.addElement(
               new LabelElement<>(
                     Spatials.positionXY(0, y),
                     new TextComponent(rowName).m_130948_(Style.f_131099_.m_131148_(TEXT_COLOR)),
                     LabelTextStyle.defaultStyle()
                  )
                  .tooltip(Tooltips.multi(() -> tooltip))
            );
            // A click asks the server for the opposite of the shown value. Nothing here flips the
            // label locally; it changes only when updated team data yields a different snapshot
            // and the rows are rebuilt.
            this.addElement(
                  new ClickableLabelElement(
                        Spatials.positionXY(0, y),
                        new TextComponent(shared ? "On" : "Off"),
                        shared ? HOVER_COLOR : MUTED_TEXT_COLOR,
                        shared ? TEXT_COLOR : HOVER_COLOR,
                        MUTED_TEXT_COLOR,
                        LabelTextStyle.defaultStyle(),
                        () -> ServerboundTeamActionMessage.setSharing(switchable, !shared)
                     )
                     .tooltip(Tooltips.multi(() -> tooltip))
                     .layout((screen, gui, parent, world) -> world.translateX(this.innerWidth() - world.width() - 1))
               );
            y += 11;
         }
      }

      return y;
   }

   private int addMemberRow(ClientboundTeamMessage.Member member, int y) {
      // Offline members are drawn in the muted colour, including their level.
      TextColor rowColor = member.online() ? TEXT_COLOR : MUTED_TEXT_COLOR;
      this.addFace(member.name(), y);
      // The name label is stretched to the right edge, so the member tooltip shows across the
      // whole row, under the right-aligned level.
      this.addElement(
            new LabelElement<>(
                  Spatials.positionXY(11, y),
                  Spatials.size(0, 11),
                  new TextComponent(member.name()).m_130948_(Style.f_131099_.m_131148_(rowColor)),
                  LabelTextStyle.defaultStyle()
               )
               .layout((screen, gui, parent, world) -> world.width(this.innerWidth() - 11))
               .tooltip(
                  Tooltips.multi(
                     () -> List.of(
                        new TextComponent(member.name()),
                        new TextComponent("Level " + member.vaultLevel()).m_130940_(ChatFormatting.GRAY),
                        describePresence(member)
                     )
                  )
               )
         );
      this.addRightAlignedLabel(new TextComponent("Lvl " + member.vaultLevel()).m_130948_(Style.f_131099_.m_131148_(rowColor)), y);
      return y + 11;
   }

   private int addInviteSection(List<TeamPanelElement.InvitablePlayer> invitablePlayers, int y) {
      this.addElement(
         new LabelElement<>(
            Spatials.positionXY(0, y),
            new TextComponent("Invite").m_130948_(Style.f_131099_.m_131148_(MUTED_TEXT_COLOR)),
            LabelTextStyle.defaultStyle()
         )
      );
      y += 11;
      // With nobody to invite, one italic placeholder row is shown instead of player rows.
      if (invitablePlayers.isEmpty()) {
         this.addElement(
            new LabelElement<>(
               Spatials.positionXY(0, y),
               new TextComponent("Nobody else is online").m_130948_(Style.f_131099_.m_131148_(MUTED_TEXT_COLOR).m_131155_(true)),
               LabelTextStyle.defaultStyle()
            )
         );
         return y + 11;
      } else {
         for (TeamPanelElement.InvitablePlayer invitablePlayer : invitablePlayers) {
            this.addFace(invitablePlayer.name(), y);
            this.addElement(
               new LabelElement<>(
                  Spatials.positionXY(11, y),
                  new TextComponent(invitablePlayer.name()).m_130948_(Style.f_131099_.m_131148_(TEXT_COLOR)),
                  LabelTextStyle.defaultStyle()
               )
            );
            if (invitablePlayer.inviteSent()) {
               this.addRightAlignedLabel(new TextComponent("Sent").m_130948_(Style.f_131099_.m_131148_(MUTED_TEXT_COLOR)), y);
            } else {
               // A click sends the invite and records the time. The row turns to "Sent" on the
               // next update whose snapshot sees the invite inside its window, and back to
               // "Invite" once the window expires.
               this.addRightAlignedClickableLabel(new TextComponent("Invite"), TEXT_COLOR, HOVER_COLOR, y, () -> {
                  ServerboundTeamActionMessage.invite(invitablePlayer.playerId());
                  this.inviteSentEpochMillisByPlayerId.put(invitablePlayer.playerId(), System.currentTimeMillis());
               });
            }

            y += 11;
         }

         return y;
      }
   }

   private void addLeaveRow(boolean leaveConfirmArmed, int y) {
      // Leaving takes two clicks: the first only arms the prompt, and a second click within the
      // window sends the leave action.
      if (leaveConfirmArmed) {
         this.addRightAlignedClickableLabel(new TextComponent("Click again to leave"), LEAVE_COLOR, LEAVE_COLOR, y, () -> {
            // Disarms right away so that, if the panel stays open, the next snapshot shows "Leave
            // team" rather than a live confirm prompt.
            this.leaveConfirmArmedEpochMillis = 0L;
            ServerboundTeamActionMessage.leave();
         });
      } else {
         this.addRightAlignedClickableLabel(
            new TextComponent("Leave team"), MUTED_TEXT_COLOR, LEAVE_COLOR, y, () -> this.leaveConfirmArmedEpochMillis = System.currentTimeMillis()
         );
      }
   }

   private void addFace(String playerName, int y) {
      // The face is an 8 by 8 icon at the row's left edge, set one z level up. Names start at x
      // 11, clear of it.
      this.addElement(new PlayerFaceElement<>(Spatials.positionXYZ(0, y, 1), Spatials.size(8, 8), () -> playerName));
   }

   /**
    * Right alignment is worked out at layout time from the measured label width, keeping a 1 pixel
    * margin.
    */
   private void addRightAlignedLabel(Component text, int y) {
      this.addElement(
         new LabelElement<>(Spatials.positionXY(0, y), text, LabelTextStyle.defaultStyle())
            .layout((screen, gui, parent, world) -> world.translateX(this.innerWidth() - world.width() - 1))
      );
   }

   private void addRightAlignedClickableLabel(Component text, TextColor baseColor, TextColor hoverColor, int y, Runnable onClick) {
      this.addElement(
         new ClickableLabelElement(
               Spatials.positionXY(0, y), text, baseColor, hoverColor, MUTED_TEXT_COLOR, LabelTextStyle.defaultStyle(), onClick
            )
            .layout((screen, gui, parent, world) -> world.translateX(this.innerWidth() - world.width() - 1))
      );
   }

   private List<Component> describeTeam(TeamPanelElement.PanelState state) {
      List<Component> lines = new ArrayList<>();
      lines.add(new TextComponent(state.teamName()));
      // With no shared options at all, the tooltip says so before the per-option descriptions,
      // which then add nothing.
      if (state.sharing().isEmpty()) {
         lines.addAll(UIHelper.wrapToTooltipLines("Your team doesn't share anything, you just always party up.", 170, ChatFormatting.GRAY));
      }

      // Descriptions follow enum order, keeping only the options this team shares.
      for (TeamSharing sharing : TeamSharing.values()) {
         if (state.sharing().contains(sharing)) {
            lines.addAll(UIHelper.wrapToTooltipLines(sharing.getDescription(), 170, ChatFormatting.GRAY));
         }
      }

      lines.addAll(
         UIHelper.wrapToTooltipLines(
            "Joining a teammate's vault puts you in their party. Stash sharing can be switched any time, the rest was picked when the team was made.",
            170,
            ChatFormatting.GRAY
         )
      );
      // Unlike the no-team tooltip, this size line is added whatever the max size value is.
      lines.add(new TextComponent("Up to " + state.maxTeamSize() + " players.").m_130940_(ChatFormatting.GRAY));
      return lines;
   }

   private static List<Component> describeMakingATeam(int maxTeamSize) {
      List<Component> lines = new ArrayList<>();
      lines.add(new TextComponent("Teams"));
      lines.addAll(
         UIHelper.wrapToTooltipLines(
            "Make a team, pick a name and what it shares, then invite players. Got an invite? Just accept it, no need to make a team.",
            170,
            ChatFormatting.GRAY
         )
      );
      lines.addAll(UIHelper.wrapToTooltipLines("Joining a teammate's vault puts you in their party.", 170, ChatFormatting.GRAY));
      // The size line is left out when the max team size is not positive.
      if (maxTeamSize > 0) {
         lines.add(new TextComponent("Up to " + maxTeamSize + " players.").m_130940_(ChatFormatting.GRAY));
      }

      return lines;
   }

   private static Component describePresence(ClientboundTeamMessage.Member member) {
      if (member.online()) {
         return new TextComponent("Online").m_130940_(ChatFormatting.GREEN);
      } else if (member.lastSeenEpochMillis() <= 0L) {
         return new TextComponent("Offline").m_130940_(ChatFormatting.GRAY);
      } else {
         // Integer division truncates: 30 seconds gives 0 minutes, shown as "1m"; 90 minutes gives
         // "1h"; 3000 minutes gives "2d".
         long minutesAway = (System.currentTimeMillis() - member.lastSeenEpochMillis()) / 60000L;
         String timeAway;
         if (minutesAway < 60L) {
            timeAway = Math.max(1L, minutesAway) + "m";
         } else if (minutesAway < 1440L) {
            timeAway = minutesAway / 60L + "h";
         } else {
            timeAway = minutesAway / 1440L + "d";
         }

         return new TextComponent("Last seen " + timeAway + " ago").m_130940_(ChatFormatting.GRAY);
      }
   }

   /**
    * inviteSent is part of record equality, so an invite window expiring changes the snapshot and
    * forces a rebuild.
    */
   public record InvitablePlayer(UUID playerId, String name, boolean inviteSent) {
   }

   /**
    * An immutable snapshot of all inputs shown by the panel; onUpdate compares it against the
    * previous one to decide whether to rebuild.
    */
   public record PanelState(String teamName, Set<TeamSharing> sharing, List<ClientboundTeamMessage.Member> members, int maxTeamSize, List<TeamPanelElement.InvitablePlayer> invitablePlayers, boolean leaveConfirmArmed) {
      private boolean isInTeam() {
         return !this.members.isEmpty();
      }

      private boolean isTeamFull() {
         // For example, 4 members with a max of 4 is full. A max of zero or less counts as full
         // whenever the team has any member.
         return this.isInTeam() && this.members.size() >= this.maxTeamSize;
      }
   }
}
