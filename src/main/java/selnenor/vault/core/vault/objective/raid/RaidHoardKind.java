/*
 * Enumerates every raid reward kind with an id, a display name and a colour value. Kinds declared
 * with a placeholder type, palette id, flight block and tile icon are placed rewards, for which
 * isTile is true; the rest are item rewards, for which the require accessors and tileIcon throw.
 * fromId and ofPlaceholder map stored ids and placeholder types back to kinds.
 */
package selnenor.vault.core.vault.objective.raid;

import selnenor.vault.VaultMod;
import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.init.ModBlocks;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public enum RaidHoardKind {
   WOODEN_CHEST("wooden_chest", "Wooden Chests", 14068334, PlaceholderBlock.Type.WOODEN_CHEST, "generic/wooden_chest_placeholder", () -> ModBlocks.WOODEN_CHEST, () -> ModBlocks.WOODEN_CHEST_ITEM),
   GILDED_CHEST("gilded_chest", "Gilded Chests", 16766544, PlaceholderBlock.Type.GILDED_CHEST, "generic/gilded_chest_placeholder", () -> ModBlocks.GILDED_CHEST, () -> ModBlocks.GILDED_CHEST_ITEM),
   LIVING_CHEST("living_chest", "Living Chests", 7923290, PlaceholderBlock.Type.LIVING_CHEST, "generic/living_chest_placeholder", () -> ModBlocks.LIVING_CHEST, () -> ModBlocks.LIVING_CHEST_ITEM),
   ORNATE_CHEST("ornate_chest", "Ornate Chests", 15421610, PlaceholderBlock.Type.ORNATE_CHEST, "generic/ornate_chest_placeholder", () -> ModBlocks.ORNATE_CHEST, () -> ModBlocks.ORNATE_CHEST_ITEM),
   COIN_PILE("coin_pile", "Coin Piles", 16765774, PlaceholderBlock.Type.COIN_STACKS, "generic/coin_stack_placeholder", () -> ModBlocks.COIN_PILE, () -> ModBlocks.VAULT_BRONZE),
   JEWEL_POUCH("jewel_pouch", "Jewel Pouches", 11257913),
   LEGENDARY_GEAR("legendary_gear", "Legendary Gear", 16757760),
   RAID_UNIQUE("raid_unique", "Raid Uniques", 15563556),
   RAID_ROCK("raid_rock", "Raid Vault Rocks", 16726045),
   BOOSTER_PACK("booster_pack", "Booster Packs", 10473727),
   FOCUS("focus", "Foci", 16762368),
   CATALYST_CRATE("catalyst_crate", "Catalyst Crates", 11695848),
   ETCHING("etching", "Etchings", 13208575),
   GREED_CRATE("greed_crate", "Greed Crates", 15911244);

   /**
    * Built once all constants exist; Collectors.toMap throws IllegalStateException if two kinds
    * share an id, so ids must stay unique.
    */
   private static final Map<String, RaidHoardKind> BY_ID = Arrays.stream(values()).collect(Collectors.toMap(RaidHoardKind::getId, Function.identity()));
   private final String id;
   private final String displayName;
   private final int rgb;
   @Nullable
   private final PlaceholderBlock.Type placeholder;
   @Nullable
   private final ResourceLocation paletteId;
   /**
    * Block and icon lookups are wrapped in suppliers, so the ModBlocks fields are read only when
    * requireFlightBlock or tileIcon is called, not when the enum is initialised.
    */
   @Nullable
   private final Supplier<Block> flightBlock;
   @Nullable
   private final Supplier<ItemLike> tileIcon;

   private RaidHoardKind(String id, String displayName, int rgb) {
      this(id, displayName, rgb, null, null, null, null);
   }

   private RaidHoardKind(
      String id, String displayName, int rgb, @Nullable PlaceholderBlock.Type placeholder, @Nullable String paletteId, @Nullable Supplier<Block> flightBlock, @Nullable Supplier<ItemLike> tileIcon
   ) {
      this.id = id;
      this.displayName = displayName;
      this.rgb = rgb;
      this.placeholder = placeholder;
      // The palette path is turned into a ResourceLocation once, through VaultMod.id; a null path
      // stays null.
      this.paletteId = paletteId == null ? null : VaultMod.id(paletteId);
      this.flightBlock = flightBlock;
      this.tileIcon = tileIcon;
   }

   public String getId() {
      return this.id;
   }

   public String getDisplayName() {
      return this.displayName;
   }

   public int getRgb() {
      return this.rgb;
   }

   public boolean isTile() {
      // Being placed depends only on the placeholder; the other placed-reward fields are supplied
      // together with it through the full constructor.
      return this.placeholder != null;
   }

   /**
    * Callers must check isTile first; an item kind throws IllegalStateException here and in the
    * other require accessors.
    */
   public PlaceholderBlock.Type requirePlaceholder() {
      if (this.placeholder == null) {
         throw new IllegalStateException(this.id + " is not a placed reward");
      } else {
         return this.placeholder;
      }
   }

   public ResourceLocation requirePaletteId() {
      if (this.paletteId == null) {
         throw new IllegalStateException(this.id + " is not a placed reward");
      } else {
         return this.paletteId;
      }
   }

   public Block requireFlightBlock() {
      if (this.flightBlock == null) {
         throw new IllegalStateException(this.id + " is not a placed reward");
      } else {
         return this.flightBlock.get();
      }
   }

   public ItemStack tileIcon() {
      if (this.tileIcon == null) {
         throw new IllegalStateException(this.id + " is not a placed reward");
      } else {
         // A fresh stack of one is built on every call, so callers may change it freely.
         return new ItemStack(this.tileIcon.get());
      }
   }

   @Nullable
   public static RaidHoardKind fromId(String id) {
      // Returns null for an unknown id, which RaidHoard.read treats as a skip.
      return BY_ID.get(id);
   }

   public static Optional<RaidHoardKind> ofPlaceholder(@Nullable PlaceholderBlock.Type placeholder) {
      // A linear scan in declaration order; a null type, or one that no kind uses, gives an empty
      // Optional.
      return placeholder == null ? Optional.empty() : Arrays.stream(values()).filter(kind -> kind.placeholder == placeholder).findFirst();
   }
}
