/*
 * Holds two magnet toggles and sends them through a byte buffer as two booleans, which read must
 * take back in the same order that write puts them.
 */
package selnenor.vault.item;

import net.minecraft.network.FriendlyByteBuf;

public record MagnetPreferences(boolean pullsOwnThrows, boolean vanishesLoot) {
	public static final MagnetPreferences DEFAULT = new MagnetPreferences(false, false);

	public void write(FriendlyByteBuf buffer) {
		buffer.writeBoolean(this.pullsOwnThrows);
		buffer.writeBoolean(this.vanishesLoot);
	}

	public static MagnetPreferences read(FriendlyByteBuf buffer) {
		return new MagnetPreferences(buffer.readBoolean(), buffer.readBoolean());
	}
}
