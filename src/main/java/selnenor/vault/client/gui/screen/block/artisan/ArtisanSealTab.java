/*
 * Runs the sealing tab of the artisan screen as a client-side state machine over Phase. Holding
 * the seal button for 1400 ms sends the request through Host, then the tab waits for the live gear
 * to change. When a sealed result arrives, a scan highlight cycles over the unsafe stat rows and
 * settles on the affix that was replaced or the group that gained one. Host then plays a
 * before/after reveal, and a stamp drops onto the slot. Phase changes after charging happen only
 * inside update and offerLiveGear, so both must be fed the current time repeatedly.
 */
package selnenor.vault.client.gui.screen.block.artisan;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.canvas.CanvasBigSlot;
import selnenor.vault.client.gui.screen.canvas.StationCostLines;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.stats.StatList;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.GearSealDeals;
import selnenor.vault.gear.modification.GearSealing;
import selnenor.vault.init.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class ArtisanSealTab {
   static final String BUTTON_ID = "artisan:seal:button";
   static final String SKIP_ID = "artisan:seal:skip";
   private static final ResourceLocation STAMP_TEXTURE = VaultMod.id("textures/item/gear/corrupted_overlay.png");
   private static final int DARK_RGB = 4144959;
   private static final int GOOD_RGB = 3112751;
   private static final int SAFE_TEXT_RGB = 2060191;
   private static final int BRIBED_RGB = 11565568;
   private static final int FINAL_RGB = 9116186;
   private static final int SEALED_TEXT_RGB = 3963410;
   private static final int HINT_RGB = 7237230;
   private static final int RED_RGB = 16733525;
   private static final int WHITE_RGB = 16777215;
   private final OptionsCanvas canvas;
   private final OptionsInput input;
   private final OptionsWidgets widgets;
   private final GreedScreenEffects effects;
   private final ArtisanSealTab.Host host;
   /**
    * Used both as the button's label icon and as the source of the item-name line in the tooltip.
    */
   private final ItemStack markIcon = GearSealing.markStack();
   private final Random random = new Random();
   /**
    * Maps each scan stop key to the last time it was the current stop; spotlights fades these out
    * over 240 ms to leave a trail behind the moving highlight.
    */
   private final Map<String, Long> litAt = new HashMap<>();
   /**
    * Safe (frozen or warded) rows that the scan jumped over, with the time they were passed;
    * spotlights fades each over 360 ms.
    */
   private final Map<String, Long> safePulseAt = new HashMap<>();
   private ArtisanSealTab.Phase phase = ArtisanSealTab.Phase.IDLE;
   private long holdStartMs;
   private long sentAtMs;
   private long landAtMs;
   private long revealAtMs;
   /**
    * Starting with impactAtMs at Long.MIN_VALUE makes slotItem's "now < impactAtMs" test false, so
    * the live gear shows until a seal is committed.
    */
   private long stampAtMs = Long.MAX_VALUE;
   private long impactAtMs = Long.MIN_VALUE;
   private long doneAtMs = Long.MIN_VALUE;
   private ItemStack before = ItemStack.f_41583_;
   private ItemStack after = ItemStack.f_41583_;
   /**
    * True when sealing added a new affix rather than replacing one; it picks the target stop, the
    * flash length, the landing sound and whether the shatter sound plays.
    */
   private boolean addOutcome;
   /**
    * Set by skip while WAITING, because there is no result to fast-forward yet; onResult reads it
    * to bypass the scan.
    */
   private boolean skipRequested;
   private boolean impacted;
   private boolean shatterPlayed;
   private long shatterAtMs;
   /**
    * order holds every stop including safe ones, used to find rows passed between steps; stops
    * holds only the unsafe ones the highlight actually visits.
    */
   private List<ArtisanSealTab.Stop> order = List.of();
   private List<ArtisanSealTab.Stop> stops = List.of();
   /**
    * Cumulative millisecond offsets from scan start, one per step, with index 0 always 0.
    */
   private long[] stepTimes = new long[0];
   /**
    * -1 means no scan step has been entered yet, so the first update does not pulse safe rows.
    */
   private int step = -1;
   /**
    * Fractional spark count carried between frames so low spawn rates still emit sparks
    * eventually.
    */
   private float sparkCarry;
   /**
    * The sealing sound started at commit, kept so stopTrack can cut it on finish or timeout.
    */
   @Nullable
   private SoundInstance track;

   ArtisanSealTab(OptionsCanvas canvas, OptionsInput input, OptionsWidgets widgets, GreedScreenEffects effects, ArtisanSealTab.Host host) {
      this.canvas = canvas;
      this.input = input;
      this.widgets = widgets;
      this.effects = effects;
      this.host = host;
   }

   boolean isBusy() {
      return this.phase != ArtisanSealTab.Phase.IDLE;
   }

   /**
    * True only while the pre-seal copy is in flight or being scanned, before the reveal takes
    * over.
    */
   boolean holdsShownGear() {
      return this.phase == ArtisanSealTab.Phase.WAITING || this.phase == ArtisanSealTab.Phase.SCAN || this.phase == ArtisanSealTab.Phase.LAND;
   }

   boolean isButtonHovered() {
      return this.phase == ArtisanSealTab.Phase.IDLE && this.input.isHovered("artisan:seal:button");
   }

   /**
    * Until the stamp impact, the slot keeps drawing the pre-seal copy so the result is not visible
    * before the animation lands it. In WAITING impactAtMs is Long.MAX_VALUE, so before stays shown
    * until impact or a timeout resets it.
    */
   ItemStack slotItem(ItemStack shown) {
      if (this.phase != ArtisanSealTab.Phase.IDLE
         && this.phase != ArtisanSealTab.Phase.CHARGING
         && this.input.now() < this.impactAtMs) {
         return this.before;
      } else {
         return shown;
      }
   }

   void update(long now) {
      this.updateHold(now);
      switch (this.phase) {
         case SCAN:
            this.updateScan(now);
            break;
         case LAND:
            // LAND only waits for revealAtMs, which land set 420 or 460 ms ahead.
            if (now >= this.revealAtMs) {
               this.startReveal(now);
            }
            break;
         case REVEAL:
            // The shatter sound is only for a replaced affix and fires once, 440 ms after the
            // reveal starts.
            if (!this.addOutcome && !this.shatterPlayed && now >= this.shatterAtMs) {
               this.shatterPlayed = true;
               play(ModSounds.VAULT_GEM_BREAK, 1.0F, 0.6F);
            }

            // The stamp waits for Host's reveal to finish; it then drops 160 ms later, hits 240 ms
            // after that and the tab returns to IDLE 500 ms after impact, at now+160, now+400 and
            // now+900.
            if (!this.host.revealPlaying()) {
               this.phase = ArtisanSealTab.Phase.STAMP;
               this.impacted = false;
               this.stampAtMs = now + 160L;
               this.impactAtMs = this.stampAtMs + 240L;
               this.doneAtMs = this.impactAtMs + 500L;
            }
            break;
         case STAMP:
            if (!this.impacted && now >= this.impactAtMs) {
               this.impact(now);
            }

            if (this.impacted && now >= this.doneAtMs) {
               this.phase = ArtisanSealTab.Phase.IDLE;
            }
         default:
      }
   }

   /**
    * While WAITING, a live stack that no longer matches the sent copy is taken as the server's
    * result and copied before use.
    */
   void offerLiveGear(ItemStack live, long now) {
      if (this.phase == ArtisanSealTab.Phase.WAITING) {
         if (!ItemStack.m_41728_(live, this.before)) {
            this.onResult(live.m_41777_(), now);
         } else if (now - this.sentAtMs > 2000L) {
            this.stopTrack();
            this.phase = ArtisanSealTab.Phase.IDLE;
            // Restores the "show live gear" state that commit replaced with Long.MAX_VALUE.
            this.impactAtMs = Long.MIN_VALUE;
            this.effects.shake("artisan:seal:button", now);
         }
      }
   }

   /**
    * SCAN through STAMP jump straight to the end; CHARGING and IDLE ignore skips.
    */
   void skip(long now) {
      if (this.phase == ArtisanSealTab.Phase.WAITING) {
         this.skipRequested = true;
      } else if (this.phase == ArtisanSealTab.Phase.SCAN
         || this.phase == ArtisanSealTab.Phase.LAND
         || this.phase == ArtisanSealTab.Phase.REVEAL
         || this.phase == ArtisanSealTab.Phase.STAMP) {
         this.finishNow(now);
      }
   }

   /**
    * Draws three description lines, the hold button, its charge fill and the warning line, all
    * centred on x 88.
    */
   void drawTab(long now) {
      ItemStack gear = this.host.shownGear();
      GearSealing.Check check = this.host.check();
      boolean running = this.phase != ArtisanSealTab.Phase.IDLE && this.phase != ArtisanSealTab.Phase.CHARGING;
      // Hidden while an animation runs, so the text does not switch to "Sealed" before the stamp
      // lands.
      boolean sealedShown = !gear.m_41619_() && VaultGearData.hasData(gear) && GearDataCache.of(gear).isSealed() && !running;
      float centre = 88.0F;
      if (sealedShown) {
         this.centred(List.of(part("Sealed", 3963410)), 63.0F);
         this.centred(List.of(part("Its affixes are locked", 4144959)), 73.0F);
         this.centred(List.of(part("Take it out to seal another", 7237230)), 83.0F);
      } else if (!gear.m_41619_()) {
         // add is the chance of a new affix and 1 - add the chance of replacement, e.g. add 0.25
         // shows 0.75 as "replaces" and 0.25 as "adds".
         float add = GearSealDeals.addShare(gear);
         boolean bribed = GearSealDeals.bribes(gear) > 0;
         boolean warded = GearSealDeals.hasLegendaryWard(gear) || GearSealDeals.hasGreaterWard(gear);
         this.centred(
            List.of(part(ArtisanTargets.percentText(1.0F - add), 3112751), part(" replaces an affix", 4144959)),
            63.0F
         );
         this.centred(
            bribed
               ? List.of(part(ArtisanTargets.percentText(add), 11565568), part(" adds a new one, bribed", 4144959))
               : List.of(part(ArtisanTargets.percentText(add), 3112751), part(" adds a new one", 4144959)),
            73.0F
         );
         this.centred(
            List.of(warded ? part("Frozen and warded affixes are safe", 11565568) : part("Frozen affixes are safe", 2060191)), 83.0F
         );
      }

      boolean charging = this.phase == ArtisanSealTab.Phase.CHARGING;
      // While charging, the button stays enabled even though the phase is no longer IDLE, so the
      // hold can complete.
      boolean usable = check.usable() && this.phase == ArtisanSealTab.Phase.IDLE;
      String label = charging ? "Keep holding..." : (running ? "Sealing..." : (sealedShown ? "Sealed" : "Hold to Seal"));
      float shake = this.effects.shakeOffset("artisan:seal:button", now);
      OptionsInput.Hit hit = this.widgets
         .button("artisan:seal:button", label, 28.0F + shake, 101.0F, 120.0F, 20.0F)
         .green()
         .disabled(!usable && !charging)
         .labelIcon(this.markIcon)
         .onDisabledClick(() -> this.refuse(check, now))
         .draw();
      // Hold handlers are attached only when the button can act; a disabled button routes presses
      // to refuse instead.
      if (usable || charging) {
         hit.onDown(() -> this.startHold(this.input.now())).onUp(() -> this.cancelHold());
      }

      hit.tooltipLeftOfCursorAbove(this.host.tooltipMaxBottomScreenY())
         .tooltip(() -> !charging && !running ? this.buttonTooltip(gear, check) : List.of());
      float charge = this.chargeProgress(now);
      if (charge > 0.0F) {
         // The fill sits 1 px inside the 120x20 button and grows to 118 px, e.g. charge 0.5 gives
         // round(59) = 59 px.
         this.canvas.fill(29.0F + shake, 102.0F, Math.round(118.0F * charge), 18.0F, 16528700, 0.45F);
      }

      if (!gear.m_41619_() && !sealedShown) {
         this.canvas.textCentered("Sealing is final", centre, 128.0F, 9116186, false);
      }
   }

   /**
    * Adds a full-width, 240-high hit area that turns any click into a skip while the animation
    * plays.
    */
   void drawSkipCatcher(float width) {
      if (this.phase == ArtisanSealTab.Phase.SCAN
         || this.phase == ArtisanSealTab.Phase.LAND
         || this.phase == ArtisanSealTab.Phase.REVEAL
         || this.phase == ArtisanSealTab.Phase.STAMP) {
         this.input.hit(this.canvas, "artisan:seal:skip", 0.0F, 0.0F, width, 240.0F).onClick(() -> this.skip(this.input.now()));
      }
   }

   /**
    * Returns the offset and scale the big slot applies to the item. Charging jitters the item and
    * grows it toward 1.6x, and the stamp impact briefly squashes it.
    */
   CanvasBigSlot.ItemMotion itemMotion(long now) {
      float charge = this.chargeProgress(now);
      float ox = 0.0F;
      float oy = 0.0F;
      float scale = 1.0F;
      if (charge > 0.0F) {
         // The amplitude grows with the square of the charge, so at half charge it is 2 x 0.25 =
         // 0.5 px and at full charge 2 px.
         float amplitude = 2.0F * charge * charge;
         ox = (float)Math.round(
            Mth.m_14031_((float)now / 23.0F) * amplitude + Mth.m_14031_((float)now / 37.0F) * amplitude * 0.5F
         );
         oy = (float)Math.round(Mth.m_14089_((float)now / 29.0F) * amplitude * 0.7F);
         scale = Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(charge), 1.0F, 1.6F);
      }

      // The squash lasts 220 ms after impact, with p running from 0 to 1 over that span.
      if (this.phase == ArtisanSealTab.Phase.STAMP && now >= this.impactAtMs) {
         float p = (float)(now - this.impactAtMs) / 220.0F;
         if (p < 1.0F) {
            scale *= Mth.m_14179_(Mth.m_14031_(p * 3.1415927F), 1.0F, 0.8F);
         }
      }

      return new CanvasBigSlot.ItemMotion(ox, oy, scale);
   }

   void drawSlotGlowInside(float x, float y, long now) {
      float glow = this.glow(now);
      // Nearly invisible glow is skipped entirely to avoid drawing zero-alpha fills.
      if (!(glow < 0.01F)) {
         float flicker = 0.85F + 0.15F * Mth.m_14031_((float)now / 90.0F);
         this.canvas.fill(x + 2.0F, y + 2.0F, 32.0F, 32.0F, 16528700, glow * 0.45F * flicker);
      }
   }

   void drawSlotGlowOutside(float x, float y, long now) {
      float glow = this.glow(now);
      if (!(glow < 0.01F)) {
         int size = 36;

         // Four one-pixel rings around the 36 px slot: ring 1 is 38 px wide at 0.8 x glow alpha,
         // and ring 4 is 44 px wide at 0.2 x glow. The colour mix shifts from 0 to 0.75 across the
         // rings.
         for(int ring = 1; ring <= 4; ++ring) {
            float a = glow * 0.8F * (1.0F - (float)(ring - 1) / 4.0F);
            int rgb = ColorUtil.mixRgb(16528700, 11211046, (float)(ring - 1) / 4.0F);
            this.canvas.fill(x - ring, y - ring, (float)(size + ring * 2), 1.0F, rgb, a);
            this.canvas.fill(x - ring, y + size + ring - 1.0F, (float)(size + ring * 2), 1.0F, rgb, a);
            this.canvas.fill(x - ring, y - ring + 1.0F, 1.0F, (float)(size + ring * 2 - 2), rgb, a);
            this.canvas.fill(x + size + ring - 1.0F, y - ring + 1.0F, 1.0F, (float)(size + ring * 2 - 2), rgb, a);
         }
      }

      // Sparks and the stamp are drawn outside the glow check because they depend on charge and
      // phase, not on glow.
      this.emitSparks(x + 18.0F, y + 18.0F, now);
      this.drawStamp(x, y, now);
   }

   /**
    * Builds per-row highlight overrides for the stat list. It combines fading safe-row pulses, the
    * fading scan trail and the bright current stop, with later puts overriding earlier ones for
    * the same key.
    */
   Map<String, StatList.Spotlight> spotlights(long now) {
      Map<String, StatList.Spotlight> spots = new HashMap<>();

      for(Map.Entry<String, Long> pulse : this.safePulseAt.entrySet()) {
         // Linear fade over 360 ms: a pulse 180 ms old has life 0.5 and alpha 0.175.
         float life = 1.0F - (float)(now - pulse.getValue()) / 360.0F;
         if (life > 0.0F) {
            spots.put(pulse.getKey(), new StatList.Spotlight(49151, 0.35F * life, false));
         }
      }

      if (this.phase == ArtisanSealTab.Phase.SCAN || this.phase == ArtisanSealTab.Phase.LAND) {
         String current = this.currentStop().key();

         for(Map.Entry<String, Long> lit : this.litAt.entrySet()) {
            // Group header keys share the prefix produced for an empty group name, which is how
            // headers get their own colour and stronger alpha here.
            boolean header = lit.getKey().startsWith(StatList.groupSpotlightKey(""));
            // The current stop is skipped because it is put separately below with its own colour
            // and flag.
            if (!lit.getKey().equals(current)) {
               float life = 1.0F - (float)(now - lit.getValue()) / 240.0F;
               if (life > 0.0F) {
                  spots.put(lit.getKey(), new StatList.Spotlight(header ? 12779386 : 16777215, (header ? 0.3F : 0.24F) * life, false));
               }
            }
         }

         float alpha = this.currentStop().header() ? 0.3F : 0.24F;
         if (this.phase == ArtisanSealTab.Phase.LAND) {
            // On landing, the current row flashes from the mixed colour back to the base colour
            // over 520 ms for an add or 320 ms for a replace. Its alpha never drops below the
            // normal highlight.
            long flashMs = this.addOutcome ? 520L : 320L;
            float pop = 1.0F - Mth.m_14036_((float)(now - this.landAtMs) / (float)flashMs, 0.0F, 1.0F);
            float popAlpha = this.addOutcome ? 0.9F : 0.6F;
            spots.put(
               current,
               new StatList.Spotlight(pop > 0.0F ? ColorUtil.mixRgb(12779386, 16777215, pop) : 12779386, Math.max(alpha, popAlpha * pop), true)
            );
         } else {
            spots.put(current, new StatList.Spotlight(12779386, alpha, true));
         }
      }

      return spots;
   }

   /**
    * Rechecks usability at press time, since the button's state was computed during the previous
    * draw.
    */
   private void startHold(long now) {
      if (this.phase == ArtisanSealTab.Phase.IDLE) {
         GearSealing.Check check = this.host.check();
         if (!check.usable()) {
            return;
         }

         this.phase = ArtisanSealTab.Phase.CHARGING;
         this.holdStartMs = now;
         play(ModSounds.BONK_CHARGE, 1.0F, 0.6F);
      }
   }

   private void cancelHold() {
      if (this.phase == ArtisanSealTab.Phase.CHARGING) {
         this.phase = ArtisanSealTab.Phase.IDLE;
      }
   }

   /**
    * The charge is dropped only when the button is neither pressed nor hovered, and a full charge
    * commits on the same update.
    */
   private void updateHold(long now) {
      if (this.phase == ArtisanSealTab.Phase.CHARGING) {
         if (!this.input.isPressed("artisan:seal:button") && !this.input.isHovered("artisan:seal:button")) {
            this.phase = ArtisanSealTab.Phase.IDLE;
         } else if (this.chargeProgress(now) >= 1.0F) {
            this.commit(now);
         }
      }
   }

   /**
    * 1400 ms of holding reaches full charge; e.g. 700 ms gives 0.5.
    */
   private float chargeProgress(long now) {
      if (this.phase != ArtisanSealTab.Phase.CHARGING) {
         return 0.0F;
      } else {
         return Mth.m_14036_((float)(now - this.holdStartMs) / 1400.0F, 0.0F, 1.0F);
      }
   }

   /**
    * Snapshots the shown gear as before and clears the previous run's trails. It sets impactAtMs
    * to Long.MAX_VALUE so slotItem keeps showing that snapshot, then asks Host to send and starts
    * the looping sealing sound.
    */
   private void commit(long now) {
      this.before = this.host.shownGear().m_41777_();
      this.after = ItemStack.f_41583_;
      this.skipRequested = false;
      this.litAt.clear();
      this.safePulseAt.clear();
      this.impactAtMs = Long.MAX_VALUE;
      this.doneAtMs = Long.MAX_VALUE;
      this.phase = ArtisanSealTab.Phase.WAITING;
      this.sentAtMs = now;
      this.host.send();
      this.stopTrack();
      this.track = SimpleSoundInstance.m_119755_(ModSounds.GEAR_SEAL, 1.0F, 1.0F);
      Minecraft.m_91087_().m_91106_().m_120367_(this.track);
   }

   /**
    * Decides between the full scan animation and finishing at once. The scan needs a sealed result
    * with a CORRUPTED-category affix, no pending skip and a GuiMotion time factor above zero.
    */
   private void onResult(ItemStack result, long now) {
      this.after = result;
      VaultGearData beforeData = VaultGearData.read(this.before);
      VaultGearData afterData = VaultGearData.read(this.after);
      VaultGearModifier.AffixType sealedType = sealedType(afterData);
      boolean motionDisabled = GuiMotion.current().getTimeFactor() <= 0.0F;
      if (afterData.isSealed() && sealedType != null && !this.skipRequested && !motionDisabled) {
         // The outcome is an add when the sealed type now holds more modifiers than before.
         this.addOutcome = afterData.getModifiers(sealedType).size() > beforeData.getModifiers(sealedType).size();
         // Row keys come from the pre-seal data, so the scan walks the rows as they looked before
         // sealing.
         Map<VaultGearModifier<?>, String> keys = ArtisanGearRows.keysOf(beforeData);
         List<ArtisanSealTab.Stop> all = new ArrayList<>();
         String targetKey = null;

         for(VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            String headerKey = StatList.groupSpotlightKey(ArtisanGearRows.groupKey(type));
            // Each explicit affix group contributes a header stop; headers are never safe, so they
            // are always scanned.
            all.add(new ArtisanSealTab.Stop(headerKey, true, false));
            if (this.addOutcome && type == sealedType) {
               targetKey = headerKey;
            }

            for(VaultGearModifier<?> modifier : beforeData.getModifiers(type)) {
               String key = keys.get(modifier);
               if (key != null) {
                  // A row is safe when its modifier cannot be modified or is warded on the
                  // pre-seal gear; safe rows stay in order but are left out of the scan.
                  all.add(
                     new ArtisanSealTab.Stop(
                        key, false, !modifier.canBeModified() || GearSealDeals.isWarded(this.before, modifier)
                     )
                  );
                  // For a replacement, the target is the pre-seal modifier of the sealed type that
                  // has no exact twin afterwards.
                  if (!this.addOutcome && type == sealedType && missingFrom(afterData, type, modifier)) {
                     targetKey = key;
                  }
               }
            }
         }

         List<ArtisanSealTab.Stop> scanStops = all.stream().filter(stop -> !stop.safe()).toList();
         int targetIndex = targetKey == null ? -1 : indexOf(scanStops, targetKey);
         // If the target is missing or safe, it cannot be reached by the scan, so the result is
         // shown without animation.
         if (targetIndex < 0) {
            this.finishNow(now);
         } else {
            this.order = all;
            this.stops = scanStops;
            // Three full passes over the stops, then stop on the target; each step lingers longer than the last.
            int total = 3 * scanStops.size() + targetIndex;
            // With 5 scan stops and the target at index 2, total is 17, giving 18 entries with the
            // last at the landing time.
            this.stepTimes = new long[total + 1];

            for(int i = 1; i <= total; ++i) {
               float progress = (float)i / Math.max(1, total);
               float dwell = Mth.m_14179_((float)Math.pow((double)progress, 2.6F), 50.0F, 320.0F);
               this.stepTimes[i] = this.stepTimes[i - 1] + Math.round(dwell);
            }

            this.step = -1;
            this.phase = ArtisanSealTab.Phase.SCAN;
            // sentAtMs is reused as the scan's start time for updateScan.
            this.sentAtMs = now;
         }
      } else {
         this.finishNow(now);
      }
   }

   /**
    * Advances to the latest step whose start time has passed, so a slow frame can skip several
    * steps while the tick sound plays once.
    */
   private void updateScan(long now) {
      long t = now - this.sentAtMs;
      int total = this.stepTimes.length - 1;
      int next = Math.max(0, this.step);

      while(next < total && this.stepTimes[next + 1] <= t) {
         ++next;
      }

      if (next != this.step) {
         // Safe rows between the old and new stop pulse as the highlight jumps past them.
         if (this.step >= 0) {
            this.pulseSafeBetween(this.stopAt(this.step), this.stopAt(next), now);
         }

         this.step = next;
         float progress = (float)next / Math.max(1, total);
         // The tick pitch falls from 1.6 to 0.9 as the scan progresses, matching the slowing
         // steps.
         float pitch = Mth.m_14179_(progress, 1.6F, 0.9F);
         play(ModSounds.TIMER_PANIC_TICK_SFX, pitch, 0.25F);
      }

      this.litAt.put(this.currentStop().key(), now);
      // Landing waits until the last step's start time, so the target is held briefly before LAND.
      if (this.step >= total && t >= this.stepTimes[total]) {
         this.land(now);
      }
   }

   private void land(long now) {
      this.phase = ArtisanSealTab.Phase.LAND;
      this.landAtMs = now;
      // The reveal starts 420 ms after an add lands or 460 ms after a replace.
      this.revealAtMs = now + (this.addOutcome ? 420L : 460L);
      if (this.addOutcome) {
         play(ModSounds.PUZZLE_COMPLETION_MAJOR, 1.0F, 0.7F);
         this.effects
            .burst(
               260.0F,
               60.0F,
               34,
               new int[]{12779386, 16777215, ColorUtil.mixRgb(12779386, 16777045, 0.5F)},
               60.0F,
               450L,
               90.0F,
               false
            );
         // An add triggers the same screen shake key that impact uses.
         this.input.pulse(shakeKey());
      }
   }

   /**
    * Host plays the animated before/after reveal; update polls revealPlaying to know when to
    * stamp.
    */
   private void startReveal(long now) {
      this.phase = ArtisanSealTab.Phase.REVEAL;
      this.host.reveal(this.before, this.after, true, now);
      this.shatterPlayed = false;
      // 440 ms after the reveal begins, the replace outcome plays its shatter sound.
      this.shatterAtMs = now + 300L + 140L;
   }

   /**
    * Skips straight to the end state. The reveal runs without animation when there is a result,
    * and the stamp impact fires immediately only if the result is sealed; otherwise the tab
    * returns to IDLE.
    */
   private void finishNow(long now) {
      this.stopTrack();
      if (!this.after.m_41619_()) {
         this.host.reveal(this.before, this.after, false, now);
      }

      this.phase = ArtisanSealTab.Phase.STAMP;
      this.stampAtMs = now;
      this.impactAtMs = now;
      this.doneAtMs = now + 500L;
      if (!this.after.m_41619_() && GearDataCache.of(this.after).isSealed()) {
         this.impact(now);
      } else {
         this.phase = ArtisanSealTab.Phase.IDLE;
      }
   }

   /**
    * Fixes impact at now so slotItem switches to the live gear this frame, and keeps STAMP for 500
    * ms more. It then plays the lock sound, bursts particles from the slot centre and pops
    * "Sealed" above it.
    */
   private void impact(long now) {
      this.impacted = true;
      this.doneAtMs = now + 500L;
      this.impactAtMs = now;
      this.input.pulse(shakeKey());
      play(ModSounds.RAID_CHAIN_LOCK, 1.0F, 0.8F);
      float cx = this.host.slotX() + 18.0F;
      float cy = this.host.slotY() + 18.0F;
      this.effects
         .burst(
            cx, cy, 26, new int[]{12779386, 16777215, ColorUtil.mixRgb(12779386, 0, 0.3F)}, 55.0F, 450L, 90.0F, false
         );
      this.effects.pop("Sealed", cx, this.host.slotY() - 4.0F, 12779386, 2.2F, 1.0F, 12.0F, 1100L, now);
   }

   /**
    * Returns x and y offsets for the whole screen. A negative progress means no active shake,
    * giving zero offsets; otherwise the amplitude falls linearly from 2 px over the 320 ms pulse.
    */
   float[] screenShake(long now) {
      float p = this.input.pulseProgress(shakeKey(), 320L);
      if (p < 0.0F) {
         return new float[2];
      } else {
         float amplitude = 2.0F * (1.0F - p);
         return new float[]{
            (float)Math.round(Mth.m_14031_(p * 3.1415927F * 14.0F) * amplitude),
            (float)Math.round(Mth.m_14089_(p * 3.1415927F * 11.0F) * amplitude * 0.6F)
         };
      }
   }

   /**
    * Between stampAtMs and impactAtMs, the 240 ms window, the texture is drawn centred on the
    * slot. Its scale is derived from p*p between 3.4 and 1.0 and then doubled, and its opacity
    * argument is p*2.5. The pose push and pop keep the scaling from leaking into later drawing.
    */
   private void drawStamp(float x, float y, long now) {
      if (this.phase == ArtisanSealTab.Phase.STAMP) {
         if (now >= this.stampAtMs) {
            if (now < this.impactAtMs) {
               float p = Mth.m_14036_((float)(now - this.stampAtMs) / 240.0F, 0.0F, 1.0F);
               float scale = Mth.m_14179_(p * p, 3.4F, 1.0F) * 2.0F;
               float cx = x + 18.0F;
               float cy = y + 18.0F;
               this.canvas.pushOpacity(Mth.m_14036_(p * 2.5F, 0.0F, 1.0F));
               this.canvas.pose().m_85836_();
               this.canvas.pose().m_85837_((double)cx, (double)cy, 0.0);
               this.canvas.pose().m_85841_(scale, scale, 1.0F);
               this.canvas.texture(STAMP_TEXTURE, -8.0F, -8.0F, 16.0F, 16.0F);
               this.canvas.pose().m_85849_();
               this.canvas.popOpacity();
            }
         }
      }
   }

   /**
    * The glow target follows the charge while holding, sits at 0.35 while waiting or scanning and
    * is 0 otherwise. The rate of 40 while charging versus 5 otherwise makes the response faster
    * during the hold.
    */
   private float glow(long now) {
      float charge = this.chargeProgress(now);
      float target = charge > 0.0F
         ? charge
         : ((this.phase == ArtisanSealTab.Phase.WAITING || this.phase == ArtisanSealTab.Phase.SCAN || this.phase == ArtisanSealTab.Phase.LAND) ? 0.35F : 0.0F);
      return this.input.spring("artisan:seal:glow", target, charge > 0.0F ? 40.0F : 5.0F);
   }

   /**
    * Spawns sparks on a ring 6 to 16 px from the slot centre. The rate is 80 x charge squared per
    * second: at full charge and 60 fps each frame adds about 1.33, so one spark spawns and the
    * remainder carries over.
    */
   private void emitSparks(float cx, float cy, long now) {
      float charge = this.chargeProgress(now);
      if (charge <= 0.0F) {
         this.sparkCarry = 0.0F;
      } else {
         this.sparkCarry = this.sparkCarry + 80.0F * charge * charge * this.input.deltaSeconds();
         int[] colours = new int[]{16528700, 16777215, 11211046};

         while(this.sparkCarry >= 1.0F) {
            --this.sparkCarry;
            float angle = this.random.nextFloat() * 6.2831855F;
            float orbit = 6.0F + this.random.nextFloat() * 10.0F;
            this.effects
               .burst(
                  cx + Mth.m_14089_(angle) * orbit,
                  cy + Mth.m_14031_(angle) * orbit,
                  1,
                  colours,
                  18.0F + 40.0F * charge,
                  450L,
                  90.0F,
                  false
               );
         }
      }
   }

   /**
    * Finds the stops skipped between two scan positions in the full order and pulses those that
    * are safe.
    */
   private void pulseSafeBetween(ArtisanSealTab.Stop from, ArtisanSealTab.Stop to, long now) {
      int a = this.order.indexOf(from);
      int b = this.order.indexOf(to);
      List<ArtisanSealTab.Stop> passed = new ArrayList<>();
      // When the highlight wraps, e.g. from order index 7 back to 2, the pass covers 8 to the end
      // and then 0 to 1.
      if (b > a) {
         passed.addAll(this.order.subList(a + 1, b));
      } else {
         passed.addAll(this.order.subList(a + 1, this.order.size()));
         passed.addAll(this.order.subList(0, Math.max(0, b)));
      }

      for(ArtisanSealTab.Stop stop : passed) {
         if (stop.safe()) {
            this.safePulseAt.put(stop.key(), now);
         }
      }
   }

   private ArtisanSealTab.Stop currentStop() {
      return this.stopAt(Math.max(0, this.step));
   }

   /**
    * Steps run past the number of stops, so the index wraps; e.g. step 12 with 5 stops lands on
    * stop 2.
    */
   private ArtisanSealTab.Stop stopAt(int index) {
      return this.stops.get(index % this.stops.size());
   }

   /**
    * Feedback for pressing the disabled button: it shakes and pops the check's error text in red
    * above it when one exists.
    */
   private void refuse(GearSealing.Check check, long now) {
      this.effects.shake("artisan:seal:button", now);
      Component reason = check.error();
      if (reason != null) {
         this.effects.pop(reason.getString(), 88.0F, 97.0F, 16733525, 1.0F, 1.0F, 12.0F, 1100L, now);
      }
   }

   /**
    * Lists the name, cost lines with their sufficiency flags when gear is present, and either the
    * error or the hold hint.
    */
   private List<Component> buttonTooltip(ItemStack gear, GearSealing.Check check) {
      List<Component> lines = new ArrayList<>();
      lines.add(new TextComponent("Seal").m_130940_(ChatFormatting.WHITE));
      lines.add(this.markIcon.m_41786_().m_6881_().m_130940_(ChatFormatting.GRAY));
      lines.add(new TextComponent("Seal vault gear").m_130940_(ChatFormatting.GOLD));
      if (check.hasGear() && !gear.m_41619_()) {
         lines.add(new TooltipSeparator());
         lines.add(StationCostLines.line(check.enoughMarks(), check.cost().vorpalFocus(), "Ascendant Marks"));
         lines.add(StationCostLines.line(check.enoughGold(), check.cost().vaultGold(), "Vault Gold"));
         lines.add(StationCostLines.line(check.enoughPainite(), check.cost().painite(), "Painite"));
      }

      if (check.error() != null) {
         lines.add(check.error());
      } else {
         lines.add(new TextComponent("Hold the button to seal").m_130940_(ChatFormatting.AQUA));
      }

      return lines;
   }

   /**
    * Measures all parts first so the coloured pieces are laid out side by side and centred as one
    * line on x 88; e.g. total width 40 starts at 68.
    */
   private void centred(List<ArtisanSealTab.TextPart> parts, float y) {
      float width = 0.0F;

      for(ArtisanSealTab.TextPart part : parts) {
         width += this.canvas.textWidth(part.text());
      }

      float x = (float)Math.round(88.0F - width / 2.0F);

      for(ArtisanSealTab.TextPart part : parts) {
         this.canvas.text(part.text(), x, y, part.rgb(), false);
         x += this.canvas.textWidth(part.text());
      }
   }

   private static ArtisanSealTab.TextPart part(String text, int rgb) {
      return new ArtisanSealTab.TextPart(text, rgb);
   }

   /**
    * Shared by land, impact and screenShake so both events drive the same shake.
    */
   private static String shakeKey() {
      return "artisan:seal:shake";
   }

   /**
    * Clearing the field afterwards makes repeated calls harmless.
    */
   private void stopTrack() {
      if (this.track != null) {
         Minecraft.m_91087_().m_91106_().m_120399_(this.track);
         this.track = null;
      }
   }

   private static void play(SoundEvent sound, float pitch, float volume) {
      Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
   }

   /**
    * Returns the first explicit affix type that holds a CORRUPTED-category modifier, or null if
    * none does; onResult treats that type as the one sealing changed.
    */
   @Nullable
   private static VaultGearModifier.AffixType sealedType(VaultGearData data) {
      for(VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
         for(VaultGearModifier<?> modifier : data.getModifiers(type)) {
            if (modifier.hasCategory(VaultGearModifier.AffixCategory.CORRUPTED)) {
               return type;
            }
         }
      }

      return null;
   }

   /**
    * A modifier counts as still present only if some modifier of the same type matches its
    * identifier, value and rolled tier together.
    */
   private static boolean missingFrom(VaultGearData data, VaultGearModifier.AffixType type, VaultGearModifier<?> modifier) {
      for(VaultGearModifier<?> other : data.getModifiers(type)) {
         if (Objects.equals(other.getModifierIdentifier(), modifier.getModifierIdentifier()) && Objects.equals(other.getValue(), modifier.getValue()) && other.getRolledTier() == modifier.getRolledTier()) {
            return false;
         }
      }

      return true;
   }

   /**
    * Linear search by key, returning -1 when absent, which onResult treats as no reachable target.
    */
   private static int indexOf(List<ArtisanSealTab.Stop> stops, String key) {
      for(int i = 0; i < stops.size(); ++i) {
         if (stops.get(i).key().equals(key)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * The usual progression is IDLE, CHARGING, WAITING, SCAN, LAND, REVEAL, STAMP and back to IDLE.
    * A timeout returns WAITING to IDLE, and finishNow jumps to STAMP or IDLE.
    */
   private static enum Phase {
      IDLE,
      CHARGING,
      WAITING,
      SCAN,
      LAND,
      REVEAL,
      STAMP;
   }

   /**
    * One scan position: a stat-list spotlight key, whether it is a group header and whether the
    * scan must skip it.
    */
   private static record Stop(String key, boolean header, boolean safe) {
   }

   private static record TextPart(String text, int rgb) {
   }

   /**
    * Callbacks into the owning screen for the shown gear, the seal check, sending the request,
    * playing the reveal and the slot and tooltip geometry.
    */
   interface Host {
      ItemStack shownGear();

      GearSealing.Check check();

      void send();

      /**
       * animated is true for the normal reveal path and false when finishing immediately.
       */
      void reveal(ItemStack before, ItemStack after, boolean animated, long now);

      boolean revealPlaying();

      float slotX();

      float slotY();

      float tooltipMaxBottomScreenY();
   }
}
