/*
 * Plays the AcornHunt MIDlet end to end in MicroEmulator's headless host, and each test starts
 * from the screen and menu selection the previous test left behind. Keys go in through the
 * display's access object, and each press is followed by a callSerially barrier so that the event
 * thread has already handled it. paintFrame calls the canvas's paint method on an offscreen image
 * to advance the game. Assertions read the public state field, and private fields through
 * reflection, after short polling loops with a bounded number of tries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, once for all tests, in the order of their names:
 * the test presses keys through the host's display and plays the host's part of painting each frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AcornHuntTest {

	private static DisplayAccess display;
	private static GameScreen screen;
	/**
	 * Offscreen graphics the size of the screen, reused for every painted frame.
	 */
	private static Graphics frame;

	@BeforeClass
	public static void startMIDlet() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "AcornHunt" });
		// Waits for the game screen before fetching display access, since the MIDlet's access is
		// not there while it starts.
		screen = (GameScreen) shown(GameScreen.class);
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		frame = Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics();
	}

	private static Object current() {
		// Yields null until the MIDlet and its display exist, so polling during startup doesn't
		// throw.
		return MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
				? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	private static void press(int gameAction) throws InterruptedException {
		// Action 0 is no game action here; it sends the 0 key, which the tests use to go from play
		// or the end screen to the menu (state 1).
		int code = gameAction == 0 ? Canvas.KEY_NUM0 : screen.getKeyCode(gameAction);
		display.keyPressed(code);
		display.keyReleased(code);
		// Without this barrier, a check right after a press could read the state before the key
		// was handled.
		handled();
	}

	/** Waits until the host's event thread has handled every event sent before. */
	private static void handled() throws InterruptedException {
		final Object done = new Object();
		final boolean[] ran = { false };
		// The lock is held before the task is queued, so its notify cannot come before the wait
		// starts.
		synchronized (done) {
			display.getDisplay().callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						ran[0] = true;
						done.notify();
					}
				}
			});
			// The wait is bounded at 10 seconds; a timeout leaves ran false and fails the
			// assertion below.
			done.wait(10000);
		}
		assertTrue(ran[0]);
	}

	private static void waitFor(int state) throws InterruptedException {
		// Polls every 20 ms for at most 500 tries, about 10 seconds, then asserts so that a
		// timeout reports expected against actual.
		for (int i = 0; i < 500 && screen.state != state; i++)
			Thread.sleep(20);
		assertEquals(state, screen.state);
	}

	private static Object shown(Class type) throws InterruptedException {
		for (int i = 0; i < 500 && !type.isInstance(current()); i++)
			Thread.sleep(20);
		assertTrue(type.isInstance(current()));
		return current();
	}

	/** One frame as the host draws it; the pause lets the game's own thread run beside it. */
	private static void paintFrame() throws InterruptedException {
		screen.paint(frame);
		Thread.sleep(5);
	}

	/**
	 * Reads a private int field of the screen by name; an unknown name throws.
	 */
	private static int field(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(screen);
	}

	@Test
	public void test1StartLoadsToMenu() throws Exception {
		paintFrame(); // the loading screen draws its images
		waitFor(1);
		paintFrame();
	}

	@Test
	public void test2InstructionsAndBack() throws Exception {
		// DOWN and FIRE open the instructions; the closing UP puts the selection back for the next
		// test.
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		InstructionsForm form = (InstructionsForm) shown(InstructionsForm.class);
		assertEquals(GameStrings.instructionsText, ((StringItem) form.get(0)).getText());
		// Takes the form's first command as its way back.
		Command back = ((CommandUI) display.getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
		display.commandAction(back, form);
		assertSame(screen, shown(GameScreen.class));
		press(Canvas.UP);
	}

	@Test
	public void test3NewGameThrowsRockyAndDownStopsHim() throws Exception {
		press(Canvas.FIRE);
		waitFor(3);
		paintFrame();
		int y = field("jumperY");
		press(Canvas.FIRE);
		paintFrame();
		paintFrame();
		assertNotEquals(y, field("jumperY"));
		press(Canvas.DOWN); // he lands on the sheet and stops instead of bouncing up
		// Paints up to 200 frames until towelFrame turns nonzero, then requires a vertical speed
		// that is not upward.
		for (int i = 0; i < 200 && field("towelFrame") == 0; i++)
			paintFrame();
		assertTrue(field("jumperSpeedY") >= 0);
	}

	@Test
	public void test4FallsEndTheGameAndSaveTheScore() throws Exception {
		int code = screen.getKeyCode(Canvas.LEFT);
		display.keyPressed(code);
		// Holds LEFT until playerX + 145 is at most 0, or for about 10 seconds.
		for (int i = 0; i < 500 && field("playerX") + 145 > 0; i++)
			Thread.sleep(20);
		display.keyReleased(code);
		int falls = 0;
		// Each round presses FIRE and paints one frame, counting a fall whenever lives drops,
		// until state leaves 3.
		for (int i = 0; i < 2000 && screen.state == 3; i++) {
			int lives = field("lives");
			press(Canvas.FIRE);
			paintFrame();
			if (field("lives") < lives)
				falls++;
		}
		assertEquals(4, falls);
		assertEquals(4, screen.state);
		paintFrame();
		// None of these keys may leave the end screen; only the 0 key goes to the menu, and that
		// leaves one saved record.
		int[] ignored = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
		for (int i = 0; i < ignored.length; i++)
			press(ignored[i]);
		assertEquals(4, screen.state);
		press(0);
		assertEquals(1, screen.state);
		RecordStore store = RecordStore.openRecordStore(GameStrings.recordStoreName, false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void test5PauseAndResumeKeepTheGame() throws Exception {
		press(Canvas.FIRE);
		waitFor(3);
		press(Canvas.FIRE);
		paintFrame();
		paintFrame();
		int y = field("jumperY");
		press(0);
		assertEquals(1, screen.state);
		press(Canvas.FIRE);
		waitFor(3);
		// An unchanged jumperY shows that resuming kept the game instead of restarting it.
		assertEquals(y, field("jumperY"));
		press(0);
	}

	@Test
	public void test6BestScoreKeepsTheHigher() throws Exception {
		// With the store deleted, loadScore gives "0"; saving 50 after 120 keeps 120, and 130
		// replaces it.
		RecordStore.deleteRecordStore(GameStrings.recordStoreName);
		assertEquals("0", ScoreStore.loadScore());
		ScoreStore.saveScore(120);
		ScoreStore.saveScore(50);
		assertEquals("120", ScoreStore.loadScore());
		ScoreStore.saveScore(130);
		assertEquals("130", ScoreStore.loadScore());
	}

	@Test
	public void test7QuitEndsTheMIDlet() throws Exception {
		// The MIDlet is captured before quitting, because its context goes null once it ends.
		MIDlet midlet = MIDletBridge.getMIDletAccess().midlet;
		press(Canvas.UP);
		display.keyPressed(screen.getKeyCode(Canvas.FIRE));
		for (int i = 0; i < 500 && MIDletBridge.getMIDletContext(midlet) != null; i++)
			Thread.sleep(20);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
