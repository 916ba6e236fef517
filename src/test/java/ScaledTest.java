/*
 * Tests scaled, slanted and shaded drawing on a small two-cell sheet, reading pixels back from the
 * emulator screen. Each test builds a fresh sheet, caches it per sequence, per group or as cell
 * masks, and compares drawn regions with doubled(), the expected image of cell 0 at twice its
 * size. Scale 512 gives that doubling and 256 the natural size.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScaledTest {
  /**
   * Index 0 is the transparent key colour; 1 to 4 fill cell 0's four 2x1 quadrants and 5 fills
   * cell 1.
   */
  static final int[] COLORS = {0x00FF00FF, 0xFF800000, 0xFF008000, 0xFF000080, 0xFF808000, 0xFF008080};

  @BeforeClass
  public static void start() {
    Emulator.start(null);
  }

  // cell 0 is 4x2 in four colours, cell 1 the same size in colour 5 with a key pixel at its end;
  // one frame of cell 0 at (-2, -2), one sequence, one piece of it at (3, 4), one group
  static SpriteSheet sheet() {
    Emulator.Sheet s = new Emulator.Sheet().u16(0).u32(0x1000000).u16(2).u8(4, 2, 4, 2);
    s.u16(1).u8(0, -2, -2, 0).u16(1).u8(1, 0).u16(0).u16(1).u8(0, 0, 3, 4, 0).u16(1).u8(1, 0).u16(0);
    s.u16(0x8888).u8(1, 6).u32(COLORS);
    SpriteSheet sheet = s.u16(22018).u16(8).u8(1, 1, 2, 2, 3, 3, 4, 4).u16(8).u8(5, 5, 5, 5, 5, 5, 5, 0).load(0, -1);
    // Per the first test's name, scaled frames are placed by these sheet bounds, so they are
    // computed before any draw.
    sheet.updateBounds();
    return sheet;
  }

  // cell 0 drawn twice its size, mirrored by flags 1 and 2
  static int[] doubled(int flags) {
    int[] out = new int[32];
    for (int i = 0; i < 32; i++) {
      // Flag 1 mirrors columns and flag 2 rows, and each quadrant is 4x2 once doubled. Example: i
      // = 12 is x 4, y 1, giving colour 2; with flag 1, x becomes 3 and the colour 1.
      int x = (flags & 1) != 0 ? 7 - i % 8 : i % 8;
      int y = (flags & 2) != 0 ? 3 - i / 8 : i / 8;
      out[i] = COLORS[1 + (x >> 2) + (y >> 1) * 2];
    }
    return out;
  }

  static int[] region(Image image, int x, int y, int w, int h) {
    int[] out = new int[w * h];
    image.getRGB(out, 0, w, x, y, w, h);
    return out;
  }

  @Test
  public void frameCachesDrawScaledAndPlacedByTheSheetBounds() {
    SpriteSheet sheet = sheet();
    sheet.cacheGroup(0);
    Image image = Emulator.screen();
    // The frame offset (-2, -2) doubles to (-4, -4), so the 8x4 image covers columns 96..103 and
    // rows 96..99 around (100, 100).
    sheet.drawSequenceScaled(0, 512, 512, 100, 100, 0, 0);
    assertArrayEquals(doubled(0), region(image, 96, 96, 8, 4));
    assertArrayEquals(new int[] {96, 96, 100, 98}, Emulator.box(image, COLORS[1]));
    assertArrayEquals(new int[] {100, 98, 104, 100}, Emulator.box(image, COLORS[4]));

    image = Emulator.screen();
    // The piece offset (3, 4) doubles to (6, 8) and adds to the frame's (-4, -4), putting the
    // top-left at (102, 104).
    sheet.drawPieceScaled(0, 0, 512, 512, 100, 100, 0, 0);
    assertArrayEquals(doubled(0), region(image, 102, 104, 8, 4));
  }

  @Test
  public void cellMasksDrawScaledWithRemappedCells() {
    SpriteSheet sheet = sheet();
    // Table 0 makes cell 0 draw as cell 1, but only once setRemapIndex(0) selects it; the first
    // draw below is unchanged.
    sheet.setRemap(0, new byte[] {0, 0, 1, 0});
    sheet.cacheAllCells();
    // Once every cell is cached, pixelData is null, so the draws below come from the cell masks
    // alone.
    assertNull(sheet.pixelData);
    Image image = Emulator.screen();
    sheet.drawSequenceScaled(0, 512, 512, 100, 100, 0, 0);
    assertArrayEquals(doubled(0), region(image, 96, 96, 8, 4));

    sheet.setRemapIndex(0);
    image = Emulator.screen();
    sheet.drawSequenceScaled(0, 512, 512, 100, 100, 0, 0);
    // Cell 1 doubled: (96, 96) and (101, 99) are colour 5, while its last pixel at (103, 99) holds
    // the key colour.
    assertEquals(COLORS[5], Emulator.pixel(image, 96, 96));
    assertEquals(COLORS[5], Emulator.pixel(image, 101, 99));
    // MicroEmulator's drawRGB writes the key colour as it is
    assertEquals(0xFF00FF, Emulator.pixel(image, 103, 99) & 0xFFFFFF);

    // Index -1 turns remapping off, so cell 0 draws again.
    sheet.setRemapIndex(-1);
    image = Emulator.screen();
    sheet.drawSequenceScaled(0, 512, 512, 100, 100, 0, 0);
    assertArrayEquals(doubled(0), region(image, 96, 96, 8, 4));
  }

  @Test
  public void scaledFramesMirrorByFlagsFromFrameCachesAndCellMasks() {
    // Runs the same mirror checks on sequence caches (masks 0) and on cell masks (masks 1).
    for (int masks = 0; masks < 2; masks++) {
      SpriteSheet sheet = sheet();
      if (masks == 1) {
        sheet.cacheAllCells();
      } else {
        sheet.cacheSequence(0);
      }
      for (int flags = 0; flags < 4; flags++) {
        Image image = Emulator.screen();
        // Flag 2 mirrors the frame's rows -4..-1 about the centre to 0..3, so it lands on rows
        // 100..103. Its columns -4..3 are symmetric and stay at 96..103.
        sheet.drawSequenceScaled(0, 512, 512, 100, 100, flags, 0);
        assertArrayEquals("flags " + flags + " masks " + masks, doubled(flags),
          region(image, 96, (flags & 2) != 0 ? 100 : 96, 8, 4));
      }
    }
  }

  @Test
  public void scaledFramesClipAtTheScreenEdges() {
    SpriteSheet sheet = sheet();
    sheet.cacheSequence(0);
    // {centre x, centre y, a screen pixel, the pixel of the doubled frame it shows}
    int[][] cases = {{2, 100, 0, 96, 2, 0}, {238, 100, 239, 96, 5, 0}, {100, 2, 96, 0, 0, 2}, {100, 322, 96, 319, 0, 1}};
    // Case 0: the left edge is 2 - 4 = -2, so screen column 0 shows frame column 2. Case 3: the
    // top is 322 - 4 = 318, so row 319 shows frame row 1.
    for (int i = 0; i < cases.length; i++) {
      Image image = Emulator.screen();
      sheet.drawSequenceScaled(0, 512, 512, cases[i][0], cases[i][1], 0, 0);
      assertEquals("case " + i, doubled(0)[cases[i][5] * 8 + cases[i][4]], Emulator.pixel(image, cases[i][2], cases[i][3]));
    }
    Image image = Emulator.screen();
    // Centres at x 300 (left edge 296) and y -20 (rows -24..-21) lie wholly off the 240x320
    // screen, so colour 1 never appears.
    sheet.drawSequenceScaled(0, 512, 512, 300, 100, 0, 0);
    sheet.drawSequenceScaled(0, 512, 512, 100, -20, 0, 0);
    assertNull(Emulator.box(image, COLORS[1]));
  }

  @Test
  public void cachedFramesStretchIntoSlantedQuads() {
    SpriteSheet sheet = sheet();
    sheet.cacheSequence(0);
    Image image = Emulator.screen();
    // These corners map cell 0 onto its own 4x2 size at (100, 100), one screen pixel per source
    // pixel.
    sheet.drawSlantedSequence(0, 100, 100, 104, 100, 102, 102, 0, 0);
    assertArrayEquals(new int[] {COLORS[1], COLORS[1], COLORS[2], COLORS[2], COLORS[3], COLORS[3], COLORS[4], COLORS[4]},
      region(image, 100, 100, 4, 2));

    // the right edge 8 pixels lower than the left
    image = Emulator.screen();
    sheet.drawSlantedSequence(0, 100, 100, 108, 108, 112, 104, 0, 0);
    // Along the sloped quad, (107, 107) is already colour 2 and (107, 109) the lower-right colour
    // 4, while (107, 100), above the slope, stays black.
    assertEquals(COLORS[1], Emulator.pixel(image, 100, 100));
    assertEquals(COLORS[2], Emulator.pixel(image, 107, 107));
    assertEquals(COLORS[4], Emulator.pixel(image, 107, 109));
    assertEquals(0xFF000000, Emulator.pixel(image, 107, 100));

    image = Emulator.screen();
    // Flag 1 mirrors the stretched frame, swapping colours 1 and 2 along the top row.
    sheet.drawSlantedSequence(0, 100, 100, 108, 100, 104, 104, 1, 0);
    assertEquals(COLORS[2], Emulator.pixel(image, 100, 100));
    assertEquals(COLORS[1], Emulator.pixel(image, 107, 100));

    image = Emulator.screen();
    // The vertical variant fills an 8x4 area here, showing one quadrant colour at each corner.
    sheet.drawSlantedSequenceVertical(0, 100, 100, 108, 108, 100, 104, 0, 0);
    assertEquals(COLORS[1], Emulator.pixel(image, 100, 100));
    assertEquals(COLORS[2], Emulator.pixel(image, 107, 100));
    assertEquals(COLORS[3], Emulator.pixel(image, 100, 103));
    assertEquals(COLORS[4], Emulator.pixel(image, 107, 103));

    image = Emulator.screen();
    sheet.drawSlantedSequenceVertical(0, 100, 100, 108, 108, 100, 104, 1, 0);
    assertArrayEquals(new int[] {COLORS[2], COLORS[2], COLORS[2], COLORS[1]}, region(image, 100, 100, 4, 1));
  }

  @Test
  public void shadingBlendsOpaqueColoursTowardTheShadeColour() {
    SpriteSheet sheet = sheet();
    sheet.setRemap(0, new byte[] {0, 0, 1, 0});
    sheet.cacheAllCells();
    GameRenderer.shadeColor = 0xFFFFFFFF;
    GameRenderer.shadeBase = 100;
    // {shade, colour 1 drawn}
    int[][] cases = {{50, COLORS[1]}, {612, 0xFFBF7F7F}, {1200, 0xFFFFFFFF}};
    // Shade 50 is below shadeBase 100 and leaves colour 1 as it is. Shade 612 moves each channel
    // about halfway to white (0x80 to 0xBF, 0 to 0x7F), and 1200 reaches white.
    for (int i = 0; i < cases.length; i++) {
      Image image = Emulator.screen();
      sheet.drawSequenceScaled(0, 256, 256, 100, 100, 0, cases[i][0]);
      assertEquals("shade " + cases[i][0], cases[i][1], Emulator.pixel(image, 98, 98));
    }
    sheet.setRemapIndex(0);
    Image image = Emulator.screen();
    sheet.drawSequenceScaled(0, 256, 256, 100, 100, 0, 1200);
    // Even at full shade the remapped cell's key pixel keeps the key value, so only opaque colours
    // blend.
    assertEquals(0xFFFFFFFF, Emulator.pixel(image, 98, 98));
    assertEquals(0xFF00FF, Emulator.pixel(image, 101, 99) & 0xFFFFFF);
    // shadeBase is static and shared, so it is put back to 0 for later tests.
    GameRenderer.shadeBase = 0;
  }
}
