/*
 * Mirrors the player's prestige tree on the client and lists its unlocked nodes.
 * updatePrestigePowers loads a received tree into the shared tree and bumps a revision counter
 * that other code can compare against. When the message answers a request, the answer revision is
 * set equal to the tree revision, so a caller can tell whether the latest tree is the reply it
 * waited for. An open selection screen is then re-initialised so it reflects the new state.
 */
package selnenor.vault.client.data;

import selnenor.vault.client.gui.screen.PrestigePowerSelectionScreen;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.network.message.KnownPrestigePowersMessage;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.core.ActivatePrestigePower;
import selnenor.vault.skill.tree.PrestigeTree;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

public class ClientPrestigePowersData {
   private static PrestigeTree PRESTIGE = new PrestigeTree();
   /**
    * Counts the trees received and only grows. ANSWER_REVISION never exceeds it.
    */
   private static int TREE_REVISION = 0;
   private static int ANSWER_REVISION = 0;

   public static PrestigeTree getTree() {
      return PRESTIGE;
   }

   public static int getTreeRevision() {
      return TREE_REVISION;
   }

   public static int getAnswerRevision() {
      return ANSWER_REVISION;
   }

   @Nonnull
   public static List<TieredSkill> getLearnedPrestigeNodes() {
      List<TieredSkill> prestigeList = new ArrayList<>();
      PRESTIGE.iterate(TieredSkill.class, prestige -> {
         if (prestige.isUnlocked()) {
            prestigeList.add(prestige);
         }
      });
      return prestigeList;
   }

   @Nonnull
   public static List<TieredSkill> getLearnedActivatablePrestigeNodes() {
      // Keeps only unlocked nodes whose child is an ActivatePrestigePower.
      List<TieredSkill> prestigeList = new ArrayList<>();
      PRESTIGE.iterate(TieredSkill.class, prestige -> {
         if (prestige.isUnlocked()) {
            if (prestige.getChild() instanceof ActivatePrestigePower) {
               prestigeList.add(prestige);
            }
         }
      });
      return prestigeList;
   }

   @Nullable
   public static TieredSkill getLearnedPrestigeNode(String prestigePowerName) {
      // Scans a freshly built list and returns the first node whose id matches, or null when no
      // unlocked node has that id.
      for (TieredSkill prestigePowerNode : getLearnedPrestigeNodes()) {
         if (prestigePowerNode.getId().equals(prestigePowerName)) {
            return prestigePowerNode;
         }
      }

      return null;
   }

   public static void updatePrestigePowers(KnownPrestigePowersMessage pkt) {
      // The tree is passed through a bit buffer so that the existing PRESTIGE object is updated in
      // place. The position must be reset to 0 so that reading starts at the first bit written.
      ArrayBitBuffer buffer = ArrayBitBuffer.empty();
      pkt.tree().writeBits(buffer);
      buffer.setPosition(0);
      PRESTIGE.readBits(buffer);
      TREE_REVISION++;
      // For example, the tree revision moves from 4 to 5. A reply sets the answer revision to 5,
      // while an unrequested push leaves it at its older value.
      if (pkt.answersRequest()) {
         ANSWER_REVISION = TREE_REVISION;
      }

      // Calls the open selection screen's method with the client and the window's two dimensions,
      // so the screen rebuilds from the updated tree.
      if (Minecraft.m_91087_().f_91080_ instanceof PrestigePowerSelectionScreen selectionScreen) {
         Minecraft.m_91087_()
            .f_91080_
            .m_6575_(
               Minecraft.m_91087_(),
               Minecraft.m_91087_().m_91268_().m_85445_(),
               Minecraft.m_91087_().m_91268_().m_85446_()
            );
      }
   }
}
