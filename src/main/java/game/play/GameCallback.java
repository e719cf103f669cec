/*
 * Sits between the game logic and whatever paints the screen. RulesTest runs engines on a proxy
 * whose every call returns null, so the engine has to work when these draw calls draw nothing.
 * Arguments such as selection, page and phase carry the engine's cursor or animation state into
 * the drawing.
 */
package game.play;

import javax.microedition.lcdui.Image;

/**
 * What GameScreen asks of its host: one draw call per state, the shared tick counters each
 * frame, and the request to quit. The draw calls work only while the host is painting.
 */
public interface GameCallback {
	void clearScreen();

	void drawLogos(Image[] logos);

	void drawSplash(Image[] splash, int phase);

	void drawLoadingBar(Image image);

	void drawSoundPrompt();

	void drawLocationScreen();

	void drawTitleBackground();

	void drawIntroStory();

	void drawEnding();

	void drawContinueQuery();

	void drawStageSelect();

	void drawMainMenu(int selection);

	void drawHelpScreen(int page);

	void drawAboutScreen();

	void drawVolumeSettings();

	void drawStoryScreen();

	void drawPauseMenu(int selection);

	void showPauseScreen();

	void drawHighScoreTable();

	void drawHighScoreEntry();

	void drawClearScreen();

	void renderFrame();

	void showSpendScreen();

	void showBetScreen();

	void setStats(int[] counters);

	void stopGame();
}
