/*
 * Assembles the BlockHoverText lines shown over a challenge pillar from its card phase, its
 * outcome and any typed card text. lines puts a title and a rule tinted like it first, then
 * status, cue, description, typed details and hint lines as the phase allows; has tells callers
 * whether a card exists at all. Text comes from translation keys looked up narrowest first through
 * textKey and roomKey, so a room can override the shared wording one part at a time.
 */
package selnenor.vault.block.render;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Builds the hover card lines for challenge pillars.
 *
 * <p>Translation keys resolve narrowest-first ({@code challenge_pillar.<namespace>.<path>.<part>},
 * then the shared {@code challenge_pillar.<part>}). The title takes the room's core colour (grey
 * once done), status lines the phase's colour, the description is white and hints are grey.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ChallengePillarCard {

    /** Grey ({@code #8C8C8C}) for spent and neutral lines. */
    private static final int SPENT_RGB = 0x8C8C8C;

    /** Completed status colour, {@code #55FF55}. */
    private static final int COMPLETED_RGB = 0x55FF55;

    /** Failed status colour, {@code #FF5555}. */
    private static final int FAILED_RGB = 0xFF5555;

    /** Height of the pillar model's top above its block position, in blocks. */
    public static final double MODEL_TOP_BLOCKS = 1.58125;

    /**
     * Every key starts with this prefix; shared keys add the part directly, and room keys put the
     * block's namespace and path in between.
     */
    private static final String KEY_PREFIX = "challenge_pillar.";

    private ChallengePillarCard() {
    }

    /** Whether the pillar has a card: typed card text or a translated room title. */
    public static boolean has(ChallengeControllerBlockEntity<?> pillar) {
        // Only the room-specific title key counts here; a shared challenge_pillar.title alone does
        // not give a card.
        return pillar.hasCardText() || I18n.m_118936_(roomKey(pillar, "title"));
    }

    /** The card's lines for the pillar's current phase. Typed card text replaces the translated title and description. */
    public static List<BlockHoverText.Line> lines(ChallengeControllerBlockEntity<?> pillar) {
        ChallengeControllerBlockEntity.CardPhase phase =
                ChallengeControllerBlockEntity.CardPhase.of(pillar.getState());
        int coreRgb = pillar.getRenderer().getCoreColor();
        // A done pillar's title and rule turn grey.
        int titleRgb = phase == ChallengeControllerBlockEntity.CardPhase.DONE ? SPENT_RGB : coreRgb;
        // The lower-cased phase name picks the hint key, so a READY phase looks up hint.ready.
        String stateName = phase.name().toLowerCase(Locale.ROOT);
        Optional<ChallengeControllerBlockEntity.CardText> custom = pillar.getCardText();
        List<BlockHoverText.Line> lines = new ArrayList<>();

        // A typed title is recoloured to titleRgb, whatever colour it carried.
        lines.add(BlockHoverText.Line.title(custom
                .map(text -> recoloured(text.title(), titleRgb))
                .orElseGet(() -> coloured(roomKey(pillar, "title"), titleRgb))));
        // A divider under the title, tinted like it.
        lines.add(BlockHoverText.Line.rule(titleRgb));
        // Status line for every phase but READY, if a translation exists.
        String status = phase == ChallengeControllerBlockEntity.CardPhase.READY
                ? null : textKey(pillar, "status." + statusName(pillar, phase));
        // When neither the room key nor the shared status key exists, the line is left out rather
        // than shown as a raw key.
        if (status != null) {
            lines.add(BlockHoverText.Line.line(
                    coloured(status, statusColor(pillar, phase, coreRgb))));
        }
        // Cue for the current game time, if any.
        if (pillar.m_58904_() != null) {
            pillar.cueAt(pillar.m_58904_().m_46467_()).ifPresent(cue -> lines.add(BlockHoverText.Line.line(cue)));
        }
        // The description shows only while READY, in white.
        if (phase == ChallengeControllerBlockEntity.CardPhase.READY) {
            lines.add(BlockHoverText.Line.line(custom
                    .map(text -> recoloured(text.description(), 0xFFFFFF))
                    .orElseGet(() -> coloured(roomKey(pillar, "description"), 0xFFFFFF))));
        }
        // Typed details show until the challenge is done.
        if (phase != ChallengeControllerBlockEntity.CardPhase.DONE) {
            // Typed details are added as they are and keep their own styling, unlike the title and
            // description.
            custom.ifPresent(text -> text.details().forEach(detail ->
                    lines.add(BlockHoverText.Line.line(detail))));
        }
        String hint = textKey(pillar, "hint." + stateName);
        if (hint != null) {
            lines.add(BlockHoverText.Line.hint(coloured(hint, 0xAAAAAA)));
        }
        return lines;
    }

    private static String statusName(ChallengeControllerBlockEntity<?> pillar,
                                     ChallengeControllerBlockEntity.CardPhase phase) {
        // Example: RUNNING always gives status.active; any other phase with outcome FAILED gives
        // status.failed.
        if (phase == ChallengeControllerBlockEntity.CardPhase.RUNNING) {
            return "active";
        }
        return switch (pillar.getOutcome()) {
            case COMPLETED -> "completed";
            case FAILED -> "failed";
            case NONE -> "finished";
        };
    }

    private static int statusColor(ChallengeControllerBlockEntity<?> pillar,
                                   ChallengeControllerBlockEntity.CardPhase phase,
                                   int coreRgb) {
        // While running, the status shares the core colour with the title; otherwise the outcome
        // decides.
        if (phase == ChallengeControllerBlockEntity.CardPhase.RUNNING) {
            return coreRgb;
        }
        return switch (pillar.getOutcome()) {
            case COMPLETED -> COMPLETED_RGB;
            case FAILED -> FAILED_RGB;
            case NONE -> SPENT_RGB;
        };
    }

    /** The narrowest translation key that exists, or null if none does. */
    @Nullable
    private static String textKey(ChallengeControllerBlockEntity<?> pillar, String part) {
        // Example: for block id namespace:path and part title, the room key is
        // challenge_pillar.namespace.path.title, and the fallback is challenge_pillar.title.
        String room = roomKey(pillar, part);
        if (I18n.m_118936_(room)) {
            return room;
        }
        String shared = KEY_PREFIX + part;
        return I18n.m_118936_(shared) ? shared : null;
    }

    /** A translated component in a single colour. */
    private static Component coloured(String key, int rgb) {
        TranslatableComponent component = new TranslatableComponent(key);
        component.m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)));
        return component;
    }

    /** A copy of the component in a single colour. */
    private static Component recoloured(Component component, int rgb) {
        return component.m_6881_().m_130938_(style -> style.m_131148_(TextColor.m_131266_(rgb)));
    }

    /** The room's translation key for {@code part}, built from the pillar's block id. */
    private static String roomKey(ChallengeControllerBlockEntity<?> pillar, String part) {
        ResourceLocation blockId = pillar.m_58900_().m_60734_().getRegistryName();
        // A block without a registry id cannot form a key, so this throws rather than return a
        // partial one; both has and lines reach it.
        if (blockId == null) {
            throw new IllegalStateException("challenge pillar at "
                    + pillar.m_58899_() + " has an unregistered block");
        }
        return KEY_PREFIX + blockId.m_135827_() + '.' + blockId.m_135815_() + '.' + part;
    }
}
