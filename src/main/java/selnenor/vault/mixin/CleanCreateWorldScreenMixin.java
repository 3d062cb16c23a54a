/*
 * Mixin that trims the world creation screen. It blanks the commands and survival help texts and
 * moves several buttons to new rows. It also adds a world type button, which opens a screen built
 * by WorldTypeHandler and is shown only while the generation settings are hidden.
 */
package selnenor.vault.mixin;

import selnenor.vault.world.WorldTypeHandler;

import java.lang.reflect.Field;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldGenSettingsComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreateWorldScreen.class)
public abstract class CleanCreateWorldScreenMixin extends Screen {

	@Shadow private EditBox f_100856_;

	@Shadow private Button f_100834_;

	@Shadow private Button f_100837_;

	@Shadow private Button f_100838_;

	@Shadow private CycleButton<?> f_100835_;
	@Shadow private CycleButton<?> f_100836_;
	@Shadow private CycleButton<Boolean> f_100840_;

	@Shadow private Button f_100839_;
	@Shadow public final WorldGenSettingsComponent f_100847_;
	@Shadow private Component f_100841_;
	@Shadow private Component f_100842_;
	/**
	 * Set in the init hook and null before then, which is why both visibility methods check it.
	 */
	private Button worldTypeButton;

	protected CleanCreateWorldScreenMixin(Component title, WorldGenSettingsComponent worldGenSettingsComponent) {
		super(title);
		this.f_100847_ = worldGenSettingsComponent;
	}

	/**
	 * Changes the text argument of each drawString call in render. The commands info line and both
	 * survival game mode lines become an empty translatable component; every other text passes
	 * through unchanged.
	 */
	@ModifyArg(
			method = "render",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/client/gui/screens/worldselection/CreateWorldScreen;drawString(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;III)V"
			),
			index = 2
	)
	private Component hideCommandsText(Component component) {
		if (component instanceof TranslatableComponent) {
			TranslatableComponent tc = (TranslatableComponent) component;
			if (tc.m_131328_().equals("selectWorld.allowCommands.info") ||
					tc.m_131328_().equals("selectWorld.gameMode.survival.line1") ||
					tc.m_131328_().equals("selectWorld.gameMode.survival.line2")) {
				return new TranslatableComponent("");
			}
		}
		return component;
	}


	/**
	 * Overwrites this private method so that it only sets both text fields to the shared empty
	 * text component.
	 */
	@Overwrite
	private void m_100970_() {
		this.f_100841_ = TextComponent.f_131282_;
		this.f_100842_ = TextComponent.f_131282_;
	}

	/**
	 * Runs after each game mode help update and clears both help fields and the static commands
	 * info by reflection. If any lookup throws, nothing is written. If a write throws, the later
	 * fields keep their values, because the exception is swallowed.
	 */
	@Inject(
			method = "updateGameModeHelp",
			at = @At("RETURN")
	)
	private void clearGameModeHelpText(CallbackInfo ci) {
		try {
			Field field1 = CreateWorldScreen.class.getDeclaredField("gameModeHelp1");
			Field field2 = CreateWorldScreen.class.getDeclaredField("gameModeHelp2");
			Field COMMANDS_INFO = CreateWorldScreen.class.getDeclaredField("COMMANDS_INFO");

			COMMANDS_INFO.setAccessible(true);
			field1.setAccessible(true);
			field2.setAccessible(true);

			field1.set(this, new TranslatableComponent(""));
			field2.set(this, new TranslatableComponent(""));
			COMMANDS_INFO.set(null, new TranslatableComponent(""));
		} catch (Exception ignored) {}
	}

	@Inject(
			method = "init",
			at = @At("RETURN")
	)
	private void rearrangeButtons(CallbackInfo ci) {
		// Sets up two 150-wide columns centred on the screen. For a screen 400 wide, leftX is 45
		// and rightX is 205, which leaves a 10-pixel gap between them.
		int leftX = this.f_96543_ / 2 - 155;
		int rightX = this.f_96543_ / 2 + 5;

		this.f_100840_.f_93621_ = 125;
		this.f_100839_.f_93621_ = 125;
		this.f_100838_.f_93620_ = rightX;
		this.f_100838_.f_93621_ = 150;
		CreateWorldScreen createWorldScreen = ((CreateWorldScreen)(Object)this);
		// The new 150 by 20 button sits at leftX on row 175. Clicking it opens the screen
		// WorldTypeHandler builds from this screen and its settings component.
		this.worldTypeButton = this.m_142416_(new Button(leftX, 175, 150, 20, new TranslatableComponent("selectWorld.mapType"),
				(button) -> {
					this.f_96541_.m_91152_(WorldTypeHandler.createWorldTypeScreen(createWorldScreen, this.f_100847_));
				}));
		this.f_100837_.f_93621_ = 175;

		// Sets the first visibility, then clears the help texts. Passing null works because the
		// hook never reads its callback argument.
		updateButtonVisibility();
		clearGameModeHelpText(null);
	}

	private void updateButtonVisibility() {
		if (this.worldTypeButton != null) {
			// Whether the settings are showing is inferred from the f_100837_ button's label. A
			// translation key of gui.done means they are visible, so the world type button is
			// hidden.
			boolean isWorldGenSettingsVisible = this.f_100837_.m_6035_() instanceof TranslatableComponent &&
					((TranslatableComponent)this.f_100837_.m_6035_()).m_131328_().equals("gui.done");
			this.worldTypeButton.f_93624_ = !isWorldGenSettingsVisible;
		}
	}

	@Inject(
			method = "setWorldGenSettingsVisible",
			at = @At(value = "RETURN")
	)
	private void onWorldGenSettingsVisibilityChange(boolean visible, CallbackInfo ci) {
		if (this.worldTypeButton != null) {
			this.worldTypeButton.f_93624_ = !visible;
		}
	}
}
