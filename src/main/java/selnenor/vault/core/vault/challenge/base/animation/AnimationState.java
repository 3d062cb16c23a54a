/*
 * Gives each animation state a duration, compared against the ticker.
 */
package selnenor.vault.core.vault.challenge.base.animation;

public interface AnimationState {
    int getTime();
}
