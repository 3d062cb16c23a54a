package selnenor.vault.gear.scrap;

import selnenor.vault.gear.VaultGearRarity;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Rules for the automatic scrap filter, decided per rarity: one bitmask for normal pieces and one
 * for legendary pieces, each bit standing for a rarity in {@link #RARITIES}.
 */
public record ScrapFilterRules(int normalMask, int legendaryMask) {
   /** Low-to-high order; a rarity's index here is its bit in the masks. */
   public static final List<VaultGearRarity> RARITIES = List.of(
      VaultGearRarity.SCRAPPY,
      VaultGearRarity.COMMON,
      VaultGearRarity.RARE,
      VaultGearRarity.EPIC,
      VaultGearRarity.OMEGA,
      VaultGearRarity.CHAOTIC
   );
   /**
    * Both masks are zero, so isOn is false and nothing is scrapped.
    */
   public static final ScrapFilterRules NOTHING = new ScrapFilterRules( 0, 0 );

   /**
    * One bit per rarity: with six rarities this is 0b111111, which is 63.
    */
   private static final int ALL_RARITY_BITS = ( 1 << RARITIES.size() ) - 1;

   private static final String NORMAL_KEY = "Normal";
   private static final String LEGENDARY_KEY = "Legendary";

   public ScrapFilterRules {
      // Bits above the known rarities are dropped, so a decoded byte of 255 becomes 63.
      normalMask &= ALL_RARITY_BITS;
      legendaryMask &= ALL_RARITY_BITS;
   }

   public boolean isOn() {
      return this.normalMask != 0 || this.legendaryMask != 0;
   }

   /** Whether a piece of this rarity and legendary flag is scrapped. */
   public boolean scraps( VaultGearRarity rarity, boolean legendary ) {
      return ( this.maskOf( legendary ) & bitOf( rarity ) ) != 0;
   }

   /**
    * Whether this rarity's normal and legendary cases lead to different outcomes, i.e. whether
    * the legendary flag can change the answer at all.
    */
   public boolean splitsLegendary( VaultGearRarity rarity ) {
      // Example: RARE set in normalMask but not in legendaryMask gives true, so the legendary flag
      // must be rolled.
      return this.scraps( rarity, false ) != this.scraps( rarity, true );
   }

   public ScrapFilterRules with( VaultGearRarity rarity, boolean legendary, boolean scrap ) {
      // An unknown rarity has bit 0, so the masks come back unchanged. Example: normalMask
      // 0b000101 with EPIC scrapped becomes 0b001101.
      int bit = bitOf( rarity );
      int mask = scrap ? this.maskOf( legendary ) | bit : this.maskOf( legendary ) & ~bit;
      return legendary ? new ScrapFilterRules( this.normalMask, mask ) : new ScrapFilterRules( mask, this.legendaryMask );
   }

   /** Whether both the normal and the legendary piece of a rarity are scrapped. */
   public boolean scrapsWholeRow( VaultGearRarity rarity ) {
      return this.scraps( rarity, false ) && this.scraps( rarity, true );
   }

   /** Sets both the normal and the legendary case of a rarity at once. */
   public ScrapFilterRules withRow( VaultGearRarity rarity, boolean scrap ) {
      return this.with( rarity, false, scrap ).with( rarity, true, scrap );
   }

   /** Whether every rarity is scrapped for the given legendary flag. */
   public boolean scrapsWholeColumn( boolean legendary ) {
      return this.maskOf( legendary ) == ALL_RARITY_BITS;
   }

   public ScrapFilterRules withColumn( boolean legendary, boolean scrap ) {
      int mask = scrap ? ALL_RARITY_BITS : 0;
      return legendary ? new ScrapFilterRules( this.normalMask, mask ) : new ScrapFilterRules( mask, this.legendaryMask );
   }

   private int maskOf( boolean legendary ) {
      return legendary ? this.legendaryMask : this.normalMask;
   }

   private static int bitOf( VaultGearRarity rarity ) {
      int index = RARITIES.indexOf( rarity );
      return index < 0 ? 0 : 1 << index;
   }

   public void encode( FriendlyByteBuf buffer ) {
      // Each mask fits in a byte after the constructor's clamp. The bits are positional, so both
      // sides need the same RARITIES order.
      buffer.writeByte( this.normalMask );
      buffer.writeByte( this.legendaryMask );
   }

   public static ScrapFilterRules decode( FriendlyByteBuf buffer ) {
      return new ScrapFilterRules( buffer.readUnsignedByte(), buffer.readUnsignedByte() );
   }

   public CompoundTag toNbt() {
      CompoundTag nbt = new CompoundTag();
      // Stored by name, so saved rules survive a reordering of RARITIES.
      nbt.m_128365_( NORMAL_KEY, rarityNames( this.normalMask ) );
      nbt.m_128365_( LEGENDARY_KEY, rarityNames( this.legendaryMask ) );
      return nbt;
   }

   public static ScrapFilterRules fromNbt( CompoundTag nbt ) {
      // A missing list decodes to no rarities.
      return new ScrapFilterRules( maskFromNames( nbt.m_128437_( NORMAL_KEY, 8 ) ), maskFromNames( nbt.m_128437_( LEGENDARY_KEY, 8 ) ) );
   }

   private static ListTag rarityNames( int mask ) {
      ListTag names = new ListTag();
      for ( VaultGearRarity rarity : RARITIES ) {
         if ( ( mask & bitOf( rarity ) ) != 0 ) {
            names.add( StringTag.m_129297_( rarity.name() ) );
         }
      }
      return names;
   }

   private static int maskFromNames( ListTag names ) {
      int mask = 0;
      for ( int i = 0; i < names.size(); ++i ) {
         // Unknown names are skipped, and a repeated name sets the same bit again with no further
         // effect.
         String name = names.m_128778_( i );
         for ( VaultGearRarity rarity : RARITIES ) {
            if ( rarity.name().equals( name ) ) {
               mask |= bitOf( rarity );
            }
         }
      }
      return mask;
   }
}
