package selnenor.vault.client.gui.screen.greed;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;

import java.util.List;

/**
 * The trader's opening: the figures fade in, the trader types a greeting, then asks and names himself in two beats,
 * and a continue hint fades in. A click before the hint finishes the typing; a click after it ends the intro.
 */
final class GreedHouseIntro {
	private static final int CONTINUE_RGB = 0xAAAAAA;

	private final GreedTraderSpeech hello = new GreedTraderSpeech();
	private final GreedTraderSpeech ask = new GreedTraderSpeech();
	private String continueText = "";
	private long startedAtMs;
	private long continueAtMs;
	private boolean active;

	void start(String helloText, String askText, String traderName, String continueText, long now) {
		this.active = true;
		this.startedAtMs = now;
		this.continueText = continueText;
		// The greeting starts 400 + 1600 = 2000ms after start, once the figures have faded in.
		this.hello.say(helloText, now + GreedHouseMotion.INTRO_HELLO_DELAY_MS + GreedHouseMotion.INTRO_FIGURE_FADE_MS);
		// The ask begins 1000ms after the greeting finishes. The name is a second beat after
		// another 1000ms pause, and its leading space joins it to the ask.
		this.ask.sayBeats(List.of(
				new GreedTraderSpeech.Beat(askText, 0, GreedHouseMotion.INTRO_ASK_CHARACTERS_PER_SECOND),
				new GreedTraderSpeech.Beat(" " + traderName, GreedHouseMotion.INTRO_BEAT_PAUSE_MS, GreedHouseMotion.INTRO_ASK_CHARACTERS_PER_SECOND)),
				this.hello.doneAtMs() + GreedHouseMotion.INTRO_BEAT_PAUSE_MS);
		// The continue hint comes due 3000ms after the ask finishes typing.
		this.continueAtMs = this.ask.doneAtMs() + GreedHouseMotion.INTRO_CONTINUE_DELAY_MS;
	}

	/** Whether the intro is still running. */
	boolean isActive() {
		return this.active;
	}

	/** The figures' fade-in alpha. */
	float figureAlpha(long now) {
		return Easing.EASE_OUT_CUBIC.calc(GuiMotion.progress(now - this.startedAtMs, GreedHouseMotion.INTRO_FIGURE_FADE_MS));
	}

	/**
	 * Before the continue hint, a click finishes the typing and brings the hint up, returning false; after it, a click
	 * ends the intro and returns true.
	 */
	boolean click(long now) {
		// Strict, so a click landing exactly at continueAtMs ends the intro.
		if (now < this.continueAtMs) {
			this.hello.finishTyping(now);
			this.ask.finishTyping(now);
			// Pulls the start back so the figures show at full alpha. Math.min never moves it
			// later.
			this.startedAtMs = Math.min(this.startedAtMs, now - GreedHouseMotion.INTRO_FIGURE_FADE_MS);
			// The hint starts fading in now, and the next click ends the intro.
			this.continueAtMs = now;
			return false;
		}
		this.active = false;
		return true;
	}

	/** Plays typing blips for both lines. */
	void blip(GreedHouseVoice voice, long now) {
		voice.blipWhileTyping(this.hello, now);
		voice.blipWhileTyping(this.ask, now);
	}

	/** Draws both lines centred and, once due, the continue hint below them. */
	void draw(OptionsCanvas canvas, float centerX, float figureTop, float width, long now) {
		int lineHeight = GreedHouseMotion.SPEECH_LINE_HEIGHT;
		int askLines = this.ask.lineCount(canvas, width, GreedHouseMotion.SPEECH_MAX_LINES);
		// With 10px lines and a gap of 4, a one-line ask sits 14px below figureTop and a two-line
		// ask 24px below.
		float formalLine2Y = figureTop + lineHeight + GreedHouseMotion.INTRO_LINE_GAP + (askLines - 1) * lineHeight;
		this.hello.drawCentered(canvas, centerX, figureTop, width, 1, lineHeight, now);
		this.ask.drawCentered(canvas, centerX, formalLine2Y, width, GreedHouseMotion.SPEECH_MAX_LINES, lineHeight, now);
		float continueAlpha = GuiMotion.progress(now - this.continueAtMs, GreedHouseMotion.INTRO_CONTINUE_FADE_MS);
		if (now >= this.continueAtMs && continueAlpha > 0) {
			canvas.pushOpacity(continueAlpha);
			// The hint sits three line heights (30px) below the ask's line.
			canvas.textCentered(this.continueText, centerX, formalLine2Y + GreedHouseMotion.INTRO_CONTINUE_ROWS * lineHeight, CONTINUE_RGB, true);
			canvas.popOpacity();
		}
	}
}
