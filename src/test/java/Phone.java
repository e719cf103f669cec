/*
 * Runs the game in lock-step with the test on the headless emulator. The constructor puts this
 * canvas in place of the MIDlet's current one, sets the previous canvas's frameDelay to
 * Integer.MAX_VALUE, shows this one and seeds the engine's Random with 1 so rolls repeat. The
 * overridden now() makes the frame loop wait on the go semaphore and report each finished frame on
 * done. frames(n) drives that exchange, and every other helper, from press to fight, is built on
 * it. field and set reach GameScreen's private fields by reflection.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.play.GameScreen;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game on MicroEmulator's headless phone. The real GameMIDlet is started once per JVM as the
 * emulator starts it; each Phone is a fresh GameCanvas set on that MIDlet's display the way
 * GameMIDlet sets its own, whose frame loop runs one frame for each one a test asks for: the only
 * change is the loop's clock, now(), which waits for the test.
 */
class Phone extends GameCanvas {
	/**
	 * Negative codes for the soft, fire and direction keys; digit keys are sent as their
	 * characters, such as '5'.
	 */
	static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/**
	 * Shared by every Phone in the JVM, since boot starts the MIDlet only once.
	 */
	static GameMIDlet midlet;
	final GameScreen game;
	private final Semaphore go = new Semaphore(0);
	private final Semaphore done = new Semaphore(0);
	/**
	 * True between the two now() calls of one frame: the first waits for a go permit and the
	 * second releases done.
	 */
	private boolean inFrame;
	/**
	 * Keeps an exception thrown while painting on the emulator's thread, so the next frames() call
	 * fails on the test thread.
	 */
	private RuntimeException paintError;
	Thread loop;

	/**
	 * Synchronized so only one emulator and MIDlet are started, however many phones are built.
	 */
	static synchronized GameMIDlet boot() {
		if (midlet == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--device", "phone/device.xml", "GameMIDlet" });
			midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	Phone() {
		super(boot());
		game = engine;
		midlet.canvas.frameDelay = Integer.MAX_VALUE;
		midlet.canvas = this;
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
		set("random", new Random(1));
	}

	/**
	 * The first call in a frame records the loop thread, blocks until frames() releases a permit
	 * and returns 0. The second releases done and returns frameDelay. The two readings therefore
	 * differ by exactly frameDelay, whatever time really passed.
	 */
	protected long now() {
		if (inFrame) {
			inFrame = false;
			done.release();
			return frameDelay;
		}
		loop = Thread.currentThread();
		inFrame = true;
		go.acquireUninterruptibly();
		return 0;
	}

	public void paint(Graphics g) {
		try {
			super.paint(g);
		} catch (RuntimeException e) {
			paintError = e;
		}
	}

	/**
	 * Lets n frames run and waits for all n to finish. A loop that has ended shows up as this
	 * 30-second timeout.
	 */
	Phone frames(int n) {
		go.release(n);
		try {
			assertTrue("the frame loop ended", done.tryAcquire(n, 30, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		assertNull("painting failed", paintError);
		return this;
	}

	/** Presses a key for one frame, as a tap on the phone. */
	Phone press(int key) {
		return hold(key, 1);
	}

	/**
	 * The key stays down across all n frames and is released only after they run, so the game sees
	 * it held.
	 */
	Phone hold(int key, int n) {
		keyPressed(key);
		frames(n);
		keyReleased(key);
		return this;
	}

	Phone presses(int... keys) {
		for (int key : keys) {
			press(key);
		}
		return this;
	}

	/** Runs frames until the game is in the given state. */
	Phone until(int state) {
		// Stops after 2000 frames and then fails, naming the state reached.
		for (int i = 0; i < 2000 && game.stateCode != state; i++) {
			frames(1);
		}
		assertTrue("state " + state + " not reached, in " + game.stateCode, game.stateCode == state);
		return this;
	}

	/** From power-on to the main menu, answering the sound prompt with the given soft key. */
	Phone toMenu(int soundKey) {
		return until(17).press(soundKey).until(4);
	}

	/** Moves the main-menu cursor to the row and confirms it. */
	Phone select(int row) {
		// Relies on the menu wrapping to reach any row by pressing DOWN; there is no cap.
		while (game.menuCursor != row) {
			press(DOWN);
		}
		return press(FIRE);
	}

	/** Runs frames until the scrolling story can be confirmed, and confirms it. */
	Phone story() {
		for (int i = 0; i < 2000 && !game.menuLocked; i++) {
			frames(1);
		}
		return press(FIRE);
	}

	/** A new game from power-on, up to play in world 1 stage 1. */
	Phone newGame() {
		return toMenu(SOFT_LEFT).select(0).story().until(7);
	}

	/** Walks to each live enemy and punches it until no enemy is left. */
	Phone fight() {
		// Each pass runs one frame. The hero first lines up within 2 vertically, then closes to
		// within 28 horizontally, then turns when faceLeft differs from dx > 0, and otherwise
		// punches with '5'.
		for (int i = 0; i < 3000 && live() != null; i++) {
			GameScreen.Actor enemy = live();
			int dx = enemy.moveX - game.hero.moveX;
			if (Math.abs(enemy.moveY - game.hero.moveY) > 2) {
				hold(enemy.moveY < game.hero.moveY ? UP : DOWN, 1);
			} else if (Math.abs(dx) > 28) {
				hold(dx < 0 ? LEFT : RIGHT, 1);
			} else if (game.hero.faceLeft != dx > 0) {
				press(dx < 0 ? LEFT : RIGHT);
			} else {
				press('5');
			}
		}
		assertNull("enemies left", live());
		return this;
	}

	GameScreen.Actor live() {
		for (int i = 0; i < game.enemies.length; i++) {
			// Skips KIND_NONE and the kind right after it; anything higher counts as a live enemy.
			if (game.enemies[i].kind > GameScreen.KIND_NONE + 1) {
				return game.enemies[i];
			}
		}
		return null;
	}

	/** The music player's state: -1 for none, 400 when playing. */
	int music() {
		Player player = (Player) field("midiPlayer");
		return player == null ? -1 : player.getState();
	}

	void set(String name, Object value) {
		try {
			declared(name).set(game, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Object field(String name) {
		try {
			return declared(name).get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Finds only fields that GameScreen itself declares, not inherited ones; setAccessible opens
	 * the private ones.
	 */
	static Field declared(String name) throws NoSuchFieldException {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
