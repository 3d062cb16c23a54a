/*
 * Lets an updatable element own an ElementAnimator: the defaults forward start, pause and stop to
 * it, and each update ticks it by getTickSpeed, one unless overridden.
 */
package selnenor.vault.client.gui.animation;

import selnenor.vault.client.gui.framework.element.spi.IUpdateableElement;

public interface IAnimatedElement extends IUpdateableElement {
    ElementAnimator getAnimation();

    default void startAnimation() {
        getAnimation().start();
    }

    default void pauseAnimation() {
        getAnimation().pause();
    }

    default void endAnimation() {
        getAnimation().stop();
    }

    default float getTickSpeed() {
        return 1;
    }

    @Override
    default void onUpdate() {
        getAnimation().tick(getTickSpeed());
    }
}
