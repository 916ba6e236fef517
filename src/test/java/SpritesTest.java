/*
 * Tests SpriteSheet loading, drawing and measuring against sheets written byte by byte with
 * Emulator.Sheet. Most tests start from sheet(), a three-cell sheet with frames, sequences, pieces
 * and two palettes. They compare the screen pixels with images computed by color() and expected(),
 * and check that the computed bounds frame exactly what was drawn. Other tests cover reading every
 * table and palette entry, six pixel formats of one cell, image caching per palette, cell
 * remapping and piece transforms.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpritesTest {
  @BeforeClass
  public static void start() {
    Emulator.start(null);
  }

  static int color(int palette, int index) {
    // Index 0 is the transparent key; other indices are opaque and differ per palette and index.
    // Example: color(1, 2) = 0xFF000000 | 0x400000 | 0xC0 = 0xFF4000C0.
    return index == 0 ? 0x00FF00FF : 0xFF000000 | index * 0x200000 | palette * 0x80 + 0x40;
  }

  // cells 3x2, 2x2 and 4x1 (with key pixels); frames: cell 0 at (1, 2), cell 1 at (-3, 0), cell 0 rotated,
  // cell 2; sequences {0, 1}, {2}, {3}, {0}; pieces: sequence 0 at (10, 20) and sequence 1 at (-5, 0)
  // flipped; one group of both; two palettes of 7 colours, 8-bit pixels
  static Emulator.Sheet sheet() {
    Emulator.Sheet s = new Emulator.Sheet().u16(0).u32(0x1000000);
    s.u16(3).u8(3, 2, 2, 2, 4, 1);
    s.u16(4).u8(0, 1, 2, 0, 1, -3, 0, 0, 0, 0, 0, 4, 2, 0, 0, 0);
    s.u16(4).u8(2, 0).u16(0).u8(1, 0).u16(2).u8(1, 0).u16(3).u8(1, 0).u16(0);
    s.u16(2).u8(0, 5, 10, 20, 0, 1, 0, -5, 0, 1);
    s.u16(1).u8(2, 0).u16(0);
    s.u16(0x8888).u8(2, 7);
    for (int p = 0; p < 2; p++) {
      for (int i = 0; i < 7; i++) {
        s.u32(color(p, i));
      }
    }
    return s.u16(22018).u16(6).u8(1, 2, 3, 4, 5, 6).u16(4).u8(6, 5, 4, 3).u16(4).u8(0, 1, 0, 2);
  }

  // cell 0 of sheet() in palette 0, flipped by flags 1 and 2, then turned clockwise by flag 4
  static int[] expected(int flags) {
    // With flag 4 the 3x2 cell becomes 2x3, so width and height swap before the pixels are mapped.
    int w = (flags & 4) != 0 ? 2 : 3;
    int h = (flags & 4) != 0 ? 3 : 2;
    int[] out = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int sx = (flags & 4) != 0 ? y : x;
        // A clockwise turn takes output (x, y) from source column y and row 1 - x. Example with
        // flags 4: the top-left takes source (0, 1), index 1 + 3 = 4, the source's bottom-left
        // pixel.
        int sy = (flags & 4) != 0 ? 1 - x : y;
        sx = (flags & 1) != 0 ? 2 - sx : sx;
        sy = (flags & 2) != 0 ? 1 - sy : sy;
        out[y * w + x] = color(0, 1 + sy * 3 + sx);
      }
    }
    return out;
  }

  /**
   * Reads the screen inside bounds given as {left, top, right, bottom}, with right and bottom
   * exclusive, in the form the compute...Bounds methods fill.
   */
  static int[] region(Image image, int[] bounds) {
    int w = bounds[2] - bounds[0];
    int[] out = new int[w * (bounds[3] - bounds[1])];
    image.getRGB(out, 0, w, bounds[0], bounds[1], w, bounds[3] - bounds[1]);
    return out;
  }

  @Test
  public void loadReadsTablesPositionsPalettesAndVisibleRange() {
    Emulator.Sheet s = new Emulator.Sheet().u16(0).u32(0x2 | 0x400 | 0x40000 | 0x1000000);
    s.u16(3).u8(1, -1, 2, 1, 0, 0, 0xFF, 1, 9, 9, 9, 9, 9, 2, 3, 1, 1);
    s.u16(1).u8(2).u16(300, -2).u8(1);
    s.u16(1).u8(1, 0).u16(0);
    s.u16(1).u8(0, 7).u16(-300, 400).u8(0x43);
    s.u16(1).u8(1, 0).u16(0);
    s.u16(0x5515).u8(1, 0).u16(0xFFFF, 0xFC00, 0x001F);
    for (int i = 3; i < 256; i++) {
      s.u16(0x8000);
    }
    // The visible range 2..2 keeps only cell 2's pixels, so cells 0 and 1 get offset -1 and
    // pixelData holds cell 2's single byte.
    SpriteSheet sheet = s.u16(22018).u16(2).u8(1, 1).u16(0).u16(1).u8(2).load(2, 2);

    // Byte and 16-bit fields read back signed: 0xFF as -1, and the 16-bit values as -2 and -300.
    assertEquals(1, sheet.cellOffsetX[0]);
    assertEquals(-1, sheet.cellOffsetY[0]);
    assertEquals(-1, sheet.cellWidth[1]);
    assertEquals(3, sheet.cellOffsetY[2]);
    assertEquals(1, sheet.cellWidth[2]);
    assertEquals(2, sheet.frameCell[0]);
    assertEquals(300, sheet.frameX[0]);
    assertEquals(-2, sheet.frameY[0]);
    assertEquals(1, sheet.frameFlags[0]);
    assertEquals(7, sheet.pieceFlags[0]);
    assertEquals(-300, sheet.pieceOffsetX[0]);
    assertEquals(400, sheet.pieceOffsetY[0]);
    assertEquals(0x43, sheet.pieceTransform[0]);
    assertEquals(1, sheet.getGroupCount());
    // The palette is filled out to 256 entries, and the 16-bit colours come back as 32-bit ones:
    // 0xFFFF as 0xFFFFFFFF, 0xFC00 as 0xFFFF0000, and 0x001F as 0x000000FF with zero alpha.
    // hasAlpha reads true.
    assertEquals(256, sheet.palettes[0].length);
    assertEquals(0xFFFFFFFF, sheet.palettes[0][0]);
    assertEquals(0xFFFF0000, sheet.palettes[0][1]);
    assertEquals(0x000000FF, sheet.palettes[0][2]);
    assertEquals(0xFF000000, sheet.palettes[0][3]);
    assertTrue(sheet.hasAlpha);
    assertArrayEquals(new short[] {-1, -1, 0}, sheet.pixelOffsets);
    assertArrayEquals(new byte[] {2}, sheet.pixelData);
  }

  @Test
  public void sixPixelFormatsDrawTheSameCell() {
    // Each row is a format code, written as 16 bits, followed by the cell's pixel bytes in that
    // format. Every row must draw the same 4x2 checker of the two colours.
    int[][] formats = {
      {22018, 0, 1, 1, 0, 1, 0, 0, 1},
      {5632, 0x01, 0x10, 0x10, 0x01},
      {1024, 0x14, 0x41},
      {512, 0x69},
      {10225, 0, 0x82, 1, 0, 1, 0x82, 0, 1},
      {22258, 0x81, 0, 2, 1, 0x82, 0, 1, 2, 0, 0x81, 1},
    };
    for (int f = 0; f < formats.length; f++) {
      Emulator.Sheet s = new Emulator.Sheet().u16(0).u32(0x1000000);
      s.u16(1).u8(4, 2).u16(1).u8(0, 0, 0, 0).u16(1).u8(1, 0).u16(0).u16(0).u16(0);
      s.u16(0x8888).u8(1, 2).u32(0xFF112233, 0xFF445566).u16(formats[f][0]).u16(formats[f].length - 1);
      for (int i = 1; i < formats[f].length; i++) {
        s.u8(formats[f][i]);
      }
      SpriteSheet sheet = s.load(0, -1);
      // With these two opaque colours, hasAlpha stays false for every format.
      assertFalse(sheet.hasAlpha);
      Image image = Emulator.screen();
      sheet.drawSequence(image.getGraphics(), 0, 10, 10, 0);
      int[] a = {0xFF112233, 0xFF445566};
      assertArrayEquals("format " + formats[f][0], new int[] {a[0], a[1], a[1], a[0], a[1], a[0], a[0], a[1]},
        region(image, new int[] {10, 10, 14, 12}));
    }
  }

  @Test
  public void framesFlipAndRotateInTheirBoundsFromPixelsAndCachedImages() {
    SpriteSheet sheet = sheet().load(0, -1);
    int[] bounds = new int[4];
    // The second pass caches palette 0 first, so all 8 flag combinations are checked once from
    // pixels and once from cached images.
    for (int cached = 0; cached < 2; cached++) {
      if (cached == 1) {
        sheet.cacheImages(0, 0, -1, -1);
      }
      for (int flags = 0; flags < 8; flags++) {
        // sequence 3 holds cell 0 at (1, 2); sequence 1 holds it rotated at (0, 0)
        for (int seq = 1; seq < 4; seq += 2) {
          Image image = Emulator.screen();
          sheet.drawSequence(image.getGraphics(), seq, 50, 60, flags);
          sheet.computeSequenceBounds(bounds, seq, 50, 60, flags);
          // Sequence 1's frame is already rotated, so its result matches expected() with bit 4
          // toggled; flags 4 give the unrotated cell.
          assertArrayEquals("flags " + flags + " sequence " + seq + " cached " + cached,
            expected(seq == 1 ? flags ^ 4 : flags), region(image, bounds));
        }
      }
    }
  }

  @Test
  public void drawPieceDrawsAnAnimationFrameAtItsPieceOffset() {
    Image image = Emulator.screen();
    SpriteSheet sheet = sheet().load(0, -1);
    // Piece 1 is sequence 1 at (-5, 0), flipped, so it matches drawing that sequence at (95, 100)
    // with flag 1.
    sheet.drawPiece(image.getGraphics(), 0, 1, 100, 100, 0);
    Image direct = Emulator.screen();
    sheet.drawSequence(direct.getGraphics(), 1, 95, 100, 1);
    assertArrayEquals(Emulator.pixels(direct), Emulator.pixels(image));

    image = Emulator.screen();
    // Flipping the piece mirrors its offset to +5 and cancels its own flip, matching sequence 1 at
    // (105, 100) with flags 0.
    sheet.drawPiece(image.getGraphics(), 0, 1, 100, 100, 1);
    direct = Emulator.screen();
    sheet.drawSequence(direct.getGraphics(), 1, 105, 100, 0);
    assertArrayEquals(Emulator.pixels(direct), Emulator.pixels(image));
  }

  @Test
  public void pieceTransformBitsSixAndSevenReachSequencesFrom256() {
    Emulator.Sheet s = new Emulator.Sheet().u16(0).u32(0x1000000);
    // Per the test name, the piece's transform bit 0x40 makes it reach sequence 256, the last of
    // the 257. The screen shows cell 1's pixels 6, 5, 4, 3, and the piece bounds match them.
    s.u16(2).u8(3, 2, 2, 2).u16(2).u8(0, 0, 0, 0, 1, 0, 0, 0).u16(257);
    for (int i = 0; i < 256; i++) {
      s.u8(1, 0).u16(0);
    }
    s.u8(1, 0).u16(1).u16(1).u8(0, 0, 0, 0, 0x40).u16(1).u8(1, 0).u16(0);
    SpriteSheet sheet = s.u16(0x8888).u8(1, 7).u32(color(0, 0), color(0, 1), color(0, 2), color(0, 3),
      color(0, 4), color(0, 5), color(0, 6)).u16(22018).u16(6).u8(1, 2, 3, 4, 5, 6).u16(4).u8(6, 5, 4, 3).load(0, -1);
    Image image = Emulator.screen();
    sheet.drawPiece(image.getGraphics(), 0, 0, 30, 30, 0);
    assertArrayEquals(new int[] {color(0, 6), color(0, 5), color(0, 4), color(0, 3)},
      region(image, new int[] {30, 30, 32, 32}));
    int[] bounds = new int[4];
    sheet.computePieceBounds(bounds, 0, 0, 30, 30, 0);
    assertArrayEquals(new int[] {30, 30, 32, 32}, bounds);
  }

  @Test
  public void cacheImagesPerPaletteSharedAndAfterPixelDataIsReleased() {
    SpriteSheet sheet = sheet().load(0, -1);
    sheet.cacheImages(0, 0, -1, -1);
    // Cached with these arguments, palette 1 reuses palette 0's images for cells 0 and 1 and
    // leaves cell 2 unbuilt.
    sheet.cacheImages(1, 0, 1, 0);
    assertSame(sheet.imageCache[0][0], sheet.imageCache[1][0]);
    assertSame(sheet.imageCache[0][1], sheet.imageCache[1][1]);
    assertNull(sheet.imageCache[1][2]);

    sheet = sheet().load(0, -1);
    sheet.cacheImages(0, 0, -1, -1);
    sheet.cacheImages(1, 0, -1, -1);
    // After releasePixelData, drawing can only come from the images cached for both palettes.
    sheet.releasePixelData();
    assertNull(sheet.pixelData);
    sheet.currentPalette = 1;
    Image image = Emulator.screen();
    // Sequence 2 is cell 2: key, colour 1, key, colour 2. The key pixels leave the black screen
    // showing.
    sheet.drawSequence(image.getGraphics(), 2, 10, 10, 0);
    // the key colour of a cached cell leaves the screen as it was
    assertArrayEquals(new int[] {0xFF000000, color(1, 1), 0xFF000000, color(1, 2)},
      region(image, new int[] {10, 10, 14, 11}));
    sheet.currentPalette = 0;
    sheet.drawSequence(image.getGraphics(), 3, 10, 10, 0);
    assertEquals(color(0, 1), Emulator.pixel(image, 11, 12));

    sheet = sheet().load(0, -1);
    sheet.releasePixelData();
    image = Emulator.screen();
    // With no cached images and the pixels released, nothing is drawn, so colour 1 never appears.
    sheet.drawSequence(image.getGraphics(), 3, 10, 10, 0);
    assertNull(Emulator.box(image, color(0, 1)));
  }

  @Test
  public void remapDrawsAndMeasuresAnotherCellUntilTurnedOff() {
    SpriteSheet sheet = sheet().load(0, -1);
    sheet.setRemap(0, new byte[] {0, 0, 1, 0});
    // A null table gives the identity mapping over the sheet's 3 cells.
    sheet.setRemap(1, null);
    assertArrayEquals(new int[] {0, 1, 2}, sheet.remapTables[1]);
    sheet.setRemapIndex(0);
    int[] bounds = new int[4];
    // With table 0 active, cell 0 measures as cell 1's 2x2 at the frame offset (1, 2): {11, 12,
    // 13, 14}.
    sheet.computeSequenceBounds(bounds, 3, 10, 10, 0);
    assertArrayEquals(new int[] {11, 12, 13, 14}, bounds);
    sheet.computeCellBounds(bounds, 0, 10, 10);
    assertArrayEquals(new int[] {10, 10, 12, 12}, bounds);
    Image image = Emulator.screen();
    sheet.drawSequence(image.getGraphics(), 3, 10, 10, 0);
    assertArrayEquals(new int[] {color(0, 6), color(0, 5), color(0, 4), color(0, 3)},
      region(image, new int[] {11, 12, 13, 14}));

    image = Emulator.screen();
    // Flag 1 mirrors the remapped cell, so rows 6, 5 and 4, 3 become 5, 6 and 3, 4.
    sheet.drawSequence(image.getGraphics(), 3, 10, 10, 1);
    sheet.computeSequenceBounds(bounds, 3, 10, 10, 1);
    assertArrayEquals(new int[] {color(0, 5), color(0, 6), color(0, 3), color(0, 4)}, region(image, bounds));

    // Index -1 restores cell 0's own 3x2 size.
    sheet.setRemapIndex(-1);
    sheet.computeCellBounds(bounds, 0, 10, 10);
    assertArrayEquals(new int[] {10, 10, 13, 12}, bounds);
    image = Emulator.screen();
    sheet.drawSequence(image.getGraphics(), 3, 10, 10, 0);
    assertArrayEquals(expected(0), region(image, new int[] {11, 12, 14, 14}));
  }

  @Test
  public void boundsCountsAndPositions() {
    SpriteSheet sheet = sheet().load(0, -1);
    int[] bounds = new int[4];
    sheet.computeCellBounds(bounds, 0, 5, 6);
    assertArrayEquals(new int[] {5, 6, 8, 8}, bounds);
    // Sequence 0 is the union of cell 0 at (1, 2), covering x 101..103 and y 102..103, and cell 1
    // at (-3, 0), covering x 97..98 and y 100..101. The result is {97, 100, 104, 104}.
    sheet.computeSequenceBounds(bounds, 0, 100, 100, 0);
    assertArrayEquals(new int[] {97, 100, 104, 104}, bounds);
    // Flag 1 mirrors about x = 100: the right edge 104 becomes the left edge 96, and the left edge
    // 97 becomes the right edge 103. Flag 2 mirrors y the same way.
    sheet.computeSequenceBounds(bounds, 0, 100, 100, 1);
    assertArrayEquals(new int[] {96, 100, 103, 104}, bounds);
    sheet.computeSequenceBounds(bounds, 0, 100, 100, 2);
    assertArrayEquals(new int[] {97, 96, 104, 100}, bounds);
    sheet.computeSequenceBounds(bounds, 1, 0, 0, 0);
    assertArrayEquals(new int[] {0, 0, 2, 3}, bounds);

    // Without bit 0x20 the piece bounds equal sequence 0's at the given point; with 0x20 they
    // shift by the piece offset (10, 20).
    sheet.computePieceBounds(bounds, 0, 0, 100, 100, 0);
    assertArrayEquals(new int[] {97, 100, 104, 104}, bounds);
    sheet.computePieceBounds(bounds, 0, 0, 100, 100, 0x20);
    assertArrayEquals(new int[] {107, 120, 114, 124}, bounds);
    // 0x21 also flips, so the offset becomes (-10, 20) and the mirrored span 96..103 moves to
    // 86..93.
    sheet.computePieceBounds(bounds, 0, 0, 100, 100, 0x21);
    assertArrayEquals(new int[] {86, 120, 93, 124}, bounds);
    // Piece 1 is sequence 1, 0..2 wide; flipped it spans -2..0, and the offset -5 moves it to
    // 93..95.
    sheet.computePieceBounds(bounds, 0, 1, 100, 100, 0x20);
    assertArrayEquals(new int[] {93, 100, 95, 103}, bounds);

    // Union over the sheet's frames relative to the origin: x runs from cell 1's -3 to cell 0's 1
    // + 3 = 4, and y from 0 to 4.
    sheet.updateBounds();
    assertArrayEquals(new int[] {-3, 0, 4, 4}, sheet.bounds);
    assertEquals(1, sheet.getGroupCount());
    assertEquals(2, sheet.getPieceCount(0));
    assertEquals(5, sheet.getPieceFlags(0, 0));
    assertEquals(-3, sheet.getFrameX(0, 1));
    assertEquals(2, sheet.getFrameY(0, 0));

    // a sheet without palettes and pixels still measures, and draws nothing
    sheet = new Emulator.Sheet().u16(0).u32(0).u16(1).u8(3, 2).u16(1).u8(0, 1, 2, 0).u16(1).u8(1, 0).u16(0)
      .u16(0).u16(0).load(0, -1);
    // With no palettes and no pixels, bounds still come from the cell size and offset (3x2 at (1,
    // 2)). The draw call only has to return.
    sheet.computeSequenceBounds(bounds, 0, 0, 0, 0);
    assertArrayEquals(new int[] {1, 2, 4, 4}, bounds);
    sheet.drawSequence(Emulator.screen().getGraphics(), 0, 0, 0, 0);
  }
}
