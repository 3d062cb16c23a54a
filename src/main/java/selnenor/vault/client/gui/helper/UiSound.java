/*
 * Static, non-instantiable helper that builds a simple sound instance from the event, pitch and
 * volume and hands it to the running client.
 */
package selnenor.vault.client.gui.helper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

public final class UiSound {

	private UiSound() {

	}

	public static void play(SoundEvent id, float pitch, float volume) {
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(id, pitch, volume));
	}
}
