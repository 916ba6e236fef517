/*
 * Boots the real MIDlet in the emulator and waits up to 5 seconds for its canvas to become
 * current. It then paints that canvas into images until both sprite colours have shown, checking
 * the centred text on each paint. Finally it checks that the animation thread advanced the tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameStartTest {
  @Test
  public void midletShowsTextInFontAndAnimatedSprite() throws Exception {
    Emulator.start("GameMIDlet");
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    for (int i = 0; i < 50 && display.getCurrent() == null; i++) {
      Thread.sleep(100);
    }
    GameRenderer renderer = (GameRenderer)display.getCurrent();
    assertEquals(240, renderer.getWidth());
    assertEquals(320, renderer.getHeight());

    boolean red = false;
    boolean blue = false;
    int tick = GameRenderer.animationTick;
    for (int i = 0; i < 30 && !(red && blue); i++) {
      Image image = Image.createImage(240, 320);
      renderer.paint(image.getGraphics());
      // "Hello, world!": 12 glyph boxes of 5x7 and a space, 6 pixels apart, centred on (120, 120)
      assertEquals(0xFFFFFFFF, Emulator.pixel(image, 81, 116));
      // The 78-pixel line starts at 120 - 39 = 81 and its top at 120 - 4 = 116. Column 86 is the
      // gap after the first glyph, and column 117 falls in the seventh cell, the space.
      assertEquals(0xFF000000, Emulator.pixel(image, 86, 116));
      assertEquals(0xFF000000, Emulator.pixel(image, 117, 116));
      assertEquals(0xFFFFFFFF, Emulator.pixel(image, 157, 122));
      assertEquals(0xFF000000, Emulator.pixel(image, 157, 123));
      // Painting repeats until both colours appear, since the renderer thread changes the tick
      // only every 200 ms.
      red |= Emulator.box(image, 0xFFE03020) != null;
      blue |= Emulator.box(image, 0xFF2040E0) != null;
      Thread.sleep(100);
    }
    assertTrue(red && blue);
    assertTrue(GameRenderer.animationTick > tick);
  }
}
