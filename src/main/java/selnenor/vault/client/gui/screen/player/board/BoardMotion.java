package selnenor.vault.client.gui.screen.player.board;

/**
 * The board's animation timings and sizes, gathered in one record.
 */
public record BoardMotion(
	int popMs,
	float popScale,
	float popSize,
	float popTime,
	float bigPopTimeFactor,
	int pendMs,
	float pendScale,
	int denyMs,
	int unlearnMs,
	float unlearnScale,
	int pipPopMs,
	int pipStaggerMs,
	int linkDrawMs,
	int flashMs,
	int hudPopMs,
	int shakeMs,
	float shakePixels,
	float sparkTravel,
	float sparkTravelEaseMs,
	float sparkFall,
	int moteCount)
{
}
