package selnenor.vault.gear.identify;

import selnenor.vault.gear.VaultGearRarity;

import net.minecraft.network.FriendlyByteBuf;

/**
 * What the client needs to show one identified stack: its slot, rarity, legendary state and
 * name color.
 */
public record IdentifyReveal(int slotIndex, VaultGearRarity rarity, boolean legendary, int rgb) {

    public void encode(FriendlyByteBuf buf) {
        // Field order here must match decode: var-int slot, rarity enum, boolean, int color.
        buf.m_130130_(slotIndex);
        buf.m_130068_(rarity);
        buf.writeBoolean(legendary);
        buf.writeInt(rgb);
    }

    public static IdentifyReveal decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, matching the write order in encode.
        return new IdentifyReveal(buf.m_130242_(), buf.m_130066_(VaultGearRarity.class), buf.readBoolean(), buf.readInt());
    }
}
