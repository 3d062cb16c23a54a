/*
 * Connects the raid vault to the boss floor renderer. The raid objective is looked up afresh on
 * every call. Each tick, a CurtainRise is raised or lowered from the raid phase and curtain
 * radius. Below the telegraphs, an arena curtain is drawn around the raid centre at the current
 * raise share. Resolved telegraphs owned by -7302 become skyfall impacts at the centre's height.
 * The curtain animation state belongs to the instance and is reset on level change.
 */
package selnenor.vault.client.render.raid;

import selnenor.vault.client.particles.ArenaCurtain;
import selnenor.vault.client.particles.MeteorLook;
import selnenor.vault.client.render.boss.floor.BossFloorExtension;
import selnenor.vault.client.render.boss.floor.BossFloorLayerParticle;
import selnenor.vault.client.render.boss.floor.CurtainRise;
import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.raid.RaidVaultObjective;
import selnenor.vault.entity.boss.floor.FloorTelegraph;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RaidVaultFloorExtension implements BossFloorExtension {
   /**
    * These match the 12.0 and 0.75 literals passed to ArenaCurtain.Look below, and must be changed
    * together with them.
    */
   private static final double CURTAIN_HEIGHT = 12.0;
   private static final double CURTAIN_OPACITY = 0.75;
   /**
    * Holds the rise animation across calls: tick advances it, and raisedShare and isShowing read
    * it.
    */
   private final CurtainRise curtain = new CurtainRise();

   private static Optional<RaidVaultObjective> activeRaid() {
      // Takes the first raid objective of the active client vault; the result is empty when there
      // is no vault or no raid.
      return ClientVaults.getActive()
         .flatMap(vault -> vault.get(Vault.OBJECTIVES).getAll(RaidVaultObjective.class).stream().findFirst());
   }

   @Override
   public boolean hasFloorContent() {
      return activeRaid().isPresent() && this.curtain.isShowing();
   }

   @Nullable
   @Override
   public FloorTelegraphLook.Settings lookSettings() {
      return null;
   }

   @Override
   public void tick(int nowTicks) {
      // The curtain goes up only when the phase asks for it and a positive radius is set; with no
      // raid the value is false, so the curtain lowers.
      boolean up = activeRaid()
         .map(raid -> raid.getPhase().isCurtainUp() && raid.getOr(RaidVaultObjective.CURTAIN_TENTHS, 0).intValue() > 0)
         .orElse(false);
      this.curtain.tick(nowTicks, up);
   }

   @Override
   public void onLevelChanged() {
      // Clears the animation so a curtain from the previous level is not carried into the new one.
      this.curtain.reset();
   }

   @Override
   public void onFloorCleared(int ownerId) {
   }

   @Override
   public void onTelegraphResolved(FloorTelegraph telegraph, float strength) {
      ClientLevel level = Minecraft.m_91087_().f_91073_;
      if (level == null) {
         return;
      }

      // Only telegraphs with owner id -7302 make impacts; all others are ignored here.
      if (telegraph.getOwnerId() != -7302) {
         return;
      }

      // The impact height comes from the raid centre, so without a centre nothing is spawned.
      BlockPos centre = activeRaid().map(raid -> raid.getOr(RaidVaultObjective.CENTRE, null)).orElse(null);
      if (centre == null) {
         return;
      }

      MeteorLook.spawnSkyfallImpact(level, telegraph.getShape(), strength, centre.m_123342_());
   }

   @Override
   public void drawBelowTelegraphs(BossFloorLayerParticle layer, float partialTicks) {
      activeRaid().ifPresent(raid -> {
         BlockPos centre = raid.getOr(RaidVaultObjective.CENTRE, null);
         CompoundTag hud = raid.getHud().orElse(null);
         if (centre == null || hud == null) {
            return;
         }

         // A share of 0 means the curtain is fully lowered, so nothing is drawn.
         double share = this.curtain.raisedShare(partialTicks);
         if (share <= 0.0) {
            return;
         }

         // The radius is stored in tenths of a block: 135 gives 13.5. When it is 0, the HUD tag's
         // curtain_full value is used instead.
         float radius = raid.getOr(RaidVaultObjective.CURTAIN_TENTHS, 0).intValue() / 10.0F;
         if (radius <= 0.0F) {
            radius = hud.m_128457_("curtain_full");
         }

         CompoundTag look = hud.m_128469_("curtain_look");
         ArenaCurtain.Look curtainLook = new ArenaCurtain.Look(
            look.m_128451_("bottom"), look.m_128451_("top"), look.m_128451_("rim"), 12.0, 0.75
         );
         // Adding 0.5 on x and z centres the ring on the block, while y stays at the block's
         // floor.
         layer.drawArenaCurtain(centre.m_123341_() + 0.5, centre.m_123342_(), centre.m_123343_() + 0.5, radius, share, curtainLook);
      });
   }

   @Override
   public void drawAboveTelegraphs(BossFloorLayerParticle layer, Camera camera, double renderTick, float partialTicks) {
   }
}
