/*
 * Paints the game screen and drives its animation. The constructor must run before any drawing,
 * because it sizes SpriteSheet's shared screen buffers, fills the character table and loads the
 * sheets. run() raises animationTick every 200 ms and requests a repaint. paint() clears to black,
 * centres text 0 and picks the sprite piece from that tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameRenderer extends Canvas implements Runnable {
  static SpriteSheet[] fonts = new SpriteSheet[2];
  static SpriteSheet[] sprites = new SpriteSheet[1];
  static String placeholderText = "";
  static int animationTick;
  static int shadeBase;
  static int shadeColor;

  GameRenderer() {
    setFullScreenMode(true);
    SpriteSheet.scratchBuffer = new int[240 * 320];
    SpriteSheet.canvasBuffer = new int[240 * 320];
    SpriteSheet.charToGlyph = new char[256];
    // Codes 1 to 3, newline and 32 to 126 map to themselves; every other code stays 0.
    for (int i = 1; i < 127; i++) {
      if (i >= ' ' || i == '\n' || i < 4) {
        SpriteSheet.charToGlyph[i] = (char)i;
      }
    }
    // A glyph's cell is its char minus '!', so 'H' (72) is cell 39.
    SpriteSheet.glyphBase = '!';

    fonts[0] = loadSheet("/font.bin");
    fonts[1] = loadSheet("/font.bin");
    sprites[0] = loadSheet("/sprites.bin");
  }

  // loads a sheet and caches its cells in every palette
  private static SpriteSheet loadSheet(String name) {
    SpriteSheet sheet = new SpriteSheet();
    sheet.load(ResourceLoader.readResource(name), 0, 0, -1);
    for (int p = 0; p < sheet.paletteCount; p++) {
      sheet.cacheImages(p, 0, -1, -1);
    }
    return sheet;
  }

  static int getShadeColor() {
    return shadeColor;
  }

  static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
    g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
  }

  static void drawRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
    g.drawRGB(rgb, offset, scanlength, x, y, w, h, processAlpha);
  }

  protected void paint(Graphics g) {
    SpriteSheet.setGraphics(g);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    fonts[0].drawTextBytes(g, ResourceLoader.getText(0), 120, 120, 0x1 | 0x2);
    // The piece cycles with the tick: with 2 pieces, even ticks show piece 0 and odd ticks piece
    // 1.
    sprites[0].drawPiece(g, 0, animationTick % sprites[0].getPieceCount(0), 120, 200, 0);
  }

  public void run() {
    while (true) {
      animationTick++;
      repaint();
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
