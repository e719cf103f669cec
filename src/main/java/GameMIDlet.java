/*
 * Builds and shows the full-screen game canvas once at construction, and on destroy lets it act
 * before signalling exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
  GameCanvas canvas;
  public GameMIDlet() {
    canvas = new GameCanvas(this);
    canvas.setFullScreenMode(true);
    Display.getDisplay(this).setCurrent(canvas);
  }
  public void startApp() {}
  public void pauseApp() {}
  public void destroyApp(boolean pUnconditional) {
    canvas.handleAction();
    notifyDestroyed();
  }
}
