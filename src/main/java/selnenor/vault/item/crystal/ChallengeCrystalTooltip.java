package selnenor.vault.item.crystal;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.config.ChallengeCrystalConfig;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.modifier.GroupedModifier;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.modifiers.CrystalModifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Challenge Crystal presentation — the "Challenge Crystal" title, Level / Objective / Time / sigils,
 * the compressed "Every challenge:" line, and the Reward line. Stateless.
 *
 * <p>Uses {@link CrystalTooltipLines#useModernLook()} to pick between the modern and classic layout.
 */
@OnlyIn(Dist.CLIENT)
public final class ChallengeCrystalTooltip {

    /** Ember gold, used for the Reward line. */
    public static final int EMBER_RGB = 16757575;

    /**
     * Same colour as CrystalTooltipLines.LEVEL_RGB, so both layouts colour the level alike.
     */
    private static final int LEVEL_RGB = 0xB0C0FA;

    /** The generated modifier whose compiled rules comprise the "Every challenge" line. */
    private static final ResourceLocation CHALLENGE_RULES_MODIFIER = VaultMod.id("challenge_rules");

    /** The Every-Challenge modifiers shown by name in the "Every challenge" line. */
    private static final Set<ResourceLocation> EVERY_CHALLENGE_MODIFIERS = Set.of(
            VaultMod.id("no_companion"),
            VaultMod.id("rotten"),
            VaultMod.id("locked")
    );

    private ChallengeCrystalTooltip() {
    }

    /**
     * Appends the Challenge Crystal body to {@code tooltip}.
     */
    public static void addLines(List<Component> tooltip, CrystalData data, TooltipFlag flag, float time,
            int level) {
        // Throws when the crystal has no challenge id, so this is only for challenge crystals.
        String challengeId = data.getProperties().getChallengeId().orElseThrow();
        // An id with no config entry gives null, and the flavour line is skipped.
        ChallengeCrystalConfig.Entry challenge = ModConfigs.CHALLENGE_CRYSTALS.getChallenge(challengeId)
                .orElse(null);
        boolean modern = CrystalTooltipLines.useModernLook();

        MutableComponent subtitle = new TextComponent("Challenge Crystal").m_130940_(ChatFormatting.DARK_GRAY);
        // The modern layout puts the level on the subtitle line; the classic one adds it after the
        // separator below.
        if (modern) {
            data.getProperties().getLevel().ifPresent(crystalLevel -> subtitle
                    .m_7220_(new TextComponent("     Level ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent(String.valueOf(crystalLevel))
                            .m_130948_(Style.f_131099_.m_178520_(LEVEL_RGB)))
            );
        }

        tooltip.add(subtitle);
        if (challenge != null && challenge.getFlavour() != null && !challenge.getFlavour().isEmpty()) {
            tooltip.add(new TextComponent(challenge.getFlavour()).m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(new TooltipSeparator());

        if (!modern) {
            data.getProperties().getLevel().ifPresent(crystalLevel -> tooltip.add(new TextComponent("Level: ")
                    .m_7220_(new TextComponent(String.valueOf(crystalLevel))
                            .m_130948_(Style.f_131099_.m_178520_(LEVEL_RGB)))));
        }

        // tooltip.size() as the index makes each section append at the end, in this order.
        data.getObjective().addText(tooltip, tooltip.size(), flag, time, level);
        data.getTime().addText(tooltip, tooltip.size(), flag, time, level);
        data.addSigilText(tooltip);

        // Split the modifiers: the composite "Every challenge" ones (always-apply names + every rule
        // from the compiled challenge rules) are collapsed into one line; the rest show individually.
        List<VaultModifierStack> ownModifiers = new ArrayList<>();
        List<String> everyChallenge = new ArrayList<>();
        for (VaultModifierStack stack : data.getModifiers().getList()) {
            // The compiled rules modifier is expanded into its child rules, each named at size 1
            // whatever the stack size.
            if (stack.getModifier() instanceof GroupedModifier rules
                    && CHALLENGE_RULES_MODIFIER.equals(stack.getModifierId())) {
                rules.properties().getChildren().forEach(rule -> everyChallenge.add(rule.getDisplayNameFormatted(1)));
            } else if (EVERY_CHALLENGE_MODIFIERS.contains(stack.getModifierId())) {
                // Named every-challenge modifiers keep their stack size in the name.
                everyChallenge.add(stack.getModifier().getDisplayNameFormatted(stack.getSize()));
            } else {
                ownModifiers.add(stack);
            }
        }
        // A crystal that can't be modified is itself an Every-Challenge condition.
        if (data.getProperties().isUnmodifiable()) {
            everyChallenge.add("Unmodifiable");
        }

        // Hazards alone are enough to add the details section and the Shift hint.
        boolean hasDetails = !ownModifiers.isEmpty() || !data.getHazards().isEmpty();
        if (hasDetails) {
            tooltip.add(new TooltipSeparator());
            if (modern) {
                CrystalModifiers.addCompactModifierLines(ownModifiers, tooltip);
            } else {
                CrystalModifiers.addModifierLines(ownModifiers, tooltip);
            }
            data.getHazards().addText(tooltip, tooltip.size(), flag, time, level);
        }

        // The condensed challenge line: always-apply names + every rule, as one compact phrase.
        if (!everyChallenge.isEmpty()) {
            tooltip.add(new TextComponent("Every challenge: " + String.join(", ", everyChallenge))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(new TooltipSeparator());
        tooltip.add(new TextComponent("Reward: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(data.getProperties().getChallengeEmbers() + " Embers")
                        .m_130948_(Style.f_131099_.m_178520_(EMBER_RGB))));
        // The hint only shows while Shift is up and there is something to reveal.
        if (hasDetails && !Screen.m_96638_()) {
            tooltip.add(new TextComponent("Hold Shift for details").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
