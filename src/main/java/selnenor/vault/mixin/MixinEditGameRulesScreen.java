package selnenor.vault.mixin;

import java.util.List;

import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.worldselection.EditGameRulesScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to add custom behavior to EditGameRulesScreen components.
 *
 * Makes keepInventory completely disabled (can't be toggled ON or OFF).
 */
@Mixin(EditGameRulesScreen.BooleanRuleEntry.class)
public class MixinEditGameRulesScreen {

    @Shadow private CycleButton<Boolean> f_101098_;

    /**
     * This runs at TAIL because f_101098_ is only assigned by the constructor body.
     */
    @Inject(
        method = "<init>(Lnet/minecraft/client/gui/screens/worldselection/EditGameRulesScreen;Lnet/minecraft/network/chat/Component;Ljava/util/List;Ljava/lang/String;Lnet/minecraft/world/level/GameRules$BooleanValue;)V",
        at = @At("TAIL")
    )
    private void onConstruct(EditGameRulesScreen screen, Component pLabel, List pTooltip,
                              String name, GameRules.BooleanValue value, CallbackInfo ci) {
        // The match is by translation key, so a label that is not a TranslatableComponent is never
        // disabled.
        if (pLabel instanceof TranslatableComponent tc) {
            String key = tc.m_131328_();

            // keepInventory: can't be toggled ON or OFF - the button is made inactive
            if ("gamerule.keepInventory".equals(key)) {
                // Only the button is deactivated; the rule keeps whatever value it already held.
                this.f_101098_.f_93623_ = false; // Make button inactive (can't be clicked at all)
            }
        }
    }
}
