import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
  static final int WHITE = 0xFFFFFFFF;

  @BeforeClass
  public static void start() {
    Emulator.start(null);
  }

  // the placeholder font: 5x7 boxes in cells 6 wide and 8 high
  static int[] drawn(SpriteSheet font, byte[] text, int x, int y, int flags, int color) {
    Image image = Emulator.screen();
    font.drawTextBytes(image.getGraphics(), text, x, y, flags);
    return Emulator.box(image, color);
  }

  @Test
  public void drawTextPlacesGlyphsAndSpaces() {
    Image image = Emulator.screen();
    GameRenderer.fonts[0].drawText(image.getGraphics(), "A B", 10, 10, 0);
    assertArrayEquals(new int[] {10, 10, 27, 17}, Emulator.box(image, WHITE));
    assertEquals(WHITE, Emulator.pixel(image, 14, 16));
    assertEquals(0, Emulator.pixel(image, 15, 12) & 0xFF);
    assertEquals(0, Emulator.pixel(image, 21, 12) & 0xFF);
    assertEquals(WHITE, Emulator.pixel(image, 22, 10));
  }

  @Test
  public void alignmentFlagsMoveTheLine() {
    int[][] cases = {{0, 0, 0}, {0x1, -6, 0}, {0x8, -12, 0}, {0x2, 0, -4}, {0x20, 0, -8}, {0x1 | 0x20, -6, -8}};
    for (int i = 0; i < cases.length; i++) {
      int x = 100 + cases[i][1];
      int y = 100 + cases[i][2];
      assertArrayEquals("flags " + cases[i][0], new int[] {x, y, x + 11, y + 7},
        drawn(GameRenderer.fonts[0], ResourceLoader.toBytes("AB"), 100, 100, cases[i][0], WHITE));
    }
  }

  @Test
  public void controlCodesSwitchColourDrawSpritesAndPutThePlaceholder() {
    assertArrayEquals(new int[] {10, 10, 15, 17}, drawn(GameRenderer.fonts[0], new byte[] {1, 1, 'A'}, 10, 10, 0, 0xFFFFE000));
    drawn(GameRenderer.fonts[0], new byte[] {1, 0}, 10, 10, 0, WHITE);
    assertArrayEquals(new int[] {10, 10, 15, 17}, drawn(GameRenderer.fonts[0], ResourceLoader.toBytes("A"), 10, 10, 0, WHITE));
    assertArrayEquals(new int[] {10, 10, 15, 17}, drawn(GameRenderer.fonts[1], new byte[] {1, 1, 'A'}, 10, 10, 0, WHITE));

    // animation 0 of sprite 0: a red square, then a blue upright box, 16x16 cells standing on the line
    byte[] text = {'A', 2, 0, 0, 'A'};
    GameRenderer.animationTick = 2;
    assertArrayEquals(new int[] {18, 44, 30, 56}, drawn(GameRenderer.fonts[0], text, 10, 50, 0, 0xFFE03020));
    GameRenderer.animationTick = 3;
    assertArrayEquals(new int[] {20, 42, 28, 58}, drawn(GameRenderer.fonts[0], text, 10, 50, 0, 0xFF2040E0));
    assertArrayEquals(new int[] {10, 50, 37, 57}, drawn(GameRenderer.fonts[0], text, 10, 50, 0, WHITE));

    GameRenderer.placeholderText = "A B";
    text = ResourceLoader.toBytes("\u0003XXX!");
    Image image = Emulator.screen();
    GameRenderer.fonts[0].drawTextBytes(image.getGraphics(), text, 10, 10, 0);
    assertEquals("\u0003A B!", new String(text));
    assertArrayEquals(new int[] {10, 10, 33, 17}, Emulator.box(image, WHITE));
    assertEquals(0, Emulator.pixel(image, 18, 12) & 0xFF);
  }

  @Test
  public void wrappedTextAlignsEachLineAndTheBlock() {
    byte[] text = ResourceLoader.toBytes("A\nBBB");
    Image image = Emulator.screen();
    GameRenderer.fonts[0].drawWrappedText(image.getGraphics(), text, 120, 100, 0x1 | 0x2);
    // two lines of 8 with 4 between: the block is 20 high; "A" is 6 wide and "BBB" 18
    assertArrayEquals(new int[] {111, 90, 128, 109}, Emulator.box(image, WHITE));
    assertEquals(WHITE, Emulator.pixel(image, 117, 90));
    assertEquals(0, Emulator.pixel(image, 116, 90) & 0xFF);
    assertEquals(WHITE, Emulator.pixel(image, 111, 102));
    assertEquals(-1, SpriteSheet.clipStart);
    assertEquals(-1, SpriteSheet.clipEnd);

    image = Emulator.screen();
    GameRenderer.fonts[0].drawWrappedText(image.getGraphics(), text, 100, 100, 0x20);
    assertArrayEquals(new int[] {100, 80, 117, 99}, Emulator.box(image, WHITE));
    assertEquals(WHITE, Emulator.pixel(image, 100, 92));
  }

  @Test
  public void markVisibleCharsCachesOnlyTheGlyphsOfAText() {
    SpriteSheet font = new SpriteSheet();
    font.load(ResourceLoader.readResource("/font.bin"), 0, 0, -1);
    font.markVisibleChars(0);
    font.cacheImages(0, 0, -1, -1);
    // text 0 is "Hello, world!"
    assertNotNull(font.imageCache[0]['H' - '!']);
    assertNotNull(font.imageCache[0]['!' - '!']);
    assertNull(font.imageCache[0]['A' - '!']);
    // text 1 is "Z", an inline sprite, then "Y"
    font.markVisibleChars(1);
    font.cacheImages(0, 0, -1, -1);
    assertNotNull(font.imageCache[0]['Y' - '!']);

    SpriteSheet.clearVisibilityMask();
    font.cacheImages(0, 0, -1, -1);
    assertNotNull(font.imageCache[0]['A' - '!']);
  }
}
