/*
 * Checks single rules of GameScreen without any frame loop. Engines run on a proxy host whose
 * every call returns null, each on a record store of its own. stage() puts one straight into play
 * by calling resetRun, setting the indices, then changeState(21) and updateScene, before placing
 * the hero at x 100, y 20. Tests then call engine methods one at a time, such as
 * updatePlayerInput, checkHits, spriteTick, runLevelScript and the shop handlers, so the effect of
 * each step within a frame can be read off its fields.
 */
package game.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.input.KeyMap;

import java.lang.reflect.Proxy;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The rules the jobs rest on, on engines of their own beside the phone's. */
public class RulesTest {
	/**
	 * Shared by all engines here; the draw calls, setStats and stopGame reach nothing.
	 */
	static GameCallback host;
	/**
	 * Numbers the store names rules0, rules1 and so on, so one test's saves and scores never show
	 * up in another's.
	 */
	static int stores;

	@BeforeClass
	public static void boot() {
		Headless.main(new String[] { "--appclassloader", "system", "--device", "phone/device.xml", "GameMIDlet" });
		// Every method returns null, which fits an interface whose methods are all void.
		host = (GameCallback) Proxy.newProxyInstance(GameCallback.class.getClassLoader(),
				new Class[] { GameCallback.class }, (proxy, method, args) -> null);
	}

	/** A game on a record store of its own. */
	static GameScreen engine() {
		GameScreen game = new GameScreen(host);
		// Named before openRecords, so the store that is opened is this engine's own.
		game.saveStoreName = "rules" + stores++;
		game.openRecords();
		// No canvas exists, so the height is given by hand; the fixed seed makes rolls and spawns
		// repeat.
		game.canvasHeight = 160;
		game.random = new Random(1);
		return game;
	}

	/** A new run playing the given stage (counted from 0). */
	static GameScreen stage(int world, int stage) {
		GameScreen game = engine();
		// changeState(21) followed by updateScene loads the chosen stage the way the stage-entry
		// state does in play. scriptOp is then set to 51.
		game.resetRun();
		game.worldIndex = (byte) world;
		game.stageIndex = (byte) stage;
		game.changeState((byte) 21);
		game.updateScene();
		game.hero.spawn((byte) 0, 100, 20, true, (byte) 0);
		game.scriptOp = 51;
		return game;
	}

	static GameScreen.Actor enemy(GameScreen game, int type, int x, int y) {
		// play puts a new enemy into the enemy slots. The scan takes the highest live slot as the
		// new one and ticks its sprite once before handing it back.
		game.play((byte) type, x, y, false, (byte) 0);
		for (int i = game.enemies.length - 1; i >= 0; i--) {
			if (game.enemies[i].kind != GameScreen.KIND_NONE) {
				game.enemies[i].spriteTick();
				return game.enemies[i];
			}
		}
		throw new AssertionError("no free slot");
	}

	static int live(GameScreen game) {
		int n = 0;
		for (int i = 0; i < game.enemies.length; i++) {
			// Counts enemies whose kind is above KIND_HIDDEN.
			n += game.enemies[i].kind > GameScreen.KIND_HIDDEN ? 1 : 0;
		}
		return n;
	}

	@Test
	public void keyGroupsMatchTheDirectionKeyAndItsDigitAndConsumeThePress() {
		// Every code in every KeyMap group must satisfy isKey for its own group and index and must
		// leave inputReady false. '5' and -5 both count as group 3, index 0, and keyReleased
		// clears that.
		GameScreen game = stage(0, 0);
		for (int group = 0; group < KeyMap.keyTable.length; group++) {
			for (int index = 0; index < KeyMap.keyTable[group].length; index++) {
				for (int k = 0; k < KeyMap.keyTable[group][index].length; k++) {
					game.keyPressed(KeyMap.keyTable[group][index][k]);
					assertTrue(game.isKey(group, index));
					assertFalse(game.inputReady);
				}
			}
		}
		game.keyPressed('5');
		assertTrue(game.isKey(3, 0));
		game.keyPressed(-5);
		assertTrue(game.isKey(3, 0));
		assertFalse(game.isKey(3, 1));
		game.keyReleased();
		assertFalse(game.isKey(3, 0));
	}

	@Test
	public void comboAdvancesOnConnectingHitsAndLapsesAfterSevenTicks() {
		// A type-1 enemy stands at x 115, 15 in front of the hero, on the same y. One '5' starts
		// attack kind 5, and after a tick checkHits connects: comboStep 1, 40 points, the target's
		// gauge 26 falls to 25 and its kind becomes 2. Three more ticks end the attack (kind 0); a
		// second '5' then gives kind 6. With keys up, eight input updates let the combo lapse to
		// 0.
		GameScreen game = stage(0, 0);
		GameScreen.Actor target = enemy(game, 1, 115, 20);
		game.keyPressed('5');
		game.updatePlayerInput();
		assertEquals(5, game.hero.kind);
		game.hero.spriteTick();
		game.checkHits();
		assertEquals(1, game.comboStep);
		assertEquals(40, game.score);
		assertEquals(26 - 1, target.gauge);
		assertEquals("hurt", 2, target.kind);
		for (int i = 0; i < 3; i++) {
			game.hero.spriteTick();
		}
		assertEquals(0, game.hero.kind);
		game.keyPressed('5');
		game.updatePlayerInput();
		assertEquals(6, game.hero.kind);
		game.keyReleased();
		for (int i = 0; i < 8; i++) {
			game.updatePlayerInput();
		}
		assertEquals(0, game.comboStep);
	}

	@Test
	public void damageComesFromPowerLevelAndAttackKind() {
		// Hero kinds 5 to 8 take their damage from hitTable[powerLevel][kind - 5]. Kinds 10 and 9
		// give fixed -3 and -5, an enemy in kind 6 gives -2, and a locked attacker returns its
		// stored damage.
		GameScreen game = stage(0, 0);
		GameScreen.Actor hero = game.hero;
		int[] kinds = { 5, 6, 7, 8 };
		for (int power = 0; power < 5; power++) {
			game.powerLevel = (byte) power;
			for (int k = 0; k < kinds.length; k++) {
				hero.play((byte) kinds[k]);
				assertEquals(GameScreen.hitTable[power][k], hero.attackDamage());
			}
		}
		hero.play((byte) 10);
		assertEquals(-3, hero.attackDamage());
		hero.play((byte) 9);
		assertEquals(-5, hero.attackDamage());
		GameScreen.Actor thug = enemy(game, 2, 50, 20);
		thug.play((byte) 6);
		assertEquals(-2, thug.attackDamage());
		thug.isLocked = true;
		thug.damage = 7;
		assertEquals("a projectile keeps its launch damage", 7, thug.attackDamage());
	}

	@Test
	public void hitsHurtKnockBackKillForPointsAndABossTakesAllWithIt() {
		// takeHit subtracts the size of the damage, and the sign picks the reaction: 3 leaves
		// gauge 23 and kind 2, while -4 leaves 19 and kind -1. A hit that empties the gauge kills,
		// and ticking the enemy to KIND_NONE pays, for 280 here. A type-3 boss that dies while
		// bossTimer runs zeroes the timer and drops every other enemy to gauge 0 or below with
		// kind -1. The type-7 boss of world 7 stage 3 pays 5000.
		GameScreen game = stage(0, 0);
		GameScreen.Actor thug = enemy(game, 1, 50, 20);
		thug.takeHit(3, true);
		assertEquals(23, thug.gauge);
		assertEquals(2, thug.kind);
		thug.takeHit(-4, true);
		assertEquals(19, thug.gauge);
		assertEquals(-1, thug.kind);
		thug.gauge = 2;
		thug.takeHit(5, true);
		for (int i = 0; i < 40 && thug.kind != GameScreen.KIND_NONE; i++) {
			thug.spriteTick();
		}
		assertEquals(GameScreen.KIND_NONE, thug.kind);
		assertEquals(280, game.score);
		GameScreen.Actor minion = enemy(game, 1, 80, 20);
		GameScreen.Actor boss = enemy(game, 3, 60, 20);
		game.bossTimer = 10000;
		boss.gauge = 1;
		boss.takeHit(2, true);
		assertEquals(0, game.bossTimer);
		assertEquals(-1, minion.kind);
		assertTrue(minion.gauge <= 0);
		game = stage(6, 2);
		boss = enemy(game, 7, 60, 20);
		boss.gauge = 1;
		boss.takeHit(2, true);
		for (int i = 0; i < 40 && boss.kind != GameScreen.KIND_NONE; i++) {
			boss.spriteTick();
		}
		assertEquals(GameScreen.KIND_NONE, boss.kind);
		assertEquals("the final boss pays", 5000, game.score);
	}

	@Test
	public void heroWalksDashesOnlyOnceUnlockedAndNeedsGaugeForTheSpecial() {
		// Holding RIGHT (-4) for two updates walks: kind 1, and x goes from 100 to 105. Two taps
		// give no dash while dashUnlocked is false. Once it is true, a tap of '6' followed by a
		// press gives kind 10. The special on '1' needs a gauge of 4: at 3 the hero stays in kind
		// 0, at 4 it enters kind 12.
		GameScreen game = stage(0, 0);
		game.dashUnlocked = false;
		game.keyPressed(-4);
		game.updatePlayerInput();
		game.updatePlayerInput();
		assertEquals(1, game.hero.kind);
		assertEquals(105, game.hero.moveX);
		game.keyReleased();
		game.updatePlayerInput();
		assertEquals(0, game.hero.kind);
		tap(game, -4);
		tap(game, -4);
		assertEquals("no dash before it is unlocked", 0, game.hero.kind);
		game.dashUnlocked = true;
		tap(game, '6');
		game.keyPressed('6');
		game.updatePlayerInput();
		assertEquals(10, game.hero.kind);
		game.hero.play((byte) 0);
		game.hero.gauge = 3;
		game.keyPressed('1');
		game.updatePlayerInput();
		assertEquals(0, game.hero.kind);
		game.hero.gauge = 4;
		game.keyPressed('1');
		game.updatePlayerInput();
		assertEquals(12, game.hero.kind);
	}

	/**
	 * One press and one release, each followed by an input update; two of these make the double
	 * tap the dash looks for.
	 */
	static void tap(GameScreen game, int key) {
		game.keyPressed(key);
		game.updatePlayerInput();
		game.keyReleased();
		game.updatePlayerInput();
	}

	@Test
	public void robotsTakeHitsBreakTheirNeighboursAndLeavePickups() {
		// World 1 stage 2 has gates at x 48 and 80. A punch from x 30 leaves gate 0 as {48, 20,
		// 49}. With gate 0 set to {48, 40, 4}, updateGates turns gate 1 into {80, 41, 0} and
		// knocks the enemy at x 60 to kind -1. A third value of -1 makes a second value of 1 jump
		// to 41. tryPickup at x 50 over a 2 adds 15 gauge, sets the gate to 4 and gives hero kind
		// 11. At gauge 25 both a 2 and a 3 still pick up, reaching 5000 points, and after that
		// nothing is left to pick up.
		GameScreen game = stage(0, 1);
		game.hero.spawn((byte) 0, 30, 0, true, (byte) 0);
		game.hero.play((byte) 5, true, true);
		game.hero.spriteTick();
		game.checkHits();
		assertArrayEquals(new int[] { 48, 20, 49 }, game.gates[0]);
		game.gates[0] = new int[] { 48, 40, 4 };
		GameScreen.Actor near = enemy(game, 1, 60, 10);
		game.updateGates();
		assertArrayEquals(new int[] { 80, 41, 0 }, game.gates[1]);
		assertEquals(-1, near.kind);
		game.gates[0][2] = -1;
		game.gates[0][1] = 1;
		game.updateGates();
		assertEquals(41, game.gates[0][1]);
		game.hero.spawn((byte) 0, 50, 0, true, (byte) 0);
		game.hero.gauge = 5;
		game.gates[0] = new int[] { 48, 2, 0 };
		assertTrue(game.tryPickup());
		assertEquals(5 + 15, game.hero.gauge);
		assertEquals(4, game.gates[0][1]);
		assertEquals(11, game.hero.kind);
		game.hero.gauge = 25;
		game.gates[0][1] = 2;
		game.gates[1] = new int[] { 56, 3, 0 };
		assertTrue(game.tryPickup());
		assertTrue(game.tryPickup());
		assertEquals(5000, game.score);
		assertFalse(game.tryPickup());
	}

	@Test
	public void theNearestIntactRobotIsFoundAndNoneInAStageWithoutThem() {
		// nearGate is 1 with the hero at x 85. Once gate 1 reads 41 it becomes -1, even though
		// gate 0 at x 48 is untouched, so distance limits the choice as well. Stage 1-1 has no
		// gates, so updateGates resets a stale 1 to -1 and '7' opens no shop.
		GameScreen game = stage(0, 1);
		game.hero.moveX = 85;
		game.hero.moveY = 0;
		game.updateGates();
		assertEquals(1, game.nearGate);
		game.gates[1][1] = 41;
		game.updateGates();
		assertEquals(-1, game.nearGate);
		game = stage(0, 0);
		game.nearGate = 1;
		game.updateGates();
		assertEquals(-1, game.nearGate);
		game.keyPressed('7');
		game.hero.play((byte) 0);
		game.updatePlayerInput();
		assertEquals(0, game.subState);
	}

	@Test
	public void turretsFireAtTheHeroAndPayOnceWhenDestroyed() {
		// World 3 stage 1 holds turrets in coinStates and coinSlots. With the camera at 250 and
		// the hero at 305, two updates bring a shot to x 312. checkHits lands it for 5 gauge (25
		// to 20) and kind -1, and coinStates[0][2] becomes 1. Zeroing coinSlots[0][2] and updating
		// twice clears slot [0][3] and pays 230.
		GameScreen game = stage(2, 0);
		game.cameraX = 250;
		game.hero.spawn((byte) 0, 305, 16, true, (byte) 0);
		game.hero.spriteTick();
		game.updateCoins();
		game.updateCoins();
		assertEquals(312, game.coinStates[0][0]);
		game.checkHits();
		assertEquals(25 - 5, game.hero.gauge);
		assertEquals(-1, game.hero.kind);
		assertEquals(1, game.coinStates[0][2]);
		game.coinSlots[0][2] = 0;
		game.updateCoins();
		game.updateCoins();
		assertEquals(0, game.coinSlots[0][3]);
		assertEquals(230, game.score);
	}

	@Test
	public void aStruckTrapHitsEnemiesAndRobotsBesideItsFlagsForFourTicks() {
		// In world 6 stage 2 a punch from x 214 strikes the trap, and checkHits uses it at once:
		// trapTimer reads 0, the enemy at x 170 goes to kind -1 and gate 0's third value to -1,
		// while the enemy at x 100 is untouched. After four tickCooldown calls an idle hero sets
		// off nothing.
		GameScreen game = stage(5, 1);
		game.hero.spawn((byte) 0, 214, 16, true, (byte) 0);
		game.hero.play((byte) 5, true, true);
		game.hero.spriteTick();
		GameScreen.Actor thug = enemy(game, 1, 170, 40);
		GameScreen.Actor away = enemy(game, 1, 100, 40);
		game.checkHits();
		assertEquals(0, game.trapTimer);
		assertEquals(-1, thug.kind);
		assertEquals(0, away.kind);
		assertEquals(-1, game.gates[0][2]);
		for (int i = 0; i < 4; i++) {
			game.tickCooldown();
		}
		game.hero.play((byte) 0, false, true);
		thug.play((byte) 0);
		game.checkHits();
		assertEquals("the trap is spent", 0, thug.kind);
	}

	@Test
	public void healthShopOffersOneLevelPerThousandUpToFive() {
		// upgradeLimit is the score over 1000, capped at 5: 999 gives 0, 4999 gives 4, and 5000
		// and 9000 give 5. With a limit of 0, FIRE keeps the shop open and keeps the score. In
		// world 6 stage 3 a purchase at gate 1 spends all 1000 points and sets that gate to 40,
		// and two enemies are then alive.
		GameScreen game = stage(0, 1);
		int[][] limits = { { 999, 0 }, { 4999, 4 }, { 5000, 5 }, { 9000, 5 } };
		for (int i = 0; i < limits.length; i++) {
			game.score = limits[i][0];
			game.openHealthShop();
			assertEquals(limits[i][1], game.upgradeLimit);
		}
		game.score = 999;
		game.openHealthShop();
		game.keyPressed(-5);
		game.handleHealthShop();
		assertEquals("nothing to buy with", 1, game.subState);
		assertEquals(999, game.score);
		game = stage(5, 2);
		game.score = 1000;
		game.nearGate = 1;
		game.openHealthShop();
		game.keyPressed(-5);
		game.handleHealthShop();
		assertEquals(40, game.gates[1][1]);
		assertEquals(2, live(game));
		assertEquals(0, game.score);
	}

	@Test
	public void gambleOddsStayWithinTheirTierAndALossNeverShowsThreeZeros() {
		// At 3000 points shopCount is 3. For each of the five cursor tiers, 200 rolls must keep
		// shopLevels[cursor] between tierTable[cursor][1] and [2], and lastRollWon must be true
		// exactly when all three rollBits are 0. Below 1000 points FIRE starts no roll.
		GameScreen game = stage(0, 1);
		game.score = 3000;
		game.openGamble();
		assertEquals(3, game.shopCount);
		for (int cursor = 0; cursor < 5; cursor++) {
			game.shopCursor = cursor;
			for (int i = 0; i < 200; i++) {
				game.rollGamble();
				assertTrue(game.shopLevels[cursor] >= game.tierTable[cursor][1]);
				assertTrue(game.shopLevels[cursor] <= game.tierTable[cursor][2]);
				boolean zeros = game.rollBits[0] == 0 && game.rollBits[1] == 0 && game.rollBits[2] == 0;
				assertEquals(game.lastRollWon, zeros);
			}
		}
		game.score = 999;
		game.openGamble();
		game.keyPressed(-5);
		game.handleGamble();
		assertFalse("nothing to bet", game.rollActive);
	}

	@Test
	public void livesAreLostRespawnedAndEarnedEveryTwentyThousand() {
		// At script step 3, with the hero gone and its gauge empty, a life is lost and the hero
		// respawns in kind 13 at gauge 25 with invincibleTicks 0. At 40000 points with extraLives
		// 1, two script runs award exactly one life, since 40000 is two steps of 20000, leaving
		// extraLives 2 and lives 2.
		GameScreen game = stage(0, 0);
		game.scriptStep = 3;
		game.hero.kind = GameScreen.KIND_NONE;
		game.hero.gauge = 0;
		game.runLevelScript();
		assertEquals(1, game.lives);
		assertEquals(13, game.hero.kind);
		assertEquals(25, game.hero.gauge);
		assertEquals(0, game.invincibleTicks);
		game.score = 40000;
		game.extraLives = 1;
		game.runLevelScript();
		game.runLevelScript();
		assertEquals(2, game.extraLives);
		assertEquals(2, game.lives);
	}

	@Test
	public void scriptOpcodesSpawnWaitAndAdvance() {
		// In world 2 stage 2, step 9 spawns enemies at x 70 and 130, the second at the hero's y of
		// 10, and moves on; step 10 then waits. In world 1 stage 2, step 9 sets rightBound 256 and
		// goArrow; step 10 lasts 15 runs, and step 11 passes once the hero is at x 244. Step 4
		// needs a fresh press. In world 7 stage 3, step 10 drains two lives over nine runs at 2000
		// points each, giving 4000, and the next run moves on.
		GameScreen game = stage(1, 1);
		game.scriptStep = 9;
		game.hero.moveY = 10;
		game.runLevelScript();
		assertEquals(70, game.enemies[0].moveX);
		assertEquals(130, game.enemies[1].moveX);
		assertEquals(10, game.enemies[1].moveY);
		assertEquals(10, game.scriptStep);
		game.runLevelScript();
		assertEquals("waits while enemies live", 10, game.scriptStep);
		game = stage(0, 1);
		game.scriptStep = 9;
		game.runLevelScript();
		assertEquals(256, game.rightBound);
		assertEquals("op 1 runs the next op on the same tick", 10, game.scriptStep);
		assertTrue(game.goArrow);
		for (int i = 0; i < 14; i++) {
			game.runLevelScript();
		}
		assertEquals("op 3 holds 15 ticks", 10, game.scriptStep);
		game.runLevelScript();
		assertEquals(11, game.scriptStep);
		game.hero.moveX = 244;
		game.runLevelScript();
		assertEquals("op 54 reached", 12, game.scriptStep);
		game.scriptStep = 4;
		game.keyReleased();
		game.inputReady = false;
		game.runLevelScript();
		assertEquals(4, game.scriptStep);
		game.keyPressed('5');
		game.runLevelScript();
		assertEquals("op 5 waits for a press", 5, game.scriptStep);
		game = stage(6, 2);
		game.scriptStep = 10;
		game.lives = 2;
		for (int i = 0; i < 9; i++) {
			game.runLevelScript();
		}
		assertEquals(0, game.lives);
		assertEquals(4000, game.score);
		game.runLevelScript();
		assertEquals(11, game.scriptStep);
	}

	@Test
	public void theEndOfAStageLeadsToTheNextStageOrWorld() {
		// The last step of stage 1-1, with counters[9] set to 20, ends the stage: state 13, stage
		// index 1 and pendingAction 1. At the end of stage 1-3 it leads to state 6 and world index
		// 1 instead.
		GameScreen game = stage(0, 0);
		game.scriptStep = (byte) (game.levelScripts[0][0].length - 1);
		game.counters[9] = 20;
		game.runLevelScript();
		assertEquals(13, game.stateCode);
		assertEquals(1, game.stageIndex);
		assertEquals(1, game.pendingAction);
		game = stage(0, 2);
		game.scriptStep = (byte) (game.levelScripts[0][2].length - 1);
		game.counters[9] = 20;
		game.runLevelScript();
		assertEquals(6, game.stateCode);
		assertEquals(1, game.worldIndex);
	}

	@Test
	public void worldTwoStageOneSendsReinforcementsWhenItsRobotBreaks() {
		// With gate 0 set to 40 and its third value to 1, a single script run brings two enemies
		// in.
		GameScreen game = stage(1, 0);
		game.gates[0][1] = 40;
		game.gates[0][2] = 1;
		game.runLevelScript();
		assertEquals(2, live(game));
	}

	@Test
	public void sparksTakeAFreeSlotAndAreDroppedWhenNoneIsFree() {
		// Effect 1 takes slot 0, and after three ticks that slot is free again, so effect 3 reuses
		// it while effect 2 keeps slot 1. Twelve more spawns push effectCount to 10 and no
		// further; the spawns that find no slot are dropped.
		GameScreen game = stage(0, 0);
		game.spawnFx(1, 0, 0);
		game.tickEffects();
		game.tickEffects();
		game.spawnFx(2, 0, 0);
		game.tickEffects();
		game.spawnFx(3, 0, 0);
		assertEquals(2, game.effects[1][0]);
		assertEquals(3, game.effects[0][0]);
		for (int i = 0; i < 12; i++) {
			game.spawnFx(4, 0, 0);
		}
		assertEquals(10, game.effectCount);
	}

	@Test
	public void leavingAStageClearsItsSceneSprite() {
		// In world 2 stage 3, resetLevelActors sets introPos[0] back to 0.
		GameScreen game = stage(1, 2);
		game.introPos[0] = 1;
		game.resetLevelActors();
		assertEquals(0, game.introPos[0]);
	}

	@Test
	public void aNewStoreHoldsTheSaveTheGaugeAndFiveBlankScores() {
		// A new store holds the six save bytes in record 1 and gauge 25 in record 3. Records 4 to
		// 8 hold scores of 0, and records 9 to 13 all hold the same name bytes, {2, 22, 0}.
		GameScreen game = engine();
		assertArrayEquals(new byte[] { 0, 0, 2, 0, 0, 0 }, game.readBytes(1));
		assertEquals(25, game.readInt(3));
		for (int i = 0; i < 5; i++) {
			assertEquals(0, game.readInt(4 + i));
			assertArrayEquals(new byte[] { 2, 22, 0 }, game.readBytes(9 + i));
		}
	}

	@Test
	public void progressRoundTripsAndTheStoreStaysOpenForHighScores() {
		// saveProgress writes world, stage, lives, extraLives, power, dash, score and gauge. A
		// snapshot of 500 beats the empty table, so checkHighScore goes to state 19 and
		// insertHighScore files it at record 4. loadProgress then restores every field, and a
		// later 600 still files at the top, so the store is still open.
		GameScreen game = stage(4, 1);
		game.lives = 4;
		game.extraLives = 3;
		game.powerLevel = 2;
		game.dashUnlocked = true;
		game.score = 7777;
		game.hero.gauge = 9;
		game.saveProgress();
		game.scoreSnapshot = 500;
		game.checkHighScore();
		assertEquals(19, game.stateCode);
		game.insertHighScore();
		assertEquals(500, game.readInt(4));
		game.worldIndex = game.stageIndex = game.lives = game.extraLives = game.powerLevel = 0;
		game.dashUnlocked = false;
		game.score = game.hero.gauge = 0;
		game.loadProgress();
		assertEquals(4, game.worldIndex);
		assertEquals(1, game.stageIndex);
		assertEquals(4, game.lives);
		assertEquals(3, game.extraLives);
		assertEquals(2, game.powerLevel);
		assertTrue(game.dashUnlocked);
		assertEquals(7777, game.score);
		assertEquals(9, game.hero.gauge);
		assertEquals("gates come from the stage's templates", null, game.gates);
		game.scoreSnapshot = 600;
		game.insertHighScore();
		assertEquals(600, game.readInt(4));
	}

	@Test
	public void highScoresStaySortedWithTiesBelowAndOnlyBetterScoresEnter() {
		// Scores inserted in rising order end up sorted high to low. A second 4000 goes below the
		// first, so the first name bytes read 4, 3, 9, 2, 1 and 1000 drops off. A score of 2000
		// only ties the last entry, so checkHighScore returns to the menu, state 4.
		GameScreen game = stage(0, 0);
		int[] scores = { 1000, 2000, 3000, 4000, 5000 };
		for (int i = 0; i < scores.length; i++) {
			game.scoreSnapshot = scores[i];
			game.nameLetters = new byte[] { (byte) i, 0, 0 };
			game.insertHighScore();
		}
		game.scoreSnapshot = 4000;
		game.nameLetters = new byte[] { 9, 9, 9 };
		game.insertHighScore();
		int[] expected = { 5000, 4000, 4000, 3000, 2000 };
		byte[] names = { 4, 3, 9, 2, 1 };
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], game.readInt(4 + i));
			assertEquals(names[i], game.readBytes(9 + i)[0]);
		}
		game.scoreSnapshot = 2000;
		game.checkHighScore();
		assertEquals(4, game.stateCode);
	}
}
