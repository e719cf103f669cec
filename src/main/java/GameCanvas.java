/*
 * Draws every screen of a 128x160 MIDP game and runs its frame loop for a GameScreen engine that
 * holds the game state. The constructor builds the engine with this canvas as its callback, pushes
 * the screen size into it and starts a thread. That thread calls engine.tickFrame, then repaint
 * and serviceRepaints, at a fixed rate. paint stores the Graphics and hands control to
 * engine.runState, which calls back into the public draw methods here. The helpers read engine
 * fields directly, and many advance animation counters in the engine or in this class while
 * drawing, so each paint moves those animations one step.
 */
import game.play.GameCallback;
import game.play.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas that is also the engine's GameCallback and the Runnable for the game thread. It keeps the
 * Graphics of the current paint in a field so every helper can draw without taking it as a
 * parameter.
 */
public class GameCanvas extends Canvas implements GameCallback, Runnable {
	GameScreen engine;
	GameMIDlet midlet;

	public int frameDelay;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Screen y of the stage baseline. renderFrame sets it each frame to engine.stageHeight plus
	 * engine.cameraShake, and most world objects are placed at their own y plus cameraY plus 32.
	 */
	public int cameraY;
	/**
	 * Colour for soft-key labels, titles and the selected pause-menu row. shadowColor is used for
	 * unselected rows and for the offset shadow behind the reward characters.
	 */
	int highlightColor = 16766976;
	int shadowColor = 10180608;
	Font font;
	/**
	 * Current y of each of the three reels in drawBetScreen. It is reset to 107 while a reel spins
	 * fast and is lowered by the reel's timer as it settles.
	 */
	int dropY[];
	int lineHeight;
	int fontSize = 32;

	int charWidth;

	private boolean stopRequested;
	long frameStart;
	long frameEnd;
	volatile Graphics graphics;
	/**
	 * Intro animation counters. Index 0 drives drawLogos and drawSplash, index 9 drives drawBars
	 * and index 10 is the splash divisor. setStats swaps in the caller's array reference, so the
	 * caller's later writes show up here.
	 */
	int[] stats;
	String[] menuItems;
	int lastSelection;
	boolean blinkToggle;
	char[][] keyPairs;
	boolean blinkFlag;
	int scrollX;
	boolean blinkOn;
	int pending;
	/**
	 * Cached engine.hero, assigned only in drawSceneObjects. drawSpendScreen reads its gauge, so a
	 * game frame must have been drawn before that screen appears.
	 */
	GameScreen.Actor player;
	int animIndex;
	/**
	 * One bob phase shared by all coin slots. drawCoinSlot flips it after each coin it draws, so
	 * neighbouring coins bob one pixel out of step.
	 */
	byte blinkPhase;
	int tick;
	/**
	 * Portrait crop data for drawItemBar, one row per enemy attackType starting at 1. Each row is
	 * {sprite index, x shift, y shift}, applied inside an 8x9 clip.
	 */
	byte[][] spriteOffsets;
	int bgScroll;
	int pulseIndex;

	/**
	 * Sets up the font and tables, creates the engine, copies the fixed 128x160 size into it and
	 * starts the game thread last. Because of that order, run always sees an engine and a screen
	 * size that are already set.
	 */
	public GameCanvas(GameMIDlet gamemidlet) {
		// charWidth is measured on a full-width CJK glyph, so all wrapping counts full-width
		// characters.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		lineHeight = font.getHeight();
		charWidth = font.charWidth('\u4EBA');
		stats = new int[20];
		// Labels for the main menu. drawMainMenu draws the one at the passed selection, so a
		// selection of 0 to 7 stays in range.
		menuItems = (new String[] { "\u65B0\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u5E2E\u52A9", "\u8BBE\u7F6E",
				"\u5173\u4e8e", "\u6392\u884C\u699C", "\u9000\u51fa", "\u9000\u51FA" });
		keyPairs = (new char[][] { { 'S', 'T' }, { 'N', 'D' }, { 'R', 'D' }, { 'T', 'H' }, { 'T', 'H' } });
		blinkPhase = 0;
		spriteOffsets = (new byte[][] { { 3, 5, -3 }, { 5, 16, -1 }, { 5, 12, 0 }, { 3, 46, 6 }, { 3, 10, 5 },
				{ 3, 46, 6 }, { 4, 8, 2 } });
		// One y per reel in the bet screen; see drawBetScreen.
		dropY = new int[3];
		midlet = gamemidlet;
		engine = new GameScreen(this);
		screenWidth = 128;
		screenHeight = 160;
		engine.viewWidth = screenWidth;
		engine.canvasHeight = screenHeight;
		cameraY = engine.stageHeight;
		// The frame delay is copied once here, so a later change to engine.frameMs does not alter
		// the pacing of run.
		frameDelay = engine.frameMs;
		startGameThread();
	}

	/**
	 * The first loop keeps requesting paints until paint has stored a Graphics, because tickFrame
	 * and the helpers draw through it. After that, each pass ticks the engine, repaints, blocks in
	 * serviceRepaints until paint returns, and then sleeps for whatever is left of frameDelay.
	 */
	public void run() {
		try {
			while (null == graphics) {
				repaint();
				serviceRepaints();
			}
			// fixed-rate frame loop
			while (!stopRequested) {
				frameStart = now();
				engine.tickFrame();
				repaint();
				serviceRepaints();
				frameEnd = now();
				// With frameDelay 80 and a frame that took 30 ms, the thread sleeps 50 ms. A frame
				// that takes 80 ms or more is followed at once by the next, with no catch-up.
				if (frameEnd - frameStart < frameDelay) {
					Thread.sleep(frameDelay - (frameEnd - frameStart));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		midlet.destroyApp(true);
	}

	public void paint(Graphics g) {
		// The Graphics is kept so the draw helpers that engine.runState calls back into can reach
		// it.
		graphics = g;
		engine.runState();
	}

	/**
	 * Draws the top and bottom bar images. actionType 0 or less draws nothing.
	 */
	void drawBars(byte actionType) {
		if (actionType > 0) {
			int topY = 0;
			int bottomY = screenHeight - 1;
			// Type 2 slides the bars in. With stats[9] = 3, topY = -55 + 9 = -46 and bottomY = 160
			// + 68 - 10 = 218; with stats[9] = 5, they are -30 and 202.
			if (actionType == 2) {
				if ((stats[9] < 6)) {
					topY = -55 + (stats[9] * stats[9]);
					bottomY = ((screenHeight + 68) - ((stats[9] * stats[9]) + 1));
				} else if (stats[9] < 12 && ((stats[9] % 2) == 0)) {
					topY = -1;
					bottomY = ((screenHeight - 2));
				}
			} else {
				// Any other positive type slides the bars out with the square of the frame count.
				// With stats[9] = 4, topY is -16 and bottomY is 176.
				topY = ((0 - (stats[9] * stats[9])));
				bottomY = ((screenHeight - 1) + ((stats[9] * stats[9]) + 1));
			}

			// Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT. topY is therefore the top edge of the
			// upper bar, and bottomY is the bottom edge of the lower bar.
			graphics.drawImage(engine.buttonFrames[0], 0, topY, 20);
			graphics.drawImage(engine.buttonFrames[1], 0, bottomY, 36);
		}
	}

	/**
	 * Draws the whole image mirrored left to right (TRANS_MIRROR) at the given anchor.
	 * Right-facing sprites and the right-hand page arrows use it.
	 */
	void drawImageRegion(Image image, int x, int y, int anchor) {
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
	}

	public void keyPressed(int i) {
		engine.keyPressed(i);
	}

	/**
	 * The key code is not passed on to the engine on release.
	 */
	public void keyReleased(int i) {
		engine.keyReleased();
	}

	public void drawLogos(Image aimage[]) {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// stats[0] counts frames. The first 10 frames show images 0 and 1, and later frames show
		// image 2, each on a white fill.
		if (stats[0] < 10) {
			graphics.drawImage(aimage[0], 4, 32, 20);
			graphics.drawImage(aimage[1], 4, 103, 20);
		} else {
			graphics.drawImage(aimage[2], 16, 30, 20);
		}
	}

	public void drawSplash(Image aimage[], int i) {
		int imgW = aimage[0].getWidth();
		int imgH = aimage[0].getHeight();
		// Both offsets centre the first image on the screen. The clip keeps the fills inside that
		// image's rectangle.
		int xOffset = (screenWidth - imgW) >> 1;
		int yOffset = (screenHeight - imgH) >> 1;
		graphics.setClip(xOffset, yOffset, imgW, imgH);
		graphics.setColor((i == 0) ? 0xfc0c11 : 0x990000);
		graphics.fillRect(xOffset, yOffset, imgW, imgH);
		if (i == 0) {
			graphics.setColor(0);
			// The reveal edge is yOffset + 2*stats[0]*imgH/stats[10], so stats[10] must be
			// nonzero. For example, imgH 40, stats[0] 5 and stats[10] 20 put the edge 20 px down.
			// Below it, black is filled and image 1 is drawn, and the edge reaches 2*imgH when
			// stats[0] equals stats[10].
			graphics.fillRect(xOffset, yOffset + ((stats[0] * imgH) << 1) / stats[10], imgW,
					imgH + 32 - (yOffset + ((stats[0] * imgH) << 1) / stats[10]));
			graphics.drawImage(aimage[1], xOffset, yOffset + ((stats[0] * imgH) << 1) / stats[10], Graphics.LEFT | Graphics.TOP);
		}
		graphics.drawImage(aimage[0], xOffset, yOffset, Graphics.LEFT | Graphics.TOP);
	}

	public void drawLoadingBar(Image image) {
		graphics.setColor(0x414171);
		// An 80 px frame, with an inner frame and a label above it that ends in the percentage.
		// The bright line is loadPercent*75/100 px long, so 100% spans x 26 to 101 at width 128.
		graphics.drawRect(screenWidth / 2 - 40, screenHeight - 13, 80, 5);
		graphics.setColor(0x59658f);
		graphics.drawRect(screenWidth / 2 - 39, screenHeight - 12, 78, 3);
		graphics.setColor(0xacbfcf);
		graphics.drawString((new StringBuffer("[Gamefan\u5206\u4EAB]\u52A0\u8F7D\u6570\u636E")).append(engine.loadPercent).append("%")
				.toString(), screenWidth / 2, screenHeight - 15, 33);
		graphics.drawLine(screenWidth / 2 - 39, screenHeight - 11, screenWidth / 2 + 39, screenHeight - 11);
		graphics.setColor(0x12510e);
		graphics.drawLine(screenWidth / 2 - 38, screenHeight - 10, screenWidth / 2 + 38, screenHeight - 10);
		graphics.setColor(0x11FF00);
		graphics.drawLine(screenWidth / 2 - 38, screenHeight - 10, (screenWidth / 2 - 38)
				+ ((engine.loadPercent * 75) / 100), screenHeight - 10);
	}

	void drawLeftSoftKey(String s) {
		graphics.setColor(highlightColor);
		// The soft-key image is anchored BOTTOM|LEFT in the screen corner, and the label is
		// bottom-centred at x 18, 4 px above the bottom edge. drawRightSoftKey mirrors this from
		// the right corner, using BOTTOM|RIGHT and x = width - 17.
		graphics.drawImage(engine.menuFrames[3], 0, screenHeight, 36);
		graphics.drawString(s, 18, screenHeight - 4, 33);
	}

	void drawRightSoftKey(String s) {
		graphics.setColor(highlightColor);
		graphics.drawImage(engine.menuFrames[3], screenWidth, screenHeight, 40);
		graphics.drawString(s, screenWidth - 17, screenHeight - 4, 33);
	}

	void drawPauseScreen() {
		drawScrollingBackground();
		// The title plate is bottom-centred on the middle of the screen, and the label sits 4 px
		// above that point.
		graphics.drawImage(engine.menuFrames[0], screenWidth >> 1, screenHeight >> 1, 33);
		graphics.setColor(highlightColor);
		String label = "\u6682    \u505c";
		graphics.drawString(label, screenWidth >> 1, (screenHeight >> 1) - 4, 33);
		byte softKeyY = 0;
		String[] softKeys = { "\u8FD4\u56DE" };
		drawRightSoftKey(softKeys[softKeyY]);
	}

	public void drawStoryScreen() {
		graphics.setColor(highlightColor);
		String text = null;
		// Pages 0 and 1 are wrapped text, and page 2 is a full image drawn 16 px down. Any other
		// page shows only the arrows, the page indicator and the close key.
		if (engine.galleryPage == 0) {
			text = "\u4EBA\u7C7B\u66FE\u7ECF\u7684\u738B\u5B50\uFF0C\u73B0\u5728\u7684\u6B7B\u7075\u9A91\u58EB\uFF01\u7A76\u7ADF\u662F\u4EC0\u4E48\u8BA9\u4ED6\u7518\u4E8E\u5815\u843D\uFF1F\u662F\u4EC0\u4E48\u9A71\u4F7F\u4ED6\u4E0E\u81EA\u5DF1\u7684\u7236\u4EB2\u4E3A\u654C\uFF1F\u53C8\u662F\u4EC0\u4E48\u4F7F\u4ED6\u6210\u4E3A\u6076\u9B54\uFF1F\u8FD9\u4E00\u5207\u7684\u8FF7\u96FE\u90FD\u5C06\u5728\u793a\u4f8b\u5de5\u4f5c\u5ba4\u65B0\u4F5C\u300A\u9B54\u517D";
			drawWrappedText(text, 4, 9, screenWidth, screenHeight, highlightColor);
		} else if (engine.galleryPage == 1) {
			text = "\u4E89\u9738\uFF12\u300B\u4E2D\u63ED\u5F00\uFF01\u591A\u8FBE\uFF15\u79CD\u80FD\u529B\u8BA9\u73A9\u5BB6\u81EA\u7531\u9009\u62E9\uFF0C\u4F17\u591A\u7684\u654C\u4EBA\uFF0C\u5F3A\u5927\u7684\u5173\u4E3B\uFF0C\u8FD8\u6709\u90A3\u672A\u77E5\u7684\u9ED1\u6697\u529B\u91CF\u5728\u8dc3\u8dc3\u6B32\u8BD5\uFF01";
			drawWrappedText(text, 4, 9, screenWidth, screenHeight, highlightColor);

		} else if (engine.galleryPage == 2) {
			graphics.drawImage(engine.backImage, 0, 16, 20);
		}
		// The arrow image is drawn as-is at x 48 and mirrored at x 74. The page number
		// (galleryPage + 1) goes between them at x 60.
		graphics.drawImage(engine.menuFrames[6], 48, 147, 20);
		drawImageRegion(engine.menuFrames[6], 74, 147, 20);
		drawIndicator((byte) (engine.galleryPage + 1), 60, 148);
		byte softKeyY = 0;
		String[] softKeys = { "\u5173\u95ED" };
		drawRightSoftKey(softKeys[softKeyY]);
	}

	void drawWrappedText(String text, int xStart, int yStart, int width, int height, int color) {
		graphics.setColor(color);
		// A line holds as many characters as fit the width. For example, 128/12 = 10 per line, and
		// the 128 % 12 = 8 spare px give a 4 px left margin.
		int maxCharsPerLine = (width / charWidth);
		// The loop runs length/maxCharsPerLine + 1 times, and each line sits lineHeight + 1 px
		// below the previous one. Every line is shifted right by half of the spare width.
		for (int i = 0; i <= text.length() / maxCharsPerLine; i++) {
			// The last line takes the remainder. A remainder of 0 is skipped so no empty line is
			// drawn; 25 characters at 10 per line give lines of 10, 10 and 5.
			int segmentLength = (i == text.length() / maxCharsPerLine) ? text.length() % maxCharsPerLine
					: maxCharsPerLine;
			if (segmentLength != 0) {
				graphics.drawSubstring(text, i * maxCharsPerLine, segmentLength,
						xStart + ((width % charWidth) / 2), yStart + i * (lineHeight + 1), 20);
			}
		}
	}

	public void drawMainMenu(int selection) {
		// menuRow 7 is resolved from the row drawn last frame. Coming from row 6 it becomes 0,
		// coming from row 0 it becomes 6, and from any other row it stays 7.
		if (engine.menuRow == 7) {
			if (lastSelection == 6) {
				engine.menuRow = 0;
			}
			if (lastSelection == 0) {
				engine.menuRow = 6;
			}
		}
		// The menu image fills the screen. Frames 9 and 5 are stacked at x 87 to form the plate
		// behind the label.
		graphics.drawImage(engine.menuImage, 0, 0, 20);
		graphics.drawImage(engine.menuFrames[9], 87, 46, 20);
		graphics.drawImage(engine.menuFrames[5], 87, 68, 20);
		// The label is drawn first in blue one pixel lower, then in white on top, giving a drop
		// shadow.
		graphics.setColor(255);
		graphics.drawString(menuItems[selection], 92, 55, 17);
		graphics.setColor(0xffffff);
		graphics.drawString(menuItems[selection], 92, 54, 17);
		byte softKeyY = 0;
		String[] softKeys = { "\u786E\u5B9A" };
		drawLeftSoftKey(softKeys[softKeyY]);
		// Records the row shown this frame for the wrap decision above in the next call.
		lastSelection = engine.menuRow;
	}

	public void drawSoundPrompt() {
		drawScrollingBackground();
		graphics.setColor(highlightColor);
		String text = "\u662F\u5426\u5F00\u542F\u58F0\u97F3\uFF1F";
		graphics.drawString(text, screenWidth / 2, screenHeight / 2, 33);
		byte softKeyY = 0;
		String[] softKeys = { "\u662F", "\u5426" };
		drawLeftSoftKey(softKeys[softKeyY++]);
		drawRightSoftKey(softKeys[softKeyY]);
	}

	public void drawHighScoreEntry() {
		drawScrollingBackground();
		graphics.setColor(highlightColor);
		// The reached score is drawn as 6 indicator digits at (38, 26).
		drawNumber(engine.scoreSnapshot, 6, 38, 26, 0);
		graphics.drawString("\u606D\u559C\u60A8\u8FDB\u5165\u9AD8\u5206\u699C", screenWidth / 2, 52, 17);
		graphics.drawString("\u8BF7\u8F93\u5165\u59D3\u540D", screenWidth / 2, 81, 17);
		drawLetter(engine.nameLetters[0], (screenWidth / 2 - 10), 102, 17);
		drawLetter(engine.nameLetters[1], screenWidth / 2, 102, 17);
		drawLetter(engine.nameLetters[2], (screenWidth / 2 + 10), 102, 17);
		// Flips on every paint, so the underline under the active slot is shown on alternate
		// frames.
		blinkToggle = !blinkToggle;
		if (blinkToggle) {
			graphics.setColor(highlightColor);
			// The underline is 8 px wide under slot nameCursor. The slots are centred at width/2
			// - 10, width/2 and width/2 + 10.
			graphics.drawLine((screenWidth / 2 - 14) + engine.nameCursor * 10, 113, (screenWidth / 2 - 14)
					+ engine.nameCursor * 10 + 8, 113);
		}
		byte softKeyY = 0;
		String[] softKeys = { "\u786E\u5B9A" };
		drawLeftSoftKey(softKeys[softKeyY]);
	}

	public void drawHighScoreTable() {
		drawScrollingBackground();
		graphics.drawImage(engine.menuFrames[0], screenWidth / 2, 20, 17);
		graphics.setColor(highlightColor);
		graphics.drawString("\u9AD8\u5206\u699C", screenWidth / 2, 36, 33);
		// Five ranks, 16 px apart from y 47. Each row holds a rank number, up to three name glyphs
		// and a 6-digit score.
		for (int i = 0; i < 5; i++) {
			int y = 47 + i * 16;
			drawIndicator((byte) (i + 1), 8, y + 1);
			// Each name has three glyph indices. 26 means a blank, which is not drawn but still
			// takes 6 px in getLetterAdvance.
			if (engine.readBytes(9 + i)[0] != 26)
				drawLetter(engine.readBytes(9 + i)[0], 38, y, 20);
			if (engine.readBytes(9 + i)[1] != 26)
				drawLetter(engine.readBytes(9 + i)[1], 38 + getLetterAdvance(i, 0), y, 20);
			if (engine.readBytes(9 + i)[2] != 26)
				drawLetter(engine.readBytes(9 + i)[2], 38 + getLetterAdvance(i, 0) + getLetterAdvance(i, 1), y, 20);
			// Rank i's score is stored at readInt(4 + i) and its name at readBytes(9 + i).
			drawNumber(engine.readInt(4 + i), 6, 67, y, 0);
		}
		drawRightSoftKey("\u5173\u95ED");
	}

	/**
	 * Returns the glyph width plus a 1 px gap, or 6 for the blank index 26, which drawLetter
	 * skips.
	 */
	int getLetterAdvance(int i, int j) {
		if (engine.readBytes(9 + i)[j] == 26)
			return 6;
		else
			return engine.letterFrames[engine.readBytes(9 + i)[j]].getWidth() + 1;
	}

	public void drawClearScreen() {
		drawScrollingBackground();
		graphics.setColor(highlightColor);
		graphics.drawString("\u606D\u559C\u60A8\u901A\u5173\uFF01", screenWidth / 2, screenHeight / 2 - 23, 33);
		graphics.drawString("\u9009\u62E9\u7EE7\u7EED\u6E38\u620F\u53EF\u4EE5", screenWidth / 2, screenHeight / 2 - 3, 33);
		graphics.drawString("\u7528\u73B0\u6709\u80FD\u529B\u8FDB\u884C\u6E38\u620F",
				screenWidth / 2, screenHeight / 2 + 17, 33);
		drawRightSoftKey("\u5173\u95ED");
	}

	public void drawAboutScreen() {
		drawScrollingBackground();
		graphics.setColor(highlightColor);
		String s1 = "\u5173\u4E8E";
		int textCenterX = 64;
		// The title is bottom-centred at x 64. The body lines follow at x 11 from y 34, each one
		// 12 to 15 px lower than the last.
		graphics.drawString(s1, textCenterX, 31, 33);
		byte s2 = 11;
		byte s3 = 34;
		String firstLine1 = "\u8303\u4f8b\u4f20\u5a92\u4EE3\u7406\u53D1\u884C";
		graphics.drawString(firstLine1, s2, s3, 20);
		s3 += 15;
		String secondLine = "\u5BA2\u670D\u7535\u8BDD\uFF1A";
		graphics.drawString(secondLine, s2, s3, 20);
		s3 += 13;
		String s4 = "   010-55501234";
		graphics.drawString(s4, s2, s3, 20);
		s3 += 12;
		String s5 = "\u5BA2\u670Demail\uFF1Asupport@";
		graphics.drawString(s5, s2, s3, 20);
		s3 += 13;
		String s6 = "   mail.example";
		graphics.drawString(s6, s2, s3, 20);
		s3 += 13;
		String s7 = "\u5F00\u53D1\u5546\uFF1A\u793a\u4f8b\u5de5\u4f5c\u5ba4";
		graphics.drawString(s7, s2, s3, 20);
		drawRightSoftKey("\u5173\u95ED");
	}

	public void drawHelpScreen(int page) {
		drawScrollingBackground();
		graphics.setColor(highlightColor);
		// The plate is drawn at a fixed x 25 while the label is centred on the screen. The arrows
		// and page indicator use the same positions as drawStoryScreen.
		graphics.drawImage(engine.menuFrames[0], 25, 6, 20);
		graphics.drawString("\u5e2e    \u52a9", screenWidth >> 1, 23, 33);
		graphics.drawImage(engine.menuFrames[6], 48, 147, 20);
		drawImageRegion(engine.menuFrames[6], 74, 147, 20);
		String text = null;
		if (page == 0) {
			text = "\u6539\u9020\u4eba\u96f7\u5fb7\u662f\u672a\u6765\u5730\u7403\u7684\u6700\u5f3a\u4f63\u5175\uff0c\u610f\u5916\u88ab\u654c\u5bf9\u52bf\u529b\u7684\u4f63\u5175\u8428\u683c\u5c14\u8bbe\u8ba1\u56da\u7981\u5728\u76d1\u7262\u4e2d\u3002\u5f53\u96f7\u5fb7\u51b2\u51fa\u7262\u7b3c\uff0c\u590d\u4ec7\u7684\u70c8\u7130\u5c06\u711a\u6bc1\u4e00\u5207\u3002";
		} else if (page == 1) {
			text = "\uff12\u952e\u5411\u4e0a\uff18\u952e\u5411\u4e0b|\uff14\u952e\u5411\u5de6\uff16\u952e\u5411\u53f3|\uff15\u952e\u653b\u51fb\uff11\u952e\u5fc5\u6740|\u53cc\u51fb\uff14\u3001\uff16\u952e\u5411\u5de6\u3001\u53f3\u51b2\u523a\uff08\u83b7\u5f97\u52a0\u901f\u5668\u540e\uff09|\uff17\u952e\u4f7f\u7528\u9053\u5177";
		}

		// Page 1 text uses '|' as a forced line break. For any other page, text stays null;
		// drawWrappedTextBox then throws inside its own try and catches it, so no text appears.
		drawWrappedTextBox(text, 1, 32, screenWidth, 80, highlightColor);
		drawIndicator((byte) (page + 1), 60, 148);
		drawRightSoftKey("\u5173\u95ED");
	}

	public void drawVolumeSettings() {
		drawScrollingBackground();
		graphics.drawImage(engine.menuFrames[0], 26, 16, 20);
		graphics.setColor(highlightColor);
		graphics.drawString("\u8bbe    \u7f6e", screenWidth >> 1, 32, 33);
		graphics.drawString("\u97F3\u91CF", screenWidth >> 1, 60, 33);
		int x = 0;
		for (int i = 0; i < 5; i++) {
			// At width 128 the bars sit at x 17, 38, 59, 80 and 101, are i*10 px tall and all end at
			// y 120, so bar 0 is empty.
			x = (screenWidth / 6) * (i + 1) - 4;
			// Bar i has height i*10 and its top at y 120 - i*10, so bar 0 is zero high.
			graphics.drawRect(x, (screenHeight - 30) - (i * 10) - 10, 8, i * 10);
			// Every bar whose index does not exceed musicVolume is filled, so volume 2 fills bars
			// 0 to 2.
			if (i <= engine.musicVolume)
				graphics.fillRect(x, (screenHeight - 30) - (i * 10) - 10, 8, i * 10);

		}
		byte softKeyY = 0;
		String[] softKeys = { "\u786E\u5B9A" };
		drawLeftSoftKey(softKeys[softKeyY]);
	}

	public void drawPauseMenu(int selection) {
		drawScrollingBackground();
		String[] options = { "\u7EE7\u7EED\u6E38\u620F", "\u5e2e    \u52a9", "\u8bbe    \u7f6e", "\u56DE\u4E3B\u83DC\u5355" };
		// Rows are 23 px apart. Row 2, for example, puts its plate at y 70 and its label's
		// baseline point at y 86. The selected row uses plate frame 0 and the highlight colour,
		// and the others use frame 1 and the shadow colour.
		for (int i = 0; i < 4; i++) {
			if (selection == i) {
				graphics.drawImage(engine.menuFrames[0], 26, 24 + i * 23, 20);
				graphics.setColor(highlightColor);
			} else {
				graphics.drawImage(engine.menuFrames[1], 26, 24 + i * 23, 20);
				graphics.setColor(shadowColor);
			}
			graphics.drawString(options[i], screenWidth >> 1, 40 + i * 23, 33);
		}
		byte b = 0;
		String[] s = { "\u786E\u5B9A", "\u53D6\u6D88" };
		drawLeftSoftKey(s[b++]);
		drawRightSoftKey(s[b]);
	}

	public void showPauseScreen() {
		drawPauseScreen();
	}

	public void stopGame() {
		requestStop();
	}

	public void drawStageSelect() {
		drawScrollingBackground();
		String[] ch = { "\u4E00", "\u4E8C", "\u4E09", "\u56DB", "\u4E94", "\u516D", "\u4E03" };
		String[] g = { "\u8131   \u72f1", "\u7a81   \u56f4", "\u5f3a   \u88ad", "\u593a   \u53d6", "\u65c5   \u7a0b", "\u6fc0   \u6597",
				"\u590d   \u4ec7" };
		graphics.setColor(highlightColor);
		graphics.drawImage(engine.menuFrames[0], screenWidth / 2, 69, 17);
		// worldIndex indexes both 7-entry arrays, so it must be 0 to 6. The bars then animate with
		// engine.pendingAction as their type.
		graphics.drawString("\u7B2C" + ch[engine.worldIndex] + "\u5173", screenWidth / 2, 40, 17);
		graphics.drawString(g[engine.worldIndex], screenWidth / 2, 75, 17);
		drawBars(engine.pendingAction);
	}

	public void drawLocationScreen() {
		drawScrollingBackground();
		// Rows are worlds and columns are stages. World 3 has only two names, so stageIndex 2
		// there is out of range.
		String[][] s = {
				new String[] { "\u7262\u623F", "\u7262\u623F\u8D70\u5ECA", "\u7262\u623F\u51FA\u53E3" },
				new String[] { "\u7262\u623F\u5916", "\u76D1\u72F1\u9662\u5185", "\u76D1\u72F1\u5927\u95E8" },
				new String[] { "\u95F9\u5E02", "\u8D4C\u573A\u5916", "\u5730\u4E0B\u8D4C\u573A" },
				new String[] { "\u673A\u573A\u8DD1\u9053", "\u505C\u673A\u576A" },
				new String[] { "\u673A\u8231\u5C3E\u90E8", "\u673A\u8231\u4E2D\u90E8", "\u9A7E\u9A76\u8231" },
				new String[] { "\u8428\u683C\u5C14\u5B85\u5916", "\u8428\u683C\u5C14\u5B85\u5927\u5385", "\u697C\u68AF\u95F4" },
				new String[] { "\u5730\u4E0B\u76D1\u7262", "\u6B66\u5668\u5E93", "\u6B66\u5668\u5E93" } };
		graphics.setColor(highlightColor);
		graphics.drawString(s[engine.worldIndex][engine.stageIndex], screenWidth / 2, screenHeight / 2, 33);
		drawBars(engine.pendingAction);
	}

	/**
	 * Draws both bars at their resting positions, 0 and screen bottom - 1, which match drawBars
	 * once its animation has finished.
	 */
	public void drawTitleBackground() {
		graphics.drawImage(engine.buttonFrames[0], 0, 0, 20);
		graphics.drawImage(engine.buttonFrames[1], 0, screenHeight - 1, 36);
	}

	public void drawIntroStory() {
		String story = "\u672a\u6765\u5730\u7403\uff0c\u4e24\u5927\u5f3a\u56fd\u4e89\u9738\uff0c\u6700\u5f3a\u4f63\u5175\u6539\u9020\u4eba\u96f7\u5fb7\u56e0\u4e3a\u534f\u52a9\u4e00\u65b9\u4f5c\u6218\u800c\u906d\u5230\u53e6\u4e00\u65b9\u7684\u901a\u7f09\uff0c\u5176\u96c7\u4f63\u7684\u53e6\u4e00\u540d\u8d4f\u91d1\u4f63\u5175\u8428\u683c\u5c14\u8bbe\u8ba1\u56da\u7981\u4e86\u96f7\u5fb7\uff0c\u5e76\u7834\u574f\u4e86\u5176\u8eab\u4f53\u90e8\u4ef6\u3002\u5f53\u96f7\u5fb7\u6e10\u6e10\u6062\u590d\u4e86\u80fd\u91cf\u5e76\u51b2\u51fa\u7262\u7b3c\u540e\uff0c\u53ea\u6709\u590d\u4ec7\u624d\u80fd\u5e73\u606f\u80f8\u4e2d\u7684\u6012\u706b\u2026\u2026";
		drawTypewriterText(story);
	}

	public void drawEnding() {
		String story = "\u5C06\u8428\u683C\u5C14\u6467\u6BC1\u540E\uFF0C\u96F7\u5FB7\u8FD4\u56DE\u81EA\u5DF1\u6548\u529B\u7684\u56FD\u5BB6\u5E76\u7EE7\u7EED\u6295\u8EAB\u4E4B\u540E\u7684\u5404\u573A\u6218\u4E89\u3002\u5728\u4E00\u6B21\u6218\u4E89\u4E2D\uFF0C\u96F7\u5FB7\u5728\u6218\u573A\u4E0A\u88AB\u4E25\u91CD\u7834\u574F\uFF0C\u4ECE\u8BB0\u5FC6\u90E8\u4EF6\u4E2D\u63D0\u53D6\u51FA\u7684\u5F71\u50CF\u91CC\u6A21\u7CCA\u51FA\u73B0\u4E86\u8428\u683C\u5C14\u7684\u8EAB\u5F71\u2026\u2026";
		drawTypewriterText(story);
	}

	public void drawTypewriterText(String label) {
		// Scroll speed per paint in pixels comes from engine.menuChoice.
		int scrollStep = engine.menuChoice;
		drawScrollingBackground();
		// Lines have a fixed 8 characters and start at x 15. With charWidth 12 a line is 96 px
		// wide and ends at x 111.
		int charsPerLine = 8;
		graphics.setClip(0, 0, screenWidth, screenHeight - 13);
		graphics.setColor(highlightColor);
		for (int i = 0; i <= label.length() / charsPerLine; i++) {
			int segmentLength = (i == label.length() / charsPerLine) ? label.length() % charsPerLine : charsPerLine;
			// Lines move up by menuRow px from just above the bottom. The clip above keeps them
			// off the bottom 13 px used by the prompt.
			graphics.drawSubstring(label, i * charsPerLine, segmentLength, 15, (screenHeight - 15) - engine.menuRow
					+ i * lineHeight, 20);
		}
		// Scrolling ends once every line has passed. For example, 100 characters give 13 lines, so
		// 13 * lineHeight px. menuRow is not reset here.
		if (engine.menuRow < (label.length() / charsPerLine + 1) * lineHeight) {
			engine.menuRow += scrollStep;
		} else {
			engine.menuLocked = true;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Once scrolling ends, indicator cell 5 blinks on alternate paints. Before that, frames 9
		// and 5 sit side by side at the bottom, meeting at the centre line (BOTTOM|RIGHT and
		// BOTTOM|LEFT).
		if (engine.menuLocked) {
			if (blinkFlag) {
				drawIndicator((byte) 5, screenWidth / 2 - 4, screenHeight - 10);
			}
			blinkFlag = !blinkFlag;
		} else {
			graphics.drawImage(engine.menuFrames[9], screenWidth / 2, screenHeight - 2, 40);
			graphics.drawImage(engine.menuFrames[5], screenWidth / 2, screenHeight - 2, 36);
		}
	}

	public void drawContinueQuery() {
		drawScrollingBackground();
		graphics.setColor(highlightColor);
		graphics.drawString("\u662F\u5426\u7EE7\u7EED\u6E38\u620F\uFF1F", screenWidth >> 1, (screenHeight >> 1) - 23,
				33);
		byte pos = 0;
		String[] s = { "\u662F", "\u5426" };
		drawLeftSoftKey(s[pos++]);
		drawRightSoftKey(s[pos]);
	}

	public void renderFrame() {
		scrollX = engine.cameraX;
		// Camera shake moves the baseline and the backdrop by the same amount, so the whole scene
		// shakes together.
		cameraY = engine.stageHeight + engine.cameraShake;

		// Order is depth: later calls paint over earlier ones, and the HUD comes last.
		drawBackground();
		drawGates();
		drawSceneObjects();
		drawHud();
	}

	public void showSpendScreen() {
		drawSpendScreen();
	}

	public void showBetScreen() {
		drawBetScreen();
	}

	void drawBackground() {
		drawParallaxLayer();
		drawGroundTiles();
		// For 20 frames after bossTimer is reset, the screen is filled white when bossTimer % 3 is
		// 0 or 1. Each of these paints also sleeps 3*frameDelay, for example 240 ms at 80. Because
		// run times the whole repaint, those frames run long and run skips its own sleep.
		if ((engine.bossTimer < 20)) {
			if ((engine.bossTimer % 3) < 2) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			engine.bossTimer++;
			try {
				Thread.sleep(frameDelay * 3);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	void drawParallaxLayer() {
		// The backdrop scrolls 1:1 with the camera and its top edge is 32 px down.
		graphics.drawImage(engine.backdrop, -scrollX, 32 + engine.cameraShake, 20);
		int frameData[][][] = engine.frameSpecs[engine.worldIndex][engine.stageIndex];
		// The last entry of the stage's frame spec table, when it has at least three elements,
		// gives in [2][0] the x of an item drawn 22 px below the baseline.
		if (frameData[frameData.length - 1].length > 2)
			graphics.drawImage(engine.itemFrames[0], frameData[frameData.length - 1][2][0] - scrollX, cameraY + 22, 36);
		// A nonzero cutsceneFlags[0] blacks out a 22x37 box at the world x and y in
		// cutsceneFlags[1] and [2].
		if (engine.cutsceneFlags[0] > 0) {
			graphics.setColor(0);
			graphics.fillRect(engine.cutsceneFlags[1] - scrollX,
					engine.cutsceneFlags[2] + 32 + engine.cameraShake, 22, 37);
		}
		if (engine.endingFlag) {
			if (engine.worldIndex == 6 && engine.stageIndex > 0) {
				graphics.setColor(0);
				graphics.fillRect(frameData[frameData.length - 1][2][0] - scrollX, cameraY - 27, 40, 49);
			}
		}
	}

	void drawGroundTiles() {
		byte tileWidth = engine.jumpSteps[engine.stageBackY];
		// Tiles repeat every tileWidth px, and -scrollX % tileWidth lies in (-tileWidth, 0]. With
		// tileWidth 32 and scrollX 70, 6 tiles are drawn from x -6 to 154, covering both partial
		// edges.
		for (int i = 0; i < (screenWidth / tileWidth + 2); i++) {
			graphics.drawImage(engine.hudFrames[engine.stageBackY], -scrollX % tileWidth + i * tileWidth, screenHeight - 40
					+ engine.cameraShake, 20);
		}
		int imgIndex = 11;
		// Flag frame 11 is used while trapTimer is below 4, and frame 10 afterwards.
		if (engine.trapTimer < 4)
			imgIndex = 11;
		else
			imgIndex = 10;
		// Flags from index 1 are background items. Flag 0 is depth-sorted with the actors in
		// drawSceneObjects.
		for (int i = 1; i < engine.flags.length; i++) {
			graphics.drawImage(engine.itemFrames[imgIndex], engine.flags[i][0] - scrollX, engine.flags[i][1] + cameraY
					+ 32, 36);
		}
	}

	void drawSceneObjects() {

		player = engine.hero;
		// Painter's sort by row: pass i draws every object whose row value equals i, so lower rows
		// are covered by higher ones. An object whose row lies outside 0..floorLimit is never
		// drawn.
		for (int i = 0; i <= engine.floorLimit; i++) {
			for (int j = 0; j < engine.coinSlots.length; j++) {
				if (engine.coinSlots[j][1] == i) {
					drawCoinSlot(j);
				}
			}
			if (engine.flags.length > 0) {
				int imgIndex = 0;
				// While trapTimer is below 4, flag 0 shifts 1 px left on odd values, giving a
				// shake.
				if (engine.trapTimer < 4) {
					if (engine.trapTimer % 2 == 0)
						imgIndex = 0;
					else
						imgIndex = -1;
				} else
					imgIndex = 0;
				if (i == engine.flags[0][1])
					graphics.drawImage(engine.itemFrames[9], engine.flags[0][0] - scrollX + imgIndex,
							engine.flags[0][1] + cameraY + 32, 33);
			}

			for (int j = 0; j < engine.enemies.length; j++) {
				if (engine.enemies[j].moveY == i) {
					drawActor(engine.enemies[j], engine.enemies[j].phase);
				}
				// A locked enemy also draws a detached sprite from hitBoxes: index [0], x [1], y
				// [2] and row [7]. It is drawn unmirrored when stuck and mirrored otherwise.
				if (engine.enemies[j].isLocked == true && engine.enemies[j].hitBoxes[7] == i) {
					if (engine.enemies[j].stuck == true) {
						graphics.drawImage(engine.spriteSets[engine.enemies[j].phase][engine.enemies[j].hitBoxes[0]],
								engine.enemies[j].hitBoxes[1] - scrollX, engine.enemies[j].hitBoxes[2] + cameraY + 32, 3);
					} else {
						drawImageRegion(
								engine.spriteSets[engine.enemies[j].phase][engine.enemies[j].hitBoxes[0]],
								engine.enemies[j].hitBoxes[1] - scrollX, engine.enemies[j].hitBoxes[2]
										+ cameraY + 32, 3);
					}
				}
			}
			if (player.moveY == i) {
				// Between invincibleTicks 17 and 59 the player is drawn only on even ticks, so it
				// flickers. At 16 or below and at 60 or above it is always drawn.
				if (engine.invincibleTicks < 60 && engine.invincibleTicks % 2 == 0 && engine.invincibleTicks > 16
						|| engine.invincibleTicks >= 60 || engine.invincibleTicks <= 16) {
					drawActor(player, (byte) 0);
				}
				// For 6 frames after timerMax is reset, two reward characters float above the
				// player, rising 1 px per frame. Each is drawn in the shadow colour 1 px right and
				// lower, under the highlight.
				if (engine.timerMax < 6) {
					graphics.setColor(highlightColor);
					graphics.drawChar('\u5956', player.targetX - 11, player.hitOffset - 13 - engine.timerMax
							+ cameraY, 20);
					graphics.setColor(shadowColor);
					graphics.drawChar('\u5956', player.targetX - 12, player.hitOffset - 12 - engine.timerMax
							+ cameraY, 20);
					graphics.setColor(highlightColor);
					graphics.drawChar('\u547D', player.targetX + 3, player.hitOffset - 13 - engine.timerMax
							+ cameraY, 20);
					graphics.setColor(shadowColor);
					graphics.drawChar('\u547D', player.targetX + 4, player.hitOffset - 12 - engine.timerMax
							+ cameraY, 20);
					engine.timerMax++;
				}
			}
			for (int j = 0; j < engine.effects.length; j++) {
				// A negative row is clamped to 0 in the engine's own array, so that effect is
				// drawn in pass 0.
				if (engine.effects[j][3] < 0)
					engine.effects[j][3] = 0;

				// Effect rows are {x, y, type, row}. Type 2 uses frame 20, type 3 uses frame 17,
				// and other types are not drawn.
				if (engine.effects[j][2] == 2 && engine.effects[j][3] == i) {
					graphics.drawImage(engine.itemFrames[20], engine.effects[j][0] - scrollX,
							engine.effects[j][1] + cameraY + 32, 3);
				} else if (engine.effects[j][2] == 3 && engine.effects[j][3] == i) {
					graphics.drawImage(engine.itemFrames[17], engine.effects[j][0] - scrollX,
							engine.effects[j][1] + cameraY + 32, 3);
				}
			}
			if (engine.pathPoints != null) {
				// pathPoints[0] is the row, followed by triples {frame, x, y} that are all drawn
				// centred in that pass.
				if (engine.pathPoints[0] == i) {
					for (int k = 1; k < engine.pathPoints.length; k += 3) {
						graphics.drawImage(engine.itemFrames[engine.pathPoints[k + 0]],
								engine.pathPoints[k + 1] - scrollX, engine.pathPoints[k + 2]
										+ cameraY + 32, 3);
					}
				}
			}
			// introPos is {enabled flag, x, y}, and y doubles as the sort row.
			if (engine.introPos[0] == 1 && engine.introPos[2] == i) {
				graphics.drawImage(engine.spriteSets[3][7], engine.introPos[1] - scrollX,
						engine.introPos[2] + cameraY + 32, 3);
			}
		}

	}

	void drawGates() {
		int[][] dh = engine.gates;
		// animIndex cycles 0 to 3, one step per call, for the near-gate marker.
		if (animIndex < 3) {
			animIndex++;
		} else {
			animIndex = 0;
		}
		// Burst animation: row n lists {frame, dx, dy} parts for step n. A gate whose type is
		// above 30 plays one row per frame, 9 rows in all.
		byte heightOffset[][][] = { { { 19, 16, 20 } }, { { 18, 16, 20 }, { 19, -16, 6 } },
				{ { 16, 16, 20 }, { 18, -16, 6 }, { 19, -12, 21 } },
				{ { 16, -16, 6 }, { 18, -12, 21 }, { 19, 0, 13 } },
				{ { 19, -13, 9 }, { 16, -12, 21 }, { 18, 0, 13 }, { 19, 15, 10 } },
				{ { 18, -13, 9 }, { 16, 0, 13 }, { 18, 15, 10 }, { 19, 9, 6 } },
				{ { 16, -13, 9 }, { 16, 15, 10 }, { 19, -7, 17 }, { 18, 9, 6 } },
				{ { 18, -7, 17 }, { 16, 9, 6 } }, { { 16, -7, 17 } } };
		for (int i = 0; i < dh.length; i++) {
			int smokeDx = 0;
			// Types 20 and 21 draw one frame 1 px to the right and are then stored as 0 or 1 in
			// the engine, giving a one-frame nudge.
			if (dh[i][1] == 20 || dh[i][1] == 21) {
				smokeDx = 1;
				dh[i][1] = dh[i][1] - 20;

			}
			switch (dh[i][1]) {
				case 1:
				case 21:
					graphics.drawImage(engine.itemFrames[1], dh[i][0] - scrollX + smokeDx, cameraY + 32, 40);
					graphics.drawImage(engine.itemFrames[2], dh[i][0] - scrollX + smokeDx, cameraY + 32, 36);
					break;
				case 0:
				case 20:
					graphics.drawImage(engine.itemFrames[3], dh[i][0] - scrollX + smokeDx, cameraY + 32, 40);
					graphics.drawImage(engine.itemFrames[2], dh[i][0] - scrollX + smokeDx, cameraY + 32, 36);
					break;
				case 2:
					graphics.drawImage(engine.itemFrames[8], dh[i][0] - scrollX, cameraY + 32, 33);
					break;
				case 3:
					graphics.drawImage(engine.itemFrames[15], dh[i][0] - scrollX, cameraY + 32, 33);
					break;
			}
			if (i == engine.nearGate) {
				// The gate the player is near gets frame 29 on step 0, frame 30 with two side
				// frames 10 px away on step 1, and frame 30 alone on steps 2 and 3.
				if (animIndex == 0) {
					graphics.drawImage(engine.itemFrames[29], dh[i][0] - scrollX, cameraY - 3, 33);
				} else if (animIndex == 1) {
					graphics.drawImage(engine.itemFrames[30], dh[i][0] - scrollX, cameraY - 3, 33);
					graphics.drawImage(engine.itemFrames[27], (dh[i][0] - scrollX) - 10, cameraY - 2, 33);
					graphics.drawImage(engine.itemFrames[28], (dh[i][0] - scrollX) + 10, cameraY - 2, 33);
				} else {
					graphics.drawImage(engine.itemFrames[30], dh[i][0] - scrollX, cameraY - 3, 33);
				}
			}
			// dh[i][2] is the burst step, advanced each frame. Past the table, the type is lowered
			// by 38, so for example 38 becomes 0 and 39 becomes 1.
			if (dh[i][1] > 30) {
				if (dh[i][2] < heightOffset.length) {
					for (int j = 0; j < heightOffset[dh[i][2]].length; j++) {
						graphics.drawImage(engine.itemFrames[heightOffset[dh[i][2]][j][0]], dh[i][0] - scrollX
								+ heightOffset[dh[i][2]][j][1], cameraY - heightOffset[dh[i][2]][j][2] + 32, 3);
					}

				} else {
					dh[i][1] -= 38;
				}
				dh[i][2]++;
			}
		}
	}

	/**
	 * coinSlots[j] = {x, row, step, state}. A positive state draws the coin, 0 plays the break
	 * animation, and -1 draws nothing.
	 */
	void drawCoinSlot(int j) {
		int smokeDx = 0;
		if (engine.coinSlots[j][3] > 0) {
			// State 4 draws one frame 1 px to the right and then becomes 1, giving a one-frame
			// nudge.
			if (engine.coinSlots[j][3] == 4) {
				smokeDx = 1;
				engine.coinSlots[j][3] = 1;
			}
			// The coin floats 18 or 19 px above its base frame and alternates with the shared
			// blinkPhase.
			if (blinkPhase == 0) {
				graphics.drawImage(engine.itemFrames[22], engine.coinSlots[j][0] - scrollX + smokeDx, engine.coinSlots[j][1]
						+ cameraY + 14, 33);
				blinkPhase = 1;
			} else {
				graphics.drawImage(engine.itemFrames[22], engine.coinSlots[j][0] - scrollX + smokeDx, engine.coinSlots[j][1]
						+ cameraY + 13, 33);
				blinkPhase = 0;
			}
			graphics.drawImage(engine.itemFrames[21], engine.coinSlots[j][0] - scrollX + smokeDx, engine.coinSlots[j][1]
					+ cameraY + 32, 33);
			// For each coin still standing, every slot with hitDelays below 15 also draws a coin
			// at its coinStates position, which is 14 px above its y.
			for (int h = 0; h < engine.coinSlots.length; h++) {
				if (engine.hitDelays[h] < 15) {
					graphics.drawImage(engine.itemFrames[22], engine.coinStates[h][0] - scrollX, engine.coinStates[h][1]
							+ cameraY + 14, 33);
				}
			}
		}
		// Break animation: row n lists {frame, dx, dy} for step n, over 4 steps. After the last
		// step the slot's state becomes -1 and it stops drawing.
		byte heightOffset[][][] = { { { 19, -1, 20 } }, { { 18, -1, 20 }, { 19, 2, 6 } },
				{ { 16, -1, 20 }, { 18, 2, 6 } }, { { 16, 2, 6 } } };
		if (engine.coinSlots[j][3] == 0) {
			if (engine.coinSlots[j][2] < heightOffset.length) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				for (int k = 0; k < heightOffset[engine.coinSlots[j][2]].length; k++) {
					graphics.drawImage(engine.itemFrames[heightOffset[engine.coinSlots[j][2]][k][0]], engine.coinSlots[j][0]
							- scrollX + heightOffset[engine.coinSlots[j][2]][k][1], engine.coinSlots[j][1]
							- heightOffset[engine.coinSlots[j][2]][k][2] + cameraY + 32, 3);
				}
			} else {
				engine.coinSlots[j][3] = -1;
			}
			engine.coinSlots[j][2]++;
		}

	}

	void drawActor(GameScreen.Actor label, byte fight) {
		// kind -127 or a negative spriteIndex hides the actor entirely, shadow included.
		if (label.kind == -127 || label.spriteIndex <= -1) {
			return;
		}

		// dy is the sprite's top edge: its foot y (hitOffset) minus the sprite height, moved to
		// screen space.
		int dy = label.hitOffset - (engine.spriteSets[fight][label.spriteIndex]).getHeight() + cameraY + 32;
		int dx = 0;
		int mx = 0;
		// Sprite set 0 places the sprite at targetX directly. Every other set subtracts scrollX to
		// turn a world x into a screen x.
		if (fight == 0) {
			if (label.faceLeft) {
				// The per-frame x offset is subtracted when facing left and added when facing
				// right, because the right-facing sprite is mirrored and anchored at its right
				// edge (TOP|RIGHT).
				dx = label.targetX - GameScreen.spriteOffsets[label.attackType][label.spriteIndex];
			} else {
				dx = label.targetX + GameScreen.spriteOffsets[label.attackType][label.spriteIndex];
			}
			mx = label.targetX;
		} else {
			if (label.faceLeft) {
				dx = label.targetX - scrollX - GameScreen.spriteOffsets[label.attackType][label.spriteIndex];
			} else {
				dx = label.targetX - scrollX + GameScreen.spriteOffsets[label.attackType][label.spriteIndex];
			}
			mx = label.targetX - scrollX;
		}
		// The base frame under the actor is itemFrames[12 + layer], centred on the actor's row
		// line.
		graphics.drawImage(engine.itemFrames[12 + GameScreen.frameLayers[label.attackType][label.spriteIndex]], mx, label.moveY
				+ cameraY + 32, 3);
		// The body is drawn only while alive and with its top below y 7, so the HUD strip stays
		// clear.
		if (label.alive && dy > 7) {
			if (label.faceLeft)
				graphics.drawImage(engine.spriteSets[fight][label.spriteIndex], dx, dy, 20);
			else
				drawImageRegion(engine.spriteSets[fight][label.spriteIndex], dx, dy, 24);
			if (label.kind == 9 && label.attackType == 0) {
				// Effect parts per attackCount, as triples {frame, dx, dy} drawn centred around
				// targetX and hitOffset. Counts of 5 or more draw nothing.
				byte[][] magicFxOffsets = {
						{ 18, -6, 0, 18, 6, 0 },
						{ 16, 12, 6, 16, -12, 6, 18, -6, 0, 18, 6, 0 },
						{ 16, 12, 0, 16, -12, 0 },
						{ 16, -17, 4, 16, 17, 4, 18, -13, 0, 18, 13, 0 }, { 16, -17, 0, 16, 17, 0 } };
				if (label.attackCount < magicFxOffsets.length) {
					for (int i = 0; i < magicFxOffsets[label.attackCount].length; i += 3) {
						graphics.drawImage(
								engine.itemFrames[magicFxOffsets[label.attackCount][i]],
								label.targetX + magicFxOffsets[label.attackCount][i + 1], label.hitOffset
										+ cameraY - magicFxOffsets[label.attackCount][i + 2] + 32,
								3);
					}
				}
			}
			if (label.pattern != null) {
				// pattern holds extra parts as triples {sprite index, dx, dy}. dx is negated when
				// mirrored, so the parts stay on the same side of the body.
				for (int i = 0; i < label.pattern.length / 3; i++) {
					if (label.faceLeft)
						graphics.drawImage(engine.spriteSets[fight][label.pattern[i * 3]], dx + label.pattern[i * 3 + 1],
								dy + label.pattern[i * 3 + 2], 20);
					else
						drawImageRegion(engine.spriteSets[fight][label.pattern[i * 3]], dx - label.pattern[i * 3 + 1], dy
								+ label.pattern[i * 3 + 2], 24);
				}

			}
		}
	}

	void drawHud() {
		drawHealthBar();
		// The enemy bar shows for 28 frames after enemyBarTimer is reset.
		if (engine.enemyBarTimer < 28) {
			drawItemBar(engine.targetIndex);
			engine.enemyBarTimer++;
		}
		// The score takes 6 digits and the lives 2. Leading zeros show and higher digits are
		// dropped.
		drawNumber(engine.score, 6, 72, 12, 0);
		drawNumber(engine.lives, 2, 29, 23, 0);
		// The current script step is {type, parameter}, and its type picks the overlay drawn on
		// top of the HUD.
		byte actionType = engine.levelScripts[engine.worldIndex][engine.stageIndex][engine.scriptStep][0];
		switch (actionType) {
			case 9:
				if (engine.powerLevel < 4) {
					graphics.setColor(highlightColor);
					drawTextBox("\u624B\u81C2\u5A01\u529B\u589E\u52A0\uFF01", screenWidth / 2, screenHeight / 2 - 20);
				}
				break;

			// Type 5 blacks out the top 62 px. Parameter 0 picks the first text at the top; any
			// other value blacks out y 32 to 72 and draws the second text there.
			case 5:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, 62);
				if (engine.levelScripts[engine.worldIndex][engine.stageIndex][engine.scriptStep][1] == 0) {
					drawWrappedTextBox("\u673A\u5668\u4EBA\u524D\u6309\uFF17\u952E\u8FDB\u884C\u64CD\u4F5C\uFF0C\u8BE5\u673A\u5668\u4EBA\u5904\u53EF\u4EE5\u6D88\u8017\u5206\u6570\u6765\u8865\u5145\u80FD\u91CF\u3002", 1, 0,
							screenWidth, 40, highlightColor);
				} else {
					graphics.fillRect(0, 32, screenWidth, 40);
					drawWrappedTextBox("\u8BE5\u673A\u5668\u4EBA\u5904\u53EF\u4EE5\u7528\u5206\u6570\u6765\u8FDB\u884C\u8D4C\u535A\u3002", 1, 32, screenWidth, 40, highlightColor);
				}

				break;
			case 53:
				// Hint index is the step parameter, 0 to 6. Indices above 4 add a second line
				// below the first.
				String[] controlText = {
						"\u63094\u952E\u5411\u5DE6\u8D70",
						"\u63096\u952E\u5411\u53F3\u8D70",
						"\u63092\u952E\u5411\u4E0A\u8D70",
						"\u63098\u952E\u5411\u4E0B\u8D70",
						"\u63095\u952E\u653B\u51FB",
						"\u63091\u952E\u53D1\u52A8\u5FC5\u6740",
						"\u53CC\u51FB\u65B9\u5411\u952E\u55B7\u5C04\u653B\u51FB" };
				int level = engine.levelScripts[engine.worldIndex][engine.stageIndex][engine.scriptStep][1];
				graphics.setColor(highlightColor);
				drawTextBox(controlText[level], screenWidth / 2, (screenHeight / 2) - 26);
				if (level > 4) {
					String errorMsg = "\u4F53\u529B\u8FC7\u5C11\u4E0D\u80FD\u53D1\u52A8";
					drawTextBox(errorMsg, screenWidth / 2, (screenHeight / 2) - 8);
				}
				break;

			case 3:

				// waitTicks % 4 is above 2 only at 3, so the arrow shows one frame in four. It is
				// on the right when goArrow is set and on the left otherwise.
				if (engine.waitTicks % 4 > 2) {
					if (engine.goArrow)
						graphics.drawImage(engine.itemFrames[6], screenWidth - 20, screenHeight / 2 + 32, 33);
					else
						graphics.drawImage(engine.itemFrames[23], 20, screenHeight / 2 + 32, 33);
				}
				break;
			case 2:

					drawBars(engine.levelScripts[engine.worldIndex][engine.stageIndex][engine.scriptStep][1]);
				break;
			case 52:
				// The countdown starts at 180 s minus the elapsed frames times frameMs. At frameMs
				// 80 and bonusTimer 500, 40 s have passed and 140 remain, shown as minutes 2 and
				// seconds 20. The separator frame appears on even seconds.
				int timeLeft = 180 - ((engine.frameMs * engine.bonusTimer) / 1000);
				graphics.drawImage(engine.menuFrames[12], 88, 32, 20);
				drawDigitIcon((byte) (timeLeft / 60), 92, 36);
				drawNumber(timeLeft % 60, 2, 104, 36, 1);
				if (timeLeft % 2 == 0)
					graphics.drawImage(engine.menuFrames[14], 101, 36, 20);
				break;

			case 7:
				// The dialog panel blacks out y -2 to 92, and the line comes from getDialogText
				// using the step parameter.
				graphics.setColor(0);
				graphics.fillRect(0, -2, screenWidth, 94);
				byte dialogIndex = engine.levelScripts[engine.worldIndex][engine.stageIndex][engine.scriptStep][1];
				drawWrappedTextBox(getDialogText(dialogIndex), 1, 1, screenWidth, 70, highlightColor);
				break;
		}

	}

	void drawTextBox(String text, int x, int y) {
		graphics.setColor(0);
		// Blacks out a full-width strip lineHeight + 4 high, starting lineHeight - 8 px above y.
		// The text is bottom-centred at y + 7.
		graphics.fillRect(0, (y - lineHeight - 2) + 10, screenWidth, lineHeight + 4);
		graphics.setColor(highlightColor);
		graphics.drawString(text, x, y + 7, 33);
	}

	void drawHealthBar() {
		// The shown gauge climbs 1 per frame toward the hero's gauge but drops to it at once.
		if ((engine.savedGauge < engine.hero.gauge)) {
			engine.savedGauge++;
		} else {
			engine.savedGauge = engine.hero.gauge;
		}
		graphics.drawImage(engine.titleFrames[1], 1, 10, 20);
		graphics.setClip(22, 14, 47, 4);
		graphics.setColor(0xfcff00);
		// Bar width is gauge*47/max for the hero's attackType. Gauge 30 of 60, for example, gives
		// 23 px, and the 47x4 clip bounds any overshoot.
		graphics.fillRect(22, 14, (engine.savedGauge * 47) / engine.maxHealth[engine.hero.attackType], 3);
		graphics.setColor(0xf1b500);
		graphics.drawLine(22, 17, 21 + ((engine.savedGauge * 47) / engine.maxHealth[engine.hero.attackType]),
				17);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	void drawItemBar(int target) {
		graphics.drawImage(engine.titleFrames[0], 0, 146, 20);
		graphics.setClip(15, 152, 52, 4);
		graphics.setColor(0xfcff00);
		// The enemy bar works the same way, over 52 px.
		graphics.fillRect(15, 152, (engine.enemies[target].gauge * 52) / engine.maxHealth[engine.enemies[target].attackType],
				3);
		graphics.setColor(0xf1b500);
		graphics.drawLine(15, 155,
				14 + ((engine.enemies[target].gauge * 52) / engine.maxHealth[engine.enemies[target].attackType]), 155);
		// The portrait is cropped to 8x9 at (2, 148). attackType must be 1 to 7 to index
		// spriteOffsets.
		graphics.setClip(2, 148, 8, 9);
		byte action = engine.enemies[target].phase;
		byte monsterType = engine.enemies[target].attackType;
		graphics.drawImage(engine.spriteSets[action][spriteOffsets[monsterType - 1][0]], 2
				- spriteOffsets[monsterType - 1][1], 148 - spriteOffsets[monsterType - 1][2], 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	String getEscapeDialog(int index) {
		String[][] lines = { {
				"\u96F7\u5FB7\uFF1A\u667A\u80FD\u7CFB\u7EDF\u6062\u590D\uFF0C\u80FD\u91CF\u8F93\u51FA\u6B63\u5E38\uFF0C\u8FD0\u52A8\u6027\u80FD\u6D4B\u8BD5\u5F00\u59CB\u3002",
				"\u673A\u68B0\u6253\u624B\uFF1A\u7F6A\u72AF\u8EAB\u4EFD\u786E\u8BA4\uFF0C\u4F63\u5175\u96F7\u5FB7\uFF0C\u8B66\u6212\u7B49\u7EA7\u9AD8\uFF0C\u8FDB\u884C\u6467\u6BC1\u3002",
				"\u96F7\u5FB7\uFF1A\u76EE\u6807\u653B\u51FB\u503E\u5411\u5224\u5B9A\u6210\u7ACB\uFF0C\u6467\u6BC1\u4EFB\u52A1\u6267\u884C\u3002",
				"\u96F7\u5FB7\uFF1A\u624B\u81C2\u90E8\u4EF6\u635F\u4F24\u4E25\u91CD\uFF0C\u653B\u51FB\u8F93\u51FA\u4E0D\u8DB3\uFF0C\u5176\u4F59\u8EAB\u4F53\u90E8\u4EF6\u9002\u5E94\u6027\u826F\u597D\u3002",
				"\u96F7\u5FB7\uFF1A\u76D1\u72F1\u8131\u79BB\u4EFB\u52A1\u786E\u5B9A\u3002" }, {}, {
						"\u7CBE\u82F1\u76D1\u72F1\u770B\u5B88\uFF1A\u4EFB\u52A1\u76EE\u6807\u786E\u8BA4\uFF0C\u5371\u9669\u7B49\u7EA7\u9AD8\uFF0C\u6467\u6BC1\u884C\u52A8\u5F00\u59CB\u3002",
						"\u96F7\u5FB7\uFF1A\u786E\u8BA4\u76EE\u6807\u5177\u6709\u4E25\u91CD\u653B\u51FB\u503E\u5411\uFF0C\u654C\u673A\u4F53\u5371\u9669\u7CFB\u6570\u9AD8\uFF0C\u8FDB\u5165\u4E00\u7EA7\u8B66\u5907\u72B6\u6001\u3002",
						"\u96F7\u5FB7\uFF1A\u76D1\u72F1\u8131\u79BB\u4EFB\u52A1\u5B8C\u6210\u3002" } };
		// Text is chosen by the engine's current stage and then by line index.
		return lines[engine.stageIndex][index];
	}

	String getBreakoutDialog(int index) {
		String[][] lines = { {
				"\u96F7\u5FB7\uFF1A\u78C1\u573A\u5C4F\u853D\u533A\u57DF\u8131\u79BB\uFF0C\u5168\u7403\u5B9A\u4F4D\u7CFB\u7EDF\u542F\u52A8\uFF0C\u786E\u8BA4\u81EA\u8EAB\u5750\u6807\u2026\u2026",
				"\u96F7\u5FB7\uFF1A\u5750\u6807\u786E\u5B9A\u5B8C\u6BD5\uFF0C\u4EFB\u52A1\uFF1A\u641C\u7D22\u8428\u683C\u5C14\u60C5\u62A5\uFF0C\u884C\u52A8\u5F00\u59CB\u3002"
		},
				{},
				{
						"\u673A\u68B0\u72d7\uFF1A\u8EAB\u4EFD\u9A8C\u8BC1\u975E\u6CD5\uFF0C\u8FDB\u884C\u6467\u6BC1\u3002",
						"\u96F7\u5FB7\uFF1A\u786E\u8BA4\u76EE\u6807\u5177\u6709\u4E25\u91CD\u653B\u51FB\u503E\u5411\uFF0C\u5F00\u59CB\u8FDB\u884C\u6467\u6BC1\u3002",
						"\u96F7\u5FB7\uFF1A\u65B0\u578B\u52A0\u901F\u90E8\u4EF6\u2026\u2026\uFF0C\u8FDB\u884C\u5B89\u88C5\u2026\u2026\u55B7\u5C04\u52A0\u901F\u5668\u88C5\u5907\u5B8C\u6BD5\uFF0C\u6027\u80FD\u6D4B\u8BD5\u5F00\u59CB\u3002",
						"\u96F7\u5FB7\uFF1A\u90E8\u4EF6\u8FD0\u8F6C\u826F\u597D\uFF0C\u6027\u80FD\u6D4B\u8BD5\u5B8C\u6BD5\u3002",
						"\u673A\u68B0\u72D7\uFF1A\u545C\u2026\u2026" }
		};
		return lines[engine.stageIndex][index];
	}

	String getRaidDialog(int index) {
		String[][] lines = {
				{
						"\u96F7\u5FB7\uFF1A\u6570\u636E\u641C\u7D22\uFF0C\u8428\u683C\u5C14\u76F8\u5173\u4FE1\u606F\u2026\u2026\uFF0C\u76EE\u6807\u9501\u5B9A\u673A\u68B0\u725B\u4ED4\uFF0C\u786E\u8BA4\u76EE\u6807\u4FE1\u606F\u5E93\u4E2D\u5B58\u5728\u8428\u683C\u5C14\u76F8\u5173\u4FE1\u606F\u3002",
						"\u96F7\u5FB7\uFF1A\u76EE\u6807\u5B9A\u4F4D\u5F00\u59CB\uFF0C\u5750\u6807\u786E\u8BA4\u3002" },
				{},
				{
						"\u96F7\u5FB7\uFF1A\u76EE\u6807\u673A\u68B0\u725B\u4ED4\u786E\u8BA4\uFF0C\u673A\u4F53\u6467\u6BC1\uFF0C\u6570\u636E\u5B58\u50A8\u88C5\u7F6E\u4FDD\u7559\uFF0C\u884C\u52A8\u5F00\u59CB\u3002",
						"\u673A\u68B0\u725B\u4ED4\uFF1A\u786E\u8BA4\u5371\u9669\u673A\u4F53\u63A5\u8FD1\uFF0C\u51C6\u5907\u6467\u6BC1\u76EE\u6807\u3002",
						"\u96F7\u5FB7\uFF1A\u6570\u636E\u5B58\u50A8\u5668\u83B7\u5F97\uFF0C\u6570\u636E\u4F20\u8F93\u5F00\u59CB\uFF0C\u8428\u683C\u5C14\u76F8\u5173\u60C5\u62A5\u68C0\u7D22\u4E2D\u2026\u2026",
						"\u96F7\u5FB7\uFF1A\u4FE1\u606F\u63D0\u53D6\u5B8C\u6BD5\uFF0C\u5168\u7403\u5B9A\u4F4D\u5F00\u59CB\uFF0C\u5750\u6807\u786E\u8BA4\u3002",
						"\u96F7\u5FB7\uFF1A\u8428\u683C\u5C14\uFF0C\u6211\u4E00\u5B9A\u8981\u4EB2\u81EA\u51FB\u788E\u4F60\u3002" }
		};
		return lines[engine.stageIndex][index];
	}

	String getSeizeDialog(int index) {
		String[][] lines = {
				{ "\u96F7\u5FB7\uFF1A\u673A\u573A\u4F4D\u7F6E\u786E\u8BA4\uFF0C\u8FDB\u884C\u767B\u673A\u51C6\u5907\uFF0C\u5F3A\u884C\u7A81\u5165\u5F00\u59CB\u3002" },
				{ "\u96F7\u5FB7\uFF1A\u53D1\u73B0\u5927\u91CF\u5371\u9669\u673A\u4F53\uFF0C\uFF13\u5206\u949F\u540E\u98DE\u673A\u542F\u52A8\uFF0C\u4F18\u5148\u8FDB\u884C\u969C\u788D\u6E05\u9664\u3002",
						"\u96F7\u5FB7\uFF1A\u6E05\u9664\u4EFB\u52A1\u5B8C\u6210\u3002" } };
		return lines[engine.stageIndex][index];
	}

	String getJourneyDialog(int index) {
		String[][] lines = {
				{ "\u96F7\u5FB7\uFF1A\u767B\u673A\u4EFB\u52A1\u6210\u529F\uFF0C\u51C6\u5907\u6DF1\u5165\u673A\u8231\u5185\u90E8\u3002" },
				{ "\u96F7\u5FB7\uFF1A\u673A\u8231\u7A81\u5165\u5B8C\u6BD5\uFF0C\u51C6\u5907\u63A7\u5236\u9A7E\u9A76\u8231\u3002" },
				{ "\u8B66\u62A5\uFF01\u8B66\u62A5\uFF01\u5F3A\u70C8\u51B2\u51FB\u9020\u6210\u98DE\u673A\u5931\u63A7\u3002" } };
		return lines[engine.stageIndex][index];
	}

	String getBattleDialog(int index) {
		String[][] lines = {
				{ "\u96F7\u5FB7\uFF1A\u4F60\u7684\u52A0\u901F\u88C5\u7F6E\u5F88\u4E0D\u9519\uFF0C\u6211\u4F1A\u597D\u597D\u62A5\u7B54\u4F60\u7684\u3002",
						"\u96F7\u5FB7\uFF1A\u8428\u683C\u5C14\u5750\u6807\u518D\u786E\u8BA4\uFF0C\u641C\u5BFB\u8428\u683C\u5C14\uFF0C\u884C\u52A8\u5F00\u59CB\u3002" },
				{ "\u96F7\u5FB7\uFF1A\u5B9A\u4F4D\u8428\u683C\u5C14\u51C6\u786E\u5750\u6807\uFF0C\u4EFB\u52A1\u7EE7\u7EED\u3002" },
				{ "\u96F7\u5FB7\uFF1A\u76EE\u6807\u79FB\u52A8\uFF0C\u5750\u6807\u4F4D\u7F6E\u5237\u65B0\uFF0C\u4EFB\u52A1\u7EE7\u7EED\u3002" } };
		return lines[engine.stageIndex][index];
	}

	String getRevengeDialog(int index) {
		String[][] lines = { { "\u96F7\u5FB7\uFF1A\u4E0E\u76EE\u6807\u6301\u7EED\u63A5\u8FD1\uFF0C\u4EFB\u52A1\u7EE7\u7EED\u3002" },
				{ "\u96F7\u5FB7\uFF1A\u8D85\u5F3A\u80FD\u6E90\u53CD\u6620\uFF0C\u8B66\u6212\u7B49\u7EA7\u6700\u9AD8\u3002" },
				{
						"\u8428\u683C\u5C14\uFF1A\u4F63\u5175\u96F7\u5FB7\uFF0C\u8D44\u6599\u68C0\u7D22\u2026\u2026\uFF0C\u5371\u9669\u7B49\u7EA7\u9AD8\uFF0C\u8FDB\u5165\u4E00\u7EA7\u8B66\u5907\u72B6\u6001\u3002",
						"\u8428\u683C\u5C14\uFF1A\u653B\u51FB\u7CFB\u7EDF\u542F\u52A8\uFF0C\u653B\u51FB\u8F93\u51FA\u6700\u5927\uFF0C\u6467\u6BC1\u4EFB\u52A1\u5F00\u59CB\u3002",
						"\u96F7\u5FB7\uFF1A\u53DB\u5F92\u8428\u683C\u5C14\u2026\uFF0C\u4EFB\u52A1\u76EE\u6807\u786E\u8BA4\uFF0C\u6467\u6BC1\u884C\u52A8\u5F00\u59CB\u3002" } };
		return lines[engine.stageIndex][index];
	}

	/**
	 * Picks the text table for worldIndex 0 to 6, and returns null for any other world.
	 */
	String getDialogText(int index) {
		String text = null;
		switch (engine.worldIndex) {
			case 0:
				text = getEscapeDialog(index);
				break;
			case 1:
				text = getBreakoutDialog(index);
				break;
			case 2:
				text = getRaidDialog(index);
				break;
			case 3:
				text = getSeizeDialog(index);
				break;
			case 4:
				text = getJourneyDialog(index);
				break;
			case 5:
				text = getBattleDialog(index);
				break;
			case 6:
				text = getRevengeDialog(index);
				break;
		}
		return text;
	}

	void drawScrollingBackground() {
		int tileSize = 51;
		int tileWidth = 33;
		// bgScroll cycles 0 to 32, shifting the tiles right by 1 px per call and wrapping after
		// one tile width.
		if ((bgScroll < (tileWidth - 1))) {
			bgScroll++;
		} else {
			bgScroll = 0;
		}
		// Tiling starts one tile left of the screen, so the left edge stays covered while it
		// shifts. At 128x160 that is 5 columns by 4 rows.
		for (int i = 0; i < (screenWidth / tileWidth) + 2; i++) {
			for (int j = 0; j < (screenHeight / tileSize) + 1; j++)
				graphics.drawImage(engine.menuFrames[7], -tileWidth + bgScroll + i * tileWidth, j * tileSize, 20);

		}
	}

	void drawWrappedTextBox(String text, int x, int y, int width, int height,
			int color) {

		try {
			// width must be at least charWidth, but a division by zero here is caught below and
			// draws nothing. Characters are placed one by one in cells charWidth wide.
			int maxCharsPerLine = (width / charWidth);
			int xOffset = (width % charWidth) / 2;

			graphics.setColor(color);
			int skip = 0;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// '|' forces a line break
				if (c == '|') {
					if ((i + skip) % maxCharsPerLine != 0)
						skip += maxCharsPerLine - ((i + skip) % maxCharsPerLine) - 1;
					else
						skip--;
				} else {
					// Line pitch is lineHeight - 3, tighter than the lineHeight + 1 used by
					// drawWrappedText.
					graphics.drawString(String.valueOf(c), (x + xOffset)
							+ ((i + skip) % maxCharsPerLine) * charWidth, y
							+ ((i + skip) / maxCharsPerLine) *
							(lineHeight - 3) + 1, 20);
				}
			}
		} catch (Exception e) {
			// drawing errors are ignored
		}
	}

	void drawIndicator(byte num, int x, int y) {
		// menuFrames[2] is a strip of 8 px cells. Clipping to one cell and shifting the strip left
		// by num*8 shows cell num, and the full clip is restored afterwards.
		graphics.setClip(x, y, 8, 8);
		graphics.drawImage(engine.menuFrames[2], x - num * 8, y, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	void drawDigitIcon(byte num, int x, int y) {
		// Same technique with 6x9 cells from menuFrames[10].
		graphics.setClip(x, y, 6, 9);
		graphics.drawImage(engine.menuFrames[10], x - num * 6, y, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	void drawNumber(int number, int digits, int x, int y, int type) {
		for (int i = 0; i < digits; i++) {
			// Digit i, counted from the right, is (number % 10^(i+1)) / 10^i and is drawn right to
			// left. So 1234 in 6 digits shows 001234, and in 2 digits shows 34. Cells are 9 px
			// apart for type 0 and 7 px apart otherwise.
			if (type == 0)
				drawIndicator((byte) ((number % powerOfTen(i + 1)) / powerOfTen(i)), (x + (digits - i - 1) * 9), y);
			else
				drawDigitIcon((byte) ((number % powerOfTen(i + 1)) / powerOfTen(i)), (x + (digits - i - 1) * 7), y);
		}

	}

	/**
	 * Returns 10 to the power pos by repeated multiplication; pos 0 gives 1.
	 */
	int powerOfTen(int pos) {
		int pow = 1;
		for (int i = 0; i < pos; i++)
			pow *= 10;

		return pow;
	}

	void drawLetter(byte index, int x, int y, int anchor) {
		// Index 26 is the blank name glyph and draws nothing.
		if (index != 26)
			graphics.drawImage(engine.letterFrames[index], x, y, anchor);
	}

	void drawSpendScreen() {
		// pulseIndex cycles 0 to 6, one step per paint, and picks the pulsing colour of the
		// preview bar below.
		if (pulseIndex < 6)
			pulseIndex++;
		else
			pulseIndex = 0;
		drawScrollingBackground();
		graphics.drawImage(engine.menuFrames[9], screenWidth / 2, 67, 17);
		graphics.drawImage(engine.menuFrames[5], screenWidth / 2, 96, 17);
		drawHealthBar();
		drawNumber(engine.score, 6, 72, 12, 0);
		drawNumber(engine.lives, 2, 29, 23, 0);
		// Below a score of 1000 only the frame-13 notice is shown, with no cost and no preview.
		if (engine.score < 1000) {
			graphics.drawImage(engine.menuFrames[13], screenWidth / 2, 75, 17);
		} else {
			graphics.drawImage(engine.menuFrames[11], screenWidth / 2, 75, 17);

			// The cost is 1000 per level. The preview is the gain capped at maxHealth[0]. For
			// example, gauge 20, max 60, level 0 and upgradeLimit 3 give 40.
			drawNumber(1000 * (engine.upgradeCursor + 1), 4, 47, 81, 0);
			int healthIncrease = player.gauge + (engine.maxHealth[0] * (engine.upgradeCursor + 1)) / engine.upgradeLimit;
			if (healthIncrease > engine.maxHealth[0])
				healthIncrease = engine.maxHealth[0];
			if (pulseIndex == 0)
				graphics.setColor(0xc65a01);
			else if (pulseIndex == 1)
				graphics.setColor(0xdc9e00);
			else if (pulseIndex == 2)
				graphics.setColor(0xfcff00);
			else if (pulseIndex == 3)
				graphics.setColor(0xfcff00);
			else if (pulseIndex == 4)
				graphics.setColor(0xdc9e00);
			else if (pulseIndex == 5)
				graphics.setColor(0xc65a01);
			else if (pulseIndex == 6)
				graphics.setColor(0xa90101);

			// The pulsing preview is 4 px high. The current gauge is drawn over it 3 px high with
			// its darker bottom line, so only the gain shows in the pulsing colour.
			graphics.fillRect(22, 14, (healthIncrease * 47) / engine.maxHealth[engine.hero.attackType], 4);
			graphics.setColor(0xfcff00);
			graphics.fillRect(22, 14, (engine.savedGauge * 47) / engine.maxHealth[engine.hero.attackType], 3);
			graphics.setColor(0xf1b500);
			graphics.drawLine(22, 17, 21 + ((engine.savedGauge * 47) / engine.maxHealth[engine.hero.attackType]), 17);
		}

		graphics.setColor(highlightColor);
		graphics.drawString("\u8981\u82b1\u8d39\u591a\u5c11", screenWidth / 2, 47, 17);

		drawLeftSoftKey("\u786E\u5B9A");
		drawRightSoftKey("\u53D6\u6D88");
	}

	void drawBetScreen() {
		drawScrollingBackground();
		drawHealthBar();
		drawNumber(engine.score, 6, 72, 12, 0);
		drawNumber(engine.lives, 2, 29, 23, 0);
		graphics.drawImage(engine.menuFrames[9], screenWidth / 2, 51, 17);
		graphics.drawImage(engine.menuFrames[5], screenWidth / 2, 79, 17);
		graphics.setColor(highlightColor);
		graphics.drawString("\u4E0B\u6CE8\u5206\u6570", screenWidth / 2, 34, 17);
		if (engine.score < 1000)
			graphics.drawImage(engine.menuFrames[13], screenWidth / 2, 58, 17);
		else {
			graphics.drawImage(engine.menuFrames[11], screenWidth / 2, 58, 17);
			// The last shop entry gets 5 digits drawn 9 px further left, and the others get 4.
			if (engine.shopCursor < engine.shopSize - 1)
				drawNumber(engine.shopPrices[engine.shopCursor], 4, 50, 64, 0);
			else
				drawNumber(engine.shopPrices[engine.shopCursor], 5, 41, 64, 0);
		}
		blinkOn = !blinkOn;

		int k = 0;
		// The clip keeps reel icons inside the window from y 90 to 119.
		graphics.setClip(0, 90, screenWidth, 29);
		for (int i = 0; i < 3; i++) {
			// Above 12, a reel spins: frame 4 or 5 is picked at random and shown on alternate
			// paints, and its y is reset to 107.
			if (engine.rollTimers[i] > 12) {
				k = 5 - Math.abs(engine.nextRandom() % 2);
				if (blinkOn)
					graphics.drawImage(engine.itemFrames[k], 25 + i * 39, 104, 3);
				dropY[i] = 107;
			} else if (engine.rollTimers[i] > 0) {
				// Between 1 and 12, the reel's y drops by the timer value each paint. Its three
				// rolled icons are drawn 30 px apart, k = 2 on top, from rollBits[i + 3k].
				dropY[i] -= engine.rollTimers[i];
				for (k = 2; k >= 0; k--)
					graphics.drawImage(engine.itemFrames[5 - engine.rollBits[i + k * 3]], 25 + i * 39, dropY[i]
							+ (2 - k) * 30 + 32, 3);

			} else {
				// At 0 the reel shows its final icon rollBits[i] centred at y 104.
				graphics.drawImage(engine.itemFrames[5 - engine.rollBits[i]], 25 + i * 39, 104, 3);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawThreeIcons(24);
		// For 20 paints after rollTimer is reset, the result overlay blinks on even counts: frame
		// 26 after a win, 25 otherwise.
		if (engine.rollTimer < 20) {
			if (engine.rollTimer % 2 == 0) {
				if (engine.lastRollWon)
					drawThreeIcons(26);
				else
					drawThreeIcons(25);
			}
			engine.rollTimer++;
		}

		drawLeftSoftKey("\u786E\u5B9A");
		drawRightSoftKey("\u53D6\u6D88");
	}

	void drawThreeIcons(int index) {
		// Draws one frame over each of the three reels, 39 px apart.
		graphics.drawImage(engine.itemFrames[index], 5, 86, 20);
		graphics.drawImage(engine.itemFrames[index], 44, 86, 20);
		graphics.drawImage(engine.itemFrames[index], 83, 86, 20);
	}

	public void setStats(int[] statArray) {
		stats = statArray;
	}

	public void clearScreen() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void startGameThread() {
		Thread gameThread = new Thread(this);
		gameThread.start();
	}

	public void requestStop() {
		// The run loop checks this flag before each frame and destroys the MIDlet once it leaves.
		stopRequested = true;
	}

	public void handleAction() {
		engine.quit();
	}

	protected long now() {
		return System.currentTimeMillis();
	}

	public void hideNotify() {
		// If the canvas is hidden during play, the engine switches to its paused state and a paint
		// is forced at once.
		if (engine.stateCode == GameScreen.statePlay) {
			engine.stateCode = GameScreen.statePaused;
			repaint();
			serviceRepaints();
		}
	}

}
