/*
 * Beam shape parameters as one immutable value, with the two fixed looks that LootBeams.look()
 * chooses between by preset.
 */
package selnenor.vault.client.render.lootbeam;

public record LootBeamLook(float fadeHeight, float raise, float alpha, float groundGlowRadius, boolean groundOnly,
						   boolean ridesFlight) {

	public static final LootBeamLook CLASSIC = new LootBeamLook(2.0f, 0.0f, 0.7f, 0.5f, true, false);
	public static final LootBeamLook MODERN = new LootBeamLook(1.0f, 0.1f, 0.7f, 0.8f, false, true);
}
