/*
 * Maps each of ten seal items to what the workbench shows for it: an objective name, reward crate,
 * HUD preview kind, board side and description. of() finds a look by comparing the item against
 * each constant's seal in declaration order. The colour is the one lazily computed value: the
 * first rgb() call builds a fresh objective from the supplier, takes its colour and caches it in
 * the constant. rewards() prefers the optional note and otherwise reads the crate block's name
 * anew on each call.
 */
package selnenor.vault.client.gui.screen.block.crystal;

import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.client.gui.helper.ObjectiveHudPreview;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.objective.BingoCrystalObjective;
import selnenor.vault.item.crystal.objective.ChaosCrystalObjective;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.objective.ElixirCrystalObjective;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.objective.RebirthCrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerBingoCrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerCrystalObjective;
import selnenor.vault.item.crystal.objective.VaultRuneBossCrystalObjective;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The face of each objective seal: its objective's name, colour, crate,
 * HUD preview and description.
 *
 * <p>The colour is read once, from the objective itself.
 */
enum ObjectiveSealLook {

    /**
     * A board side of 0 marks objectives with no board; SAGE through EXECUTIONER and VESSEL all
     * use it.
     */
    SAGE(
            ModItems.CRYSTAL_SEAL_SAGE,
            ElixirCrystalObjective::new,
            "Elixir",
            VaultCrateBlock.Type.ELIXIR,
            ObjectiveHudPreview.Kind.ELIXIR,
            0,
            "Fill the Elixir bar from mobs, chests and ore, then find a Lodestone."
    ),
    SCOUT(
            ModItems.CRYSTAL_SEAL_SCOUT,
            MonolithCrystalObjective::new,
            "Light the Braziers",
            VaultCrateBlock.Type.MONOLITH,
            ObjectiveHudPreview.Kind.BRAZIERS,
            0,
            "Light the Braziers by controlling the ring around each one, then leave the vault."
    ),
    HUNTER(
            ModItems.CRYSTAL_SEAL_HUNTER,
            ScavengerCrystalObjective::new,
            "Scavenger Hunt",
            VaultCrateBlock.Type.SCAVENGER,
            ObjectiveHudPreview.Kind.SCAVENGER,
            0,
            "Collect the hunted items, then finish at any Scavenger Altar."
    ),
    CHAOS(
            ModItems.CRYSTAL_SEAL_CHAOS,
            ChaosCrystalObjective::new,
            "Chaos",
            VaultCrateBlock.Type.CHAOS,
            ObjectiveHudPreview.Kind.CHAOS,
            0,
            "Timed tasks in the Chaos theme. Finish them for blessings, fail them for curses."
    ),
    EXECUTIONER(
            ModItems.CRYSTAL_SEAL_EXECUTIONER,
            VaultRuneBossCrystalObjective::new,
            "Rune Boss",
            VaultCrateBlock.Type.RUNE_BOSS,
            ObjectiveHudPreview.Kind.RUNE_BOSS,
            0,
            "Gather Fury runes, feed them to the altar and slay the Rune Boss."
    ),
    /**
     * PROPHET and BIG_PROPHET share the BingoCrystalObjective supplier, crate and preview,
     * differing only in board side and text.
     */
    PROPHET(
            ModItems.CRYSTAL_SEAL_PROPHET,
            BingoCrystalObjective::new,
            "Bingo (4x4)",
            VaultCrateBlock.Type.BINGO,
            ObjectiveHudPreview.Kind.BINGO,
            4,
            "Finish vault tasks on a 4x4 board. A full line completes it."
    ),
    BIG_PROPHET(
            ModItems.CRYSTAL_SEAL_BIG_PROPHET,
            BingoCrystalObjective::new,
            "Bingo (5x5)",
            VaultCrateBlock.Type.BINGO,
            ObjectiveHudPreview.Kind.BINGO,
            5,
            "Finish vault tasks on a 5x5 board. A full line completes it."
    ),
    /**
     * COLLECTOR and BIG_COLLECTOR likewise pair on ScavengerBingoCrystalObjective and the BINGO
     * crate, with the COLLECTOR preview.
     */
    COLLECTOR(
            ModItems.CRYSTAL_SEAL_COLLECTOR,
            ScavengerBingoCrystalObjective::new,
            "Collector (4x4)",
            VaultCrateBlock.Type.BINGO,
            ObjectiveHudPreview.Kind.COLLECTOR,
            4,
            "Collect scavenged items on a 4x4 board. A full line completes it."
    ),
    BIG_COLLECTOR(
            ModItems.CRYSTAL_SEAL_BIG_COLLECTOR,
            ScavengerBingoCrystalObjective::new,
            "Collector (5x5)",
            VaultCrateBlock.Type.BINGO,
            ObjectiveHudPreview.Kind.COLLECTOR,
            5,
            "Collect scavenged items on a 5x5 board. A full line completes it."
    ),
    /**
     * The only constant with a rewards note, so rewards() returns that note instead of the GREED
     * crate's name; its objective is built with true.
     */
    VESSEL(
            ModItems.CRYSTAL_SEAL_VESSEL,
            () -> new RebirthCrystalObjective(true),
            "The Vessel",
            VaultCrateBlock.Type.GREED,
            ObjectiveHudPreview.Kind.VESSEL,
            0,
            "Fight the Vessel again at your selected Greed Tier, friends welcome.",
            "Greed Crate, only with a Vessel Effigy"
    );

    /**
     * Used when the objective's getColor returns an empty Optional.
     */
    private static final int FALLBACK_RGB = 0xFFFFFF;
    /**
     * A read colour is masked to 0..0xFFFFFF and so never equals -1, which means rgb() reads the
     * objective at most once per constant.
     */
    private static final int NOT_READ = -1;

    private final Item seal;
    /** Only read for the seal's colour. */
    private final Supplier<CrystalObjective> objective;
    private final String objectiveName;
    private final VaultCrateBlock.Type crate;
    private final ObjectiveHudPreview.Kind preview;
    private final int boardSize;
    private final String description;
    @Nullable
    private final String rewardsNote;
    /**
     * Mutable cache on the constant itself, shared by every user of this look.
     */
    private int rgb = NOT_READ;

    ObjectiveSealLook(
            Item seal,
            Supplier<CrystalObjective> objective,
            String objectiveName,
            VaultCrateBlock.Type crate,
            ObjectiveHudPreview.Kind preview,
            int boardSize,
            String description
    ) {
        // Leaves rewardsNote null, so rewards() falls back to the crate name.
        this(seal, objective, objectiveName, crate, preview, boardSize, description, null);
    }

    ObjectiveSealLook(
            Item seal,
            Supplier<CrystalObjective> objective,
            String objectiveName,
            VaultCrateBlock.Type crate,
            ObjectiveHudPreview.Kind preview,
            int boardSize,
            String description,
            @Nullable String rewardsNote
    ) {
        this.seal = seal;
        this.rewardsNote = rewardsNote;
        this.objective = objective;
        this.objectiveName = objectiveName;
        this.crate = crate;
        this.preview = preview;
        this.boardSize = boardSize;
        this.description = description;
    }

    /** The look for a seal item, or empty when it is not one of the ten. */
    static Optional<ObjectiveSealLook> of(Item seal) {
        // Compares Item references with == and returns the first match.
        for (ObjectiveSealLook look : values()) {
            if (look.seal == seal) return Optional.of(look);
        }
        return Optional.empty();
    }

    /** The objective's own colour without alpha, read once and cached. */
    int rgb() {
        if (rgb == NOT_READ) {
            // Masking drops any alpha, so for example 0xFF112233 becomes 0x112233; an empty colour
            // gives FALLBACK_RGB.
            rgb = objective.get().getColor(0F).orElse(FALLBACK_RGB) & 0xFFFFFF;
        }
        return rgb;
    }

    String objectiveName() {
        return objectiveName;
    }

    /** The readable name of the crate block. */
    private String crateName() {
        // Builds a new ItemStack of the crate block on each call and converts its m_41786_() name
        // with getString; nothing is cached.
        return new ItemStack(VaultCrateBlock.getCrateBlock(crate)).m_41786_().getString();
    }

    /** The rewards note, or the crate's name when there is none. */
    String rewards() {
        return rewardsNote != null ? rewardsNote : crateName();
    }

    ObjectiveHudPreview.Kind preview() {
        return preview;
    }

    /** The board's side, or 0 for the objectives without one. */
    int boardSize() {
        return boardSize;
    }

    String description() {
        return description;
    }
}
