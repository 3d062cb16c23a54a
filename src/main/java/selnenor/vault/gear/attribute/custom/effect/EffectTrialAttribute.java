package selnenor.vault.gear.attribute.custom.effect;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.IntRollRangeEntry;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.entity.entity.EffectCloudEntity;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.cloud.GearCloudKind;
import selnenor.vault.gear.cloud.GearClouds;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModParticles;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.NetcodeUtils;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import lombok.Generated;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class EffectTrialAttribute {
   private static final DecimalFormat FORMAT = new DecimalFormat("0.##");
   private static final Map<ServerPlayer, EffectTrialAttribute.TrailMark> LAST_TRAIL_MARKS = new WeakHashMap<>();
   private final ResourceLocation effectId;
   private final int durationTicks;

   protected EffectTrialAttribute(ResourceLocation effectId, int durationTicks) {
      this.effectId = effectId;
      this.durationTicks = durationTicks;
   }

   @SubscribeEvent
   public static void playerTick(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         if (event.player instanceof ServerPlayer serverPlayer) {
            if (!serverPlayer.m_21255_()) {
               if (serverPlayer.m_20096_()) {
                  if (AttributeSnapshotHelper.canHaveSnapshot(serverPlayer)) {
                     AttributeSnapshotHelper attributeSnapshotHelper = AttributeSnapshotHelper.getInstance();
                     AttributeSnapshot snapshot = attributeSnapshotHelper.getSnapshot(serverPlayer);
                     Map<ResourceLocation, Integer> durations = new LinkedHashMap<>();
                     snapshot.getAttributeValueList(ModGearAttributes.EFFECT_TRAIL)
                        .forEach(
                           attribute -> durations.compute(
                              attribute.getEffectId(), (key, durationTicks) -> durationTicks == null ? attribute.getDurationTicks() : Math.max(durationTicks, attribute.getDurationTicks())
                           )
                        );
                     int longestDuration = durations.values().stream().max(Integer::compare).orElse(0);
                     if (longestDuration > 0 && claimTrailMark(serverPlayer, longestDuration)) {
                        BlockPos pos = serverPlayer.m_142538_();
                        Vec3 position = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);

                        for (Map.Entry<ResourceLocation, Integer> entry : durations.entrySet()) {
                           int duration = entry.getValue();
                           MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(entry.getKey());
                           if (duration > 0 && effect != null) {
                              if (effect == ModEffects.CHILLED) {
                                 GearClouds.spawnTrail(serverPlayer, GearCloudKind.CHILLING, position, duration);
                              } else {
                                 spawnPlainTrailCloud(serverPlayer, effect, position, duration);
                              }
                           }
                        }

                     }
                  }
               }
            }
         }
      }
   }

   // Skips spawning while the player stays on the same block and the previous trail is still active.
   private static boolean claimTrailMark(ServerPlayer player, int durationTicks) {
      BlockPos pos = player.m_142538_();
      long gameTime = player.f_19853_.m_46467_();
      EffectTrialAttribute.TrailMark lastMark = LAST_TRAIL_MARKS.get(player);
      if (lastMark != null && lastMark.blockPos().equals(pos) && gameTime - lastMark.gameTime() < durationTicks) {
         return false;
      } else {
         LAST_TRAIL_MARKS.put(player, new EffectTrialAttribute.TrailMark(pos, gameTime));
         return true;
      }
   }

   private static void spawnPlainTrailCloud(ServerPlayer owner, MobEffect effect, Vec3 position, int durationTicks) {
      EffectCloudEntity entity = new EffectCloudEntity(owner.f_19853_, position.f_82479_, position.f_82480_, position.f_82481_);
      entity.addEffect(new MobEffectInstance(effect, durationTicks, 0, true, true, true));
      entity.setRadius(0.75F);
      entity.setRadiusOnUse(-0.5F);
      entity.setDuration(durationTicks);
      entity.setParticleData((ParticleOptions)ModParticles.CLOUD_EFFECT.get());
      entity.setOwner(owner);
      entity.setAffectsOwner(false);
      entity.setAffectsPlayers(false);
      owner.f_19853_.m_7967_(entity);
   }

   public static VaultGearAttributeType<EffectTrialAttribute> type() {
      return VaultGearAttributeType.of(
         (buf, attribute) -> {
            buf.writeIdentifier(attribute.getEffectId());
            buf.writeInt(attribute.getDurationTicks());
         },
         buf -> new EffectTrialAttribute(buf.readIdentifier(), buf.readInt()),
         (buf, attribute) -> {
            NetcodeUtils.writeIdentifier(buf, attribute.getEffectId());
            buf.writeInt(attribute.getDurationTicks());
         },
         buf -> new EffectTrialAttribute(NetcodeUtils.readIdentifier(buf), buf.readInt()),
         VaultGearAttributeType.GSON::toJsonTree,
         tag -> {
            CompoundTag ctag = tag instanceof CompoundTag compound ? compound : new CompoundTag();
            ResourceLocation effectId = ResourceLocation.parse(ctag.m_128461_("effectId"));
            int durationTicks = ctag.m_128451_("durationTicks");
            return new EffectTrialAttribute(effectId, durationTicks);
         },
         attribute -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("effectId", attribute.getEffectId().toString());
            tag.m_128405_("durationTicks", attribute.getDurationTicks());
            return tag;
         }
      );
   }

   public static AttributeComparator comparator() {
      return new AttributeComparator();
   }

   public static Generator generator() {
      return new Generator();
   }

   public static Reader reader() {
      return new Reader();
   }

   @Generated
   public ResourceLocation getEffectId() {
      return this.effectId;
   }

   @Generated
   public int getDurationTicks() {
      return this.durationTicks;
   }

   private record TrailMark(BlockPos blockPos, long gameTime) {
   }

   public static class AttributeComparator extends VaultGearAttributeComparator<EffectTrialAttribute> {
      @Override
      public Optional<EffectTrialAttribute> merge(EffectTrialAttribute a, EffectTrialAttribute b) {
         return Optional.of(new EffectTrialAttribute(b.getEffectId(), Math.max(a.getDurationTicks(), b.getDurationTicks())));
      }

      @Override
      public Optional<EffectTrialAttribute> difference(EffectTrialAttribute a, EffectTrialAttribute b) {
         return Optional.empty();
      }

      @Override
      public Comparator<EffectTrialAttribute> getComparator() {
         return Comparator.comparingInt(EffectTrialAttribute::getDurationTicks);
      }
   }

   public static class Config {
      @Expose
      private final IntRollRangeEntry durationTicks;
      @Expose
      private final ResourceLocation effectId;

      public Config(ResourceLocation effectId, IntRollRangeEntry durationTicks) {
         this.durationTicks = durationTicks;
         this.effectId = effectId;
      }

      @Generated
      public IntRollRangeEntry getDurationTicks() {
         return this.durationTicks;
      }

      @Generated
      public ResourceLocation getEffectId() {
         return this.effectId;
      }
   }

   public static class Generator extends ConfigurableAttributeGenerator<EffectTrialAttribute, EffectTrialAttribute.Config> {
      @Nullable
      @Override
      public Class<EffectTrialAttribute.Config> getConfigurationObjectClass() {
         return EffectTrialAttribute.Config.class;
      }

      @Nullable
      @Override
      public MutableComponent getConfigRangeDisplay(
         VaultGearModifierReader<EffectTrialAttribute> reader, EffectTrialAttribute.Config min, EffectTrialAttribute.Config max
      ) {
         return new TextComponent(min.getDurationTicks().getMin() / 20.0 + "-" + max.getDurationTicks().getMax() / 20.0 + "s");
      }

      @Nullable
      @Override
      public MutableComponent getConfigDisplay(VaultGearModifierReader<EffectTrialAttribute> reader, EffectTrialAttribute.Config object) {
         return this.getConfigRangeDisplay(reader, object, object);
      }

      @Override
      public EffectTrialAttribute generateRandomValue(EffectTrialAttribute.Config object, Random random) {
         JavaRandom rand = JavaRandom.ofScrambled(random.nextLong());
         int duration = object.getDurationTicks().getRandom(rand);
         return new EffectTrialAttribute(object.getEffectId(), duration);
      }

      @Override
      public Optional<EffectTrialAttribute> getMinimumValue(List<EffectTrialAttribute.Config> configurations) {
         return configurations.stream()
            .min(Comparator.comparingInt(cfg -> cfg.getDurationTicks().getMin()))
            .map(cfg -> new EffectTrialAttribute(cfg.getEffectId(), cfg.getDurationTicks().getMin()));
      }

      @Override
      public Optional<EffectTrialAttribute> getMaximumValue(List<EffectTrialAttribute.Config> configurations) {
         return configurations.stream()
            .max(Comparator.comparingInt(cfg -> cfg.getDurationTicks().getMax()))
            .map(cfg -> new EffectTrialAttribute(cfg.getEffectId(), cfg.getDurationTicks().getMax()));
      }
   }

   public static class Reader extends VaultGearModifierReader<EffectTrialAttribute> {
      protected Reader() {
         super("", 14901010);
      }

      @Nullable
      @Override
      public MutableComponent getDisplay(VaultGearAttributeInstance<EffectTrialAttribute> instance, VaultGearModifier.AffixType type) {
         EffectTrialAttribute value = instance.getValue();
         MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(value.getEffectId());
         if (effect == null) {
            return null;
         } else {
            return type.getAffixPrefixComponent(true)
               .m_7220_(new TextComponent("Leaves a trail of "))
               .m_7220_(new TranslatableComponent(effect.m_19481_()).m_130948_(Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"))))
               .m_7220_(new TextComponent(" for "))
               .m_7220_(
                  new TextComponent(EffectTrialAttribute.FORMAT.format(value.getDurationTicks() / 20.0) + "s")
                     .m_130948_(Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight")))
               )
               .m_6270_(this.getColoredTextStyle());
         }
      }

      @Nullable
      @Override
      public MutableComponent getValueDisplay(EffectTrialAttribute value) {
         return new TextComponent(EffectTrialAttribute.FORMAT.format(value.getDurationTicks() / 20.0) + "s");
      }

      @Override
      protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<EffectTrialAttribute> instance, VaultGearModifier.AffixType type) {
         EffectTrialAttribute value = instance.getValue();
         MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(value.getEffectId());
         if (effect != null) {
            out.add(type.getAffixPrefix(true));
            out.add("Leaves a trail of ");
            out.add(effect.m_19482_().getString());
            out.add(" for ");
            out.add(EffectTrialAttribute.FORMAT.format(instance.getValue().getDurationTicks() / 20.0) + "s");
         }
      }
   }
}
