/**
 * Holds the game's visible texts and the record store name in static fields. The fields stay null
 * until loadStrings assigns them, so it must run before any reader uses them, such as the
 * InstructionsForm constructor.
 */
public final class GameStrings {
	public static String newGame;
	public static String resume;
	public static String quitGame;
	public static String instructions;
	public static String instructionsText;
	public static String bestScoreLabel;
	public static String startHint;
	public static String slowHint;
	public static String warning;
	public static String recordStoreName;

	/**
	 * Assigns fixed English text to every field, so calling it again just reassigns the same
	 * values.
	 */
	public static void loadStrings() {
		recordStoreName = "AcornHunt";
		newGame = "New game";
		resume = "Resume";
		quitGame = "Quit game";
		instructions = "Instructions";
		bestScoreLabel = "Best Score:";
		startHint = "Press FIRE or 5 to start.";
		slowHint = "DOWN or 8 to slow the jump.";
		warning = "Stay away from the poisonous spiders!";
		instructionsText = "Sam and Jack throw their little brother Rocky up in the air with a jumping sheet in order to pick acorns. You control them with RIGHT/LEFT, or 6 and 4. Rocky's flight path depends on where he lands on the jumping sheet. If he threatens to get out of control you can slow him down with DOWN or 8. In the beginning try to make sure that Rocky lands in the middle of the sheet and then in small steps work your way to gathering acorns.";
	}
}
