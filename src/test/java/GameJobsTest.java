/*
 * Plays whole player journeys through Phone. Each test builds a fresh canvas on the shared MIDlet,
 * feeds keys one frame at a time and reads GameScreen fields to check the state reached. The
 * states the tests rest on are numbers: toMenu runs until 17 (the sound prompt) and then until 4
 * (the main menu), and newGame runs until 7 (play). The helpers toMenu, select, story and newGame
 * chain those steps in the order the game needs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** One test a job, each on a fresh game driven by the phone's keys. World and stage count from 1. */
public class GameJobsTest {
	/**
	 * Short names for Phone's key codes. YES and NO are the two soft keys, used for every confirm
	 * and every back in these tests.
	 */
	static final int LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, UP = Phone.UP, DOWN = Phone.DOWN, FIRE = Phone.FIRE,
			YES = Phone.SOFT_LEFT, NO = Phone.SOFT_RIGHT;

	@Test
	public void startShowsLogosSplashLoadingThenSoundPrompt() {
		Phone phone = new Phone();
		// A new engine starts in state 0 before any frame runs; until(1).until(2) then walks
		// through the logos and splash states in that order.
		assertEquals(0, phone.game.stateCode);
		phone.until(1).until(2);
		assertSame(phone, Display.getDisplay(Phone.midlet).getCurrent());
		assertEquals(0, phone.game.loadPercent);
		// Loading has to go from 0 to 100 percent before the sound prompt appears, and by then the
		// menu frames are loaded.
		phone.until(17);
		assertEquals(100, phone.game.loadPercent);
		assertNotNull(phone.game.menuFrames[3]);
	}

	@Test
	public void soundPromptYesPlaysMenuMusicAtVolumeTwo() {
		Phone phone = new Phone().toMenu(YES);
		// YES at the sound prompt sets volume 2 and starts music; 400 is the MMAPI Player STARTED
		// state that music() reports.
		assertEquals(2, phone.game.musicVolume);
		assertEquals(400, phone.music());
	}

	@Test
	public void soundPromptNoLeavesMusicOff() {
		// Five extra frames give the game time to start a player if it were going to, so -1 shows
		// none was created.
		Phone phone = new Phone().toMenu(NO).frames(5);
		assertEquals(0, phone.game.musicVolume);
		assertEquals(-1, phone.music());
	}

	@Test
	public void mainMenuWrapsOverEightRowsAndConfirmsWithFiveFireOrLeftSoft() {
		Phone phone = new Phone().toMenu(NO);
		// The cursor starts on row 1, and two UPs go 1 to 0 to 7, so the menu wraps over rows 0 to
		// 7.
		assertEquals(1, phone.game.menuCursor);
		phone.presses(UP, UP);
		assertEquals(7, phone.game.menuCursor);
		// DOWN and '8' move down and '2' moves up: 7 to 0, then 1, 2, 3, and back to 2.
		phone.presses(DOWN, '8', DOWN, DOWN, '2');
		assertEquals(2, phone.game.menuCursor);
		// Two more DOWNs reach row 4, which opens state 10. Each loop pass confirms with a
		// different key and backs out with NO. The three DOWNs that follow only reach row 4 again
		// if the cursor is back on row 1 after leaving the screen.
		phone.presses(DOWN, DOWN);
		for (int key : new int[] { '5', FIRE, YES }) {
			phone.press(key);
			assertEquals(10, phone.game.stateCode);
			phone.press(NO);
			assertEquals(4, phone.game.stateCode);
			phone.presses(DOWN, DOWN, DOWN);
		}
	}

	@Test
	public void newGameScrollsTheStoryThenShowsWorldAndStageTitlesAndPlays() {
		// Row 0 starts a new game in state 5. Holding UP for three frames lands menuChoice on 6
		// and holding DOWN as long brings it to 1, so the value wraps.
		Phone phone = new Phone().toMenu(NO).select(0);
		assertEquals(5, phone.game.stateCode);
		phone.hold(UP, 3);
		assertEquals(6, phone.game.menuChoice);
		phone.hold(DOWN, 3);
		assertEquals(1, phone.game.menuChoice);
		// FIRE before the story has scrolled still moves menuChoice on but keeps state 5; story()
		// waits for menuLocked before it confirms.
		phone.frames(1).press(FIRE);
		assertEquals(2, phone.game.menuChoice);
		assertEquals("confirmed before the story has scrolled", 5, phone.game.stateCode);
		phone.story();
		assertEquals(6, phone.game.stateCode);
		// States 13 and then 7 follow. Forty frames into world 1 stage 1 (indices 0 and 0), the
		// hero has moved to x 55.
		phone.until(13).until(7).frames(40);
		assertEquals(0, phone.game.worldIndex);
		assertEquals(0, phone.game.stageIndex);
		assertEquals("the hero walks in", 55, phone.game.hero.moveX);
	}

	@Test
	public void continueRestoresTheSavedRunFromTheRecordStore() {
		// The first phone sets a run by hand and forces state 21 for one frame, which leaves that
		// run in the record store. The second phone, on the same store, reads it back through row
		// 1 of the menu.
		Phone first = new Phone().newGame();
		first.game.worldIndex = 2;
		first.game.stageIndex = 1;
		first.game.lives = 5;
		first.game.score = 12345;
		first.game.powerLevel = 3;
		first.game.hero.gauge = 17;
		first.game.stateCode = 21;
		first.frames(1);
		Phone phone = new Phone().toMenu(NO);
		// dashUnlocked is true at the menu from the saved run and false once Continue has run; the
		// test pins both values.
		assertEquals(Boolean.TRUE, phone.field("dashUnlocked"));
		phone.select(1);
		assertEquals(13, phone.game.stateCode);
		assertEquals(2, phone.game.worldIndex);
		assertEquals(1, phone.game.stageIndex);
		assertEquals(5, phone.game.lives);
		assertEquals(12345, phone.game.score);
		assertEquals(3, phone.game.powerLevel);
		assertEquals(17, phone.game.hero.gauge);
		assertEquals("new games start without the dash", Boolean.FALSE, phone.field("dashUnlocked"));
		// After state 13 the restored stage is played: world 3 stage 2 has five gates.
		phone.until(7);
		assertEquals(1, phone.game.stageIndex);
		assertEquals(5, phone.game.gates.length);
	}

	@Test
	public void helpHasTwoPagesAndReturnsToWhereItWasOpened() {
		// Row 2 opens help, state 11. RIGHT or '6' turns a page forward and LEFT or '4' turns one
		// back. The second press of each pair shows the page stays at 1 and at 0.
		Phone phone = new Phone().toMenu(NO).select(2);
		assertEquals(11, phone.game.stateCode);
		phone.presses(RIGHT, '6');
		assertEquals(1, phone.game.helpPage);
		phone.presses(LEFT, '4');
		assertEquals(0, phone.game.helpPage);
		phone.press(NO);
		assertEquals(4, phone.game.stateCode);
		// Help opened from the pause menu, state 8, on its second row, returns to state 8 rather
		// than to the main menu.
		phone.select(0).story().until(7).press(NO);
		assertEquals(8, phone.game.stateCode);
		phone.presses(DOWN, FIRE);
		assertEquals(11, phone.game.stateCode);
		phone.press(NO);
		assertEquals(8, phone.game.stateCode);
	}

	@Test
	public void settingsKeepVolumeWithinZeroToFourAndStopMusicAtZero() {
		// Settings are row 3, state 16, and start at volume 2 after YES. Three LEFTs go 1, 0, 0,
		// which stops the player. One RIGHT restarts it, and five more go 2, 3, 4, 4, 4.
		Phone phone = new Phone().toMenu(YES).select(3);
		assertEquals(16, phone.game.stateCode);
		phone.presses(LEFT, LEFT, LEFT);
		assertEquals(0, phone.game.musicVolume);
		assertEquals(-1, phone.music());
		phone.press(RIGHT);
		assertEquals(400, phone.music());
		phone.presses(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(4, phone.game.musicVolume);
		phone.press(FIRE);
		assertEquals(4, phone.game.stateCode);
		assertEquals(400, phone.music());
	}

	@Test
	public void aboutOpensAndCloses() {
		Phone phone = new Phone().toMenu(NO).select(4);
		assertEquals(10, phone.game.stateCode);
		phone.press(NO);
		assertEquals(4, phone.game.stateCode);
	}

	@Test
	public void highScoreTableShowsFiveRecordsInOrder() {
		// Row 5 shows the table, state 18, after two frames. Records 4 to 8 hold the five scores,
		// each no higher than the one before, and records 9 to 13 hold three name bytes each.
		Phone phone = new Phone().toMenu(NO).select(5).frames(2);
		assertEquals(18, phone.game.stateCode);
		for (int i = 0; i < 5; i++) {
			assertEquals(3, phone.game.readBytes(9 + i).length);
			assertTrue(i == 0 || phone.game.readInt(4 + i) <= phone.game.readInt(3 + i));
		}
		phone.press(NO);
		assertEquals(4, phone.game.stateCode);
	}

	@Test
	public void menuRowSevenShowsThreePagesTheLastAnImage() {
		// Row 6 opens state 12. The painting Graphics overrides drawSubstring to record the
		// furthest x any string reaches, measured as length times the canvas charWidth, and the
		// first page must fit inside the screen width.
		Phone phone = new Phone().toMenu(NO).select(6);
		assertEquals(12, phone.game.stateCode);
		int[] right = { 0 };
		J2SEMutableImage screen = new J2SEMutableImage(phone.getWidth(), phone.getHeight());
		phone.paint(new J2SEDisplayGraphics(((J2SEDisplayGraphics) screen.getGraphics()).getGraphics(), screen) {
			public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
				right[0] = Math.max(right[0], x + length * phone.charWidth);
			}
		});
		assertTrue("the story text runs off the screen", 0 < right[0] && right[0] <= phone.getWidth());
		// Three RIGHTs stop at page 2, the last one, which loads backImage; leaving the screen
		// sets it back to null.
		phone.presses(RIGHT, RIGHT, RIGHT);
		assertEquals(2, phone.game.galleryPage);
		assertNotNull(phone.game.backImage);
		phone.press(LEFT);
		assertEquals(1, phone.game.galleryPage);
		phone.press(NO);
		assertEquals(4, phone.game.stateCode);
		assertNull(phone.game.backImage);
	}

	@Test
	public void playingAStageRunsItsScriptAndSavesTheNextStage() {
		// Walks stage 1-1's script op by op, answering each as a player would: op 7 with FIRE, op
		// 53 with the tutorial key picked by the op's second byte, op 51 with a fight, op 54 with
		// a step right, and anything else with a plain frame. It stops after 3000 frames or when
		// play ends.
		Phone phone = new Phone().newGame();
		int[] tutorialKeys = { '4', '6', '2', '8', '5', '1' };
		for (int i = 0; i < 3000 && phone.game.stateCode == 7; i++) {
			byte[] op = phone.game.levelScripts[0][0][phone.game.scriptStep];
			if (op[0] == 7) {
				phone.press(FIRE);
			} else if (op[0] == 53) {
				phone.press(tutorialKeys[op[1]]);
			} else if (op[0] == 51) {
				phone.fight().frames(1);
			} else if (op[0] == 54) {
				phone.hold(RIGHT, 1);
			} else {
				phone.frames(1);
			}
		}
		assertTrue(phone.game.score >= 3 * 210);
		// Once the next stage loads, the second byte of record 1 holds stage index 1 and record 2
		// holds the score.
		phone.until(7);
		assertEquals(1, phone.game.stageIndex);
		assertArrayEquals(new byte[] { 0, 1, 2, 0, 0, 0 }, phone.game.readBytes(1));
		assertEquals(phone.game.score, phone.game.readInt(2));
	}

	@Test
	public void pauseMenuPauseScreenAndHidingTheCanvas() {
		// NO in play opens the pause menu (8) and FIRE resumes; YES opens state 9 and NO leaves
		// it. hideNotify, as when the canvas is covered, also goes to 9. Then NO resumes, NO
		// pauses again, and UP with FIRE picks the row that returns to the main menu.
		Phone phone = new Phone().newGame().press(NO);
		assertEquals(8, phone.game.stateCode);
		phone.press(FIRE);
		assertEquals(7, phone.game.stateCode);
		phone.press(YES);
		assertEquals(9, phone.game.stateCode);
		phone.press(NO);
		assertEquals(7, phone.game.stateCode);
		phone.hideNotify();
		assertEquals(9, phone.game.stateCode);
		phone.press(NO).presses(NO, UP, FIRE);
		assertEquals(4, phone.game.stateCode);
	}

	/** World 1 stage 2: the health robot at x 48 and the gamble robot at x 80, during the wave. */
	static Phone atRobots() {
		// Forces state 21 for world 1 stage 2 and presses FIRE one frame at a time until scriptOp
		// reads 55. The loop has no cap.
		Phone phone = new Phone().newGame();
		phone.game.stageIndex = 1;
		phone.game.stateCode = 21;
		phone.frames(1);
		while (phone.game.scriptOp != 55) {
			phone.press(FIRE);
		}
		return phone;
	}

	@Test
	public void healthRobotSellsGaugeAtAThousandALevel() {
		Phone phone = atRobots();
		// Holding LEFT for six frames brings the hero to the robot at x 48, and '7' opens its shop
		// (subState 1). At 3500 points upgradeLimit is 3. Cursor 1 buys two levels: 3500 - 2000
		// leaves 1500, and the gauge gains 25*2/3 = 16, going from 5 to 21.
		phone.game.score = 3500;
		phone.game.hero.gauge = 5;
		phone.hold(LEFT, 6).frames(1).press('7');
		assertEquals(1, phone.game.subState);
		assertEquals(3, phone.game.upgradeLimit);
		phone.presses(UP, UP);
		assertEquals(1, phone.game.upgradeCursor);
		phone.press(FIRE);
		assertEquals(0, phone.game.subState);
		assertEquals(1500, phone.game.score);
		assertEquals(5 + 25 * 2 / 3, phone.game.hero.gauge);
	}

	@Test
	public void gambleRobotWinsOrLosesThePickedPrice() {
		Phone phone = atRobots();
		// The hero has not moved, so '7' opens the gamble at the x 80 robot (subState 2). At 2500
		// points shopCount is 2. DOWN and FIRE bet the second price, 2000, so the score ends at
		// 4500 on a win or 500 on a loss once the roll stops within 70 frames.
		phone.game.score = 2500;
		phone.press('7');
		assertEquals(2, phone.game.subState);
		assertEquals(2, phone.game.shopCount);
		phone.presses(DOWN, FIRE);
		assertTrue(phone.game.rollActive);
		phone.frames(70);
		assertFalse(phone.game.rollActive);
		assertEquals(phone.game.lastRollWon ? 4500 : 500, phone.game.score);
		assertEquals(phone.game.lastRollWon ? 3 : 0, phone.game.shopCount);
		phone.press(NO);
		assertEquals(0, phone.game.subState);
	}

	static Phone gameOver(int score) {
		// Ends a run by hand: no lives, and the hero set to KIND_NONE. One frame then reaches the
		// game-over prompt, state 15.
		Phone phone = new Phone().newGame();
		phone.game.score = score;
		phone.game.lives = 0;
		phone.game.hero.kind = game.play.GameScreen.KIND_NONE;
		return phone.frames(1);
	}

	@Test
	public void gameOverContinuesWithTwoLivesOrGoesToTheHighScoreCheck() {
		// YES continues at state 7 with two lives, score 0 and hero kind 13, the kind a respawn
		// gives. NO with a score of 0 goes straight back to the menu.
		Phone phone = gameOver(700);
		assertEquals(15, phone.game.stateCode);
		phone.press(YES);
		assertEquals(7, phone.game.stateCode);
		assertEquals(2, phone.game.lives);
		assertEquals(0, phone.game.score);
		assertEquals(13, phone.game.hero.kind);
		phone = gameOver(0).press(NO);
		assertEquals("no high score", 4, phone.game.stateCode);
	}

	@Test
	public void nameEntrySortsTheScoreIntoTheTable() {
		// A score of 990000 qualifies, so NO leads to name entry (19). The keys end on letters 1,
		// 2 and 26, and FIRE files them at the top of the table, records 4 and 9.
		Phone phone = gameOver(990000).press(NO);
		assertEquals(19, phone.game.stateCode);
		phone.presses(UP, DOWN, DOWN, RIGHT, '8', '8', '6', UP, LEFT, LEFT, LEFT);
		assertArrayEquals(new byte[] { 1, 2, 26 }, phone.game.nameLetters);
		phone.press(FIRE);
		assertEquals(18, phone.game.stateCode);
		assertEquals(990000, phone.game.readInt(4));
		assertArrayEquals(new byte[] { 1, 2, 26 }, phone.game.readBytes(9));
	}

	@Test
	public void gameCompleteShowsTheEndingThenCongratulationsThenTheHighScoreCheck() {
		// Jumps to the last script step of world 7 stage 3 (indices 6 and 2). State 14 then moves
		// 980000 into scoreSnapshot, zeroes the score and resets record 1 to the bytes a new store
		// holds.
		Phone phone = new Phone().newGame();
		phone.game.worldIndex = 6;
		phone.game.stageIndex = 2;
		phone.game.stateCode = 21;
		phone.frames(1);
		phone.game.score = 980000;
		phone.game.scriptStep = (byte) (phone.game.levelScripts[6][2].length - 1);
		phone.until(14);
		assertEquals(980000, phone.game.scoreSnapshot);
		assertEquals(0, phone.game.score);
		assertArrayEquals(new byte[] { 0, 0, 2, 0, 0, 0 }, phone.game.readBytes(1));
		// After the ending text is confirmed, state 20 follows, and NO leads to name entry because
		// 980000 qualifies.
		phone.story();
		assertEquals(20, phone.game.stateCode);
		phone.press(NO);
		assertEquals(19, phone.game.stateCode);
	}

	@Test
	public void musicPlaysTheMenuTrackAndEachStageTrack() {
		Phone phone = new Phone().newGame();
		// After a new game musicIndex is 4. Loading world 3 (index 2) through state 21 switches it
		// to 3, and quitting through the pause menu sets it to -1 while the player still reports
		// STARTED.
		assertEquals(400, phone.music());
		assertEquals(4, ((Number) phone.field("musicIndex")).intValue());
		phone.game.worldIndex = 2;
		phone.game.stateCode = 21;
		phone.frames(1);
		assertEquals(400, phone.music());
		assertEquals(3, ((Number) phone.field("musicIndex")).intValue());
		phone.presses(NO, UP, FIRE);
		assertEquals(-1, ((Number) phone.field("musicIndex")).intValue());
		assertEquals(400, phone.music());
	}
}
