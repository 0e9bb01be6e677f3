/*
 * Form that shows the instructions text under the given title and returns to the supplied game
 * screen when its back command is chosen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InstructionsForm extends Form implements CommandListener {
	private Command backCommand = new Command(" <<< ", Command.BACK, 1);
	private AcornHunt midlet = null;
	private GameScreen gameScreen = null;

	public InstructionsForm(String s, AcornHunt midlet, GameScreen gs) {
		super(s);
		this.midlet = midlet;
		this.gameScreen = gs;
		this.addCommand(backCommand);
		this.setCommandListener(this);
		// Reads GameStrings.instructionsText once, here, so loadStrings must already have run for
		// the text to appear.
		append(new StringItem("", GameStrings.instructionsText));
	}

	public final void commandAction(Command c, Displayable s) {
		// This form adds only the back command, so any other command is ignored.
		if (c == backCommand) {
			midlet.setDisplayable(gameScreen);
		}
	}

}
