package selnenor.vault.client.gui.screen.options.page;

/**
 * A page whose values can be reset to their defaults all at once.
 */
public interface ResettablePage extends OptionsPage
{
    /**
     * Whether anything on this page deviates from its default.
     */
    boolean hasChanges();
    
    /**
     * Restores the defaults and returns the action that undoes the reset.
     */
    Runnable resetAll();
}
