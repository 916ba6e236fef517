/*
 * Starts the game: the first startApp creates the renderer canvas and its animation thread, and
 * every startApp makes that canvas current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
  private GameRenderer renderer;

  protected void startApp() {
    if (this.renderer == null) {
      this.renderer = new GameRenderer();
      new Thread(this.renderer).start();
    }
    Display.getDisplay(this).setCurrent(this.renderer);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
