package selnenor.vault.client.particles;

/**
 * How an effect is drawn, chosen per effect family in the client options: the original look, or
 * the reworked one.
 */
public enum EffectStyle {
    CLASSIC,
    MODERN
}
