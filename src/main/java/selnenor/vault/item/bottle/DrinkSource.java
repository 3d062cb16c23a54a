package selnenor.vault.item.bottle;

/** What initiated a draught, for feedback messaging. */
public enum DrinkSource {
    /** The keybind. */
    KEY,
    /** The auto-drink tick, at its health threshold. */
    AUTO,
    /** Drunk from hand by right-clicking while holding the bottle. */
    HAND
}
