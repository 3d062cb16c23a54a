/*
 * Tells whether a cloud proc came from the player hitting or being hit.
 */
package selnenor.vault.gear.cloud;

public enum GearCloudTrigger {
    ON_HIT,
    WHEN_HIT
}
