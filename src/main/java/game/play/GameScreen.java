/*
 * Runs the whole game as a frame-driven state machine. The host calls tickFrame, which handles
 * input and then runs updateScene, and it calls runState to draw, which hands each screen to a
 * GameCallback method. stateCode picks the active screen. changeState resets counters[0], which
 * most states use as a tick count, and pendingAction together with counters[9] and counters[19]
 * delays queued transitions. During play, runLevelScript steps through byte-coded ops in
 * levelScripts, while updateActors, checkHits and updateCamera drive the hero and seven enemy
 * slots through animTable animations. Sprites are cropped from sheets during loading, music uses a
 * MIDI Player, and progress and a five-entry score table live in a RecordStore.
 */
package game.play;

import com.nokia.mid.ui.DirectUtils;

import game.input.KeyMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game state, stage logic and resources; ticked once per frame by the host.
 */
public class GameScreen {

	/**
	 * Receives every draw request and, at the end of each updateScene, the counters array through
	 * setStats.
	 */
	public GameCallback host;
	public Image[][] spriteSets;
	public Image[] partFrames;
	public Image[] itemFrames;
	public Image[] menuFrames;
	public Image[] hudFrames;
	public Image[] titleFrames;
	public Image menuImage;
	public Image[] letterFrames;
	public Image[] buttonFrames;
	Image[] splashFrames;
	Image[] logoFrames;
	public Image backImage;
	public int frameMs;
	public int viewWidth;
	public int canvasHeight;
	public int stageHeight;
	public int hitRange;
	/**
	 * Tick counters shared across states: [0] counts ticks in the current state and is reset by
	 * changeState, [10] holds that state's limit, and [9] with [19] time pendingAction delays and
	 * script op 2 waits.
	 */
	public int[] counters;
	public int bonusTimer;
	public int shakeTimer;
	final int marginTop;
	/**
	 * keyPressed stores the code and sets both flags. isKey clears inputReady on a match, so
	 * actions gated on inputReady fire once per press, while keyHeld lasts until keyReleased and
	 * lets movement repeat.
	 */
	int keyCode;
	boolean keyHeld;
	boolean inputReady;
	/**
	 * Values of stateCode, dispatched by runState, updateScene and handleInput; runState also
	 * handles -1, which has no constant here.
	 */
	public static final byte stateBoot = 0;
	public static final byte stateSplash = 1;
	public static final byte stateLoading = 2;
	public static final byte stateSplashEnd = 3;
	public static final byte stateMainMenu = 4;
	public static final byte stateIntroStory = 5;
	public static final byte stateStageSelect = 6;
	public static final byte statePlay = 7;
	public static final byte statePauseMenu = 8;
	public static final byte statePaused = 9;
	public static final byte stateAbout = 10;
	public static final byte stateHelp = 11;
	public static final byte stateStory = 12;
	public static final byte stateLocation = 13;
	public static final byte stateEnding = 14;
	public static final byte stateContinue = 15;
	public static final byte stateVolume = 16;
	public static final byte stateSoundPrompt = 17;
	public static final byte stateHighScores = 18;
	public static final byte stateNameEntry = 19;
	public static final byte stateClear = 20;
	public static final byte stateStageLoad = 21;
	/**
	 * In statePlay, subState 0 is normal play, 1 the health shop (handleHealthShop) and 2 the
	 * gamble (handleGamble), matching modePlay, modeHeal and modeGamble.
	 */
	public static final byte modeNone = -1;
	public static final byte modePlay = 0;
	public static final byte modeHeal = 1;
	public static final byte modeGamble = 2;
	/**
	 * Actor.spawn gives types 0, 1 and 2 phases 0 to 2 and every other type phase 3; a phase-3
	 * actor that dies zeroes bossTimer and takes every other live enemy down with it.
	 */
	public final byte phasePlayer;
	public final byte phaseWeak;
	public final byte phaseStrong;
	public final byte phaseBoss;
	public final byte rowFirst;
	public final byte rowSecond;
	public final byte rowThird;
	public final byte rowFourth;
	public final byte rowFifth;
	public final byte pageFirst;
	public final byte pageSecond;
	public final byte pageThird;
	public final byte pageFourth;
	public final byte pageFifth;
	public final byte pageSixth;
	/**
	 * Backdrop layout per world and stage. Each entry except the last is a draw instruction whose
	 * mode sits at [i][0][0]; the last entry holds {stageBackY, bodyKind} and the backdrop width,
	 * which loadBackdrop reads.
	 */
	public final int[][][][][] frameSpecs;
	public final byte[] jumpSteps;
	public final byte[] worldEnemySheets;
	public byte waitTicks;
	/**
	 * Starting hit points: [0] seeds the third column of every gate row, [1] the third column of
	 * every coin slot row.
	 */
	final byte[] spanConsts;
	/**
	 * Live gate rows {x, state, hp}, copied from gateTemplates. A state below 2 marks an
	 * interactive gate (0 opens the health shop, 1 the gamble), 2 and 3 are pickups and 4 a taken
	 * pickup. Hits add 20 to the state and breaking adds 40.
	 */
	public int[][] gates;
	final int[][][][] gateTemplates;
	/**
	 * coinSlots rows are {x, y, hp, active}; coinStates rows {x, y, spent} track the shot each
	 * slot fires, which updateCoins moves 8 px per tick.
	 */
	public int[][] coinSlots;
	public int[][] coinStates;
	final int[][][][] coinTemplates;
	public final int[][][][] flagTemplates;
	/**
	 * flags[0] is the trigger that checkHits tests against the hero's attack; the rows from 1 on
	 * are trap points that hurt enemies and gates while trapTimer is below 4.
	 */
	public int[][] flags;
	/**
	 * Ten spark slots {x, y, phase, depth}; phase 0 marks a free slot and 1 to 3 the ticks of a
	 * live spark.
	 */
	public int[][] effects;
	public int effectCount;
	public final int maxDepth;
	public boolean goArrow;
	public byte powerLevel;
	boolean dashUnlocked;
	public byte stateCode;
	public byte subState;
	public byte worldIndex;
	public byte stageIndex;
	public byte scriptStep;
	public int cameraX;
	public int cameraShake;
	public Actor hero;
	public byte lives;
	public int savedGauge;
	public byte extraLives;
	public int score;
	public int spare;
	public int invincibleTicks;
	public int enemyBarTimer;
	public int targetIndex;
	/**
	 * Seven enemy slots filled once by initActors; a slot whose kind is -127 is free and is reused
	 * by play(type, x, y, ...).
	 */
	public Actor[] enemies;
	byte enemySheet;
	Random random;
	Player midiPlayer;
	byte musicIndex;
	public byte pendingAction;
	public int loadPercent;
	byte nextState;
	final byte aiDecide;
	final byte aiApproach;
	final byte aiAttack;
	final byte aiCall;
	final byte aiGrab;
	final byte aiWait;
	final byte aiAlignY;
	final byte aiAlignX;
	final byte aiFlankY;
	final byte aiFlankX;
	final byte aiReturn;
	/**
	 * Indexed [attackType - 1][AI state]. Row 0 holds the percentages for state 0's choices; the
	 * other rows hold per-state limits such as tick counts, distances and attack kinds.
	 */
	byte[][][] aiProfiles;
	/**
	 * Projectile parameters chosen by the last byte of an animTable step whose length leaves
	 * remainder 1 when divided by 3; setHitBox copies a row into Actor.hitBoxes.
	 */
	byte[][] projectileTable;
	public Image backdrop;
	public int bodyKind;
	public int stageBackY;
	public int backdropWidth;
	public int floorLimit;
	public int leftBound;
	public int rightBound;
	public int menuChoice;
	public int menuRow;
	public boolean menuLocked;
	public int menuCursor;
	public byte[] nameLetters;
	public byte nameCursor;
	int comboStep;
	int attackPulse;
	int leftTapTimer;
	int rightTapTimer;
	public int upgradeCursor;
	public int upgradeLimit;
	public int shopCursor;
	public int shopSize;
	public int shopCount;
	public int[] shopPrices;
	/**
	 * One row per gamble option: {starting win chance, lowest chance, highest chance}, all in
	 * percent.
	 */
	int[][] tierTable;
	int[] shopLevels;
	/**
	 * Nine 0/1 symbols produced by rollGamble; on a win the first three are all 0.
	 */
	public byte[] rollBits;
	public boolean rollActive;
	public int[] rollTimers;
	public int rollTimer;
	public boolean lastRollWon;
	public int pauseCursor;
	public byte helpPage;
	public byte galleryPage;
	public int musicVolume;
	VolumeControl volumeControl;
	public int[] hitDelays;
	int[] coinTimers;
	boolean[] coinDirs;
	public int trapTimer;
	public int nearGate;
	public int lastPrice;
	byte[] coinValues;
	public int[] pathPoints;
	public int[] introPos;
	public byte scriptOp;
	public int[] idleTimers;
	public int[] cutsceneFlags;
	public boolean endingFlag;
	public int sceneStep;
	public int playerPad;
	public int timerMax;
	public int waitDelay;
	public int scoreSnapshot;
	/**
	 * Indexed [world][stage][step]; each step's first byte is the op code that runLevelScript
	 * switches on, and the rest are its operands.
	 */
	public final byte[][][][] levelScripts;
	/**
	 * Values of Actor.kind and the second index of animTable. Negative codes sit outside the
	 * table: -127 frees the slot, -126 hides the actor, -1 runs updateJump and -2 is the sinking
	 * state that pullIntoPit uses.
	 */
	static final byte KIND_STAND = 0;
	static final byte KIND_WALK = 1;
	static final byte KIND_HURT = 2;
	static final byte KIND_FALLEN = 3;
	static final byte KIND_RISE = 4;
	static final byte KIND_ATTACK1 = 5;
	static final byte KIND_ATTACK2 = 6;
	static final byte KIND_ATTACK3 = 7;
	static final byte KIND_ATTACK4 = 8;
	public static final byte KIND_SPECIAL = 9;
	static final byte KIND_DASH = 10;
	static final byte KIND_PICKUP = 11;
	static final byte KIND_THROW = 12;
	static final byte KIND_ENTER = 13;
	static final byte KIND_RESPAWN = 14;
	static final byte KIND_GRABBED = 15;
	static final byte LAST_COMBO_KIND = 7;
	static final byte SPECIAL_KIND = 9;
	public static final byte KIND_NONE = -127;
	static final byte KIND_HIDDEN = -126;
	static final byte KIND_AIRBORNE = -1;
	static final byte KIND_SINK = -2;
	static final byte SPAWN_KIND_SHORT = 6;
	static final byte SPAWN_KIND_LONG = 8;
	/**
	 * Per actor type and sprite index, the horizontal offset that setBoxes and setHitBoxes apply
	 * when placing boxes around moveX for either facing.
	 */
	public static final byte[][] spriteOffsets = { { 17, 10, 7, 7, 11, 10, 6, 10, 15, 8, 8, 5 },
			{ 17, 10, 10, 4, 10 }, { 20, 13, 11, 8, 12, 14, 13, 16 }, { 24, 19, 12, 15, 15, 15 },
			{ 25, 20, 29, 30, 33, 35 }, { 30, 20, 18, 14, 19 }, { 25, 20, 29, 30, 33, 35 },
			{ 25, 19, 14, 17, 12, 11, 17, 25, 0, 0, 11, 11 } };
	public static final byte[][] frameLayers = { { 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, { 1, 2, 2, 2, 2 },
			{ 1, 2, 2, 2, 2, 2, 2, 2 }, { 0, 1, 1, 1, 1, 1 }, { 0, 1, 0, 0, 1, 0 }, { 0, 2, 1, 2, 2 },
			{ 0, 1, 0, 0, 1, 0 }, { 0, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2 } };
	/** Animation steps per actor type and kind: {sprite, dx, dy[, extra data]}; the last step links onward. */
	public static final byte[][][][] animTable = { { { { 3, 0, 0 }, { 0, 0, 1 } },
			{ { 11, 0, 0 }, { 5, 0, 0 }, { 5, 0, 0 }, { 11, 0, 0 }, { 4, 0, 0 }, { 4, 0, 0 }, { 1, 0, 1 } },
			{ { 1, -1, 0 }, { 1, -1, 0 }, { 1, 0, 0 }, { 0, 0, 1 } },
			{ { 0, -4, -4 }, { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, 4 }, { 0, -2, -4 }, { 0, -2, 4 }, { -1, 0, 0 },
					{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { -1, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { -1, 0, 0 },
					{ 0, 0, 0 }, { 0, 0, 0 }, { -127, 0, 0 } },
			{ { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, -2 }, { 0, -4, 2 }, { 9, 0, 0 }, { 9, 0, 0 }, { 0, 0, 1 } },
			{ { 2, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 }, { 0, 0, 1 } }, { { 2, 3, 0 }, { 2, 0, 0 }, { 3, 0, 0 }, { 0, 0, 1 } },
			{ { 6, 4, 0 }, { 6, 0, 0 }, { 6, 0, 0 }, { 3, 0, 0 }, { 0, 0, 1 } },
			{ { 7, 2, 0 }, { 7, 2, 0 }, { 7, 2, 0 }, { 7, 2, 0 }, { 7, 2, 0 }, { 7, 2, 0 }, { 3, 0, 0 }, { 3, 0, 0 },
					{ 3, 0, 0 }, { 0, 0, 1 } },
			{ { 8, 0, 0 }, { 8, 0, 0 }, { 8, 0, 0 }, { 8, 0, 0 }, { 8, 0, 0 }, { 8, 0, 0 }, { 9, 0, 0 }, { 0, 0, 1 } },
			{ { 10, 6, 0 }, { 10, 6, 0 }, { 10, 6, 0 }, { 10, 6, 0 }, { 10, 6, 0 }, { 10, 6, 0 }, { 3, 0, 0 },
					{ 0, 0, 1 } },
			{ { 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 }, { 0, 0, 1 } },
			{ { 8, 0, -12 }, { 8, 0, -8 }, { 8, 0, -4 }, { 8, 0, 24 }, { 9, 1, 0 } },
			{ { 8, 0, -100 }, { 8, 0, 10 }, { 8, 0, 20 }, { 8, 0, 30 }, { 8, 0, 40 }, { 8, 0, -4 }, { 8, 0, 4 },
					{ 8, 0, -2 }, { 8, 0, 2 }, { 8, 0, 0 }, { 8, 0, 0 }, { 8, 0, 0 }, { 8, 0, 0 }, { 9, 0, 0 },
					{ 9, 0, 0 }, { 3, 0, 0 }, { 0, 0, 1 } },
			{ { -1, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { -1, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 },
					{ -1, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { -1, 0, 0 }, { 0, 0, 1 } },
			{ { 1, 0, -2 }, { 1, 0, -2 }, { 1, 0, -2 }, { 1, 0, -2 }, { 1, 0, -2 }, { 1, 0, -2 }, { 1, 0, -2 },
					{ 1, 0, -2 }, { 1, 0, -2 }, { -1 } } },
			{ { { 3, 0, 0 }, { 0, 0, 1 } }, { { 4, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 4, 0, 0 }, { 1, 0, 1 } },
					{ { 1, -2, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 3, 0, 0 }, { 0, 0, 1 } },
					{ { 0, -4, -4 }, { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, 4 }, { 0, -2, -4 }, { 0, -2, 4 },
							{ -1, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { -1, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { -1, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { -127, 0, 0 } },
					{ { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, -2 }, { 0, -4, 2 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { 0, 0, 1 } },
					{ { 2, 3, 0 }, { 2, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 0, 0, 1 } },
					{ { 4, 4, 0 }, { 3, 4, 0 }, { 4, 4, 0 }, { 3, 4, 0 }, { 4, 4, 0 }, { 0, 0, 1 } } },
			{ { { 5, 0, 0 }, { 0, 0, 1 } }, { { 6, 0, 0 }, { 3, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 }, { 1, 0, 1 } },
					{ { 1, -2, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 5, 0, 0 }, { 0, 0, 1 } },
					{ { 0, -4, -4 }, { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, 4 }, { 0, -2, -4 }, { 0, -2, 4 },
							{ -1, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { -1, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { -1, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { -127, 0, 0 } },
					{ { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, -2 }, { 0, -4, 2 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { 0, 0, 1 } },
					{ { 7, 6, -20 }, { 7, 6, -10 }, { 7, 8, 5 }, { 7, 8, 10 }, { 7, 8, 15 }, { 5, 0, 0 }, { 0, 0, 1 } },
					{ { 4, 0, 0, 0 }, { 4, 0, 0 }, { 4, 0, 0 }, { 4, 0, 0 }, { 0, 0, 1 } },
					{ { 5, 0, -128 }, { 5, 0, 0 }, { 5, 0, 0 }, { 5, 0, 0 }, { 5, 0, 0 }, { 5, 0, 0 }, { 5, 0, 28 },
							{ 5, 0, 10 }, { 5, 0, 20 }, { 5, 0, 30 }, { 5, 0, 40 }, { 5, 0, 0 }, { 5, 0, 0 },
							{ 0, 0, 1 } },
					{ { 6, 4, 0 }, { 3, 4, 0 }, { 2, 4, 0 }, { 3, 4, 0 }, { 6, 4, 0 }, { 0, 0, 1 } } },
			{ { { 5, 0, 0 }, { 0, 0, 1 } }, { { 4, 0, 0 }, { 5, 0, 0 }, { 1, 0, 1 } },
					{ { 1, -2, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 5, 0, 0 }, { 0, 0, 1 } },
					{ { 0, -4, -4 }, { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, 4 }, { 0, -2, -4 }, { 0, -2, 4 },
							{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { -127, 0, 0 } },
					{ { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, -2 }, { 0, -4, 2 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { 0, 0, 1 } },
					{ { 3, 2, 0 }, { 3, 0, 0 }, { 5, 0, 0 }, { 6, 1, 1 } },
					{ { 3, 2, 0 }, { 3, 0, 0 }, { 5, 0, 0 }, { 7, 1, 1 } },
					{ { 2, 2, 0 }, { 2, 2, 0 }, { 2, 2, 0 }, { 5, 0, 0 }, { 0, 0, 1 } } },
			{ { { 3, 0, 0, 7, 12, -2 }, { 0, 0, 1 } },
					{ { 2, 0, 0, 7, 12, -2 }, { 2, 0, 0, 7, 12, -2 }, { 3, 0, 0, 7, 12, -2 }, { 3, 0, 0, 7, 12, -2 },
							{ 1, 0, 1 } },
					{ { 1, -2, 0, 7, 4, 14 }, { 1, 0, 0, 7, 4, 14 }, { 1, 0, 0, 7, 4, 14 }, { 1, 0, 0, 7, 4, 14 },
							{ 1, 0, 0, 7, 4, 14 }, { 3, 0, 0, 7, 12, -2 }, { 0, 0, 1 } },
					{ { 0, -4, -4, 7, 7, 0 }, { 0, -4, -4, 7, 7, 0 }, { 0, -4, 4, 7, 7, 0 }, { 0, -4, 4, 7, 7, 0 },
							{ 0, -2, -4, 7, 7, 0 }, { 0, -2, 4, 7, 7, 0 }, { 0, 0, 0, 7, 7, 0 }, { 0, 0, 0, 7, 7, 0 },
							{ 0, 0, 0, 7, 7, 0 }, { 0, 0, 0, 7, 7, 0 }, { 0, 0, 0, 7, 7, 0 }, { 0, 0, 0, 7, 7, 0 },
							{ 0, 0, 0, 7, 7, 0 }, { 0, 0, 0, 7, 7, 0 }, { 0, 0, 0, 7, 7, 0 }, { 0, 0, 0, 7, 7, 0 },
							{ -126, 0, 0 } },
					{ { 0, -4, -4, 7, 7, 0 }, { 0, -4, 4, 7, 7, 0 }, { 0, -4, -2, 7, 7, 0 }, { 0, -4, 2, 7, 7, 0 },
							{ 0, 0, 0, 7, 7, 0 }, { 0, 0, 0, 7, 7, 0 }, { 0, 0, 0, 7, 7, 0 }, { 0, 0, 0, 7, 7, 0 },
							{ 0, 0, 1 } },
					{ { 5, 19, 0, 6, 33, -2, 7, 17, -3, 8, -4, -3 }, { 5, 16, 0, 6, 33, -2, 7, 17, -3, 8, -4, -3 },
							{ 5, 13, 0, 6, 33, -2, 7, 17, -3, 8, -4, -3 }, { 5, 10, 0, 6, 33, -2, 7, 17, -3, 8, -4, -3 },
							{ 5, 7, 0, 6, 33, -2, 7, 17, -3, 8, -4, -3 }, { 5, 4, 0, 6, 33, -2, 7, 17, -3, 8, -4, -3 },
							{ 3, 0, 0, 7, 12, -2 }, { 0, 0, 1 } },
					{ { 2, 0, 0, 7, 12, -2, 8, -8, -2 }, { 2, 0, 0, 7, 12, -2, 8, -8, -2 },
							{ 2, 0, 0, 7, 12, -2, 8, -8, -2 }, { 2, 0, 0, 7, 12, -2, 8, -8, -2 },
							{ 2, -4, 0, 7, 32, -2, 8, 11, -2 }, { 2, -4, 0, 7, 52, -2, 8, 31, -2 },
							{ 2, 0, 0, 7, 72, -2, 8, 51, -2 }, { 2, 0, 0, 7, 92, -2, 8, 71, -2 },
							{ 2, 0, 0, 7, 102, -2, 8, 81, -2 }, { 2, 0, 0, 7, 92, -2, 8, 71, -2 },
							{ 2, 0, 0, 7, 72, -2, 8, 51, -2 }, { 2, 0, 0, 7, 52, -2, 8, 31, -2 },
							{ 2, 0, 0, 7, 32, -2, 8, 11, -2 }, { 3, 0, 0, 7, 12, -2 }, { 0, 0, 1 } },
					{ { 4, 7, 0, 7, 11, 20 }, { 4, -1, 0, 7, 11, 20 }, { 4, 1, 0, 7, 11, 20 }, { 4, 1, 0, 7, 11, 20 },
							{ 4, -1, 0, 7, 11, 20 }, { 4, -1, 0, 7, 11, 20 }, { 4, 1, 0, 7, 11, 20 },
							{ 4, 1, 0, 7, 11, 20 }, { 4, -1, 0, 7, 11, 20 }, { 4, -1, 0, 7, 11, 20 },
							{ 4, 1, 0, 7, 11, 20 }, { 4, 1, 0, 7, 11, 20 }, { 4, -1, 0, 7, 11, 20 },
							{ 4, -1, 0, 7, 11, 20 }, { 4, 1, 0, 7, 11, 20 }, { 3, -7, 0, 7, 12, -2 }, { 0, 0, 1 } } },
			{ { { 3, 0, 0 }, { 0, 0, 1 } }, { { 4, 0, 0 }, { 4, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 1, 0, 1 } },
					{ { 1, -2, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 3, 0, 0 }, { 0, 0, 1 } },
					{ { 0, -4, -4 }, { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, 4 }, { 0, -2, -4 }, { 0, -2, 4 },
							{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { -127, 0, 0 } },
					{ { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, -2 }, { 0, -4, 2 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { 0, 0, 1 } },
					{ { 2, 9, 0, 5, 32, 6 }, { 2, 0, 0, 5, 32, 6 }, { 2, 0, 0, 5, 32, 6 }, { 3, -9, 0 }, { 0, 0, 1 } },
					{ { 3, 0, 0, 6, 16, 19 }, { 3, 0, 0, 6, 16, 19 }, { 3, 0, 0, 6, 16, 19 }, { 3, 0, 0, 6, 16, 19 },
							{ 3, 0, 0, 6, 16, 19 }, { 3, 0, 0, 6, 16, 19, 1 }, { 3, 0, 0, 6, 16, 19 },
							{ 3, 0, 0, 6, 16, 19 }, { 3, 0, 0, 6, 16, 19 }, { 3, 0, 0, 6, 16, 19 }, { 0, 0, 1 } } },
			{ { { 3, 0, 0 }, { 0, 0, 1 } }, { { 2, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 1, 0, 1 } },
					{ { 1, -2, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 3, 0, 0 }, { 0, 0, 1 } },
					{ { 0, -4, -4 }, { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, 4 }, { 0, -2, -4 }, { 0, -2, 4 },
							{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { -127, 0, 0 } },
					{ { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, -2 }, { 0, -4, 2 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { 0, 0, 1 } },
					{ { 5, 19, 0, 6, 33, -2 }, { 5, 16, 0, 6, 33, -2 }, { 5, 13, 0, 6, 33, -2 },
							{ 5, 10, 0, 6, 33, -2 }, { 5, 7, 0, 6, 33, -2 }, { 5, 4, 0, 6, 33, -2 }, { 3, 0, 0 },
							{ 0, 0, 1 } },
					{ { 4, 7, 0 }, { 4, -1, 0 }, { 4, 1, 0 }, { 4, 1, 0 }, { 4, -1, 0 }, { 4, -1, 0 }, { 4, 1, 0 },
							{ 3, -7, 0 }, { 0, 0, 1 } } },
			{ { { 4, 0, 0 }, { 0, 0, 1 } }, { { 5, 0, 0 }, { 5, 0, 0 }, { 5, 0, 0 }, { 5, 0, 0 }, { 1, 0, 1 } },
					{ { 1, -2, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 4, 0, 0 }, { 0, 0, 1 } },
					{ { 0, -4, -4 }, { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, 4 }, { 0, -2, -4 }, { 0, -2, 4 },
							{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { -127, 0, 0 } },
					{ { 0, -4, -4 }, { 0, -4, 4 }, { 0, -4, -2 }, { 0, -4, 2 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
							{ 0, 0, 0 }, { 0, 0, 1 } },
					{ { 7, 25, 0, 8, -16, 2, 8, -32, 2, 8, -48, 2 }, { 7, 20, 0, 8, -16, 2, 8, -32, 2, 8, -48, 2 },
							{ 7, 15, 0, 8, -12, 2, 8, -24, 2, 8, -36, 2 }, { 7, 10, 0, 8, -8, 2, 8, -16, 2, 8, -24, 2 },
							{ 7, 5, 0, 8, -4, 2, 8, -8, 2, 8, -12, 2 }, { 7, 0, 0 }, { 4, 0, 0 }, { 0, 0, 1 } },
					{ { 3, 0, 0, 12, 31, 4 }, { 3, 0, 0, 13, 33, 5 }, { 3, 0, 0, 12, 31, 4 }, { 3, 0, 0, 13, 33, 5 },
							{ 3, 0, 0, 12, 31, 4 }, { 3, 0, 0, 13, 33, 5 }, { 3, 0, 0, 12, 31, 4 },
							{ 3, 0, 0, 13, 33, 5 }, { 3, 0, 0, 12, 31, 4 }, { 3, 0, 0, 13, 33, 5 },
							{ 3, 0, 0, 12, 31, 4 }, { 3, 0, 0, 13, 33, 5 }, { 4, 0, 0 }, { 0, 0, 1 } },
					{ { 2, 0, 0 }, { 2, 0, 0 }, { 4, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 },
							{ 2, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 }, { 0, 0, 1 } },
					{ { 6, -3, 0 }, { 6, -3, 0 }, { 6, -3, 0 }, { 5, 1, 0 } },
					{ { 10, -1, 1, 5, 1, 1 }, { 11, -1, 1, 5, 2, 2 }, { 10, 1, -1, 5, 1, 1 }, { 11, -1, 1, 5, 2, 2 },
							{ 10, 1, -1, 5, 1, 1 }, { 11, -1, 1, 5, 2, 2 }, { 10, 1, -1, 5, 1, 1 },
							{ 11, -1, 1, 5, 2, 2 }, { 10, 1, -1, 5, 1, 1 }, { 11, -1, 1, 5, 2, 2 }, { 0, 0, 1 } } } };
	/**
	 * Indexed [attackType][kind - 5]: {left, right, bottom, top, active steps}. hitTest uses a row
	 * only while the current step is below its fifth value.
	 */
	static final byte[][][] attackBoxes = {
			{ { 10, 30, 29, 25, 2 }, { 10, 30, 29, 25, 2 }, { 7, 29, 26, 18, 3 }, { 13, 37, 26, 21, 6 },
					{ -25, 53, 19, 0, 6 }, { 0, 24, 26, 0, 6 } },
			{ { 10, 30, 28, 24, 2 } }, { { 16, 37, 15, 0, 5 } },
			{ { 19, 40, 39, 24, 2 }, { 19, 40, 39, 24, 2 }, { 19, 46, 33, 18, 3 } }, { { 33, 64, 19, 0, 6 } },
			{ { 10, 62, 38, 12, 3 } }, { { 33, 64, 19, 0, 6 } }, { { 23, 44, 42, 0, 5 }, { 30, 66, 41, 27, 12 } } };
	/**
	 * Body box per actor type and sprite index: {left, right, bottom, top}, placed by setBoxes.
	 */
	static final byte[][][] actorBoxes = {
			{ { 0, 34, 1, 7 }, { 1, 13, 32, 0 }, { 5, 18, 32, 0 }, { 2, 15, 32, 0 }, { 6, 18, 32, 0 },
					{ 4, 16, 32, 0 }, { 9, 22, 30, 0 }, { 12, 25, 28, 0 }, { 8, 21, 19, 0 }, { 0, 11, 19, 0 },
					{ 2, 16, 26, 0 }, { 0, 13, 32, 0 } },
			{ { 0, 34, 9, 0 }, { 2, 18, 32, 0 }, { 6, 19, 31, 0 }, { 0, 14, 31, 0 }, { 5, 18, 31, 0 } },
			{ { 1, 39, 9, 0 }, { 4, 23, 31, 0 }, { 9, 25, 32, 0 }, { 6, 22, 30, 0 }, { 8, 26, 29, 0 },
					{ 7, 23, 30, 0 }, { 5, 25, 32, 0 }, { 6, 26, 26, 0 }, new byte[0] },
			{ { 0, 48, 12, 0 }, { 1, 28, 40, 0 }, { 8, 26, 39, 0 }, { 0, 27, 40, 0 }, { 0, 26, 40, 0 },
					{ 0, 27, 41, 0 } },
			{ { 1, 51, 13, 1 }, { 6, 28, 35, 0 }, { 1, 52, 35, 0 }, { 12, 51, 35, 0 }, { 17, 42, 38, 0 },
					{ 10, 55, 17, 0 } },
			{ { 0, 60, 14, 6 }, { 0, 27, 49, 0 }, { 32, 62, 38, 12 }, { 4, 22, 42, 0 }, { 7, 27, 42, 0 } },
			{ { 1, 51, 13, 1 }, { 6, 28, 35, 0 }, { 1, 52, 35, 0 }, { 12, 51, 35, 0 }, { 17, 42, 38, 0 },
					{ 10, 55, 17, 0 } },
			{ { 0, 48, 14, 0 }, { 0, 23, 42, 0 }, { 7, 22, 43, 0 }, { 1, 20, 43, 0 }, { 0, 21, 42, 0 },
					{ 0, 22, 42, 0 }, { 3, 24, 43, 0 }, { 12, 33, 37, 0 } } };
	/**
	 * Hero damage indexed [powerLevel][kind - 5] for attack kinds 5 to 8. Negative entries knock
	 * the target back in takeHit.
	 */
	static final byte[][] hitTable = { { 1, 2, 3, -4 }, { 2, 3, 3, -4 }, { 3, 4, 5, -5 }, { 3, 4, 5, -7 },
			{ 4, 5, 6, -8 } };
	/**
	 * Enemy melee damage indexed [attackType - 1][kind - 5]; setHitBox also copies an entry into
	 * Actor.damage for projectiles.
	 */
	static final byte[][] damageTable = { { 1, 1, -2 }, { 4, -2 }, { 2, 2, -2 }, { -4, -3 }, { -5, -4 }, { -4 },
			{ -5, -3 } };
	/**
	 * Score per kill, indexed by attackType - 1; Actor.play(byte) adds it when a type other than 0
	 * reaches kind -127 with no gauge left.
	 */
	static final int[] killScores = { 280, 210, 1500, 1700, 1950, 5000, 5000 };
	public static final byte unusedKind0 = 0;
	static final byte unusedKind1 = 1;
	static final byte unusedKind2 = 2;
	static final byte unusedKind3 = 3;
	static final byte unusedKind5 = 4;
	static final byte unusedKind8 = 5;
	static final byte unusedKind9 = 6;
	static final byte unusedKind10 = 7;
	/**
	 * Actor.spawn copies these per-type values into stepX and stepY, the distance an actor moves
	 * per horizontal or vertical step.
	 */
	byte[] gaugeCost;
	byte[] gaugeGain;
	/**
	 * Gauge cap per actor type, with index 0 the hero; spriteTick clamps every actor's gauge to
	 * its entry.
	 */
	public int[] maxHealth;
	public int bossTimer;
	/**
	 * Record layout: 1 is the six-byte saveState, 2 the score, 3 the hero gauge, 4 to 8 the five
	 * high scores in descending order and 9 to 13 the matching three-byte names.
	 */
	private RecordStore recordStore;
	ByteArrayInputStream recordBuffer;
	DataInputStream recordData;
	byte[] recordBytes;
	/**
	 * {worldIndex, stageIndex, lives, extraLives, powerLevel, dash flag}, in the order
	 * saveProgress writes them and loadProgress reads them.
	 */
	byte[] saveState;
	String saveStoreName;

	public GameScreen(GameCallback host) {
		this.marginTop = 40;
		this.phasePlayer = 0;
		this.phaseWeak = 1;
		this.phaseStrong = 2;
		this.phaseBoss = 3;
		this.rowFirst = 0;
		this.rowSecond = 1;
		this.rowThird = 2;
		this.rowFourth = 3;
		this.rowFifth = 4;
		this.pageFirst = 0;
		this.pageSecond = 1;
		this.pageThird = 2;
		this.pageFourth = 3;
		this.pageFifth = 4;
		this.pageSixth = 5;
		this.jumpSteps = new byte[] { 16, 12, 30, 16, 22, 25 };
		this.worldEnemySheets = new byte[] { 3, 4, 5, -1, -1, 6, 7 };
		this.spanConsts = new byte[] { 50, 21 };
		this.flagTemplates = new int[][][][] { { new int[0][], new int[0][], new int[0][] },
				{ new int[0][], new int[0][], new int[0][] },
				{ new int[0][], { { 210, 40 }, { 250, 40 }, { 242, 32 }, { 150, 40 } }, new int[0][] },
				{ new int[0][], new int[0][] }, { new int[0][], { { 20, 40 }, { 52, 40 }, { 20, 16 } }, new int[0][] },
				{ new int[0][], { { 224, 16 }, { 160, 40 }, { 240, 16 }, { 176, 16 } }, new int[0][] },
				{ { { 160, 16 }, { 224, 16 }, { 112, 40 }, { 176, 40 } }, new int[0][], new int[0][] } };
		this.maxDepth = 40;
		this.aiDecide = 0;
		this.aiApproach = 1;
		this.aiAttack = 2;
		this.aiCall = 3;
		this.aiGrab = 4;
		this.aiWait = 5;
		this.aiAlignY = 6;
		this.aiAlignX = 7;
		this.aiFlankY = 8;
		this.aiFlankX = 9;
		this.aiReturn = 10;
		this.aiProfiles = new byte[][][] {
				{ { 40, 10, 20, 30, 100, 0, 0, 0, 30, 60 }, { 20, 23, 5 }, new byte[0], new byte[0], new byte[0],
						{ 10 }, { 3 }, { 8 }, { 10, 30 }, { 10, 30 }, new byte[0] },
				{ { 20, 30, 15, 35, 50, 50, 0, 0, 50, 60 }, { 20, 45, 5 }, { 8, 70, 6 }, new byte[0], new byte[0],
						{ 10 }, { 3 }, { 8 }, { 10, 40 }, { 10, 30 }, new byte[0] },
				{ { 30, 20, 20, 30, 100, 0, 0, 0, 30, 50 }, { 20, 30, 5 }, new byte[0], new byte[0], new byte[0],
						{ 10 }, { 3 }, { 8 }, { 10, 40 }, { 10, 30 }, new byte[0] },
				{ { 35, 15, 20, 30, 40, 30, 30, 0, 40, 60 }, { 20, 70, 5 }, { 10, 70, 6 }, { 7 }, new byte[0], { 10 },
						{ 3 }, { 8 }, { 10, 30 }, { 10, 30 }, new byte[0] },
				{ { 40, 10, 30, 20, 40, 60, 0, 0, 30, 60 }, { 20, 50, 5 }, { 10, 80, 6 }, new byte[0], new byte[0],
						{ 10 }, { 3 }, { 8 }, { 10, 30 }, { 10, 30 }, new byte[0] },
				{ { 40, 20, 20, 20, 60, 0, 40, 0, 30, 70 }, { 20, 70, 5 }, new byte[0], { 6 }, new byte[0], { 10 },
						{ 3 }, { 8 }, { 10, 30 }, { 10, 30 }, new byte[0] },
				{ { 50, 10, 20, 20, 30, 30, 30, 10, 30, 60 }, { 10, 50, 6 }, { 20, 70, 8 }, { 7 }, new byte[0], { 10 },
						{ 3 }, { 8 }, { 10, 30 }, { 10, 30 }, new byte[0] } };
		this.projectileTable = new byte[][] { { 8, 8, 13, -6, 6, -18, 0 }, { 7, 13, 21, -8, 8, -4, 4 } };
		this.shopPrices = new int[] { 1000, 2000, 3000, 5000, 10000 };
		this.tierTable = new int[][] { { 56, 38, 62 }, { 54, 36, 60 }, { 52, 34, 58 }, { 46, 34, 52 },
				{ 44, 32, 50 } };
		this.hitDelays = new int[] { 100, 100, 100, 100, 100 };
		this.coinTimers = new int[] { 10000, 10000, 10000, 10000, 10000 };
		this.coinValues = new byte[] { 40, 50, 80, 110, 40, 40 };
		this.levelScripts = new byte[][][][] { { { { 2, 1, 0 }, { 49 }, { 48, 60, 1, 20 }, { 7, 0 }, { 53, 0 },
				{ 53, 1 }, { 53, 2 }, { 53, 3 }, { 56, 2 }, { 0, 1, 64, -2, 20, 0, 6 }, { 7, 1 }, { 7, 2 },
				{ 53, 4 }, { 51 }, { 0, 1, 64, -2, 0, 0, 6 }, { 53, 5 }, { 51 },
				{ 0, 1, -70, -1, 10, 1, 6, 1, -70, -1, 30, 1, 6 }, { 51 }, { 3, 1 }, { 54, 124, 2 }, { 7, 3 },
				{ 7, 4 }, { 2, 2 } },
				{ { 2, 1 }, { 48, 48, 1, 0 }, { 5, 0 }, { 48, 80, 1, 0 }, { 5, 1 },
						{ 0, 1, 64, 2, 10, 0, 6, 1, 64, 2, 30, 0, 6 }, { 55, 2 },
						{ 0, 1, -64, -1, 10, 1, 6, 1, -64, -2, 30, 0, 6 }, { 51 }, { 1, 0, 0, 64, 4 }, { 3, 1 },
						{ 54, 124, 2 }, { 0, 1, 64, 2, 10, 1, 6, 1, 64, 2, 30, 1, 6 }, { 55, 2 },
						{ 0, 1, 0, -1, 20, 1, 6 }, { 51 }, { 2, 2 } },
				{ { 2, 1 }, { 48, 40, 1, 20 }, { 7, 0 }, { 7, 1 }, { 51 }, { 41 }, { 9 }, { 7, 2 }, { 2, 2 } } },
				{ { { 2, 1 }, { 48, 40, 1, 20 }, { 7, 0 }, { 7, 1 }, { 54, 48, 1 },
						{ 0, 2, 10, 1, 10, 1, 7, 2, 118, 1, 30, 0, 7 }, { 51 },
						{ 0, 1, 64, -2, 10, 0, 6, 1, 64, -2, 30, 0, 6 }, { 51 }, { 54, 64, 5 },
						{ 0, 2, -64, -1, 20, 1, 8, 2, 64, -2, 20, 0, 8 }, { 51 }, { 2, 2 } },
						{ { 2, 1 }, { 48, 40, 1, 20 }, { 0, 2, 64, 2, 10, 0, 8, 2, 64, 2, 30, 0, 8 }, { 51 },
								{ 1, 0, 0, 64, 4 }, { 3, 1 }, { 54, 64, 3 },
								{ 0, 1, 64, 2, 40, 1, 6, 1, 64, 2, 0, 1, 6, 1, 64, 2, 20, 1, 6 }, { 51 },
								{ 0, 2, -30, 101, 0, 1, 7, 2, 30, 101, 0, 0, 7 }, { 51 }, { 57, 64, 4 }, { 2, 2 } },
						{ { 2, 1 }, { 0, 4, 84, 2, 20, 0, 0 }, { 48, 80, 1, 20 }, { 47 }, { 7, 4 }, { 45 }, { 46 },
								{ 7, 0 }, { 7, 1 }, { 51 }, { 44 }, { 43 }, { 42 }, { 7, 2 }, { 53, 6 }, { 56, 3 },
								{ 7, 3 }, { 9 }, { 2, 2 } } },
				{ { { 2, 1 }, { 48, 40, 1, 20 }, { 7, 0 }, { 7, 1 }, { 54, 80, 1 },
						{ 0, 1, 16, 1, 20, 1, 6, 1, 72, 2, 20, 0, 6 }, { 55, 2 }, { 0, 1, 70, -2, 20, 0, 6 },
						{ 55, 2 }, { 0, 1, 70, -2, 20, 0, 6 }, { 51 }, { 1, 0, 0, 76, 4 }, { 3, 1 }, { 54, 120, 2 },
						{ 0, 1, 88, 2, 0, 1, 6, 1, 88, 2, 20, 1, 6, 1, 88, 2, 40, 1, 6 }, { 55, 3 },
						{ 0, 1, 70, -2, 20, 0, 6 }, { 51 }, { 1, 0, 0, 64, 6 }, { 3, 1 }, { 54, 64, 5 },
						{ 0, 2, -30, 101, 0, 1, 7, 2, 30, 101, 0, 0, 7 }, { 51 },
						{ 0, 1, -70, -1, 20, 1, 6, 1, 70, -2, 5, 0, 6, 1, 70, -2, 35, 0, 6 }, { 51 }, { 2, 2 } },
						{ { 2, 1 }, { 48, 30, 1, 20 }, { 0, 1, 64, 2, 0, 0, 6, 1, 64, 2, 20, 0, 6, 1, 64, 2, 40, 0, 6 },
								{ 51 }, { 1, 0, 0, 80, 4 }, { 3, 1 }, { 54, 68, 4 },
								{ 0, 1, 64, -2, 10, 0, 6, 1, 64, -2, 30, 0, 6 }, { 55, 2 },
								{ 0, 1, 64, -1, 10, 1, 6, 1, 64, -1, 30, 1, 6 }, { 51 }, { 56, 3 },
								{ 0, 2, -30, 101, 0, 1, 7, 2, 30, 101, 0, 0, 7 }, { 51 }, { 1, 0, 0, 64, 6 }, { 3, 1 },
								{ 57, 63, 6 }, { 2, 2 } },
						{ { 2, 1 }, { 48, 40, 1, 20 }, { 7, 0 }, { 7, 1 }, { 51 }, { 41 }, { 9 }, { 7, 2 }, { 7, 3 },
								{ 7, 4 }, { 2, 2 } } },
				{ { { 2, 1 }, { 48, 86, 4, 20 }, { 7, 0 },
						{ 0, 1, 64, 4, 10, 1, 6, 1, 64, 4, 20, 1, 6, 1, 64, 4, 30, 1, 6 }, { 51 },
						{ 0, 2, -64, -1, 0, 1, 8, 2, -64, -1, 20, 1, 8, 2, -64, -1, 40, 1, 8 }, { 51 }, { 54, 64, 1 },
						{ 0, 2, -64, -2, 0, 0, 7, 2, -64, -2, 40, 0, 7 }, { 51 },
						{ 0, 2, 30, 101, 0, 0, 7, 2, -30, 101, 0, 1, 7, 1, 0, -2, 0, 0, 6 }, { 51 }, { 3, 0 },
						{ 57, 4, 1 }, { 2, 2 } },
						{ { 2, 1 }, { 48, 76, 2, 20 }, { 7, 0 },
								{ 0, 2, 80, 1, 10, 1, 7, 2, 90, 1, 20, 1, 7, 2, 80, 1, 30, 1, 7 }, { 52 }, { 6 },
								{ 40 }, { 7, 1 }, { 48, 0, 0, 20 }, { 2, 2 } } },
				{ { { 2, 1 }, { 48, 40, 1, 20 }, { 7, 0 }, { 54, 48, 1 },
						{ 0, 1, 127, 1, 0, 0, 6, 1, 127, 1, 20, 0, 6, 1, 127, 1, 40, 0, 6 }, { 51 },
						{ 0, 2, 96, -1, 10, 1, 7, 2, 96, -2, 30, 0, 7 }, { 51 },
						{ 0, 1, 0, -1, 10, 1, 6, 1, 0, -1, 30, 1, 6, 2, 96, -2, 20, 0, 7 }, { 51 },
						{ 0, 1, 0, -1, 0, 1, 6, 1, 0, -1, 40, 1, 6, 1, 0, -2, 0, 0, 6, 1, 0, -2, 40, 0, 6 }, { 51 },
						{ 0, 2, 30, 101, 0, 0, 7, 2, -30, 101, 0, 1, 7 }, { 51 }, { 3, 1 }, { 57, 96, 2 }, { 2, 2 } },
						{ { 2, 1 }, { 48, 40, 1, 20 }, { 7, 0 }, { 0, 1, 64, 2, 10, 0, 6, 1, 64, 2, 30, 0, 6 },
								{ 54, 56, 2 }, { 0, 2, 58, 1, 10, 1, 7, 2, 58, 1, 30, 1, 7 }, { 51 }, { 4 }, { 51 },
								{ 2, 2 } },
						{ { 2, 1 }, { 48, 40, 1, 20 }, { 0, 2, 64, 2, 10, 0, 8, 1, 64, 2, 30, 0, 6 }, { 51 },
								{ 1, 0, 0, 64, 3 }, { 3, 1 }, { 54, 65, 2 },
								{ 0, 2, 0, -1, 0, 1, 8, 1, 0, -1, 20, 1, 6, 2, 0, -1, 40, 1, 8 }, { 51 },
								{ 0, 2, 0, -1, 10, 1, 8, 1, 0, -1, 30, 1, 6 }, { 51 },
								{ 0, 2, 30, 101, 0, 0, 7, 2, -30, 101, 0, 1, 7, 1, 64, -2, 0, 0, 6, 1, 64, -2, 40, 0,
										6 },
								{ 51 },
								{ 0, 2, 64, 2, 10, 1, 7, 2, 68, 2, 15, 0, 7, 2, 60, 2, 15, 1, 7, 2, 76, 2, 20, 0, 7, 2,
										52, 2, 20, 1, 7 },
								{ 56, 1 }, { 7, 0 }, { 11 }, { 2, 2 } } },
				{ { { 2, 1 }, { 39 }, { 38 }, { 7, 0 }, { 51 }, { 41 }, { 7, 1 }, { 1, 0, 0, 64, 4 }, { 3, 1 },
						{ 54, 72, 2 }, { 0, 1, 64, -2, 10, 0, 6, 1, 64, -2, 30, 0, 6 }, { 55, 2 },
						{ 0, 2, 40, 101, 0, 0, 7, 2, -40, 101, 0, 1, 7 }, { 51 },
						{ 0, 1, 0, -1, 10, 1, 6, 1, 0, -1, 30, 1, 6 }, { 51 }, { 2, 2 } },
						{ { 2, 1 }, { 48, 40, 1, 20 }, { 7, 0 }, { 56, 2 },
								{ 0, 2, -40, 101, 0, 1, 7, 2, 40, 101, 0, 0, 7 }, { 54, 98, 2 },
								{ 0, 1, 64, -2, 10, 0, 6, 1, 64, -2, 30, 0, 6 }, { 51 },
								{ 0, 1, -64, -1, 0, 1, 6, 1, -64, -1, 15, 1, 6, 1, -64, -1, 25, 1, 6, 1, -64, -1, 40,
										1, 6 },
								{ 51 }, { 0, 2, 64, -2, 0, 0, 8, 2, 64, -2, 20, 0, 8, 2, 64, -2, 40, 0, 8 }, { 51 },
								{ 3, 1 }, { 57, 64, 6 }, { 2, 2 } },
						{ { 2, 1 }, { 48, 40, 1, 20 }, { 7, 0 },
								{ 0, 1, 64, 2, 0, 0, 6, 1, 64, 2, 20, 0, 6, 1, 64, 2, 40, 0, 6 }, { 51 },
								{ 0, 2, -40, 101, -10, 1, 7, 2, 40, 101, 0, 0, 7, 2, -40, 101, 10, 1, 7 }, { 51 },
								{ 1, 0, 0, 64, 6 }, { 3, 1 }, { 56, 4 },
								{ 0, 2, 20, 101, 0, 0, 7, 2, -20, 101, 0, 1, 7 }, { 51 },
								{ 0, 1, 64, -2, 0, 0, 6, 2, 64, -2, 20, 0, 8, 1, 64, -2, 40, 0, 6 }, { 51 }, { 3, 1 },
								{ 57, 64, 6 }, { 2, 2 } } },
				{ { { 2, 1 }, { 48, 86, 4, 20 }, { 7, 0 },
						{ 0, 1, 64, 4, 0, 1, 6, 1, 64, 4, 10, 1, 6, 1, 64, 4, 20, 1, 6, 1, 64, 4, 30, 1, 6 }, { 51 },
						{ 1, 64, 2, 64, 6 }, { 3, 0 }, { 54, 64, 3 },
						{ 0, 1, 64, 2, 10, 1, 6, 1, 64, 2, 30, 1, 6, 1, 64, 4, 10, 0, 6, 1, 64, 4, 30, 0, 6 }, { 51 },
						{ 0, 2, 70, 2, 20, 1, 7, 2, 60, 4, 20, 0, 7 }, { 51 }, { 1, 0, 0, 64, 6 }, { 3, 0 },
						{ 54, 64, 1 },
						{ 0, 1, 64, -2, 0, 0, 6, 2, 64, -2, 15, 0, 8, 2, 64, -2, 25, 0, 8, 1, 64, -2, 40, 0, 6 },
						{ 51 }, { 3, 0 }, { 57, 0, 0 }, { 2, 2 } },
						{ { 2, 1 }, { 48, 76, 2, 20 }, { 7, 0 }, { 0, 1, 0, -1, 10, 1, 6, 1, 0, -1, 30, 1, 6 }, { 51 },
								{ 0, 1, 0, -1, 20, 1, 6, 2, 64, -2, 20, 0, 8 }, { 51 },
								{ 0, 2, -30, 101, -10, 1, 7, 2, -30, 101, 10, 1, 7, 2, 30, 101, -10, 0, 7, 2, 30, 101,
										10, 0, 7 },
								{ 51 },
								{ 0, 1, 0, -1, 10, 1, 6, 2, 0, -1, 30, 1, 8, 1, 64, -2, 10, 0, 6, 2, 64, -2, 30, 0, 8 },
								{ 51 }, { 2, 2 } },
						{ { 2, 1 }, { 37 }, { 0, 7, 90, 1, 0, 1, 0 }, { 39 }, { 7, 0 }, { 7, 1 }, { 7, 2 }, { 51 },
								{ 41 }, { 9 }, { 8 }, { 2, 2 } } } };
		this.gaugeCost = new byte[] { 5, 2, 5, 3, 4, 2, 4, 3 };
		this.gaugeGain = new byte[] { 3, 1, 3, 2, 2, 1, 2, 2 };
		this.maxHealth = new int[] { 25, 26, 16, 65, 85, 95, 85, 140 };
		this.spriteSets = new Image[4][];
		this.titleFrames = new Image[2];
		this.letterFrames = new Image[26];
		this.buttonFrames = new Image[2];
		this.splashFrames = new Image[3];
		this.logoFrames = new Image[3];
		this.frameMs = 100;
		this.viewWidth = 128;
		this.stageHeight = 88;
		this.hitRange = 5;
		this.counters = new int[20];
		this.bonusTimer = 0;
		this.keyCode = 0;
		this.keyHeld = false;
		this.inputReady = true;
		// Built in the constructor because several counts depend on viewWidth. For example,
		// viewWidth 128 gives 128 * 2 / 29 = 8 repetitions for the first layer of world 0 stage 0.
		this.frameSpecs = new int[][][][][] { { { { { 0 }, { 0, 0, 0, this.viewWidth * 2 / 29 } },
				{ { 0 }, { 0, 33, 69, 4 } }, { { 0 }, { 0, 160, 0, 9 } },
				{ { 2 }, { 67, 47, 1 }, { 90, 19, 1 }, { 3, 28, 1 } }, { { 2, 4 }, { this.viewWidth * 2 } } },
				{ { { 0 }, { 0, 0, 0, this.viewWidth * 2 / 29 + 1 } }, { { 0 }, { 0, 0, 69, 4 } },
						{ { 0 }, { 0, 30, 0, 9 } }, { { 2 }, { 154, 47, 1 }, { 127, 19, 1 } },
						{ { 2, 4 }, { this.viewWidth * 2 } } },
				{ { { 0 }, { 0, 0, 0, this.viewWidth * 2 / 29 + 1 } }, { { 0 }, { 0, 40, 80, 4 } }, { { 2 } },
						{ { 2 } }, { { 2, 4 }, { this.viewWidth * 2 } } } },
				{ { { { 1 }, { 0, 0, 16, this.viewWidth * 3 / 32 + 1 } },
						{ { 0 }, { 48, 0, 0, this.viewWidth * 3 / 16 + 1 } },
						{ { 3 }, { 0, 40 }, { 48, 40 }, { 144, 40 }, { 208, 40 } },
						{ { 4, 2 }, { this.viewWidth * 3 } } },
						{ { { 1 }, { 0, 0, 16, this.viewWidth * 2 / 32 + 1 } },
								{ { 0 }, { 48, 0, 0, this.viewWidth * 2 / 16 + 1 } },
								{ { 3 }, { 0, 40 }, { 32, 40 }, { 192, 40 }, { 224, 40 } },
								{ { 4, 2 }, { this.viewWidth * 2 } } },
						{ { { 1 }, { 0, 0, 16, this.viewWidth * 2 / 32 + 1 } },
								{ { 0 }, { 48, 0, 0, this.viewWidth * 2 / 16 + 1 } },
								{ { 3 }, { 0, 40 }, { 80, 40 }, { 112, 40 } }, { { 4, 2 }, { this.viewWidth * 2 } } } },
				{ { { { 1 }, { 18, 0, 39, this.viewWidth * 3 / 78 + 1 } },
						{ { 1 }, { 0, 0, 39, this.viewWidth * 3 / 78 + 1 } },
						{ { 2 }, { 24, 27, 1 }, { 180, 27, 1 }, { 258, 27, 1 } },
						{ { 2 }, { 125, 58, 0 }, { 30, 58, 1 } }, { { 5, 3 }, { this.viewWidth * 3 } } },
						{ { { 0 }, { 57, 0, 0, this.viewWidth * 3 / 10 + 1 } },
								{ { 0 }, { 0, 0, 0, this.viewWidth * 3 / 10 + 1 } },
								{ { 2 }, { 9, 26, 1 }, { 101, 26, 1 }, { 241, 26, 1 } }, { { 1 }, { 0, 0, 44, 5 } },
								{ { 1 }, { 20, 29, 73, 5 } }, { { 2 }, { 56, 30, 1 }, { 159, 30, 1 }, { 360, 30, 0 } },
								{ { 2, 0 }, { this.viewWidth * 3 } } },
						{ { { 0 }, { 57, 0, 0, this.viewWidth * 2 / 10 + 1 } },
								{ { 0 }, { 0, 0, 0, this.viewWidth * 2 / 10 + 1 } },
								{ { 2 }, { 9, 26, 1 }, { 87, 26, 1 }, { 165, 26, 1 } }, { { 1 }, { 0, 0, 44, 3 } },
								{ { 1 }, { 20, 29, 73, 4 } }, { { 2 } }, { { 2, 0 }, { this.viewWidth * 2 } } } },
				{ { { { 1 }, { 0, 0, 16, this.viewWidth * 3 / 32 + 1 } },
						{ { 0 }, { 48, 0, 0, this.viewWidth * 3 / 16 + 1 } },
						{ { 3 }, { 0, 40 }, { 32, 40 }, { 64, 40 }, { 160, 40 }, { 192, 40 }, { 240, 40 }, { 272, 40 },
								{ 320, 40 } },
						{ { 3, 2 }, { this.viewWidth * 3 } } },
						{ { { 1 }, { 0, 0, 16, this.viewWidth * 2 / 32 + 1 } },
								{ { 0 }, { 48, 0, 0, this.viewWidth * 2 / 16 + 1 } },
								{ { 3 }, { 0, 40 }, { 48, 40 }, { 144, 40 }, { 176, 40 } },
								{ { 3, 2 }, { this.viewWidth * 2 } } } },
				{ { { { 0 }, { 0, 0, 0, this.viewWidth * 2 / 39 + 1 } }, { { 2 }, { 18, 31, 1 }, { 135, 31, 1 } },
						{ { 2 }, { 177, 40, 1 } }, { { 0, 1 }, { this.viewWidth * 2 } } },
						{ { { 0 }, { 0, 0, 0, this.viewWidth * 2 / 39 + 1 } },
								{ { 2 }, { 57, 31, 1 }, { 135, 31, 1 } }, { { 2 }, { 99, 40, 1 } },
								{ { 0, 1 }, { this.viewWidth * 2 } } },
						{ { { 0 }, { 0, 0, 0, this.viewWidth * 2 / 39 + 1 } },
								{ { 2 }, { 18, 31, 1 }, { 174, 31, 1 } }, { { 2 }, { 99, 40, 1 } },
								{ { 0, 1 }, { this.viewWidth * 2 } } } },
				{ { { { 1 }, { 0, 0, 16, this.viewWidth * 2 / 32 + 1 } },
						{ { 0 }, { 48, 0, 0, this.viewWidth * 2 / 16 + 1 } },
						{ { 3 }, { 0, 40 }, { 32, 40 }, { 192, 40 }, { 224, 40 } },
						{ { 0, 2 }, { this.viewWidth * 2 } } },
						{ { { 0 }, { 57, 0, 0, this.viewWidth * 3 / 10 + 1 } },
								{ { 0 }, { 0, 0, 0, this.viewWidth * 3 / 10 + 1 } },
								{ { 2 }, { 4, 26, 1 }, { 79, 26, 1 }, { 160, 26, 1 } }, { { 1 }, { 0, 0, 44, 5 } },
								{ { 1 }, { 20, 29, 73, 6 } }, { { 2 }, { 92, 30, 0 }, { 370, 30, 0 }, { 250, 30, 1 } },
								{ { 1, 0 }, { this.viewWidth * 3 } } },
						{ { { 0 }, { 57, 0, 0, this.viewWidth * 3 / 10 + 1 } },
								{ { 0 }, { 0, 0, 0, this.viewWidth * 3 / 10 + 1 } }, { { 0 }, { 26, 1, 35, 10 } },
								{ { 1 }, { 0, 0, 44, 5 } }, { { 1 }, { 20, 29, 73, 6 } },
								{ { 2 }, { 20, 30, 0 }, { 250, 30, 1 }, { 160, 30, 1 } },
								{ { 1, 0 }, { this.viewWidth * 3 } } } },
				{ { { { 0 }, { 0, 0, 0, this.viewWidth * 3 / 29 + 1 } }, { { 0 }, { 0, 33, 69, 6 } }, { { 2 } },
						{ { 2 }, { 88, 19, 0 }, { 90, 47, 1 }, { 3, 28, 1 }, { 170, 39, 1 }, { 213, 13, 0 },
								{ 395, 40, 0 } },
						{ { 0, 4 }, { this.viewWidth * 3 } } },
						{ { { 0 }, { 57, 0, 0, this.viewWidth * 2 / 10 + 1 } },
								{ { 0 }, { 0, 0, 0, this.viewWidth * 2 / 10 + 1 } }, { { 0 }, { 26, 1, 35, 10 } },
								{ { 1 }, { 0, 0, 44, 5 } }, { { 1 }, { 20, 29, 73, 6 } }, { { 2 } },
								{ { 0, 0 }, { this.viewWidth * 2 }, { 70 } } },
						{ { { 0 }, { 57, 0, 0, this.viewWidth * 3 / 10 + 1 } },
								{ { 0 }, { 0, 0, 0, this.viewWidth * 3 / 10 + 1 } }, { { 0 }, { 26, 1, 35, 10 } },
								{ { 1 }, { 0, 0, 44, 5 } }, { { 1 }, { 20, 29, 73, 6 } }, { { 2 } },
								{ { 0, 0 }, { this.viewWidth * 3 }, { 70 } } } } };
		this.waitTicks = 0;
		// Every gate starts with spanConsts[0] = 50 hit points, which checkHits lowers and
		// updateGates tests for breaking.
		this.gateTemplates = new int[][][][] {
				{ new int[0][], { { 48, 0, this.spanConsts[0] }, { 80, 1, this.spanConsts[0] } }, new int[0][] },
				{ { { 192, 0, this.spanConsts[0] } },
						{ { 144, 1, this.spanConsts[0] }, { 228, 0, this.spanConsts[0] } }, new int[0][] },
				{ new int[0][],
						{ { 144, 1, this.spanConsts[0] }, { 208, 1, this.spanConsts[0] },
								{ 240, 0, this.spanConsts[0] }, { 272, 1, this.spanConsts[0] },
								{ 352, 1, this.spanConsts[0] } },
						{ { 32, 1, this.spanConsts[0] }, { 64, 1, this.spanConsts[0] }, { 96, 1, this.spanConsts[0] },
								{ 128, 1, this.spanConsts[0] }, { 160, 1, this.spanConsts[0] } } },
				{ { { 192, 0, this.spanConsts[0] } }, { { 144, 0, this.spanConsts[0] } } },
				{ { { 64, 0, this.spanConsts[0] }, { 96, 1, this.spanConsts[0] } },
						{ { 83, 1, this.spanConsts[0] }, { 140, 1, this.spanConsts[0] },
								{ 176, 0, this.spanConsts[0] } },
						{ { 160, 0, this.spanConsts[0] } } },
				{ { { 144, 0, this.spanConsts[0] }, { 240, 1, this.spanConsts[0] } },
						{ { 256, 0, this.spanConsts[0] }, { 336, 1, this.spanConsts[0] } },
						{ { 64, 0, this.spanConsts[0] }, { 336, 0, this.spanConsts[0] },
								{ 128, 1, this.spanConsts[0] }, { 228, 1, this.spanConsts[0] } } },
				{ { { 84, 0, this.spanConsts[0] }, { 240, 0, this.spanConsts[0] }, { 320, 1, this.spanConsts[0] } },
						{ { 16, 0, this.spanConsts[0] }, { 176, 1, this.spanConsts[0] } },
						{ { 16, 0, this.spanConsts[0] }, { 176, 1, this.spanConsts[0] } } } };
		this.coinTemplates = new int[][][][] { { new int[0][], new int[0][], new int[0][] },
				{ new int[0][], new int[0][], new int[0][] },
				{ { { 320, 16, this.spanConsts[1], 1 } }, new int[0][], new int[0][] },
				{ { { 48, 16, this.spanConsts[1], 1 }, { 240, 24, this.spanConsts[1], 1 } }, new int[0][] },
				{ new int[0][], new int[0][], new int[0][] },
				{ { { 150, 32, this.spanConsts[1], 1 }, { 224, 16, this.spanConsts[1], 1 } }, new int[0][],
						new int[0][] },
				{ new int[0][], { { 48, 0, this.spanConsts[1], 1 }, { 144, 0, this.spanConsts[1], 1 } },
						{ { 48, 0, this.spanConsts[1], 1 }, { 144, 0, this.spanConsts[1], 1 } } } };
		this.effects = new int[10][4];
		this.effectCount = 0;
		this.dashUnlocked = true;
		// loadLogos, called at the end of the constructor, replaces this with stateBoot.
		this.stateCode = GameScreen.stateSplash;
		this.hero = new Actor();
		// Any value of 60 or more keeps statePlay from counting, so the hero is not in an
		// invincibility window until Actor.play sets this to 0.
		this.invincibleTicks = 10000;
		this.enemyBarTimer = 10000;
		this.enemies = new Actor[7];
		this.random = new Random(System.currentTimeMillis());
		this.midiPlayer = null;
		this.musicIndex = 10;
		this.pendingAction = 0;
		this.floorLimit = 40;
		this.nameLetters = new byte[3];
		this.comboStep = 0;
		this.attackPulse = 100;
		this.leftTapTimer = 10000;
		this.rightTapTimer = 10000;
		this.shopSize = 5;
		this.shopLevels = new int[this.shopSize];
		this.rollBits = new byte[9];
		this.rollTimers = new int[3];
		this.volumeControl = null;
		this.coinDirs = new boolean[5];
		this.trapTimer = 10000;
		this.nearGate = -10;
		this.introPos = new int[3];
		this.idleTimers = new int[3];
		this.cutsceneFlags = new int[3];
		this.endingFlag = false;
		this.sceneStep = 0;
		this.playerPad = 8;
		this.timerMax = 1000;
		this.waitDelay = 0;
		this.bossTimer = 10000;
		this.saveState = new byte[6];
		this.saveStoreName = "MStest13";
		// initActors must run before anything touches enemies. openRecords creates the default
		// records when the store is missing, and loadLogos sets the first state.
		this.host = host;
		this.initActors();
		this.openRecords();
		this.loadLogos();
	}

	/**
	 * Loads the three boot logos. A failed load leaves the remaining slots null without raising,
	 * and the method then switches to stateBoot in either case.
	 */
	void loadLogos() {
		try {
			for (int i = 0; i < 3; i++) {
				this.logoFrames[i] = Image.createImage("/logo" + i + ".png");
			}
		} catch (Exception e) {
		}
		this.changeState(GameScreen.stateBoot);
	}

	/**
	 * Input runs first, so key flags set since the last frame are consumed before that frame's
	 * logic.
	 */
	public void tickFrame() {
		this.handleInput();
		this.updateScene();
	}

	/**
	 * Only draws. State 3 and unknown codes draw nothing after clearScreen.
	 */
	public void runState() {
		// Clears the screen, then draws only the active state; all game logic stays in
		// updateScene.
		this.host.clearScreen();
		switch (this.stateCode) {
		case -1:
			this.waitLoaded();
			break;
		case stateBoot:
			this.drawLogos();
			break;
		case stateSplash:
			this.drawSplash();
			break;
		case stateLoading:
			this.drawLoadingBar();
			break;
		case stateMainMenu:
			this.drawMainMenu();
			break;
		case stateIntroStory:
			this.drawIntroStory();
			break;
		case stateStageSelect:
			this.drawStageSelect();
			break;
		case statePlay:
			this.drawPlayScreen();
			break;
		case statePauseMenu:
			this.drawPauseMenu();
			break;
		case statePaused:
			this.drawPauseScreen();
			break;
		case stateAbout:
			this.drawAboutScreen();
			break;
		case stateHelp:
			this.drawHelpScreen();
			break;
		case stateStory:
			this.drawStoryScreen();
			break;
		case stateLocation:
			this.drawLocationScreen();
			break;
		case stateEnding:
			this.drawEnding();
			break;
		case stateContinue:
			this.drawContinueQuery();
			break;
		case stateVolume:
			this.drawVolumeSettings();
			break;
		case stateSoundPrompt:
			this.drawSoundPrompt();
			break;
		case stateHighScores:
			this.drawHighScoreTable();
			break;
		case stateNameEntry:
			this.drawHighScoreEntry();
			break;
		case stateClear:
			this.drawClearScreen();
			break;
		case stateStageLoad:
			this.drawTitleBackground();
			break;
		default:
			break;
		}
	}

	public void drawLogos() {
		this.host.drawLogos(this.logoFrames);
	}

	public void drawSoundPrompt() {
		this.host.drawSoundPrompt();
	}

	public void drawLocationScreen() {
		this.host.drawLocationScreen();
	}

	public void drawTitleBackground() {
		this.host.drawTitleBackground();
	}

	public void drawIntroStory() {
		this.host.drawIntroStory();
	}

	public void drawEnding() {
		this.host.drawEnding();
	}

	public void drawContinueQuery() {
		this.host.drawContinueQuery();
	}

	public void drawStageSelect() {
		this.host.drawStageSelect();
	}

	public void drawMainMenu() {
		this.host.drawMainMenu(this.menuCursor);
	}

	public void drawHelpScreen() {
		this.host.drawHelpScreen(this.helpPage);
	}

	public void drawAboutScreen() {
		this.host.drawAboutScreen();
	}

	public void drawVolumeSettings() {
		this.host.drawVolumeSettings();
	}

	/**
	 * backImage is loaded lazily here, and handleGallery nulls it on exit, so it is reloaded on
	 * the next visit.
	 */
	public void drawStoryScreen() {
		if (this.backImage == null) {
			this.backImage = this.loadImage("/29.png");
		}
		this.host.drawStoryScreen();
	}

	public void drawPauseMenu() {
		this.host.drawPauseMenu(this.pauseCursor);
	}

	public void drawPauseScreen() {
		this.host.showPauseScreen();
	}

	public void drawHighScoreTable() {
		this.host.drawHighScoreTable();
	}

	public void drawHighScoreEntry() {
		this.host.drawHighScoreEntry();
	}

	public void drawClearScreen() {
		this.host.drawClearScreen();
	}

	public void drawSplash() {
		this.host.drawSplash(this.splashFrames, 0);
	}

	public void drawLoadingBar() {
		this.host.drawLoadingBar(this.splashFrames[0]);
	}

	/**
	 * subState picks the play view: the level itself, the health shop or the gamble screen.
	 */
	public void drawPlayScreen() {
		switch (this.subState) {
		case 0:
			this.host.renderFrame();
			break;
		case 1:
			this.host.showSpendScreen();
			break;
		case 2:
			this.host.showBetScreen();
			break;
		default:
			break;
		}
	}

	/**
	 * The stream is opened as MIDI whatever its extension; realizing and
	 * prefetching leaves the player at PREFETCHED, where resumeMusic can start it.
	 */
	void playMusic(final String name) {
		// stopMusic closes any current player first, so only one Player exists at a time;
		// applyVolume then sets the level and may start playback.
		this.stopMusic();
		try {
			this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(name), "audio/midi");
			if (this.midiPlayer != null && this.midiPlayer.getState() != Player.CLOSED) {
				this.midiPlayer.realize();
				this.midiPlayer.prefetch();
			}
			this.applyVolume();
		} catch (Exception e) {
		}
	}

	/**
	 * Starts only from PREFETCHED and loops forever. A zero volume stops and frees the
	 * player instead.
	 */
	void resumeMusic() {
		if (this.musicVolume <= 0) {
			this.stopMusic();
		} else {
			try {
				if (this.midiPlayer != null && this.midiPlayer.getState() == Player.PREFETCHED) {
					this.midiPlayer.setLoopCount(-1);
					this.midiPlayer.start();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stopping keeps the player so it can be resumed.
	 */
	void pauseMusic() {
		try {
			if (this.midiPlayer != null && this.midiPlayer.getState() == Player.STARTED) {
				this.midiPlayer.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Closing frees the player's resources, unlike pauseMusic, and the field is cleared so later
	 * checks see no player.
	 */
	void stopMusic() {
		if (this.midiPlayer != null) {
			this.midiPlayer.close();
			this.midiPlayer = null;
			System.gc();
		}
	}

	/**
	 * musicIndex -1 selects the menu track; any other value n loads resource "/3" + (n + 1) +
	 * ".png", so musicIndex 4 gives "/35.png".
	 */
	void startTrack() {
		if (this.musicIndex == -1) {
			this.playMusic("/30.png");
		} else {
			this.playMusic("/3" + (this.musicIndex + 1) + ".png");
		}
	}

	/**
	 * Per-frame logic: runs the active state's work, then drains
	 * {@link #pendingAction} into the queued transition.
	 */
	public void updateScene() {
		// A player that exists but is not running while the volume is above 0 is rebuilt through
		// startTrack, which also restarts music after pauseMusic.
		if (this.midiPlayer != null && this.midiPlayer.getState() != Player.STARTED && this.musicVolume > 0) {
			this.startTrack();
		}
		switch (this.stateCode) {
		case stateBoot:
			this.counters[0]++;
			// At frameMs 100 this is 20 ticks, so the boot logos stay for two seconds before the
			// splash frames are loaded and shown.
			this.counters[10] = 2000 / this.frameMs;
			if (this.counters[0] >= this.counters[10]) {
				for (int i = 0; i < 3; i++) {
					this.logoFrames[i] = null;
				}
				try {
					if (null == this.splashFrames[0]) {
						this.splashFrames[0] = Image.createImage("/40/01.png");
						this.splashFrames[1] = Image.createImage("/40/02.png");
						this.splashFrames[2] = Image.createImage("/40/03.png");
					}
				} catch (Exception e) {
				}
				this.changeState(GameScreen.stateSplash);
			}
			break;
		case stateSplash:
			this.counters[0]++;
			this.counters[10] = 20;
			if (this.counters[0] >= this.counters[10]) {
				for (int i = 0; i < this.splashFrames.length; i++) {
					this.splashFrames[i] = null;
				}
				this.changeState(GameScreen.stateLoading);
			}
			break;
		case stateLoading:
			// counters[0] is 0 on the first loading tick, so that tick loads nothing. Ticks 1 to 8
			// each load one resource group and tick 9 reports 100 percent. At tick 10 the state
			// switches, and the increment afterwards starts the next state at 1.
			if (this.counters[0] == 1) {
				this.loadPercent = 15;
				this.loadLesserEnemyFrames();
			} else if (this.counters[0] == 2) {
				this.loadPercent = 28;
				this.loadItemFrames();
			} else if (this.counters[0] == 3) {
				this.loadPercent = 35;
				this.loadMenuFrames();
			} else if (this.counters[0] == 4) {
				this.loadPercent = 42;
				this.loadGroundTiles();
			} else if (this.counters[0] == 5) {
				this.loadPercent = 59;
				this.loadHeroFrames();
			} else if (this.counters[0] == 6) {
				this.loadMenuImage();
				this.loadPercent = 67;
			} else if (this.counters[0] == 7) {
				this.loadButtonFrames();
				this.loadPercent = 80;
			} else if (this.counters[0] == 8) {
				this.loadLetterFrames();
				this.loadPercent = 92;
			} else if (this.counters[0] == 9) {
				this.loadPercent = 100;
			}
			this.counters[10] = 10;
			if (this.counters[0] == this.counters[10]) {
				this.changeState(GameScreen.stateSoundPrompt);
			}
			this.counters[0]++;
			break;
		case stateMainMenu:
			this.resumeMusic();
			break;
		case stateStageSelect:
			// The stage-select screen waits 50 ticks, with the world's enemy sheet loaded on the
			// first, and then fills the hero gauge and moves on to stateLocation at stage 0.
			this.counters[10] = 50;
			// loadWorldEnemies runs on tick 0 only. A key after tick 10 jumps counters[0] to
			// 1000, skipping the rest of the wait.
			if (this.counters[0] < this.counters[10]) {
				if (this.counters[0] == 0) {
					this.loadWorldEnemies();
				}
				this.counters[0]++;
				break;
			}
			this.hero.gauge = this.maxHealth[0];
			this.savedGauge = this.hero.gauge;
			this.changeState(GameScreen.stateLocation);
			this.stageIndex = 0;
			break;
		case statePlay:
			this.resumeMusic();
			switch (this.subState) {
			case 0:
				// The hero's kind 9 attack widens the depth band in which hits, pickups and gates
				// count from 5 to 12.
				if (this.hero.kind == 9) {
					this.hitRange = 12;
				} else {
					this.hitRange = 5;
				}
				this.hero.spriteTick();
				this.runLevelScript();
				this.updateGates();
				this.updateActors();
				this.updateCoins();
				this.tickCooldown();
				// Once Actor.play zeroes invincibleTicks, the hero stays unhittable for 60 ticks
				// while it counts back up.
				if (this.invincibleTicks < 60) {
					this.hero.canHit = false;
					this.invincibleTicks++;
				}
				this.checkHits();
				this.updateCamera();
				this.tickEffects();
				break;
			case 1:
				this.noopTick();
				break;
			case 2:
				this.updateRollWait();
				break;
			default:
				break;
			}
			// Keeps the score within 0..999999 after every play tick, whatever shops, gambles or
			// kills did to it.
			if (this.score < 0) {
				this.score = 0;
			} else if (this.score > 999999) {
				this.score = 999999;
			}
			break;
		case stateLocation:
			// After 50 ticks every tick re-queues the transition; the pendingAction block below
			// then waits 20 more ticks before changeState(stateStageLoad).
			this.counters[10] = 50;
			if (this.counters[0] < this.counters[10]) {
				this.counters[0]++;
				break;
			}
			this.pendingAction = 2;
			this.nextState = GameScreen.stateStageLoad;
			break;
		case stateStageLoad:
			// The order matters: the stage is saved first, then the backdrop and stage objects
			// load, and the script resets. resetLevelActors frees all slots before setupStage
			// spawns into them, and then the track starts. In world 6 stage 2 the gates are
			// rebuilt only when gates is null, which loadProgress arranges.
			this.saveProgress();
			this.loadBackdrop();
			if (this.worldIndex == 6 && this.stageIndex == 2) {
				if (this.gates == null) {
					this.loadStageObjects();
				}
			} else {
				this.loadStageObjects();
			}
			this.scriptStep = 0;
			this.resetLevelActors();
			this.setupStage();
			this.loadTrack();
			this.subState = 0;
			this.changeState(GameScreen.statePlay);
			break;
		default:
			break;
		}
		// pendingAction 2 waits 20 ticks and then changes to nextState; pendingAction 1 waits 6
		// ticks and only clears itself, acting as a short cooldown after a stage ends.
		if (this.pendingAction > 0) {
			if (this.pendingAction == 2) {
				this.counters[19] = 20;
			} else {
				this.counters[19] = 6;
			}
			if (this.counters[9] < this.counters[19]) {
				this.counters[9]++;
			} else {
				this.counters[9] = 0;
				if (this.pendingAction == 2) {
					this.changeState(this.nextState);
				}
				this.pendingAction = 0;
			}
		}
		this.host.setStats(this.counters);
	}

	/**
	 * Runs enemy AI only when the current script op is above 50, stops walking enemies during ops
	 * below 20, and then animates and clamps every live slot.
	 */
	void updateActors() {
		for (int i = 0; i < this.enemies.length; i++) {
			if (this.enemies[i].kind != -127) {
				if (this.scriptOp > 50) {
					this.stepEnemyAi(this.enemies[i]);
				} else if (this.scriptOp < 20 && this.enemies[i].kind == 1) {
					this.enemies[i].play((byte) 0);
				}
				// Standing and walking enemies turn toward the hero. faceLeft is set when the
				// enemy is left of the hero, and stepAnim adds step dx to moveX when faceLeft is
				// set, so the flag points toward the hero here.
				if (this.enemies[i].kind == 0 || this.enemies[i].kind == 1) {
					if (this.enemies[i].moveX < this.hero.moveX) {
						this.enemies[i].faceLeft = true;
					} else {
						this.enemies[i].faceLeft = false;
					}
				}
				// The hero's kind 13 move knocks back every live enemy on its sixth step.
				if (this.hero.kind == 13 && this.hero.attackCount == 5) {
					this.enemies[i].knockBack();
				}
				this.enemies[i].spriteTick();
				if (this.enemies[i].moveY < 0) {
					this.enemies[i].moveY = 0;
				} else if (this.enemies[i].moveY > this.floorLimit) {
					this.enemies[i].moveY = this.floorLimit;
				}
				// targetX and hitOffset are refreshed from the clamped position; hitOffset is
				// moveY minus the current height fallSpeed.
				this.enemies[i].targetX = this.enemies[i].moveX;
				this.enemies[i].hitOffset = this.enemies[i].moveY - this.enemies[i].fallSpeed;
			}
		}
	}

	/**
	 * Track per [world][stage]; for example world 2 stage 0 gives 3, which plays "/34.png".
	 */
	void loadTrack() {
		this.musicIndex = new byte[][] { { 4, 4, 4 }, { 2, 2, 2 }, { 3, 0, 0 }, { 2, 2 }, { 1, 1, 1 }, { 2, 0, 0 },
				{ 4, 0, 0 } }[this.worldIndex][this.stageIndex];
		this.playMusic("/3" + (this.musicIndex + 1) + ".png");
	}

	int randomPercent() {
		return this.nextRandom() % 100;
	}

	/**
	 * animStep doubles as the AI state (0 decides, 1 to 10 act) and animIndex as the tick count
	 * inside it, and op is that state's row of aiProfiles. Only standing or walking enemies (kind
	 * 0 or 1) run AI, so attacks and hurt animations finish first. Any exception resets the enemy
	 * to state 0.
	 */
	void stepEnemyAi(final Actor enemy) {
		try {
			final byte[] op = this.aiProfiles[enemy.attackType - 1][enemy.animStep];
			if (enemy.kind == 0 || enemy.kind == 1) {
				switch (enemy.animStep) {
				case 0:
					// From within 10 px of the view, a first roll under op[0] picks approach,
					// attack, call or grab, weighted by op[4] to op[7]; profile 0 has op[0] 40 and
					// op[4] 100, so that roll always picks approach. Otherwise, fresh rolls
					// against cumulative thresholds pick wait, align or flank. An enemy outside
					// the view goes to state 10.
					if (enemy.moveX >= this.cameraX - 10 && enemy.moveX <= this.cameraX + this.viewWidth + 10) {
						if (this.randomPercent() < op[0]) {
							final int roll = this.randomPercent();
							if (roll < op[4]) {
								enemy.animStep = 1;
							} else if (roll < op[5] + op[4]) {
								enemy.animStep = 2;
							} else if (roll < op[6] + op[5] + op[4]) {
								enemy.animStep = 3;
							} else if (roll < op[7] + op[6] + op[5] + op[4]) {
								// A grab is chosen only when the enemy is more than 20 px inside
								// both view edges; otherwise the enemy resets and decides again
								// next tick.
								if (enemy.moveX < this.cameraX + this.viewWidth - 20
										&& enemy.moveX > this.cameraX + 20) {
									enemy.animStep = 4;
								} else {
									this.resetEnemyAi(enemy);
								}
							}
						} else if (this.randomPercent() < op[1] + op[0]) {
							enemy.animStep = 5;
							enemy.play((byte) 0);
						} else if (this.randomPercent() < op[2] + op[1] + op[0]) {
							if (this.randomPercent() < op[8]) {
								enemy.animStep = 6;
							} else {
								enemy.animStep = 7;
							}
						} else if (this.randomPercent() < op[3] + op[2] + op[1] + op[0]) {
							if (this.randomPercent() < op[9]) {
								enemy.animStep = 8;
							} else {
								enemy.animStep = 9;
							}
						}
						enemy.animIndex = 0;
						break;
					}
					enemy.animStep = 10;
					break;
				case 1:
					// Approach row {ticks, reach, attack kind}. Profile 0 {20, 23, 5} chases for
					// up to 20 ticks and plays kind 5 once the hero is within hitRange in depth
					// and 23 px horizontally.
					if (enemy.animIndex < op[0]) {
						if (Math.abs(this.hero.moveY - enemy.moveY) < this.hitRange) {
							this.approachX(enemy);
						} else if (Math.abs(this.hero.moveX - enemy.moveX) < op[1]) {
							this.faceAndChase(enemy);
						} else if (this.randomPercent() < 50) {
							this.approachX(enemy);
						} else {
							this.faceAndChase(enemy);
						}
						if (Math.abs(enemy.moveY - this.hero.moveY) < this.hitRange
								&& Math.abs(enemy.moveX - this.hero.moveX) < op[1]) {
							enemy.play(op[2], true, true);
							this.resetEnemyAi(enemy);
						}
						enemy.animIndex++;
						break;
					}
					this.resetEnemyAi(enemy);
					break;
				case 2:
					if (enemy.animIndex < op[0]) {
						// Ranged row {ticks, distance, kind}: the enemy backs off while within
						// op[1] px, lines up in depth, then fires unless a projectile is still
						// live (isLocked). Types 4 and 6 also arm canDamage so the shot's melee
						// box counts.
						if (Math.abs(this.hero.moveX - enemy.moveX) <= op[1]) {
							this.retreatX(enemy);
						} else if (Math.abs(this.hero.moveY - enemy.moveY) >= this.hitRange) {
							this.faceAndChase(enemy);
						} else {
							if (!enemy.isLocked) {
								enemy.play(op[2], false, true);
								if (enemy.attackType == 6 || enemy.attackType == 4) {
									enemy.canDamage = true;
								}
							}
							this.resetEnemyAi(enemy);
						}
						enemy.animIndex++;
						break;
					}
					this.resetEnemyAi(enemy);
					break;
				case 3: {
					// When this enemy is the only live one, types 4, 6 and 7 call two helpers, one
					// at each view edge, each type 1 with 70 percent chance and type 2 otherwise.
					// It then plays the op[0] kind. With company, it aligns instead.
					byte count = 0;
					for (int i = 0; i < this.enemies.length; i++) {
						if (this.enemies[i].kind != -127) {
							count++;
						}
					}
					if (count == 1) {
						if (enemy.attackType == 4 || enemy.attackType == 7 || enemy.attackType == 6) {
							if (this.randomPercent() < 70) {
								this.play((byte) 1, this.cameraX, 20, true, (byte) 6);
							} else {
								this.play((byte) 2, this.cameraX, 20, true, (byte) 8);
							}
							if (this.randomPercent() < 70) {
								this.play((byte) 1, this.cameraX + this.viewWidth, 20, false, (byte) 6);
							} else {
								this.play((byte) 2, this.cameraX + this.viewWidth, 20, false, (byte) 8);
							}
						}
						enemy.play(op[0], false, true);
						this.resetEnemyAi(enemy);
						break;
					}
					if (this.randomPercent() < 50) {
						enemy.animStep = 7;
						break;
					}
					enemy.animStep = 6;
					break;
				}
				case 4:
					// Waits up to 20 ticks for the hero to become hittable, then locks both into
					// the grab pair: enemy kind 9 and hero kind 15.
					if (enemy.animIndex < 20) {
						if (this.hero.canHit) {
							enemy.play((byte) 9, false, false);
							this.hero.play((byte) 15, false, false);
							enemy.animIndex = 0;
							this.resetEnemyAi(enemy);
						}
						enemy.animIndex++;
						break;
					}
					this.resetEnemyAi(enemy);
					break;
				case 5:
					if (enemy.animIndex < op[0]) {
						enemy.play((byte) 0);
						enemy.animIndex++;
						break;
					}
					this.resetEnemyAi(enemy);
					break;
				case 6:
					// Closes the depth gap one stepY per tick for op[0] ticks.
					if (enemy.animIndex < op[0]) {
						if (enemy.moveY > this.hero.moveY) {
							this.moveDown(enemy);
						} else {
							this.moveUp(enemy);
						}
						enemy.animIndex++;
						break;
					}
					this.resetEnemyAi(enemy);
					break;
				case 7:
					// Steps right when right of the hero and left otherwise for op[0] ticks,
					// widening the horizontal gap.
					if (enemy.animIndex < op[0]) {
						if (enemy.moveX > this.hero.moveX) {
							this.stepRight(enemy);
						} else {
							this.stepLeft(enemy);
						}
						enemy.animIndex++;
						break;
					}
					this.resetEnemyAi(enemy);
					break;
				case 8:
					// State 8 closes depth first and then the horizontal gap; state 9 below does
					// the reverse. Both end early once the hero is within op[1] px and hitRange.
					if (enemy.animIndex < op[0]) {
						if (Math.abs(this.hero.moveY - enemy.moveY) >= this.hitRange) {
							this.faceAndChase(enemy);
						} else if (Math.abs(this.hero.moveX - enemy.moveX) >= op[1]) {
							this.approachX(enemy);
						} else {
							this.resetEnemyAi(enemy);
						}
						enemy.animIndex++;
						break;
					}
					this.resetEnemyAi(enemy);
					break;
				case 9:
					if (enemy.animIndex < op[0]) {
						if (Math.abs(this.hero.moveX - enemy.moveX) >= op[1]) {
							this.approachX(enemy);
						} else if (Math.abs(this.hero.moveY - enemy.moveY) >= this.hitRange) {
							this.faceAndChase(enemy);
						} else {
							this.resetEnemyAi(enemy);
						}
						enemy.animIndex++;
						break;
					}
					this.resetEnemyAi(enemy);
					break;
				case 10:
					// Returns toward the view. First it matches the hero's depth when within 10 px
					// and inside 0..40, then it moves until more than 35 px inside either edge,
					// and then it decides again.
					if (Math.abs(enemy.moveY - this.hero.moveY) < 10 && enemy.moveY > 0 && enemy.moveY < 40) {
						if (enemy.moveY < this.hero.moveY) {
							this.moveUp(enemy);
							break;
						}
						this.moveDown(enemy);
						break;
					}
					if (enemy.moveX < this.cameraX + 35) {
						this.stepRight(enemy);
						break;
					}
					if (enemy.moveX > this.cameraX + this.viewWidth - 35) {
						this.stepLeft(enemy);
						break;
					}
					this.resetEnemyAi(enemy);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.resetEnemyAi(enemy);
		}
	}

	void resetEnemyAi(final Actor enemy) {
		enemy.animStep = 0;
		enemy.animIndex = 0;
	}

	void walkFromStand(final Actor enemy) {
		// Movement helpers switch a standing enemy to its walk animation before changing its
		// position.
		if (enemy.kind == 0) {
			enemy.play((byte) 1);
		}
	}

	void stepLeft(final Actor enemy) {
		this.walkFromStand(enemy);
		enemy.moveX -= enemy.stepX;
	}

	void stepRight(final Actor enemy) {
		this.walkFromStand(enemy);
		enemy.moveX += enemy.stepX;
	}

	void moveUp(final Actor enemy) {
		this.walkFromStand(enemy);
		enemy.moveY -= enemy.stepY;
	}

	void moveDown(final Actor enemy) {
		this.walkFromStand(enemy);
		enemy.moveY += enemy.stepY;
	}

	void approachX(final Actor enemy) {
		if (this.hero.moveX < enemy.moveX) {
			this.stepLeft(enemy);
		} else if (this.hero.moveX > enemy.moveX) {
			this.stepRight(enemy);
		}
	}

	void retreatX(final Actor enemy) {
		if (this.hero.moveX < enemy.moveX) {
			this.stepRight(enemy);
		} else if (this.hero.moveX > enemy.moveX) {
			this.stepLeft(enemy);
		}
	}

	/**
	 * Turns the enemy toward the hero horizontally but moves it only in depth.
	 */
	void faceAndChase(final Actor enemy) {
		if (this.hero.moveX < enemy.moveX) {
			enemy.faceLeft = false;
		} else if (this.hero.moveX > enemy.moveX) {
			enemy.faceLeft = true;
		}
		if (this.hero.moveY < enemy.moveY) {
			this.moveUp(enemy);
		} else if (this.hero.moveY > enemy.moveY) {
			this.moveDown(enemy);
		}
	}

	/**
	 * Frees all enemy slots and resets coin-shot delays (any value of 15 or more means no shot in
	 * flight), idle timers and cutscene state. enemyBarTimer 1000 starts the enemy bar hidden.
	 */
	void resetLevelActors() {
		for (int i = 0; i < this.enemies.length; i++) {
			this.enemies[i].kind = -127;
		}
		for (int i = 0; i < this.hitDelays.length; i++) {
			this.hitDelays[i] = 100;
		}
		for (int i = 0; i < 3; i++) {
			this.idleTimers[i] = 0;
		}
		this.bonusTimer = 0;
		this.cutsceneFlags[0] = 0;
		this.introPos[0] = 0;
		this.enemyBarTimer = 1000;
	}

	void resetHero() {
		// Spawn point per [world][stage]: {x, y, 1 when faceLeft}. World 5 stage 0 instead enters
		// at x 40 with the kind 13 animation and a hidden sprite.
		final int[][][] points = { { { 0, 20, 1 }, { 0, 20, 1 }, { 0, 20, 1 } },
				{ { 0, 20, 1 }, { 0, 20, 1 }, { 0, 20, 1 } }, { { 0, 20, 1 }, { 0, 20, 1 }, { 0, 20, 1 } },
				{ { 384, 20, 0 }, { 192, 20, 0 } }, { { 0, 20, 1 }, { 0, 20, 1 }, { 0, 20, 1 } },
				{ { 0, 20, 1 }, { 0, 20, 1 }, { 0, 20, 1 } }, { { 384, 20, 0 }, { 192, 20, 0 }, { 152, 20, 0 } } };
		this.savedGauge = this.hero.gauge;
		if (this.worldIndex == 5 && this.stageIndex == 0) {
			this.hero.spawn((byte) 0, 40, 20, true, (byte) 13);
			this.hero.spriteIndex = -1;
		} else {
			this.hero.spawn((byte) 0, points[this.worldIndex][this.stageIndex][0],
					points[this.worldIndex][this.stageIndex][1], points[this.worldIndex][this.stageIndex][2] == 1,
					(byte) 0);
		}
		this.invincibleTicks = 10000;
	}

	/**
	 * Each row starts with {a, b, c, d}, giving leftBound a * b and rightBound c * d; for example
	 * {0, 0, 64, 4} gives 0..256. Any further bytes are initial spawns.
	 */
	public void setupStage() {
		final byte[][][] grid = { { { 0, 0, 64, 4 }, { 0, 0, 72, 2 }, { 0, 0, 64, 3, 3, 90, 1, 20, 0, 0 } },
				{ { 0, 0, 64, 6 }, { 0, 0, 64, 2 }, { 0, 0, 64, 3 } },
				{ { 0, 0, 72, 2 }, { 0, 0, 64, 2 }, { 0, 0, 64, 3, 5, 90, 1, 20, 0, 0 } },
				{ { 0, 0, 64, 6 }, { 0, 0, 64, 3 } }, { { 0, 0, 96, 2 }, { 0, 0, 96, 2 }, { 0, 0, 64, 2 } },
				{ { 0, 0, 80, 2, 6, 76, 2, 20, 0, 0, 1, 50, 1, 15, 0, 0, 1, 55, 1, 20, 0, 0, 1, 50, 1, 25, 0, 0 },
						{ 0, 0, 64, 6 }, { 0, 0, 64, 2 } },
				{ { 64, 4, 64, 6 }, { 0, 0, 64, 3 }, { 0, 0, 64, 3 } } };
		this.leftBound = grid[this.worldIndex][this.stageIndex][0] * grid[this.worldIndex][this.stageIndex][1];
		this.rightBound = grid[this.worldIndex][this.stageIndex][2] * grid[this.worldIndex][this.stageIndex][3];
		final byte[] spawns = grid[this.worldIndex][this.stageIndex];
		// entries after the four bound values are initial spawns of six bytes each
		if (spawns.length > 4) {
			for (int i = 4; i < spawns.length; i += 6) {
				// Each spawn group is {type, x factor, x multiplier, y, 1 when faceLeft, start
				// kind}. World 0 stage 2's {3, 90, 1, 20, 0, 0} puts a type 3 at x 90, y 20, not
				// facing left, standing.
				this.play(spawns[i], spawns[i + 1] * spawns[i + 2], spawns[i + 3], spawns[i + 4] == 1,
						spawns[i + 5]);
			}
		}
		// A first spriteTick gives spawned enemies a sprite and boxes before the first play frame.
		for (int k = 0; k < this.enemies.length; k++) {
			if (this.enemies[k].kind != -127) {
				this.enemies[k].spriteTick();
			}
		}
		// The hero is placed but hidden; script op 2 at the start of each level later resets and
		// reveals it.
		this.resetHero();
		this.hero.kind = -126;
		this.hero.spriteIndex = -1;
	}

	public void noopSlot() {
	}

	/**
	 * Closes the record store and the music player before telling the host to stop.
	 */
	public void quit() {
		this.closeRecords();
		this.stopMusic();
		this.host.stopGame();
	}

	public Image loadImage(final String filename) {
		try {
			return Image.createImage(filename);
		} catch (Exception e) {
			return null;
		}
	}

	/** Loads a resource whose bytes are stored shifted by 5. */
	Image loadImageSized(final String filename, final int idx) {
		try {
			// Each resource index has a fixed byte count, for example index 15 reads 2608 bytes.
			// The stream is read one byte at a time, and exactly that many bytes are decoded into
			// the image.
			int[] tableSizes = { 2562, 1846, 2272, 4278, 1185, 2012, 1534, 3294, 451, 2155, 858, 1344, 950, 2365,
					9745, 2608, 5240, 6853, 1898, 666 };
			InputStream input = this.getClass().getResourceAsStream(filename);
			byte[] b = new byte[tableSizes[idx]];
			for (int q = 0; q < b.length; q++) {
				b[q] = (byte) (input.read() - 5);
			}
			final Image loaded = Image.createImage(b, 0, b.length);
			input.close();
			this.collectGarbage();
			return loaded;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Clips width and height to the source, so x 100 with w 30 on a 120-wide sheet yields a
	 * 20-wide frame. The copy is drawn at (-x, -y) with anchor 20 (TOP | LEFT) into a blank ARGB
	 * image created with color 0, so uncovered pixels stay transparent.
	 */
	public Image cropImage(final Image toCrop, final int x, final int y, final int w, final int h) {
		int _w = w, _h = h;
		if (x + w > toCrop.getWidth()) {
			_w = toCrop.getWidth() - x;
		}
		if (y + h > toCrop.getHeight()) {
			_h = toCrop.getHeight() - y;
		}
		final Image ret = DirectUtils.createImage(_w, _h, 0);
		ret.getGraphics().drawImage(toCrop, -x, -y, 20);
		return ret;
	}

	public void collectGarbage() {
		System.gc();
		Thread.yield();
	}

	public void waitLoaded() {
		// Only state -1 calls this, and it collects garbage once the tick count passes the state's
		// limit.
		if (this.counters[0] >= this.counters[10]) {
			this.collectGarbage();
		}
	}

	void loadHeroFrames() {
		// Twelve hero frames {x, y, w, h} from one sheet; the array index is the sprite number
		// that animTable type 0 steps refer to.
		final byte[][] coordinates = { { 0, 113, 34, 11 }, { 17, 0, 22, 32 }, { 39, 0, 30, 32 }, { 0, 32, 20, 32 },
				{ 20, 32, 22, 32 }, { 42, 32, 21, 32 }, { 0, 64, 29, 30 }, { 29, 64, 37, 28 }, { 0, 94, 28, 19 },
				{ 28, 92, 16, 19 }, { 44, 95, 23, 26 }, { 0, 0, 17, 32 } };
		// The old array is dropped before the new one is allocated, so the previous frames can be
		// collected first.
		this.spriteSets[0] = null;
		this.spriteSets[0] = new Image[coordinates.length];
		final Image img = this.loadImageSized("/15.png", 15);
		for (int i = 0; i < coordinates.length; i++) {
			this.spriteSets[0][i] = this.cropImage(img, coordinates[i][0], coordinates[i][1], coordinates[i][2],
					coordinates[i][3]);
		}
	}

	void loadBackdropPieces() {
		// Piece rectangles per bodyKind, in the order of frameSpecs draw entries; piece i is drawn
		// by entry i, so the two counts must match for a stage.
		final byte[][][] stgs = { { { 46, 0, 10, 31 }, { 56, 0, 10, 57 }, { 46, 57, 20, 20 }, { 0, 0, 44, 20, 1 },
				{ 0, 20, 15, 63, 1 }, { 15, 20, 31, 52 } },
				{ { 0, 0, 39, 88 }, { 39, 0, 21, 17 }, { 39, 17, 22, 37 } },
				{ { 0, 0, 16, 48, 1 }, { 32, 0, 16, 40 }, { 16, 0, 16, 48, 1 } },
				{ { 0, 18, 39, 70, 1 }, { 0, 0, 39, 18, 1 }, { 0, 88, 29, 20 }, { 0, 108, 25, 15 } },
				{ { 30, 0, 29, 88 }, { 0, 0, 30, 88 }, { 59, 0, 8, 88 }, { 0, 88, 22, 17 } } };
		this.partFrames = null;
		this.partFrames = new Image[stgs[this.bodyKind].length];
		Image img;
		// bodyKind k loads "/" + (k + 9) + ".png", with "/09.png" written out for 0, using size
		// index k + 9.
		if (this.bodyKind == 0) {
			img = this.loadImageSized("/09.png", this.bodyKind + 9);
		} else {
			img = this.loadImageSized("/" + (this.bodyKind + 9) + ".png", this.bodyKind + 9);
		}
		for (int i = 0; i < stgs[this.bodyKind].length; i++) {
			final Image body = this.cropImage(img, stgs[this.bodyKind][i][0], stgs[this.bodyKind][i][1],
					stgs[this.bodyKind][i][2], stgs[this.bodyKind][i][3]);
			this.partFrames[i] = body;
		}
		// The pieces are needed only while the backdrop is composed, so they are released right
		// after buildBackground.
		this.buildBackground();
		this.partFrames = null;
	}

	void buildBackground() {
		this.backdrop = null;
		this.collectGarbage();
		// Renders the whole stage once into an off-screen image canvasHeight - 40 tall and
		// backdropWidth wide. The last frameSpecs entry is skipped because it holds sizes, not
		// drawing.
		this.backdrop = Image.createImage(this.backdropWidth, this.canvasHeight - 40);
		final Graphics g = this.backdrop.getGraphics();
		final int[][][] animation = this.frameSpecs[this.worldIndex][this.stageIndex];
		for (int i = 0; i < animation.length - 1; i++) {
			switch (animation[i][0][0]) {
			// Mode 0 tiles a piece {y, x0, gap, count} times at x = x0 + (width + gap) * k. {0,
			// 33, 69, 4} with a 20-wide piece draws at x 33, 122, 211 and 300.
			case 0:
				for (int x = 0; x < animation[i][1][3]; x++) {
					g.drawImage(this.partFrames[i],
							animation[i][1][1] + (this.partFrames[i].getWidth() + animation[i][1][2]) * x,
							animation[i][1][0], 20);
				}
				break;
			// Mode 1 tiles like mode 0 but adds a mirrored copy directly to the right of each
			// tile.
			case 1:
				for (int x = 0; x < animation[i][1][3]; x++) {
					g.drawImage(this.partFrames[i],
							animation[i][1][1] + (this.partFrames[i].getWidth() + animation[i][1][2]) * x,
							animation[i][1][0], 20);
					this.drawRegion(g, this.partFrames[i],
							animation[i][1][1] + (this.partFrames[i].getWidth() + animation[i][1][2]) * x
									+ this.partFrames[i].getWidth(),
							animation[i][1][0], 20);
				}
				break;
			// Mode 2 draws single pieces {x, y, flag}; flag 1 draws normally, and anything else
			// draws mirrored with anchor 24 (TOP | RIGHT), so x becomes the right edge.
			case 2:
				for (int z = 1; z < animation[i].length; z++) {
					if (animation[i][z][2] == 1) {
						g.drawImage(this.partFrames[i], animation[i][z][0], animation[i][z][1], 20);
					} else {
						this.drawRegion(g, this.partFrames[i], animation[i][z][0], animation[i][z][1], 24);
					}
				}
				break;
			// Mode 3 draws a normal and mirrored pair at each {x, y}, the mirror starting one
			// piece width to the right.
			case 3:
				for (int y = 1; y < animation[i].length; y++) {
					g.drawImage(this.partFrames[i], animation[i][y][0], animation[i][y][1], 20);
					this.drawRegion(g, this.partFrames[i], animation[i][y][0] + this.partFrames[i].getWidth(),
							animation[i][y][1], 20);
				}
				break;
			default:
				break;
			}
		}
	}

	/** Draws the image mirrored horizontally. */
	void drawRegion(final Graphics g, final Image img, final int x, final int y, final int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
	}

	void loadBackdrop() {
		// The last frameSpecs entry of the stage gives backdrop width, bodyKind and stageBackY.
		// These must be set before loadBackdropPieces runs.
		this.backdropWidth = this.frameSpecs[this.worldIndex][this.stageIndex][this.frameSpecs[this.worldIndex][this.stageIndex].length
				- 1][1][0];
		this.bodyKind = this.frameSpecs[this.worldIndex][this.stageIndex][this.frameSpecs[this.worldIndex][this.stageIndex].length
				- 1][0][1];
		this.stageBackY = this.frameSpecs[this.worldIndex][this.stageIndex][this.frameSpecs[this.worldIndex][this.stageIndex].length
				- 1][0][0];
		this.loadBackdropPieces();
	}

	/**
	 * Six 40 px tall frames from one sheet, kept in hudFrames.
	 */
	void loadGroundTiles() {
		final byte[][] coordinates = { { 0, 0, 16, 40 }, { 16, 0, 12, 40 }, { 28, 0, 30, 40 }, { 58, 0, 16, 40 },
				{ 74, 0, 22, 40 }, { 96, 0, 25, 40 } };
		this.hudFrames = null;
		this.hudFrames = new Image[coordinates.length];
		final Image img = this.loadImageSized("/06.png", 6);
		for (int i = 0; i < coordinates.length; i++) {
			this.hudFrames[i] = this.cropImage(img, coordinates[i][0], coordinates[i][1], coordinates[i][2],
					coordinates[i][3]);
		}
	}

	void loadMenuImage() {
		this.menuImage = this.loadImage("/menu.png");
	}

	void loadButtonFrames() {
		this.buttonFrames[0] = this.loadImageSized("/16.png", 16);
		this.buttonFrames[1] = this.loadImageSized("/17.png", 17);
	}

	void loadLetterFrames() {
		final byte[][] coordinates = { { 0, 0, 5, 10 }, { 6, 0, 5, 10 }, { 12, 0, 5, 10 }, { 18, 0, 5, 10 },
				{ 24, 0, 5, 10 }, { 30, 0, 5, 10 }, { 36, 0, 5, 10 }, { 42, 0, 5, 10 }, { 48, 0, 2, 10 },
				{ 51, 0, 5, 10 }, { 57, 0, 5, 10 }, { 63, 0, 5, 10 }, { 69, 0, 8, 10 }, { 0, 10, 5, 10 },
				{ 6, 10, 5, 10 }, { 12, 10, 5, 10 }, { 18, 10, 5, 11 }, { 24, 10, 5, 10 }, { 30, 10, 5, 10 },
				{ 36, 10, 6, 10 }, { 43, 10, 5, 10 }, { 49, 10, 5, 10 }, { 55, 10, 8, 10 }, { 64, 10, 5, 10 },
				{ 70, 10, 5, 10 }, { 76, 10, 5, 10 } };
		final Image img = this.loadImageSized("/08.png", 8);
		// Crops 26 glyphs; most are 5 px wide, with narrower and wider ones where the sheet needs
		// them.
		for (int i = 0; i < 26; i++) {
			this.letterFrames[i] = this.cropImage(img, coordinates[i][0], coordinates[i][1], coordinates[i][2],
					coordinates[i][3]);
		}
	}

	void loadLesserEnemyFrames() {
		final byte[][] firstSheet = { { 0, 63, 34, 14 }, { 0, 31, 21, 32 }, { 0, 0, 30, 31 }, { 30, 0, 17, 32 },
				{ 21, 31, 22, 31 } };
		final byte[][] secondSheet = { { 0, 121, 39, 10 }, { 0, 32, 28, 31 }, { 0, 0, 28, 32 }, { 28, 0, 24, 30 },
				{ 28, 32, 29, 30 }, { 0, 63, 25, 30 }, { 25, 63, 32, 32 }, { 0, 95, 37, 26 }, { 37, 95, 11, 24 } };
		this.spriteSets[1] = null;
		this.spriteSets[1] = new Image[firstSheet.length];
		Image img = this.loadImageSized("/04.png", 4);
		for (int i = 0; i < firstSheet.length; i++) {
			this.spriteSets[1][i] = this.cropImage(img, firstSheet[i][0], firstSheet[i][1], firstSheet[i][2],
					firstSheet[i][3]);
		}
		// Collects garbage after the first sheet is cropped, before the second sheet is decoded.
		this.collectGarbage();
		img = this.loadImageSized("/05.png", 5);
		this.spriteSets[2] = null;
		this.spriteSets[2] = new Image[secondSheet.length];
		for (int i = 0; i < secondSheet.length; i++) {
			this.spriteSets[2][i] = this.cropImage(img, secondSheet[i][0], secondSheet[i][1], secondSheet[i][2],
					secondSheet[i][3]);
		}
	}

	void loadEnemyFrames() {
		final byte[][][] sheets = {
				{ { 0, 80, 48, 16 }, { 0, 39, 32, 40 }, { 0, 0, 46, 39 }, { 46, 0, 40, 40 }, { 32, 40, 33, 40 },
						{ 65, 41, 33, 41 } },
				{ { 4, 54, 52, 14 }, { 31, 19, 37, 35 }, { 0, 0, 56, 19 }, { 56, 0, 55, 19 }, { 69, 19, 42, 39 },
						{ 56, 58, 55, 17 }, { 0, 19, 31, 19 }, { 19, 38, 12, 6 }, { 10, 44, 21, 5 } },
				{ { 32, 84, 60, 15 }, { 0, 0, 30, 49 }, { 30, 0, 62, 42 }, { 40, 42, 24, 42 }, { 64, 42, 28, 42 },
						{ 9, 49, 30, 24 }, { 16, 73, 12, 4 }, { 0, 76, 16, 7 } },
				{ { 77, 85, 60, 15 }, { 26, 45, 30, 41 }, { 0, 0, 46, 45 }, { 46, 0, 37, 44 }, { 83, 0, 27, 43 },
						{ 110, 0, 27, 43 }, { 0, 45, 26, 43 }, { 93, 43, 44, 42 }, { 56, 44, 37, 40 },
						{ 0, 89, 11, 11 }, { 11, 88, 29, 45 }, { 40, 86, 31, 47 }, { 71, 100, 35, 15 },
						{ 71, 115, 33, 14 } } };
		int sheet = 0;
		// Maps enemySheet to a sheet: 3 gives 0, 4 and 6 give 1, 5 gives 2, 7 gives 3, and any
		// other code gives 0. enemySheet 5 therefore reads "/02.png" with 2272 bytes.
		if (this.enemySheet != 4 && this.enemySheet != 6) {
			if (this.enemySheet == 3) {
				sheet = 0;
			} else if (this.enemySheet == 5) {
				sheet = 2;
			} else if (this.enemySheet == 7) {
				sheet = 3;
			}
		} else {
			sheet = 1;
		}
		final Image img = this.loadImageSized("/0" + sheet + ".png", sheet);
		this.spriteSets[3] = null;
		this.spriteSets[3] = new Image[sheets[sheet].length];
		for (int i = 0; i < sheets[sheet].length; i++) {
			this.spriteSets[3][i] = this.cropImage(img, sheets[sheet][i][0], sheets[sheet][i][1], sheets[sheet][i][2],
					sheets[sheet][i][3]);
		}
	}

	void loadItemFrames() {
		// Thirty-one item frames from one sheet, followed by the two title frames from another.
		final byte[][] coordinates = { { 0, 0, 40, 49 }, { 40, 0, 19, 32 }, { 59, 0, 18, 32 }, { 77, 0, 25, 33 },
				{ 40, 32, 11, 16 }, { 51, 32, 12, 16 }, { 63, 33, 26, 15 }, { 89, 33, 11, 9 }, { 100, 32, 10, 14 },
				{ 0, 49, 6, 28 }, { 6, 49, 31, 16 }, { 6, 65, 31, 18 }, { 0, 119, 46, 2 }, { 47, 119, 31, 3 },
				{ 79, 119, 19, 3 }, { 37, 70, 16, 13 }, { 37, 49, 17, 18 }, { 62, 48, 25, 25 }, { 88, 46, 10, 11 },
				{ 87, 57, 9, 8 }, { 99, 49, 15, 17 }, { 102, 8, 8, 18 }, { 102, 0, 8, 8 }, { 88, 67, 26, 16 },
				{ 0, 83, 39, 36 }, { 39, 83, 39, 36 }, { 78, 83, 39, 36 }, { 111, 13, 6, 13 }, { 111, 0, 6, 13 },
				{ 53, 72, 9, 11 }, { 62, 73, 9, 10 } };
		this.itemFrames = null;
		this.itemFrames = new Image[coordinates.length];
		final Image img = this.loadImageSized("/07.png", 7);
		for (int i = 0; i < coordinates.length; i++) {
			this.itemFrames[i] = this.cropImage(img, coordinates[i][0], coordinates[i][1], coordinates[i][2],
					coordinates[i][3]);
		}
		final byte[][] titleCoordinates = { { 0, 0, 70, 14 }, { 0, 14, 71, 20 } };
		final Image titleImg = this.loadImageSized("/19.png", 19);
		for (int i = 0; i < 2; i++) {
			this.titleFrames[i] = this.cropImage(titleImg, titleCoordinates[i][0], titleCoordinates[i][1],
					titleCoordinates[i][2], titleCoordinates[i][3]);
		}
	}

	void loadMenuFrames() {
		// Fifteen menu frames cropped from one sheet.
		final byte[][] coordinates = { { 0, 0, 75, 22 }, { 0, 22, 75, 22 }, { 0, 44, 80, 8 }, { 76, 0, 36, 22 },
				{ 76, 22, 21, 15 }, { 97, 22, 11, 6 }, { 97, 28, 6, 11 }, { 111, 0, 33, 51 }, { 81, 37, 14, 8 },
				{ 95, 39, 11, 6 }, { 0, 52, 60, 9 }, { 0, 61, 52, 20 }, { 52, 61, 33, 17 }, { 85, 61, 52, 20 },
				{ 60, 52, 1, 9 } };
		this.menuFrames = null;
		this.menuFrames = new Image[coordinates.length];
		final Image img = this.loadImageSized("/18.png", 18);
		for (int i = 0; i < coordinates.length; i++) {
			this.menuFrames[i] = this.cropImage(img, coordinates[i][0], coordinates[i][1], coordinates[i][2],
					coordinates[i][3]);
		}
	}

	/**
	 * Screen keys are handled only while inputReady is set, so each press acts once. Play input
	 * runs every frame regardless, because movement relies on keyHeld.
	 */
	public void handleInput() {
		if (this.inputReady) {
			switch (this.stateCode) {
			case stateMainMenu:
				this.handleMainMenu();
				break;
			case stateIntroStory:
				// While unlocked, held keys from group 15 set menuChoice to 6 or 1, and any other
				// tick resets it to 2. Only the third key, with menuLocked set, starts a new run
				// at world 0 and power 0.
				if (this.keyHeld && this.isKey(15, 0) && !this.menuLocked) {
					this.menuChoice = 6;
					this.inputReady = true;
					break;
				}
				if (this.keyHeld && this.isKey(15, 1) && !this.menuLocked) {
					this.menuChoice = 1;
					this.inputReady = true;
					break;
				}
				if (this.isKey(15, 2) && this.menuLocked) {
					this.changeState(GameScreen.stateStageSelect);
					this.powerLevel = 0;
					this.worldIndex = 0;
					break;
				}
				this.menuChoice = 2;
				break;
			case stateStageSelect:
				if (this.counters[0] > 10) {
					this.counters[0] = 1000;
					this.inputReady = false;
				}
				break;
			case statePauseMenu:
				this.handlePauseMenu();
				break;
			case statePaused:
				if (this.isKey(8, 0)) {
					this.changeState(GameScreen.statePlay);
				}
				break;
			case stateAbout:
				if (this.isKey(2, 0)) {
					this.returnToMenu();
				}
				break;
			case stateHelp:
				this.handleHelp();
				break;
			case stateStory:
				this.handleGallery();
				break;
			case stateLocation:
				// As in stage select, a key after tick 10 pushes counters[0] past the 50-tick
				// wait.
				if (this.counters[0] > 10) {
					this.counters[0] = 1000;
					this.inputReady = false;
				}
				break;
			case stateEnding:
				// Mirrors the intro prompt with key group 16; with menuLocked set, the third key
				// leads to the clear screen.
				if (this.keyHeld && this.isKey(16, 0) && !this.menuLocked) {
					this.menuChoice = 6;
					this.inputReady = true;
					break;
				}
				if (this.keyHeld && this.isKey(16, 1) && !this.menuLocked) {
					this.menuChoice = 1;
					this.inputReady = true;
					break;
				}
				if (this.isKey(16, 2) && this.menuLocked) {
					this.changeState(GameScreen.stateClear);
					break;
				}
				this.menuChoice = 2;
				break;
			case stateContinue:
				this.handleGameOver();
				break;
			case stateVolume:
				this.handleSoundSettings();
				break;
			case stateSoundPrompt:
				// "Yes" starts with volume 2, which applyVolume turns into level 50; "no" leaves
				// the volume at 0, so no track starts.
				if (this.isKey(11, 0)) {
					this.musicVolume = 2;
					this.returnToMenu();
					this.applyVolume();
					break;
				}
				if (this.isKey(11, 1)) {
					this.musicVolume = 0;
					this.returnToMenu();
				}
				break;
			case stateHighScores:
				if (this.isKey(13, 0)) {
					this.returnToMenu();
				}
				break;
			case stateNameEntry:
				this.handleNameEntry();
				break;
			case stateClear:
				if (this.isKey(14, 0)) {
					this.checkHighScore();
				}
				break;
			default:
				break;
			}
		}
		if (this.stateCode == GameScreen.statePlay) {
			this.handleGameInput();
		}
	}

	/** Whether the held key belongs to the given key group; consumes the input when it does. */
	boolean isKey(int group, int index) {
		// KeyMap.keyTable[group][index] lists the key codes that count as one action; the first
		// match clears inputReady.
		for (int i = 0; i < KeyMap.keyTable[group][index].length; i++) {
			if (this.keyCode == KeyMap.keyTable[group][index][i]) {
				this.inputReady = false;
				return true;
			}
		}
		return false;
	}

	public void keyPressed(int keyCode) {
		this.keyCode = keyCode;
		this.keyHeld = true;
		this.inputReady = true;
	}

	public void keyReleased() {
		this.keyHeld = false;
		this.keyCode = 0;
	}

	void handleMainMenu() {
		int group = 0;
		if (this.isKey(group, 0)) {
			this.menuCursor--;
		} else if (this.isKey(group, 1)) {
			this.menuCursor++;
		} else if (this.isKey(group, 2)) {
			this.selectMainMenu();
		}
		// Wraps the cursor over the eight entries, so -1 becomes 7 and 8 becomes 0.
		this.menuCursor = (this.menuCursor + 8) % 8;
	}

	void selectMainMenu() {
		switch (this.menuCursor) {
		case 0:
			// A new game resets lives and score and locks the dash until the tutorial's op 53 case
			// 6 unlocks it.
			this.resetRun();
			this.dashUnlocked = false;
			this.startPrompt(GameScreen.stateIntroStory);
			break;
		case 1:
			// Continue restores the saved world, stage, score and gauge, then goes through the
			// location screen, which loads the stage.
			this.loadProgress();
			this.changeState(GameScreen.stateLocation);
			break;
		case 2:
			this.helpPage = 0;
			this.changeState(GameScreen.stateHelp);
			break;
		case 3:
			this.changeState(GameScreen.stateVolume);
			break;
		case 4:
			this.changeState(GameScreen.stateAbout);
			break;
		case 5:
			this.changeState(GameScreen.stateHighScores);
			break;
		case 6:
			this.galleryPage = 0;
			this.changeState(GameScreen.stateStory);
			break;
		case 7:
			this.quit();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a prompt screen with the choice and lock reset, as expected by the intro and ending
	 * input handlers.
	 */
	void startPrompt(byte state) {
		this.changeState(state);
		this.menuRow = 0;
		this.menuChoice = 2;
		this.menuLocked = false;
	}

	void handleGameOver() {
		int group = 6;
		// Continuing keeps worldIndex, stageIndex and scriptStep, so play resumes at the current
		// step with 2 lives, score 0 and the hero entering with kind 13.
		if (this.isKey(group, 0)) {
			this.resetRun();
			this.hero.play((byte) 13, false, false);
			this.changeState(GameScreen.statePlay);
			this.subState = 0;
		} else if (this.isKey(group, 1)) {
			this.scoreSnapshot = this.score;
			this.checkHighScore();
		}
	}

	void handleNameEntry() {
		int group = 12;
		if (this.isKey(group, 0)) {
			// Letters run 0..26 and wrap through + 27 % 27, so 0 - 1 becomes 26; the cursor stays
			// within the three positions.
			this.nameLetters[this.nameCursor]--;
		} else if (this.isKey(group, 1)) {
			this.nameLetters[this.nameCursor]++;
		} else if (this.isKey(group, 2)) {
			if (this.nameCursor > 0) {
				this.nameCursor--;
			}
		} else if (this.isKey(group, 3)) {
			if (this.nameCursor < 2) {
				this.nameCursor++;
			}
		} else if (this.isKey(group, 4)) {
			// Confirming writes the entry into the table and shows it.
			this.insertHighScore();
			this.changeState(GameScreen.stateHighScores);
		}
		this.nameLetters[this.nameCursor] = (byte) ((this.nameLetters[this.nameCursor] + 27) % 27);
	}

	void resetNameEntry() {
		for (int i = 0; i < 3; i++) {
			this.nameLetters[i] = 0;
		}
		this.nameCursor = 0;
	}

	void resetRun() {
		this.lives = 2;
		this.score = 0;
		this.extraLives = 0;
		this.hero.gauge = this.maxHealth[0];
	}

	void handleGameInput() {
		int group = 3;
		switch (this.subState) {
		// During play, pause keys work only on a fresh press, and the hero takes orders only
		// during ops above 50, when the script is not driving it.
		case 0:
			if (this.inputReady) {
				if (this.isKey(group, 7)) {
					this.pauseCursor = 0;
					this.changeState(GameScreen.statePauseMenu);
				} else if (this.isKey(group, 8)) {
					this.changeState(GameScreen.statePaused);
				}
			}
			if (this.scriptOp > 50) {
				this.updatePlayerInput();
			}
			break;
		case 1:
			this.handleHealthShop();
			break;
		case 2:
			this.handleGamble();
			break;
		default:
			break;
		}
	}

	void updatePlayerInput() {
		int group = 3;
		// Because && binds tighter than ||, a hurt hero (kind 2) can throw without a fresh press.
		// The throw also needs more than 3 gauge.
		if ((this.inputReady && this.hero.kind == 0 || this.hero.kind == 2) && this.isKey(group, 6)
				&& this.hero.gauge > 3) {
			this.hero.play((byte) 12, false, false);
		}
		if (this.inputReady && this.hero.kind == 0) {
			if (this.isKey(group, 0)) {
				if (!this.tryPickup()) {
					// comboStep selects the next attack kind 5 to 8. Actor.checkHit raises it on
					// each landed kind 5 to 7 hit, and it falls back to 0 once 7 ticks pass
					// without one.
					if (this.comboStep % 4 == 0) {
						this.hero.play((byte) 5, true, true);
					} else if (this.comboStep % 4 == 1) {
						this.hero.play((byte) 6, true, true);
					} else if (this.comboStep % 4 == 2) {
						this.hero.play((byte) 7, true, true);
					} else if (this.comboStep % 4 == 3) {
						this.hero.play((byte) 8, true, true);
					}
				}
			} else if (this.isKey(group, 1) && this.nearGate > -1) {
				if (this.gates[this.nearGate][1] == 0) {
					this.openHealthShop();
				} else if (this.gates[this.nearGate][1] == 1) {
					this.openGamble();
				}
			}
			if (this.dashUnlocked) {
				// Dashing takes a double tap: the first press starts a 5-tick window, and a second
				// press inside it plays kind 10. Left needs more than 2 gauge; right needs more
				// than 1 or the tutorial step op 53.
				if (this.isKey(group, 2) && this.hero.gauge > 2) {
					if (this.leftTapTimer < 5) {
						this.hero.play((byte) 10, true, false);
					} else {
						this.leftTapTimer = 0;
					}
				} else if (this.isKey(group, 3) && (this.hero.gauge > 1 || this.scriptOp == 53)) {
					if (this.rightTapTimer < 5) {
						this.hero.play((byte) 10, true, false);
					} else {
						this.rightTapTimer = 0;
					}
				}
			}
		}
		// A standing hero first switches to walking; a walking hero moves one stepX or stepY per
		// tick. Left clears faceLeft and right sets it, matching stepAnim's sign for dx.
		if ((this.keyHeld || this.inputReady) && (this.hero.kind == 1 || this.hero.kind == 0)) {
			if (this.isKey(group, 4)) {
				if (this.hero.kind == 1) {
					this.hero.moveY -= this.hero.stepY;
				}
				if (this.hero.kind == 0) {
					this.hero.play((byte) 1);
				}
			} else if (this.isKey(group, 5)) {
				if (this.hero.kind == 1) {
					this.hero.moveY += this.hero.stepY;
				}
				if (this.hero.kind == 0) {
					this.hero.play((byte) 1);
				}
			} else if (this.isKey(group, 2)) {
				if (this.hero.faceLeft) {
					this.hero.faceLeft = false;
				}
				if (this.hero.kind == 1) {
					this.hero.moveX -= this.hero.stepX;
				}
				if (this.hero.kind == 0) {
					this.hero.play((byte) 1);
				}
			} else if (this.isKey(group, 3)) {
				if (!this.hero.faceLeft) {
					this.hero.faceLeft = true;
				}
				if (this.hero.kind == 1) {
					this.hero.moveX += this.hero.stepX;
				}
				if (this.hero.kind == 0) {
					this.hero.play((byte) 1);
				}
			}
		}
		// Releasing every key returns a walking hero to standing.
		if (!this.keyHeld && this.hero.kind == 1) {
			this.hero.play((byte) 0);
		}
		// After the sixth step of a move, holding the direction being faced rewinds a dash to step
		// 3, extending it. Reaching the stage bound cuts any move back to standing.
		if (this.keyHeld && this.hero.attackCount > 5) {
			if (this.isKey(group, 2) && !this.hero.faceLeft) {
				if (this.hero.kind == 10) {
					this.hero.attackCount = 3;
				}
				if (this.hero.moveX <= this.leftBound + this.hero.stepX) {
					this.hero.play((byte) 0, false, true);
				}
			} else if (this.isKey(group, 3) && this.hero.faceLeft) {
				if (this.hero.kind == 10) {
					this.hero.attackCount = 3;
				}
				if (this.hero.moveX >= this.rightBound - this.hero.stepX) {
					this.hero.play((byte) 0, false, true);
				}
			}
		}
		// The tap windows count up to 5 and stop, and attackPulse counts toward the combo timeout.
		if (this.leftTapTimer < 5) {
			this.leftTapTimer++;
		}
		if (this.rightTapTimer < 5) {
			this.rightTapTimer++;
		}
		if (this.attackPulse < 7) {
			this.attackPulse++;
		} else {
			this.comboStep = 0;
		}
	}

	/**
	 * Picks up the first state 2 or 3 gate within 12 px while the hero is in the front depth band.
	 * State 2 heals 3/5 of max (15 of 25) or gives 2000 points at full gauge; state 3 gives 3000.
	 * spriteTick later clamps any overheal.
	 */
	boolean tryPickup() {
		for (int i = 0; i < this.gates.length; i++) {
			if (this.hero.moveY < this.hitRange && Math.abs(this.gates[i][0] - this.hero.moveX) < 12
					&& (this.gates[i][1] == 2 || this.gates[i][1] == 3)) {
				if (this.gates[i][1] == 2) {
					if (this.hero.gauge < this.maxHealth[0]) {
						this.hero.gauge += this.maxHealth[0] * 3 / 5;
					} else {
						this.score += 2000;
					}
				}
				if (this.gates[i][1] == 3) {
					this.score += 3000;
				}
				this.gates[i][1] = 4;
				this.hero.play((byte) 11);
				return true;
			}
		}
		return false;
	}

	void handleHealthShop() {
		int group = 4;
		if (this.inputReady) {
			// Option n costs (n + 1) * 1000 and restores maxHealth[0] * (n + 1) / upgradeLimit;
			// with limit 5 and cursor 2 that is 3000 points for 25 * 3 / 5 = 15 gauge. In world 5
			// stage 2, buying at gate 1 instead spawns two enemies beside it and breaks it.
			if (this.isKey(group, 0)) {
				this.subState = 0;
			} else if (this.isKey(group, 1)) {
				this.upgradeCursor--;
			} else if (this.isKey(group, 2)) {
				this.upgradeCursor++;
			} else if (this.isKey(group, 3) && this.score >= (this.upgradeCursor + 1) * 1000) {
				if (this.worldIndex == 5 && this.stageIndex == 2 && this.nearGate == 1) {
					this.play((byte) 2, this.gates[this.nearGate][0] - 30, 0, true, (byte) 7);
					this.play((byte) 2, this.gates[this.nearGate][0] + 30, 0, false, (byte) 7);
					this.gates[this.nearGate][1] += 40;
					this.gates[this.nearGate][2] = 0;
				} else {
					this.hero.gauge += this.maxHealth[0] * (this.upgradeCursor + 1) / this.upgradeLimit;
				}
				this.score -= (this.upgradeCursor + 1) * 1000;
				this.subState = 0;
			}
			// The cursor wraps within upgradeLimit options; with none affordable it is held at 0,
			// avoiding a modulo by zero.
			if (this.upgradeLimit > 0) {
				this.upgradeCursor = (this.upgradeCursor + this.upgradeLimit) % this.upgradeLimit;
			} else {
				this.upgradeCursor = 0;
			}
		}
	}

	void handleGamble() {
		int group = 5;
		// Keys are ignored while a roll is spinning. A purchase needs the option's price in score,
		// and the payout happens later in updateRollWait.
		if (this.inputReady && !this.rollActive) {
			if (this.isKey(group, 0)) {
				this.subState = 0;
			} else if (this.isKey(group, 1)) {
				this.shopCursor--;
			} else if (this.isKey(group, 2)) {
				this.shopCursor++;
			} else if (this.isKey(group, 3) && this.score >= this.shopPrices[this.shopCursor]) {
				this.rollGamble();
				this.rollActive = true;
				this.rollTimer = 1000;
			}
			if (this.shopCount > 0) {
				this.shopCursor = (this.shopCursor + this.shopCount) % this.shopCount;
			} else {
				this.shopCursor = 0;
			}
		}
	}

	public int nextRandom() {
		return Math.abs(this.random.nextInt());
	}

	void rollGamble() {
		// Wins when the roll falls under the option's current chance. Afterwards the chance
		// usually drifts the other way: after a win it rises by 6 with 30 percent chance and
		// otherwise falls, and after a loss it rises with 80 percent chance. It is then clamped to
		// the tier's range.
		if (this.nextRandom() % 100 < this.shopLevels[this.shopCursor]) {
			this.lastRollWon = true;
		} else {
			this.lastRollWon = false;
		}
		if (this.lastRollWon) {
			if (this.nextRandom() % 100 < 30) {
				this.shopLevels[this.shopCursor] += 6;
			} else {
				this.shopLevels[this.shopCursor] -= 6;
			}
		} else if (this.nextRandom() % 100 < 80) {
			this.shopLevels[this.shopCursor] += 6;
		} else {
			this.shopLevels[this.shopCursor] -= 6;
		}
		if (this.shopLevels[this.shopCursor] < this.tierTable[this.shopCursor][1]) {
			this.shopLevels[this.shopCursor] = this.tierTable[this.shopCursor][1];
		}
		if (this.shopLevels[this.shopCursor] > this.tierTable[this.shopCursor][2]) {
			this.shopLevels[this.shopCursor] = this.tierTable[this.shopCursor][2];
		}
		// The last six symbols are random. A win shows three zeros in the first row, and a loss
		// forces at least one 1 there, setting the third symbol when the first two are both 0.
		for (int i = 3; i < 9; i++) {
			this.rollBits[i] = (byte) (this.nextRandom() % 2);
		}
		if (this.lastRollWon) {
			for (int i = 0; i < 3; i++) {
				this.rollBits[i] = 0;
			}
		} else {
			this.rollBits[0] = (byte) (this.nextRandom() % 2);
			this.rollBits[1] = (byte) (this.nextRandom() % 2);
			if (this.rollBits[0] == 0 && this.rollBits[1] == 0) {
				this.rollBits[2] = 1;
			} else {
				this.rollBits[2] = (byte) (this.nextRandom() % 2);
			}
		}
		// Staggered countdowns let the three symbols settle one after another; updateRollWait pays
		// out when the last reaches 0.
		this.rollTimers[0] = 40;
		this.rollTimers[1] = 55;
		this.rollTimers[2] = 70;
	}

	void handlePauseMenu() {
		int group = 7;
		if (this.isKey(group, 0)) {
			this.pauseCursor--;
		} else if (this.isKey(group, 1)) {
			this.pauseCursor++;
		} else if (this.isKey(group, 2)) {
			// Resume and the fourth key return to play, help and volume open their screens, and
			// the fourth entry goes to the main menu.
			switch (this.pauseCursor) {
			case 0:
				this.changeState(GameScreen.statePlay);
				break;
			case 1:
				this.changeState(GameScreen.stateHelp);
				break;
			case 2:
				this.changeState(GameScreen.stateVolume);
				break;
			case 3:
				this.returnToMenu();
				break;
			default:
				break;
			}
		} else if (this.isKey(group, 3)) {
			this.changeState(GameScreen.statePlay);
		}
		// Wraps the cursor over the four pause entries.
		this.pauseCursor = (this.pauseCursor + 4) % 4;
	}

	void handleHelp() {
		int group = 9;
		if (this.isKey(group, 0)) {
			if (this.helpPage > 0) {
				this.helpPage--;
			}
		} else if (this.isKey(group, 1)) {
			if (this.helpPage < 1) {
				this.helpPage++;
			}
		} else if (this.isKey(group, 2)) {
			// menuCursor still holds the last main-menu entry selected. The value 2 means help was
			// opened from the main menu, and any other value returns to the pause menu.
			if (this.menuCursor == 2) {
				this.returnToMenu();
			} else {
				this.changeState(GameScreen.statePauseMenu);
			}
		}
	}

	void handleGallery() {
		int group = 1;
		if (this.isKey(group, 0)) {
			if (this.galleryPage > 0) {
				this.galleryPage--;
			}
		} else if (this.isKey(group, 1)) {
			if (this.galleryPage < 2) {
				this.galleryPage++;
			}
		} else if (this.isKey(group, 2)) {
			// The story image is dropped on exit, and drawStoryScreen reloads it on the next
			// visit.
			this.backImage = null;
			this.returnToMenu();
		}
	}

	void handleSoundSettings() {
		int group = 10;
		if (this.isKey(group, 0)) {
			if (this.musicVolume > 0) {
				this.musicVolume--;
			}
		} else if (this.isKey(group, 1)) {
			// Volume steps 0..4. applyVolume runs every tick in this state, so changes are heard
			// at once and a player is created once the volume rises above 0.
			if (this.musicVolume < 4) {
				this.musicVolume++;
			}
		} else if (this.isKey(group, 2)) {
			if (this.menuCursor == 3) {
				this.returnToMenu();
			} else {
				this.changeState(GameScreen.statePauseMenu);
			}
		}
		this.applyVolume();
	}

	void applyVolume() {
		// Creates the track if there is no player yet and volume is above 0. The VolumeControl
		// level is musicVolume * 25, so 0..100, and playback resumes afterwards.
		if (this.midiPlayer == null && this.musicVolume > 0) {
			this.startTrack();
		}
		if (this.midiPlayer != null) {
			this.volumeControl = (VolumeControl) this.midiPlayer.getControl("VolumeControl");
			if (this.volumeControl != null) {
				this.volumeControl.setLevel(this.musicVolume * 25);
				this.resumeMusic();
			}
		}
	}

	void initActors() {
		for (int i = 0; i < this.enemies.length; i++) {
			this.enemies[i] = new Actor();
		}
	}

	/**
	 * Loads the enemy sprite sheet for the world. worldEnemySheets maps each world to a sheet code,
	 * and -1 (worlds 3 and 4) loads none.
	 */
	void loadWorldEnemies() {
		this.enemySheet = this.worldEnemySheets[this.worldIndex];
		if (this.enemySheet != -1) {
			this.loadEnemyFrames();
		}
	}

	/**
	 * Clears the combo, records the current gauge as savedGauge and returns the hero to standing.
	 */
	void resetCombo() {
		this.comboStep = 0;
		this.attackPulse = 100;
		this.savedGauge = this.hero.gauge;
		this.hero.play((byte) 0);
	}

	void loadStageObjects() {
		// The templates are deep-copied, so hits and pickups change only this stage's copy and a
		// replay starts fresh. Shot states start zeroed at their slot positions.
		this.gates = null;
		this.coinSlots = null;
		this.coinStates = null;
		this.flags = null;
		this.collectGarbage();
		this.gates = new int[this.gateTemplates[this.worldIndex][this.stageIndex].length][3];
		this.copyTable(this.gateTemplates[this.worldIndex][this.stageIndex], this.gates);
		this.coinSlots = new int[this.coinTemplates[this.worldIndex][this.stageIndex].length][4];
		this.copyTable(this.coinTemplates[this.worldIndex][this.stageIndex], this.coinSlots);
		this.coinStates = new int[this.coinSlots.length][3];
		this.flags = new int[this.flagTemplates[this.worldIndex][this.stageIndex].length][2];
		this.copyTable(this.flagTemplates[this.worldIndex][this.stageIndex], this.flags);
	}

	/**
	 * Copies row by row into a target that must have at least as many rows and columns as the
	 * source.
	 */
	int[][] copyTable(int[][] source, int[][] target) {
		for (int i = 0; i < source.length; i++) {
			for (int j = 0; j < source[i].length; j++) {
				target[i][j] = source[i][j];
			}
		}
		return target;
	}

	void returnToMenu() {
		// Switches to the menu track only when another track is playing, then puts the main-menu
		// cursor on its second entry.
		if (this.musicIndex != -1) {
			this.playMusic("/30.png");
			this.musicIndex = -1;
		}
		this.changeState(GameScreen.stateMainMenu);
		this.menuCursor = 1;
	}

	/**
	 * Every transition restarts counters[0], which each state uses as its own tick count.
	 */
	void changeState(byte stateCode) {
		this.stateCode = stateCode;
		this.counters[0] = 0;
	}

	void openHealthShop() {
		// Offers one option per full 1000 points, capped at five; for example 3400 points gives 3
		// options.
		if (this.score > 5000) {
			this.upgradeLimit = 5;
		} else {
			this.upgradeLimit = this.score / 1000;
		}
		this.upgradeCursor = 0;
		this.subState = 1;
	}

	void openGamble() {
		// shopCount is the number of prices the score covers, so 2500 points gives 2. Opening the
		// gamble also resets each option's chance to its tier start.
		this.shopCount = 5;
		for (int i = 0; i < this.shopPrices.length; i++) {
			if (this.score < this.shopPrices[i]) {
				this.shopCount = i;
				break;
			}
		}
		for (int i = 0; i < this.shopSize; i++) {
			this.shopLevels[i] = this.tierTable[i][0];
		}
		for (int i = 0; i < 3; i++) {
			this.rollBits[i] = (byte) (this.nextRandom() % 2);
		}
		this.shopCursor = 0;
		this.rollTimer = 1000;
		this.subState = 2;
	}

	/**
	 * Updates each slot's shot and firing timer and collects the points for destroyed slots.
	 */
	public void updateCoins() {
		for (int i = 0; i < this.coinSlots.length; i++) {
			// A shot in flight moves 8 px per tick for 15 ticks; after that it snaps back to its
			// slot with the spent flag cleared.
			if (this.hitDelays[i] < 15) {
				if (this.coinDirs[i]) {
					this.coinStates[i][0] += 8;
				} else {
					this.coinStates[i][0] -= 8;
				}
				this.hitDelays[i]++;
			} else {
				this.coinStates[i][0] = this.coinSlots[i][0];
				this.coinStates[i][1] = this.coinSlots[i][1];
				this.coinStates[i][2] = 0;
			}
			if (this.coinSlots[i][3] > 0) {
				// An active slot fires every 4000 / frameMs ticks (40 at 100 ms) while its x is
				// inside the view, aiming its shot toward the hero's side.
				if (this.coinTimers[i] < 4000 / this.frameMs) {
					this.coinTimers[i]++;
				} else if (this.coinSlots[i][0] > this.cameraX && this.coinSlots[i][0] < this.cameraX + this.viewWidth) {
					if (this.hero.moveX < this.coinSlots[i][0]) {
						this.coinDirs[i] = false;
					} else if (this.hero.moveX >= this.coinSlots[i][0]) {
						this.coinDirs[i] = true;
					}
					this.hitDelays[i] = 0;
					this.coinTimers[i] = 0;
				}
				// A destroyed slot is deactivated and pays 230 points; because active becomes 0,
				// it pays only once.
				if (this.coinSlots[i][2] <= 0) {
					this.coinSlots[i][3] = 0;
					this.coinSlots[i][2] = 0;
					this.score += 230;
				}
			}
		}
	}

	void tickCooldown() {
		if (this.trapTimer < 8) {
			this.trapTimer++;
		}
	}

	void updateGates() {
		// nearGate becomes the first gate with state below 2 within 16 px while the hero is in the
		// front depth band; the branches reset it to -1 for every gate that fails the test.
		this.nearGate = -1;
		for (int i = 0; i < this.gates.length; i++) {
			if (this.hero.moveY < this.hitRange && this.hero.moveX < this.gates[i][0] + 16
					&& this.hero.moveX > this.gates[i][0] - 16) {
				if (this.gates[i][1] < 2) {
					this.nearGate = i;
					break;
				}
				this.nearGate = -1;
			} else {
				this.nearGate = -1;
			}
		}
		for (int i = 0; i < this.gates.length; i++) {
			// A gate whose hit points went below 0 breaks: its state gains 40 and its hit points
			// restart at 0, so state 20 with -3 becomes 60 with 0.
			if (this.gates[i][2] < 0) {
				this.gates[i][1] += 40;
				this.gates[i][2] = 0;
			}
			// A broken gate whose third column equals 4 breaks intact neighbours within 40 px and
			// deals 4 damage to hittable enemies near the front within 25 px of it.
			if (this.gates[i][1] >= 40 && this.gates[i][2] == 4) {
				for (int j = 0; j < this.gates.length; j++) {
					if (Math.abs(this.gates[i][0] - this.gates[j][0]) < 40 && this.gates[j][1] < 2 && i != j) {
						this.gates[j][1] += 40;
						this.gates[j][2] = 0;
					}
				}
				for (int j = 0; j < this.enemies.length; j++) {
					if (this.enemies[j].kind != -127 && this.enemies[j].moveY < 16
							&& Math.abs(this.enemies[j].moveX - this.gates[i][0]) < 25 && this.enemies[j].canHit) {
						this.enemies[j].takeHit(-4, this.enemies[j].faceLeft);
						this.spawnFx(this.enemies[j].moveX, this.enemies[j].moveY - 20, this.enemies[j].moveY);
					}
				}
			}
		}
	}

	void noopTick() {
	}

	void updateRollWait() {
		// Counts down all three symbols. When the last stops, the price is added or subtracted,
		// the affordable option count is recomputed and the cursor returns to the first option.
		if (this.rollActive) {
			for (int i = 0; i < 3; i++) {
				this.rollTimers[i]--;
			}
			if (this.rollTimers[2] <= 0) {
				this.rollTimer = 0;
				this.rollActive = false;
				this.lastPrice = this.shopPrices[this.shopCursor];
				if (this.lastRollWon) {
					this.score += this.lastPrice;
				} else {
					this.score -= this.lastPrice;
				}
				this.shopCount = 5;
				for (int i = 0; i < this.shopPrices.length; i++) {
					if (this.score < this.shopPrices[i]) {
						this.shopCount = i;
						break;
					}
				}
				this.shopCursor = 0;
			}
		}
	}

	void updateCamera() {
		// Clamps the hero to the floor band and the stage bounds before the camera follows it.
		if (this.hero.moveY < 0) {
			this.hero.moveY = 0;
		} else if (this.hero.moveY > this.floorLimit) {
			this.hero.moveY = this.floorLimit;
		}
		this.hero.hitOffset = this.hero.moveY - this.hero.fallSpeed;
		if (this.hero.moveX < this.leftBound) {
			this.hero.moveX = this.leftBound;
		} else if (this.hero.moveX > this.rightBound) {
			this.hero.moveX = this.rightBound;
		}
		// Within half a view of either bound the camera pins to that bound and the hero's screen x
		// moves. In between, it locks on the hero during free play (op above 50) or eases by stepX
		// per tick while the script moves the hero.
		if (this.hero.moveX >= this.leftBound && this.hero.moveX < (this.viewWidth >> 1) + this.leftBound) {
			this.cameraX = this.leftBound;
			this.hero.targetX = this.hero.moveX - this.cameraX;
		}
		if (this.hero.moveX <= this.rightBound && this.hero.moveX > this.rightBound - (this.viewWidth >> 1)) {
			this.cameraX = this.rightBound - this.viewWidth;
			this.hero.targetX = this.hero.moveX - this.cameraX;
		}
		if (this.hero.moveX >= (this.viewWidth >> 1) + this.leftBound
				&& this.hero.moveX <= this.rightBound - (this.viewWidth >> 1)) {
			if (this.scriptOp > 50) {
				this.cameraX = this.hero.moveX - (this.viewWidth >> 1);
				this.hero.targetX = this.viewWidth >> 1;
			} else if (this.cameraX < this.hero.moveX - (this.viewWidth >> 1) - this.hero.stepX) {
				this.cameraX += this.hero.stepX;
				this.hero.targetX = this.hero.moveX - this.cameraX;
			} else if (this.cameraX > this.hero.moveX - (this.viewWidth >> 1) + this.hero.stepX) {
				this.cameraX -= this.hero.stepX;
				this.hero.targetX = this.hero.moveX - this.cameraX;
			} else {
				this.cameraX = this.hero.moveX - (this.viewWidth >> 1);
				this.hero.targetX = this.viewWidth >> 1;
			}
		}
		this.cameraShake = 0;
		// In world 4 the view trembles during the first 10 ticks of every 60, using random
		// one-pixel shifts of cameraX and cameraShake. shakeTimer cycles 0..300.
		if (this.worldIndex == 4) {
			if (this.shakeTimer % 60 < 10) {
				if (this.nextRandom() % 2 == 0) {
					this.cameraX++;
					this.hero.targetX--;
				}
				if (this.nextRandom() % 2 == 0) {
					this.cameraX--;
					this.hero.targetX++;
				}
				if (this.nextRandom() % 2 == 0) {
					this.cameraShake--;
				}
				if (this.nextRandom() % 2 == 0) {
					this.cameraShake++;
				}
			}
			if (this.shakeTimer < 300) {
				this.shakeTimer++;
			} else {
				this.shakeTimer = 0;
			}
		}
		// Certain hero moves add a fixed 2 px shake on their impact step.
		if (this.hero.kind == 9 && this.hero.attackCount == 1 || this.hero.kind == 13 && this.hero.attackCount == 6) {
			this.cameraShake += 2;
		}
	}

	boolean overlaps(int left1, int right1, int top1, int bottom1, int left2, int right2, int top2, int bottom2) {
		// Strict comparisons, so boxes that only share an edge do not overlap; (0, 10) and (10,
		// 20) on x do not overlap.
		return left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2;
	}

	void checkHits() {
		// Gates take hits only from a hero at the very front (moveY below 4). The box runs from x
		// - 25 for the state 0 gate or x - 19 for others to x + 18, and from height -33 to 0. A
		// hit adds 20 to the state and subtracts the hit's size.
		for (int i = 0; i < this.gates.length; i++) {
			if (this.hero.moveY < 4 && this.gates[i][1] < 2 && this.hero.checkHit(
					this.gates[i][0] - (this.gates[i][1] != 0 ? 19 : 25), this.gates[i][0] + 18, -33, 0,
					this.hero.moveY)) {
				this.gates[i][1] += 20;
				this.gates[i][2] -= Math.abs(this.hero.attackDamage());
			}
		}
		// Slots take the hit's size from their hit points and set active to 4 when struck by the
		// hero's attack box.
		for (int i = 0; i < this.coinSlots.length; i++) {
			if (Math.abs(this.hero.moveY - this.coinSlots[i][1]) < this.hitRange && this.coinSlots[i][3] > 0
					&& this.hero.checkHit(this.coinSlots[i][0] - 4, this.coinSlots[i][0] + 4, -26, 50,
							this.coinSlots[i][1])) {
				this.coinSlots[i][3] = 4;
				this.coinSlots[i][2] -= Math.abs(this.hero.attackDamage());
			}
		}
		// Striking the first flag starts the trap window by zeroing trapTimer.
		if (this.flags.length > 0 && Math.abs(this.hero.moveY - this.flags[0][1]) < this.hitRange
				&& this.hero.checkHit(this.flags[0][0] - 3, this.flags[0][0] + 3, this.flags[0][1] - 28,
						this.flags[0][1], this.flags[0][1])) {
			this.trapTimer = 0;
		}
		for (int i = 0; i < this.enemies.length; i++) {
			// Each enemy struck opens the enemy bar for it and scores coinValues[kind - 5], so a
			// kind 9 hit gives 40. The kind 9 move pushes targets away from the hero's x; other
			// moves push them along the hero's facing.
			if (Math.abs(this.hero.moveY - this.enemies[i].moveY) < this.hitRange && this.enemies[i].kind != -127
					&& this.enemies[i].canHit && this.hero.hitsActor(this.enemies[i])) {
				this.enemyBarTimer = 0;
				this.targetIndex = i;
				if (this.hero.kind != 9) {
					this.enemies[i].takeHit(this.hero.attackDamage(), !this.hero.faceLeft);
				} else {
					this.enemies[i].takeHit(this.hero.attackDamage(), this.hero.moveX > this.enemies[i].moveX);
				}
				this.score += this.coinValues[this.hero.kind - 5];
			}
		}
		// A live shot overlapping the hero's body deals 5, sparks and is marked spent so it hits
		// once per flight.
		if (this.hero.canHit) {
			for (int i = 0; i < this.coinStates.length; i++) {
				if (Math.abs(this.hero.moveY - this.coinStates[i][1]) < this.hitRange && this.hero.kind != -127
						&& this.coinStates[i][2] == 0 && this.coinStates[i][0] != this.coinSlots[i][0]
						&& this.overlaps(this.hero.boxes[0], this.hero.boxes[1], this.hero.boxes[2],
								this.hero.boxes[3], this.coinStates[i][0] - 4, this.coinStates[i][0] + 4,
								this.coinStates[i][1] - 4 - 18, this.coinStates[i][1] + 4 - 18)) {
					this.spawnFx(this.coinStates[i][0], this.coinStates[i][1] - 22, this.hero.moveY);
					this.hero.takeHit(-5, !this.coinDirs[i]);
					this.coinStates[i][2] = 1;
				}
			}
		}
		// During the first 4 ticks after triggering, each trap point hits hittable enemies in a
		// diagonal band where dx + dy (offset 16 in y) lies between 16 and 32, and deals
		// spanConsts[0] + 1 damage to intact gates on the front row beside it.
		if (this.trapTimer < 4) {
			for (int i = 1; i < this.flags.length; i++) {
				for (int j = 0; j < this.enemies.length; j++) {
					if (this.enemies[j].kind != -127
							&& this.enemies[j].moveX - this.flags[i][0]
									+ (this.enemies[j].moveY - (this.flags[i][1] - 16)) > 16
							&& this.enemies[j].moveX - this.flags[i][0]
									+ (this.enemies[j].moveY - (this.flags[i][1] - 16)) < 32
							&& this.enemies[j].canHit) {
						this.enemies[j].takeHit(-3, this.enemies[j].faceLeft);
						this.enemyBarTimer = 0;
						this.targetIndex = j;
						this.spawnFx(this.enemies[j].moveX, this.enemies[j].moveY, this.enemies[j].moveY);
					}
				}
				for (int j = 0; j < this.gates.length; j++) {
					if (this.gates[j][1] < 2 && this.flags[i][1] <= 16 && this.flags[i][0] + 16 < this.gates[j][0] + 18
							&& this.flags[i][0] + 32 > this.gates[j][0] - 18) {
						this.gates[j][2] -= this.spanConsts[0] + 1;
					}
				}
			}
		}
		for (int i = 0; i < this.enemies.length; i++) {
			if (this.enemies[i].kind != -127) {
				if (Math.abs(this.enemies[i].moveY - this.hero.moveY) < this.hitRange && this.hero.canHit
						&& this.enemies[i].hitsActor(this.hero)) {
					this.hero.takeHit(this.enemies[i].attackDamage(), !this.enemies[i].faceLeft);
				}
				// A live projectile sits in hitBoxes: [1] and [2] are its origin, [3] to [6] the
				// box offsets and [7] its depth. A damaging hero attack overlapping it cancels it;
				// otherwise touching the hero's body hurts the hero and cancels it.
				if (Math.abs(this.enemies[i].hitBoxes[7] - this.hero.moveY) < this.hitRange && this.hero.canHit
						&& this.enemies[i].isLocked) {
					if (this.overlaps(this.hero.attackBox[0], this.hero.attackBox[1], this.hero.attackBox[2],
							this.hero.attackBox[3], this.enemies[i].hitBoxes[1] + this.enemies[i].hitBoxes[3],
							this.enemies[i].hitBoxes[1] + this.enemies[i].hitBoxes[4],
							this.enemies[i].hitBoxes[2] + this.enemies[i].hitBoxes[5],
							this.enemies[i].hitBoxes[2] + this.enemies[i].hitBoxes[6]) && this.hero.canDamage) {
						this.spawnFx(this.enemies[i].hitBoxes[1],
								this.enemies[i].hitBoxes[2]
										+ (this.enemies[i].hitBoxes[5] + this.enemies[i].hitBoxes[6]) / 2,
								this.hero.moveY);
						this.enemies[i].isLocked = false;
					} else if (this.overlaps(this.hero.boxes[0], this.hero.boxes[1], this.hero.boxes[2],
							this.hero.boxes[3], this.enemies[i].hitBoxes[1] + this.enemies[i].hitBoxes[3],
							this.enemies[i].hitBoxes[1] + this.enemies[i].hitBoxes[4],
							this.enemies[i].hitBoxes[2] + this.enemies[i].hitBoxes[5],
							this.enemies[i].hitBoxes[2] + this.enemies[i].hitBoxes[6])) {
						this.hero.takeHit(this.enemies[i].attackDamage(), !this.enemies[i].stuck);
						this.spawnFx(this.enemies[i].hitBoxes[1],
								this.enemies[i].hitBoxes[2]
										+ (this.enemies[i].hitBoxes[5] + this.enemies[i].hitBoxes[6]) / 2,
								this.hero.moveY);
						this.enemies[i].isLocked = false;
					}
				}
			}
		}
	}

	void spawnFx(int x, int y, int depth) {
		// The spark takes the first free slot and is dropped when none is free.
		for (int i = 0; i < this.effects.length; i++) {
			if (this.effects[i][2] == 0) {
				this.effects[i][0] = x;
				this.effects[i][1] = y;
				this.effects[i][2] = 1;
				this.effects[i][3] = depth;
				this.effectCount++;
				return;
			}
		}
	}

	/**
	 * A spark advances 1, 2, 3 and is freed on the next tick, so it lasts three ticks after
	 * spawning.
	 */
	public void tickEffects() {
		for (int i = this.effects.length - 1; i >= 0; i--) {
			if (this.effects[i][2] == 1) {
				this.effects[i][2] = 2;
			} else if (this.effects[i][2] == 2) {
				this.effects[i][2] = 3;
			} else if (this.effects[i][2] == 3) {
				this.effects[i][2] = 0;
				this.effectCount--;
			}
		}
	}

	/** Spawns an enemy into the first free slot. */
	void play(byte type, int x, int y, boolean faceLeft, byte start) {
		// When all seven slots are busy, the spawn is dropped.
		for (int i = 0; i < this.enemies.length; i++) {
			if (this.enemies[i].kind == -127) {
				this.enemies[i].spawn(type, x, y, faceLeft, start);
				break;
			}
		}
	}

	/**
	 * Sum 0 + 1 + ... + n, so 4 gives 10.
	 */
	int triangleSum(int n) {
		int sum = 0;
		for (int i = 0; i <= n; i++) {
			sum += i;
		}
		return sum;
	}

	public void runLevelScript() {
		// Runs one script op per tick. Most ops either wait for a condition or call advanceScript,
		// and when the last step is passed the stage or world advances.
		byte[] op = this.levelScripts[this.worldIndex][this.stageIndex][this.scriptStep];
		// A finished hero (kind -127) re-enters with full gauge while lives remain; otherwise the
		// score is kept for the score table and the continue screen opens.
		if (this.hero.kind == -127) {
			if (this.lives > 0) {
				this.lives--;
				this.hero.play((byte) 13, false, false);
				this.hero.gauge = this.maxHealth[0];
			} else {
				this.scoreSnapshot = this.score;
				this.changeState(GameScreen.stateContinue);
			}
		}
		// Each 20000 points earns a life, counted by extraLives; at 40000 points with one earned
		// already, the second is granted.
		if (this.score >= (this.extraLives + 1) * 20000) {
			this.extraLives++;
			this.lives++;
			this.timerMax = 0;
		}
		int keyGroup = 3;
		this.scriptOp = op[0];
		// Ops below 20 are cutscene or wait steps, so the hero stops walking.
		if (this.scriptOp < 20) {
			this.stopWalking(this.hero);
		}
		switch (this.scriptOp) {
		case 0:
			// Spawn groups of six: {type, factor, mode, y, facing, kind}. Mode -1 spawns at the
			// left view edge and -2 at the right. Below 100, x is factor * mode. From 100, x is
			// factor * (mode - 100) plus hero x, and y is also hero-relative, so {2, -30, 101, 0,
			// 1, 7} puts a type 2 30 px behind the hero's x.
			for (int i = 1; i < op.length; i += 6) {
				if (op[i + 2] == -1) {
					this.play(op[i], this.cameraX, op[i + 3], op[i + 4] == 1, op[i + 5]);
				} else if (op[i + 2] == -2) {
					this.play(op[i], this.cameraX + this.viewWidth, op[i + 3], op[i + 4] == 1, op[i + 5]);
				} else if (op[i + 2] < 100) {
					this.play(op[i], op[i + 1] * op[i + 2], op[i + 3], op[i + 4] == 1, op[i + 5]);
				} else {
					this.play(op[i], op[i + 1] * (op[i + 2] - 100) + this.hero.moveX, op[i + 3] + this.hero.moveY,
							op[i + 4] == 1, op[i + 5]);
				}
			}
			this.advanceScript();
			break;
		case 1:
			// Sets new stage bounds and runs the next op in the same tick.
			this.leftBound = op[1] * op[2];
			this.rightBound = op[3] * op[4];
			this.advanceScript();
			this.runLevelScript();
			break;
		case 2:
			// Waits 20 ticks when op[1] is 2 and 8 otherwise. After the 8-tick wait the hero is
			// reset to its spawn point; longer rows also hide the hero at once.
			if (op.length > 2) {
				this.hero.spriteIndex = -1;
			}
			if (op[1] == 2) {
				this.counters[19] = 20;
			} else {
				this.counters[19] = 8;
			}
			if (this.counters[9] < this.counters[19]) {
				this.counters[9]++;
				break;
			}
			this.counters[9] = 0;
			if (this.counters[19] == 8) {
				this.resetHero();
				this.hero.spriteIndex = -1;
			}
			this.advanceScript();
			break;
		case 3:
			if (this.hero.kind == 1) {
				this.hero.kind = 0;
			}
			// Shows the go arrow per op[1] for 15 ticks.
			this.goArrow = op[1] == 1;
			if (this.waitTicks < 15) {
				this.waitTicks++;
				break;
			}
			this.waitTicks = 0;
			this.advanceScript();
			break;
		case 4:
			// Starts the pit sequence once: sets the cutscene flags and calls three enemies in
			// from the left.
			if (this.cutsceneFlags[0] == 0) {
				this.cutsceneFlags[0] = 1;
				this.cutsceneFlags[1] = 99;
				this.cutsceneFlags[2] = 40;
				this.play((byte) 1, this.cameraX, 0, true, (byte) 6);
				this.play((byte) 1, this.cameraX, 40, true, (byte) 6);
				this.play((byte) 2, this.cameraX, 20, true, (byte) 8);
			}
			this.advanceScript();
			break;
		case 5:
			// Ops 5 and 7 wait for any fresh key; 7 also clears the key code so the press does not
			// carry into play.
			if (this.inputReady) {
				this.advanceScript();
				this.inputReady = false;
			}
			break;
		case 6: {
			// Waits until the hero and every live enemy are standing.
			int allIdle = 1;
			if (this.hero.kind != 0) {
				allIdle = 0;
			}
			for (int i = 0; i < this.enemies.length; i++) {
				if (this.enemies[i].kind != 0 && this.enemies[i].kind != -127) {
					allIdle = 0;
				}
			}
			if (allIdle != 0) {
				this.advanceScript();
			}
			break;
		}
		case 7:
			if (this.inputReady) {
				this.advanceScript();
				this.inputReady = false;
				this.keyCode = 0;
			}
			break;
		case 8:
			// Turns each remaining life into 2000 points, one every four ticks, before moving on.
			if (this.lives > 0) {
				if (this.waitDelay < 3) {
					this.waitDelay++;
					break;
				}
				this.waitDelay = 0;
				this.lives--;
				this.score += 2000;
				break;
			}
			this.advanceScript();
			break;
		case 9:
			// Raises powerLevel, which hitTable caps at row 4, on the next key press; when it is
			// already at 4, the step passes.
			if (this.powerLevel < 4) {
				if (this.inputReady) {
					this.powerLevel++;
					this.advanceScript();
				}
				break;
			}
			this.advanceScript();
			break;
		case 11:
			this.cutsceneFlags[0] = 1;
			this.cutsceneFlags[1] = 99;
			this.cutsceneFlags[2] = 40;
			this.pullIntoPit(2);
			break;
		case 37: {
			byte[][] path = { { 16, -10, 0 }, { 18, -15, 20, 16, 15, 29 }, { 16, -11, 40, 18, 0, 40, 19, -20, 17 },
					{ 19, 15, 52, 18, -20, 7, 18, 20, 33 }, { 16, -20, 17, 18, 0, 14, 19, -13, 36 },
					{ 16, 0, 24, 18, -13, 10, 16, 17, 26 }, { 16, -13, 30, 18, 7, 46, 16, -20, 41 },
					{ 16, 7, 26, 18, -20, 31, 16, -20, 41 }, { 19, -20, 13, 16, 0, 20, 16, 10, 30 },
					{ 16, 20, 19, 16, -10, 11, 16, 0, 19 } };
			// Builds one frame of a scripted path per tick into pathPoints: [0] is enemy 0's
			// depth, followed by triples {sprite, x + 90, -10 - y}. The steps then set endingFlag
			// and finish.
			if (this.sceneStep < path.length) {
				this.pathPoints = null;
				this.pathPoints = new int[path[this.sceneStep].length + 1];
				this.pathPoints[0] = this.enemies[0].moveY;
				for (int i = 1; i < this.pathPoints.length; i += 3) {
					this.pathPoints[i] = path[this.sceneStep][i - 1];
					this.pathPoints[i + 1] = path[this.sceneStep][i] + 90;
					this.pathPoints[i + 2] = -10 - path[this.sceneStep][i + 1];
				}
				this.sceneStep++;
				break;
			}
			this.endingFlag = true;
			this.finishSceneStep();
			this.pathPoints = null;
			break;
		}
		case 38:
			// A 33-tick scene: four enemies walk in for 9 ticks, the lead attacks, the other three
			// fall at tick 11, and the lead walks up from tick 18.
			if (this.sceneStep < 33) {
				if (this.sceneStep == 0) {
					for (int i = 0; i < 4; i++) {
						this.enemies[i].play((byte) 1);
					}
				}
				if (this.sceneStep < 9) {
					for (int i = 0; i < 4; i++) {
						this.enemies[i].moveX -= this.enemies[i].stepX;
					}
				}
				if (this.sceneStep == 9) {
					this.enemies[0].play((byte) 5);
				}
				if (this.sceneStep == 11) {
					for (int i = 1; i < 4; i++) {
						this.enemies[i].faceLeft = true;
						this.enemies[i].gauge = -1;
						this.enemies[i].die();
					}
				}
				if (this.sceneStep == 17) {
					this.enemies[0].play((byte) 1);
				}
				if (this.sceneStep > 17) {
					this.enemies[0].moveY--;
				}
				this.sceneStep++;
				break;
			}
			this.finishSceneStep();
			break;
		case 39:
			if (this.sceneStep < 20) {
				this.sceneStep++;
				break;
			}
			this.finishSceneStep();
			break;
		case 40:
			// The hero's kind 12 move fells every live enemy on tick 4, and the hero stays
			// untouchable for the 20 ticks.
			if (this.sceneStep < 20) {
				if (this.sceneStep == 0) {
					this.hero.play((byte) 12);
				}
				if (this.sceneStep == 4) {
					for (int i = 0; i < this.enemies.length; i++) {
						if (this.enemies[i].kind != -127) {
							this.enemies[i].gauge = -1;
							this.enemies[i].die();
						}
					}
				}
				this.hero.canDamage = false;
				this.hero.canHit = false;
				this.sceneStep++;
				break;
			}
			this.finishSceneStep();
			break;
		case 41: {
			byte[][] path = { { 19, -10, 0 }, { 18, -10, 0, 19, 15, 12 }, { 16, -10, 0, 18, 0, 12, 19, -20, 7 },
					{ 16, 15, 12, 18, -20, 7, 19, 0, 4 }, { 16, -15, 7, 18, 0, 4, 19, -13, 10 },
					{ 16, 0, 4, 18, -13, 10, 19, 7, 6 }, { 16, -13, 10, 18, 7, 6, 19, -20, 4 },
					{ 16, 7, 6, 18, -20, 3 }, { 16, -20, 3 }, { 16, 20, 9 } };
			// Like op 37, but each triple is placed relative to enemy 0's current position.
			if (this.sceneStep < path.length) {
				this.pathPoints = null;
				this.pathPoints = new int[path[this.sceneStep].length + 1];
				this.pathPoints[0] = this.enemies[0].moveY;
				for (int i = 1; i < this.pathPoints.length; i += 3) {
					this.pathPoints[i] = path[this.sceneStep][i - 1];
					this.pathPoints[i + 1] = path[this.sceneStep][i] + this.enemies[0].moveX;
					this.pathPoints[i + 2] = this.enemies[0].moveY - path[this.sceneStep][i + 1];
				}
				this.sceneStep++;
				break;
			}
			this.finishSceneStep();
			this.pathPoints = null;
			break;
		}
		case 42:
			this.hero.play((byte) 11);
			this.introPos[0] = 0;
			this.advanceScript();
			break;
		case 43:
			this.walkHeroTo(this.introPos[1], this.introPos[2]);
			break;
		case 44:
			this.stopWalking(this.hero);
			// Enemy 0 runs off 8 px per tick for 25 ticks, alternating sprites 3 and 2, and its
			// start point is kept in introPos for op 43. The slot is then freed.
			if (this.sceneStep < 25) {
				if (this.sceneStep == 0) {
					this.introPos[0] = 1;
					this.introPos[1] = this.enemies[0].moveX;
					this.introPos[2] = this.enemies[0].moveY;
					this.enemies[0].faceLeft = true;
				}
				if (this.sceneStep % 2 == 0) {
					this.enemies[0].spriteIndex = 3;
				} else {
					this.enemies[0].spriteIndex = 2;
				}
				this.enemies[0].moveX += 8;
				this.sceneStep++;
				break;
			}
			this.enemies[0].kind = -127;
			this.finishSceneStep();
			break;
		case 45:
			this.enemies[0].play((byte) 5);
			this.enemies[0].canDamage = false;
			this.advanceScript();
			break;
		case 46:
			if (this.sceneStep < 20) {
				if (this.sceneStep == 2) {
					this.hero.knockBack();
				}
				if (this.sceneStep == 7) {
					this.enemies[0].play((byte) 1);
				}
				if (this.sceneStep > 8) {
					this.enemies[0].moveY -= this.enemies[0].stepY;
					this.enemies[0].moveX += this.enemies[0].stepX;
				}
				this.sceneStep++;
				break;
			}
			this.finishSceneStep();
			break;
		case 47:
			if (this.sceneStep < 10) {
				if (this.sceneStep == 1) {
					this.enemies[0].play((byte) 1);
				}
				this.stopWalking(this.hero);
				this.enemies[0].moveX -= this.enemies[0].stepX;
				this.sceneStep++;
				break;
			}
			this.enemies[0].play((byte) -126);
			this.enemies[0].spriteIndex = 4;
			this.enemies[0].canDamage = false;
			this.finishSceneStep();
			break;
		case 48:
			// Walks the hero to x = op[1] * op[2] and depth op[3]; walkHeroTo advances the script
			// on arrival.
			this.walkHeroTo(op[1] * op[2], op[3]);
			break;
		case 49: {
			int[][] path = { { 39, 19, 5, -15 }, { 39, 18, 5, -15, 19, 10, 30 },
					{ 39, 16, 5, -15, 18, 10, 30, 19, 14, 9 }, { 39, 16, 10, 30, 18, 14, 9, 19, 2, 11 },
					{ 39, 16, 14, 9, 18, 2, 11, 19, 12, 7 }, { 39, 16, 2, 11, 18, 12, 7, 19, 10, -9 },
					{ 39, 16, 12, 7, 18, 10, -9, 19, 8, -2 }, { 39, 16, 10, -9, 18, 4, -3 }, { 39, 16, 4, -3 },
					{ 39, 16, 7, 11 } };
			// Copies one raw path row per tick into pathPoints while the hero is hidden, then
			// shows the hero walking.
			if (this.sceneStep < path.length) {
				this.hero.kind = -126;
				this.hero.spriteIndex = -1;
				this.pathPoints = null;
				this.pathPoints = new int[path[this.sceneStep].length];
				System.arraycopy(path[this.sceneStep], 0, this.pathPoints, 0, this.pathPoints.length);
				this.sceneStep++;
				break;
			}
			this.hero.play((byte) 1);
			this.finishSceneStep();
			this.pathPoints = null;
			break;
		}
		case 51: {
			// Passes once no slot holds a kind above -126, so free and hidden actors both count as
			// cleared.
			int cleared = 1;
			for (int i = 0; i < this.enemies.length; i++) {
				if (this.enemies[i].kind > -126) {
					cleared = 0;
					break;
				}
			}
			if (cleared != 0) {
				this.advanceScript();
			}
			break;
		}
		case 52:
			// Survival of 180000 / frameMs ticks (1800 at 100 ms). Each of the first three slots
			// that empties is refilled after 4000 / frameMs ticks beside the hero, alternating
			// sides and kept inside the view.
			if (this.bonusTimer < 180000 / this.frameMs) {
				this.bonusTimer++;
			} else {
				this.bonusTimer = 0;
				this.advanceScript();
			}
			for (int i = 0; i < 3; i++) {
				if (this.enemies[i].kind == -127 && this.idleTimers[i] == 0) {
					this.idleTimers[i] = 1;
				} else if (this.idleTimers[i] > 0) {
					if (this.idleTimers[i] < 4000 / this.frameMs) {
						this.idleTimers[i]++;
					} else {
						this.idleTimers[i] = 0;
						if (i % 2 == 0) {
							this.enemies[i].spawn((byte) 2, this.hero.moveX + 30, this.hero.moveY, false, (byte) 7);
						} else {
							this.enemies[i].spawn((byte) 2, this.hero.moveX - 30, this.hero.moveY, true, (byte) 7);
						}
						if (this.enemies[i].moveX > this.cameraX + this.viewWidth) {
							this.enemies[i].moveX = this.hero.moveX - 30;
						} else if (this.enemies[i].moveX < this.cameraX) {
							this.enemies[i].moveX = this.hero.moveX + 30;
						}
					}
				}
			}
			break;
		case 53:
			// Tutorial steps wait for one specific action key; case 6 unlocks the dash and waits
			// until the hero is dashing.
			switch (op[1]) {
			case 0:
				if (this.isKey(keyGroup, 2)) {
					this.advanceScript();
				}
				break;
			case 1:
				if (this.isKey(keyGroup, 3)) {
					this.advanceScript();
				}
				break;
			case 2:
				if (this.isKey(keyGroup, 4)) {
					this.advanceScript();
				}
				break;
			case 3:
				if (this.isKey(keyGroup, 5)) {
					this.advanceScript();
				}
				break;
			case 4:
				if (this.isKey(keyGroup, 0)) {
					this.advanceScript();
				}
				break;
			case 5:
				if (this.isKey(keyGroup, 6)) {
					this.advanceScript();
				}
				break;
			case 6:
				this.dashUnlocked = true;
				if (this.hero.kind == 10) {
					this.advanceScript();
				}
				break;
			default:
				break;
			}
			break;
		case 54: {
			// Passes when the hero's x is within 4 px of op[1] * op[2].
			int target = op[1] * op[2];
			if (this.hero.moveX <= target + 4 && this.hero.moveX >= target - 4) {
				this.advanceScript();
			}
			break;
		}
		case 55: {
			int alive = 0;
			for (int i = 0; i < this.enemies.length; i++) {
				if (this.enemies[i].kind != -127) {
					alive++;
				}
			}
			// Passes once fewer than op[1] enemies are alive.
			if (alive < op[1]) {
				this.advanceScript();
			}
			break;
		}
		case 56:
			// Waits op[1] seconds plus two ticks; op[1] 2 at 100 ms is 22 ticks.
			if (this.bonusTimer < op[1] * 1000 / this.frameMs + 2) {
				this.bonusTimer++;
				break;
			}
			this.bonusTimer = 0;
			this.advanceScript();
			break;
		case 57: {
			int target = op[1] * op[2];
			if (this.hero.moveX <= target + 4 && this.hero.moveX >= target - 4) {
				int cleared = 1;
				for (int i = 0; i < this.enemies.length; i++) {
					if (this.enemies[i].kind > -126) {
						cleared = 0;
						break;
					}
				}
				if (cleared != 0) {
					this.advanceScript();
				}
			}
			break;
		}
		default:
			break;
		}
		// Stage triggers fire while a chosen gate shows a given state with hit points 1, spawning
		// ambushes; in world 4 stage 1 they also start the pit pull, once.
		if (this.worldIndex == 1 && this.stageIndex == 0) {
			if (this.gates[0][1] == 40 && this.gates[0][2] == 1) {
				this.play((byte) 1, this.cameraX + this.viewWidth, 10, false, (byte) 6);
				this.play((byte) 1, this.cameraX + this.viewWidth, 30, false, (byte) 6);
			}
		} else if (this.worldIndex == 5 && this.stageIndex == 0) {
			if (this.gates[1][1] == 41 && this.gates[1][2] == 1) {
				this.play((byte) 2, this.hero.moveX - 60, this.hero.moveY, true, (byte) 7);
				this.play((byte) 2, this.hero.moveX - 30, this.hero.moveY, true, (byte) 7);
				this.play((byte) 2, this.hero.moveX + 50, this.hero.moveY, false, (byte) 7);
			}
		} else if (this.worldIndex == 2 && this.stageIndex == 1) {
			if (this.gates[2][1] == 40 && this.gates[2][2] == 1) {
				this.play((byte) 2, this.cameraX + this.viewWidth, 10, false, (byte) 8);
				this.play((byte) 2, this.cameraX + this.viewWidth, 30, false, (byte) 8);
			}
		} else if (this.worldIndex == 4 && this.stageIndex == 1) {
			if ((this.gates[0][1] == 41 && this.gates[0][2] == 1 || this.gates[1][1] == 41 && this.gates[1][2] == 1)
					&& this.cutsceneFlags[0] == 0) {
				this.cutsceneFlags[0] = 1;
				this.cutsceneFlags[1] = 99;
				this.cutsceneFlags[2] = 40;
				this.play((byte) 1, 192, 10, false, (byte) 6);
				this.play((byte) 2, 192, 30, false, (byte) 8);
			}
			if (this.cutsceneFlags[0] == 1) {
				this.pullIntoPit(1);
			}
		}
		// Past the last step, the next stage goes through the location screen. A new world goes
		// through stage select, and the end of the last world saves a fresh run and shows the
		// ending prompt.
		if (this.scriptStep == this.levelScripts[this.worldIndex][this.stageIndex].length) {
			this.stageIndex++;
			if (this.stageIndex >= this.levelScripts[this.worldIndex].length) {
				this.worldIndex++;
				if (this.worldIndex >= this.levelScripts.length) {
					this.scoreSnapshot = this.score;
					this.resetRun();
					this.worldIndex = 0;
					this.stageIndex = 0;
					this.saveProgress();
					this.startPrompt(GameScreen.stateEnding);
				} else {
					this.changeState(GameScreen.stateStageSelect);
					this.pendingAction = 1;
				}
			} else {
				this.changeState(GameScreen.stateLocation);
				this.resetLevelActors();
				this.pendingAction = 1;
			}
		}
	}

	/**
	 * Clearing inputReady keeps the key that satisfied one step from also satisfying the next.
	 */
	void advanceScript() {
		this.scriptStep++;
		this.inputReady = false;
	}

	/** Draws every actor toward x = 110 and sinks it once it gets there. */
	void pullIntoPit(int mode) {
		int centerX = 110;
		int speed;
		if (mode == 1) {
			speed = 1;
		} else {
			speed = 2;
		}
		// At speed 1 or 2 an actor moves toward x 110 while rising out of depth. Once at x 110 and
		// depth 0 it switches to sinking, drops 2 px per tick for 5 ticks and is then freed.
		for (int i = 0; i < this.enemies.length; i++) {
			if (this.enemies[i].kind != -127) {
				if (Math.abs(this.enemies[i].moveX - 110) < 2 && this.enemies[i].moveY == 0) {
					this.enemies[i].moveX = 110;
					if (this.enemies[i].kind != -2) {
						this.enemies[i].play((byte) -2, false, false);
					} else if (this.enemies[i].attackCount < 5) {
						this.enemies[i].fallSpeed += 2;
						this.enemies[i].attackCount++;
					} else {
						this.enemies[i].play((byte) -127, false, false);
					}
				} else {
					if (this.enemies[i].moveX > centerX) {
						this.enemies[i].moveX -= speed;
					}
					if (this.enemies[i].moveX < centerX) {
						this.enemies[i].moveX += speed;
					}
					this.enemies[i].moveY -= speed;
				}
			}
		}
		// The hero follows the same pull unless it is finished, re-entering or respawning, or
		// script op 2 is running. In mode 1 it loses 5 gauge and reappears at (110, 30) if still
		// alive; in mode 2 it vanishes and the script advances.
		if (this.hero.kind != -127 && this.hero.kind != 13 && this.hero.kind != 14 && this.scriptOp != 2) {
			if (Math.abs(this.hero.moveX - 110) < 2 && this.hero.moveY == 0) {
				this.hero.moveX = 110;
				if (this.hero.kind != -2) {
					this.hero.play((byte) -2, false, false);
				} else {
					if (this.hero.attackCount < 5) {
						this.hero.fallSpeed += 2;
					} else if (mode == 1) {
						this.hero.gauge -= 5;
						this.hero.place(110, 30, this.hero.faceLeft);
						if (this.hero.gauge > 0) {
							this.hero.play((byte) 14, false, true);
						} else {
							this.hero.play((byte) -127, false, false);
						}
					} else {
						this.hero.spriteIndex = -1;
						this.advanceScript();
					}
					this.hero.attackCount++;
				}
			} else {
				if (this.hero.moveX > centerX) {
					this.hero.moveX -= speed;
				}
				if (this.hero.moveX < centerX) {
					this.hero.moveX += speed;
				}
				this.hero.moveY -= speed;
			}
		}
	}

	void finishSceneStep() {
		this.sceneStep = 0;
		this.advanceScript();
	}

	void noopScene() {
	}

	void stopWalking(Actor actor) {
		if (actor.kind == 1) {
			actor.play((byte) 0);
		}
	}

	void walkHeroTo(int x, int y) {
		if (this.hero.kind == 0) {
			this.hero.play((byte) 1);
		}
		// Closes the horizontal gap first and then depth, one step per tick; within one step on
		// both axes the script advances.
		if (this.hero.moveX < x - this.hero.stepX) {
			this.hero.faceLeft = true;
			this.hero.moveX += this.hero.stepX;
		} else if (this.hero.moveX > x + this.hero.stepX) {
			this.hero.faceLeft = false;
			this.hero.moveX -= this.hero.stepX;
		} else if (this.hero.moveY < y - this.hero.stepY) {
			this.hero.moveY += this.hero.stepY;
		} else if (this.hero.moveY > y + this.hero.stepY) {
			this.hero.moveY -= this.hero.stepY;
		} else {
			this.advanceScript();
		}
	}

	public boolean openRecords() {
		try {
			// Opens the existing store. When that fails, the store is created with 14 one-byte
			// records (ids 1 to 14), which are then overwritten with a fresh run, score 0, a full
			// gauge and five empty score entries with a default name.
			this.recordStore = RecordStore.openRecordStore(this.saveStoreName, false);
			return true;
		} catch (RecordStoreException e) {
			try {
				this.recordStore = RecordStore.openRecordStore(this.saveStoreName, true);
				this.saveState[0] = 0;
				this.saveState[1] = 0;
				this.saveState[2] = 2;
				this.saveState[3] = 0;
				this.saveState[4] = 0;
				this.saveState[5] = 0;
				this.recordBytes = new byte[1];
				this.recordBytes[0] = 0;
				for (int i = 0; i < 14; i++) {
					this.recordStore.addRecord(this.recordBytes, 0, this.recordBytes.length);
				}
				this.writeBytes(this.saveState, 1);
				this.writeInt(0, 2);
				this.writeInt(this.maxHealth[0], 3);
				for (int i = 0; i < 5; i++) {
					this.writeInt(0, 4 + i);
					this.writeBytes(new byte[] { 2, 22, 0 }, 9 + i);
				}
				return true;
			} catch (Exception e1) {
				return false;
			}
		}
	}

	public void closeRecords() {
		try {
			if (this.recordStore != null) {
				this.recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * On failure recordBytes and recordData keep their previous contents.
	 */
	void readRecord(int id) {
		try {
			this.recordBytes = this.recordStore.getRecord(id);
			this.recordBuffer = new ByteArrayInputStream(this.recordBytes);
			this.recordData = new DataInputStream(this.recordBuffer);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads a four-byte big-endian int as written by writeInt, and returns 0 when the record
	 * cannot be read.
	 */
	public int readInt(int id) {
		this.readRecord(id);
		try {
			return this.recordData.readInt();
		} catch (Exception e) {
			return 0;
		}
	}

	public byte readByte(int id) {
		this.readRecord(id);
		return this.recordBytes[0];
	}

	public byte[] readBytes(int id) {
		this.readRecord(id);
		return this.recordBytes;
	}

	/**
	 * DataOutputStream writes the int as four big-endian bytes, replacing the record's contents.
	 */
	void writeInt(int value, int id) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(stream);
		try {
			data.writeInt(value);
			data.flush();
			this.recordStore.setRecord(id, stream.toByteArray(), 0, stream.toByteArray().length);
		} catch (Exception e) {
			System.out.println("write int error");
		}
	}

	void writeByte(byte value, int id) {
		byte[] bytes = new byte[1];
		bytes[0] = value;
		try {
			this.recordStore.setRecord(id, bytes, 0, 1);
		} catch (Exception e) {
			System.out.println("write byte error");
		}
	}

	void writeBytes(byte[] bytes, int id) {
		try {
			this.recordStore.setRecord(id, bytes, 0, bytes.length);
		} catch (Exception e) {
			System.out.println("write bytes error");
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the store open; quit closes it on exit.
	 */
	void saveProgress() {
		this.openRecords();
		this.saveState[0] = this.worldIndex;
		this.saveState[1] = this.stageIndex;
		this.saveState[2] = this.lives;
		this.saveState[3] = this.extraLives;
		this.saveState[4] = this.powerLevel;
		this.saveState[5] = this.dashUnlocked ? (byte) 1 : (byte) 0;
		this.writeBytes(this.saveState, 1);
		this.writeInt(this.score, 2);
		this.writeInt(this.hero.gauge, 3);
	}

	void loadProgress() {
		this.openRecords();
		// Restores the run and loads the saved world's enemy sheet. Clearing gates makes
		// stateStageLoad rebuild stage objects even in the stage where it would otherwise keep
		// them.
		this.saveState = this.readBytes(1);
		this.worldIndex = this.saveState[0];
		this.stageIndex = this.saveState[1];
		this.lives = this.saveState[2];
		this.extraLives = this.saveState[3];
		this.powerLevel = this.saveState[4];
		this.dashUnlocked = this.saveState[5] == 1;
		this.score = this.readInt(2);
		this.hero.gauge = this.readInt(3);
		this.loadWorldEnemies();
		this.gates = null;
	}

	void checkHighScore() {
		// Record 8 holds the lowest of the five scores, so beating it earns a name entry.
		if (this.scoreSnapshot > this.readInt(8)) {
			this.resetNameEntry();
			this.changeState(GameScreen.stateNameEntry);
		} else {
			this.returnToMenu();
		}
	}

	/** Inserts the final score into the sorted table (records 4..8 scores, 9..13 names). */
	void insertHighScore() {
		// Walks upward from the fourth slot, pushing each lower score and name down one record
		// until the new score fits. With 900, 700, 500, 300, 100 and 600, slots 4 and 3 shift down
		// and 600 lands in the third, giving 900, 700, 600, 500, 300.
		for (int i = 3; i >= 0; i--) {
			if (this.scoreSnapshot <= this.readInt(4 + i)) {
				this.writeInt(this.scoreSnapshot, 4 + i + 1);
				this.writeBytes(this.nameLetters, 9 + i + 1);
				break;
			}
			this.writeInt(this.readInt(4 + i), 4 + i + 1);
			this.writeBytes(this.readBytes(9 + i), 9 + i + 1);
			if (i == 0) {
				this.writeInt(this.scoreSnapshot, 4 + i);
				this.writeBytes(this.nameLetters, 9 + i);
			}
		}
	}

	/**
	 * Hero or enemy with a position, an animation driven by animTable, body and attack boxes, and
	 * an optional projectile. kind is the current animation, attackCount the step within it, moveY
	 * the depth and fallSpeed the height above the floor.
	 */
	public class Actor {
		int stepX;
		int stepY;
		/**
		 * For enemies, stepEnemyAi reuses animStep as the AI state and animIndex as the ticks
		 * spent in it.
		 */
		byte animStep = 0;
		byte animIndex;
		byte cycleIndex;
		public byte phase;
		public byte attackType;
		public byte spriteIndex;
		public int moveX;
		public int fallSpeed;
		public int moveY;
		public int targetX;
		public int hitOffset;
		public int attackCount;
		public byte kind;
		public boolean faceLeft;
		/**
		 * Live projectile: [0] a copied parameter, [1] and [2] the origin, [3] to [6] the box
		 * offsets and [7] the depth it travels in.
		 */
		public int[] hitBoxes = new int[8];
		public boolean isLocked;
		public boolean stuck;
		public int hitTimer = 1000;
		boolean canDamage = false;
		boolean canHit = true;
		boolean attackRes = false;
		public boolean alive = true;
		public int gauge;
		int[] attackBox = new int[4];
		int[] boxes = new int[4];
		public int gravity;
		public int knockSpeed;
		public int fallAccel;
		public byte[] pattern;
		public int damage;

		/**
		 * attackType selects every table row for this actor. A type 0 actor keeps its gauge, while
		 * other types start at their maximum, and the actor enters through the start animation
		 * with damage off.
		 */
		void spawn(final byte type, final int x, final int y, final boolean faceLeft, final byte start) {
			this.attackType = type;
			if (type == 0) {
				this.phase = 0;
			} else if (type == 1) {
				this.phase = 1;
			} else if (type == 2) {
				this.phase = 2;
			} else {
				this.phase = 3;
			}
			this.stepX = GameScreen.this.gaugeCost[type];
			this.stepY = GameScreen.this.gaugeGain[type];
			if (type != 0) {
				this.gauge = GameScreen.this.maxHealth[type];
			}
			this.animStep = 0;
			this.place(x, y, faceLeft);
			this.play(start, false, true);
		}

		void place(final int x, final int y, final boolean faceLeft) {
			this.moveX = x;
			this.moveY = y;
			this.fallSpeed = 0;
			this.faceLeft = faceLeft;
		}

		void play(final byte kind, final boolean canDamage, final boolean canHit) {
			// Once a level's script is past its first step, the hero's kind 13 entry opens a
			// 60-tick invincibility window.
			if (GameScreen.this.scriptStep != 0 && kind == 13 && this.attackType == 0) {
				GameScreen.this.invincibleTicks = 0;
			}
			this.play(kind);
			this.canDamage = canDamage;
			this.canHit = canHit;
		}

		/** Takes a hit of the given strength; negative values always knock back. */
		void takeHit(final int i, final boolean left) {
			// A boss (phase 3) brought to 0 takes every live enemy down with it. A surviving
			// target is knocked back by negative hits, or when airborne (type 7 only above height
			// 4, the height its stand sets); otherwise it plays the hurt animation.
			this.gauge -= Math.abs(i);
			this.faceLeft = left;
			if (this.gauge <= 0) {
				this.die();
				if (this.phase == 3) {
					for (int j = 0; j < GameScreen.this.enemies.length; j++) {
						if (GameScreen.this.enemies[j].kind != -127) {
							GameScreen.this.enemies[j].gauge = -1;
							GameScreen.this.enemies[j].die();
						}
					}
					return;
				}
			} else if (i < 0) {
				this.knockBack();
			} else if (this.fallSpeed > 0 && this.attackType != 7 || this.attackType == 7 && this.fallSpeed > 4) {
				this.knockBack();
			} else {
				this.play((byte) 2, false, true);
			}
		}

		void knockBack() {
			// Launch values: gravity -10 with fallAccel 4 raises the actor through heights 10, 16,
			// 18, 16, 10 and lands it on the sixth tick, 48 px away.
			this.play((byte) -1, false, false);
			this.gravity = -10;
			this.knockSpeed = 8;
			this.fallAccel = 4;
		}

		void die() {
			// Death uses a higher, slower arc: heights 12, 21, 27, 30, 30, 27, 21, 12, then
			// landing on the ninth tick 27 px away, where updateJump plays the fallen animation.
			if (this.phase == 3) {
				GameScreen.this.bossTimer = 0;
			}
			this.play((byte) -1, false, false);
			this.gravity = -12;
			this.knockSpeed = 3;
			this.fallAccel = 3;
		}

		/**
		 * Switching animation restarts at step 0 and clears pattern; standing restores hittability
		 * and, for type 7, a height of 4.
		 */
		void play(final byte kind) {
			this.kind = kind;
			this.pattern = null;
			if (kind == 0) {
				this.canHit = true;
				this.attackRes = false;
				if (this.attackType == 7) {
					this.fallSpeed = 4;
				}
			}
			if (kind == -127 && this.gauge <= 0 && this.attackType != 0) {
				GameScreen.this.score += GameScreen.killScores[this.attackType - 1];
			}
			this.attackCount = 0;
		}

		void spriteTick() {
			// Clamps the gauge to 0..maxHealth. The attack test uses attackCount - 1 because
			// stepAnim has already moved past the step just shown, and the projectile keeps moving
			// even for a freed actor.
			if (this.gauge < 0) {
				this.gauge = 0;
			} else if (this.gauge >= GameScreen.this.maxHealth[this.attackType]) {
				this.gauge = GameScreen.this.maxHealth[this.attackType];
			}
			if (this.kind != -127) {
				if (this.kind != -1) {
					this.stepAnim();
				} else {
					this.updateJump();
					this.canHit = false;
				}
				if (!this.isLocked) {
					this.hitTest(this.attackCount - 1);
				}
				this.updateBoxes();
			}
			this.updateHitFx();
		}

		void stepAnim() {
			try {
				if (this.kind >= 0) {
					// A step is {sprite, dx, dy, ...}. dx moves along the facing, and dy is
					// subtracted from the height, so negative dy lifts the actor. The last row
					// links onward instead of being shown.
					final byte[][] steps = GameScreen.animTable[this.attackType][this.kind];
					if (this.attackCount < steps.length - 1) {
						if (this.faceLeft) {
							this.moveX += steps[this.attackCount][1];
						} else {
							this.moveX -= steps[this.attackCount][1];
						}
						this.spriteIndex = steps[this.attackCount][0];
						this.fallSpeed -= steps[this.attackCount][2];
						// Extra offset triples are copied into pattern; a 12-byte step keeps 12 /
						// 3 * 3 - 3 = 9 bytes, a 7-byte step keeps 3.
						if (steps[this.attackCount].length >= 6) {
							this.pattern = null;
							this.pattern = new byte[steps[this.attackCount].length / 3 * 3 - 3];
							System.arraycopy(steps[this.attackCount], 3, this.pattern, 0, this.pattern.length);
						}
						// A step whose length leaves remainder 1 launches the projectile named by
						// its last byte.
						if (steps[this.attackCount].length % 3 == 1) {
							this.setHitBox(GameScreen.this.projectileTable[steps[this.attackCount][steps[this.attackCount].length
									- 1]]);
						}
						this.attackCount++;
					} else if (steps[this.attackCount][0] == -1) {
						this.takeHit(-2, this.faceLeft);
					} else {
						this.play(steps[this.attackCount][0], steps[this.attackCount][1] == 1,
								steps[this.attackCount][2] == 1);
						this.stepAnim();
					}
				}
			} catch (Exception e) {
			}
		}

		void updateJump() {
			// Shows sprite 1 while rising and 0 while falling; type 4 also sets its offset triple
			// for each. Reaching the floor gets the actor up again if gauge remains, or plays the
			// fallen animation otherwise.
			if (this.gravity < 0) {
				this.spriteIndex = 1;
				if (this.attackType == 4) {
					this.pattern = new byte[3];
					this.pattern[0] = 7;
					this.pattern[1] = 4;
					this.pattern[2] = 14;
				}
			} else {
				this.spriteIndex = 0;
				if (this.attackType == 4) {
					this.pattern = new byte[3];
					this.pattern[0] = 7;
					this.pattern[1] = 7;
					this.pattern[2] = 0;
				}
			}
			this.fallSpeed -= this.gravity;
			this.gravity += this.fallAccel;
			// A defeated boss bounces off the view edges so it stays on screen while flying.
			if (this.phase == 3 && this.gauge <= 0) {
				if (this.moveX + GameScreen.spriteOffsets[this.attackType][this.spriteIndex]
						- GameScreen.actorBoxes[this.attackType][this.spriteIndex][1] <= GameScreen.this.cameraX) {
					this.faceLeft = false;
				} else if (this.moveX - GameScreen.spriteOffsets[this.attackType][this.spriteIndex]
						+ GameScreen.actorBoxes[this.attackType][this.spriteIndex][1] >= GameScreen.this.cameraX
								+ GameScreen.this.viewWidth) {
					this.faceLeft = true;
				}
			}
			if (this.faceLeft) {
				this.moveX -= this.knockSpeed;
			} else {
				this.moveX += this.knockSpeed;
			}
			if (this.fallSpeed <= 0) {
				this.fallSpeed = 0;
				if (this.gauge > 0) {
					this.play((byte) 4);
				} else {
					this.play((byte) 3);
				}
			}
		}

		void setHitBox(final byte[] hitParams) {
			// With projectileTable row {8, 8, 13, -6, 6, -18, 0}, the shot starts 8 px ahead and
			// 13 px up and has a box 12 px wide and 18 px tall. Its damage is fixed now from the
			// launching attack.
			this.hitTimer = 0;
			this.isLocked = true;
			this.stuck = this.faceLeft;
			this.hitBoxes[0] = hitParams[0];
			this.hitBoxes[1] = this.stuck ? this.moveX + hitParams[1] : this.moveX - hitParams[1];
			this.hitBoxes[2] = this.moveY - hitParams[2];
			this.hitBoxes[3] = hitParams[3];
			this.hitBoxes[4] = hitParams[4];
			this.hitBoxes[5] = hitParams[5];
			this.hitBoxes[6] = hitParams[6];
			this.hitBoxes[7] = this.moveY;
			this.damage = GameScreen.damageTable[this.attackType - 1][this.kind - 5];
		}

		void updateHitFx() {
			// A projectile lives for 20 ticks at 8 px per tick, 160 px in all, and is then
			// released.
			if (this.hitTimer < 20) {
				this.hitTimer++;
				if (this.stuck) {
					this.hitBoxes[1] += 8;
				} else {
					this.hitBoxes[1] -= 8;
				}
			} else {
				this.isLocked = false;
			}
		}

		void hitTest(final int step) {
			try {
				// Sets the attack box for the current step while the move can still damage. Type 4
				// kind 6 takes its box from pattern; every other move uses attackBoxes until its
				// active-step count runs out. A missing table row disables damage.
				if (this.kind > 0 && this.canDamage && !this.isLocked) {
					if (this.attackType == 4 && this.kind == 6) {
						if (this.faceLeft) {
							this.attackBox[0] = this.moveX + this.pattern[1] - 18;
							this.attackBox[1] = this.moveX + this.pattern[1] - 6;
						} else {
							this.attackBox[0] = this.moveX - this.pattern[1] + 6;
							this.attackBox[1] = this.moveX - this.pattern[1] + 18;
						}
						this.attackBox[2] = this.moveY - 22;
						this.attackBox[3] = this.moveY - 16;
					} else if (step < GameScreen.attackBoxes[this.attackType][this.kind - 5][4]) {
						this.setHitBoxes(GameScreen.attackBoxes[this.attackType][this.kind - 5][0],
								GameScreen.attackBoxes[this.attackType][this.kind - 5][1],
								GameScreen.attackBoxes[this.attackType][this.kind - 5][2],
								GameScreen.attackBoxes[this.attackType][this.kind - 5][3], step);
					} else {
						this.canDamage = false;
					}
				}
			} catch (Exception e) {
				this.canDamage = false;
			}
		}

		void setHitBoxes(final int left, final int right, final int bottom, final int top, final int index) {
			// Mirrors the box around moveX by facing. For type 0 kind 5 with sprite offset 7 and
			// facing +x, {10, 30} becomes moveX + 3 .. moveX + 23; the vertical edges follow the
			// height after the step's dy.
			if (this.faceLeft) {
				this.attackBox[0] = this.moveX + left - GameScreen.spriteOffsets[this.attackType][this.spriteIndex];
				this.attackBox[1] = this.moveX + right - GameScreen.spriteOffsets[this.attackType][this.spriteIndex];
			} else {
				this.attackBox[0] = this.moveX - right + GameScreen.spriteOffsets[this.attackType][this.spriteIndex];
				this.attackBox[1] = this.moveX - left + GameScreen.spriteOffsets[this.attackType][this.spriteIndex];
			}
			this.attackBox[2] = this.moveY - this.fallSpeed
					- GameScreen.animTable[this.attackType][this.kind][index][2] - bottom;
			this.attackBox[3] = this.moveY - this.fallSpeed
					- GameScreen.animTable[this.attackType][this.kind][index][2] - top;
		}

		void updateBoxes() {
			// Hidden actors (spriteIndex -1) and unhittable ones keep their last body box.
			if (this.canHit && this.spriteIndex > -1) {
				this.setBoxes(GameScreen.actorBoxes[this.attackType][this.spriteIndex][0],
						GameScreen.actorBoxes[this.attackType][this.spriteIndex][1],
						GameScreen.actorBoxes[this.attackType][this.spriteIndex][2],
						GameScreen.actorBoxes[this.attackType][this.spriteIndex][3]);
			}
		}

		void setBoxes(final int left, final int right, final int bottom, final int top) {
			if (this.faceLeft) {
				this.boxes[0] = this.moveX + left - GameScreen.spriteOffsets[this.attackType][this.spriteIndex];
				this.boxes[1] = this.moveX + right - GameScreen.spriteOffsets[this.attackType][this.spriteIndex];
			} else {
				this.boxes[0] = this.moveX - right + GameScreen.spriteOffsets[this.attackType][this.spriteIndex];
				this.boxes[1] = this.moveX - left + GameScreen.spriteOffsets[this.attackType][this.spriteIndex];
			}
			this.boxes[2] = this.moveY - this.fallSpeed - bottom;
			this.boxes[3] = this.moveY - this.fallSpeed - top;
		}

		/** Tests the attack box against a target box and, on a hit, spawns an effect at the overlap. */
		boolean checkHit(final int leftLimit, final int rightLimit, final int topLimit, final int bottomLimit,
				final int depth) {
			// A move lands once unless its step number leaves remainder 1 when divided by 5, which
			// lets long moves hit again. The spark goes to the centre of the overlap at the nearer
			// depth. Hero hits with kinds 5 to 7 extend the combo, and kinds 10 and 9 cost 2 and 3
			// gauge.
			if (GameScreen.this.overlaps(this.attackBox[0], this.attackBox[1], this.attackBox[2], this.attackBox[3],
					leftLimit, rightLimit, topLimit, bottomLimit) && this.canDamage
					&& (this.attackCount % 5 == 1 || !this.attackRes)) {
				final int cx1 = this.attackBox[0] <= leftLimit ? leftLimit : this.attackBox[0];
				final int cx2 = this.attackBox[1] >= rightLimit ? rightLimit : this.attackBox[1];
				final int cy1 = this.attackBox[2] <= topLimit ? topLimit : this.attackBox[2];
				final int cy2 = this.attackBox[3] >= bottomLimit ? bottomLimit : this.attackBox[3];
				GameScreen.this.spawnFx(cx1 + cx2 >> 1, cy1 + cy2 >> 1, this.moveY <= depth ? depth : this.moveY);
				if (this.attackType == 0 && !this.attackRes) {
					if (this.kind > 4 && this.kind < 8) {
						GameScreen.this.comboStep++;
						GameScreen.this.attackPulse = 0;
					}
					if (this.kind == 10) {
						this.gauge -= 2;
					} else if (this.kind == 9) {
						this.gauge -= 3;
					}
				}
				this.attackRes = true;
				return true;
			}
			return false;
		}

		boolean hitsActor(final Actor other) {
			return this.checkHit(other.boxes[0], other.boxes[1], other.boxes[2], other.boxes[3], other.moveY);
		}

		/** Damage dealt by the current attack. */
		int attackDamage() {
			// Hero attack kinds 5 to 8 read hitTable by powerLevel, so power 2 with kind 7 deals
			// 5. Kinds 10 and 9 deal fixed knockback hits of 3 and 5, and other kinds deal 0.
			// Enemies use damageTable, or the stored damage while a projectile is live.
			if (this.attackType == 0) {
				if (this.kind < 9) {
					return GameScreen.hitTable[GameScreen.this.powerLevel][this.kind - 5];
				}
				if (this.kind == 10) {
					return -3;
				}
				return this.kind != 9 ? 0 : -5;
			}
			if (!this.isLocked) {
				return GameScreen.damageTable[this.attackType - 1][this.kind - 5];
			}
			return this.damage;
		}

		Actor() {
			// A new actor starts free (-127), so play(type, ...) may fill it.
			this.kind = -127;
		}
	}
}
