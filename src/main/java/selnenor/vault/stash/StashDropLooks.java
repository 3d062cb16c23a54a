/*
 * Builds the fixed set of stash drop looks, eight model looks and two particle looks, all marked
 * as unlocked by reward. Model looks carry a variant, a neutral tint and an opening sound, while
 * particle looks carry only a trail name. The lists are built once, and of hands back the same
 * Look instances on every call.
 */
package selnenor.vault.stash;

import selnenor.vault.config.VaultStashConfig;

import java.util.List;

/**
 * The built-in looks a vault stash drop can have, each unlocked as a reward.
 */
public final class StashDropLooks {
    /** Neutral tint for the model looks. */
    private static final String UNTINTED = "#FFFFFF";
    /** Sounds the model looks play when opened. */
    private static final String STONE_METAL_OPEN_SOUND = "the_vault:vault_stash_open_stone_metal";
    private static final String BASIC_OPEN_SOUND = "the_vault:vault_stash_open_basic";

    /**
     * Several entries share a name and differ only in variant, so the id is what tells them apart.
     */
    private static final List<VaultStashConfig.Look> MODELS = List.of(
            model("piggy_bank_white", "Piggy Bank", "Classic", STONE_METAL_OPEN_SOUND),
            model("piggy_bank_pink", "Piggy Bank", "Pink", STONE_METAL_OPEN_SOUND),
            model("festive_sack", "Festive Sack", "Classic", BASIC_OPEN_SOUND),
            model("crystal_crate_purple", "Crystal Crate", "Purple", STONE_METAL_OPEN_SOUND),
            model("crystal_crate_ivory", "Crystal Crate", "Ivory", STONE_METAL_OPEN_SOUND),
            model("crystal_crate_teal", "Crystal Crate", "Teal", STONE_METAL_OPEN_SOUND),
            model("crystal_crate_pink", "Crystal Crate", "Pink", STONE_METAL_OPEN_SOUND),
            model("crystal_crate_amber", "Crystal Crate", "Amber", STONE_METAL_OPEN_SOUND));

    private static final List<VaultStashConfig.Look> PARTICLES = List.of(
            particles("aurora", "Aurora", "aurora"),
            particles("hearts", "Hearts", "heart"));

    private StashDropLooks() {
    }

    /** The drop looks of {@code kind}. */
    public static List<VaultStashConfig.Look> of(StashLooks.Kind kind) {
        // Every kind other than MODEL gets the particle list.
        return kind == StashLooks.Kind.MODEL ? MODELS : PARTICLES;
    }

    private static VaultStashConfig.Look model(String id, String name, String variant, String openSound) {
        VaultStashConfig.Look look = dropLook(id, name);
        look.variant = variant;
        look.tint = UNTINTED;
        look.sound = openSound;
        return look;
    }

    /**
     * Leaves variant, tint and sound at whatever VaultStashConfig.Look gives them by default.
     */
    private static VaultStashConfig.Look particles(String id, String name, String trail) {
        VaultStashConfig.Look look = dropLook(id, name);
        look.trail = trail;
        return look;
    }

    /**
     * Shared base for both kinds: it sets id and name and attaches a fresh Unlock of type REWARD,
     * so each look has its own Unlock object.
     */
    private static VaultStashConfig.Look dropLook(String id, String name) {
        VaultStashConfig.Look look = new VaultStashConfig.Look();
        look.id = id;
        look.name = name;
        look.unlock = new VaultStashConfig.Unlock();
        look.unlock.type = VaultStashConfig.UnlockType.REWARD;
        return look;
    }
}
