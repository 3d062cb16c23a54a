/*
 * Path shapes for a magnet pull; VANISH takes items without any flight.
 */
package selnenor.vault.client.render.magnet;

public enum MagnetFlightStyle {
    ARC,
    FLOOR,
    DROP_AND_PULL,
    VANISH;
}
