import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
  static Graphics currentGraphics;
  // maps flip/rotate flag bits to the renderer's transform codes
  static int[] transformMap = {0, 2, 1, 3, 5, 7, 4, 6};
  static int[] scratchBuffer;
  static int[] canvasBuffer;
  int spacing = 0;
  int cellCount;
  byte[] cellOffsetX;
  byte[] cellOffsetY;
  byte[] cellWidth;
  byte[] cellHeight;
  int sequenceCount;
  byte[] sequenceLength;
  short[] sequenceStart;
  byte[] frameCell;
  short[] frameX;
  short[] frameY;
  byte[] frameFlags;
  byte[] groupPieceCount;
  short[] groupStart;
  byte[] pieceSequence;
  byte[] pieceFlags;
  short[] pieceOffsetX;
  short[] pieceOffsetY;
  byte[] pieceTransform;
  int[][] remapTables = new int[16][];
  private int remapIndex = -1;
  int[][] palettes;
  int paletteCount;
  int currentPalette;
  boolean hasAlpha;
  static int[] shadeBuffer;
  short pixelFormat;
  byte[] pixelData;
  short[] pixelOffsets;
  Image[][] imageCache;
  int lineSpacing;
  static int maxLineWidth;
  static int textLineY;
  static int[] charX = new int[200];
  static int[] charY = new int[200];
  static int[] lineWidth = new int[200];
  static byte[] visibleFrameIndices = new byte[200];
  static int[] inlineBottom = new int[10];
  static int[] inlineWidth = new int[10];
  static char[] charToGlyph;
  static int glyphBase;
  static byte[] isVisibleCell = null;
  static int clipStart = -1;
  static int clipEnd = -1;
  byte[][] cachedSequences;
  byte[][][] maskCache;
  short[][] cachedBounds;
  int[] bounds;

  SpriteSheet() {
    shadeBuffer = new int[256];
  }

  static void setGraphics(Graphics g) {
    currentGraphics = g;
  }

  final void load(byte[] data, int offset, int minVisible, int maxVisible) {
    offset++;
    offset++;
    int flags = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
      + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
    this.cellCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
    if (maxVisible == -1) {
      maxVisible = this.cellCount - 1;
    }

    if (this.cellCount > 0) {
      if ((flags & 0x2) != 0) {
        this.cellOffsetX = new byte[this.cellCount];
        this.cellOffsetY = new byte[this.cellCount];
      }
      this.cellWidth = new byte[this.cellCount];
      this.cellHeight = new byte[this.cellCount];

      for (int i = 0; i < this.cellCount; i++) {
        if ((flags & 0x2) != 0) {
          this.cellOffsetX[i] = data[offset++];
          this.cellOffsetY[i] = data[offset++];
        }
        this.cellWidth[i] = data[offset++];
        this.cellHeight[i] = data[offset++];
        if (this.cellWidth[i] == -1) {
          offset += 5;
        }
      }
    }

    int frameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
    if (frameCount > 0) {
      this.frameCell = new byte[frameCount];
      this.frameX = new short[frameCount];
      this.frameY = new short[frameCount];
      this.frameFlags = new byte[frameCount];

      for (int i = 0; i < frameCount; i++) {
        this.frameCell[i] = data[offset++];
        if ((flags & 0x400) != 0) {
          this.frameX[i] = (short)((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
          this.frameY[i] = (short)((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
        } else {
          this.frameX[i] = data[offset++];
          this.frameY[i] = data[offset++];
        }
        this.frameFlags[i] = data[offset++];
      }
    }

    int seqCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
    this.sequenceCount = seqCount;
    if (seqCount > 0) {
      this.sequenceLength = new byte[seqCount];
      this.sequenceStart = new short[seqCount];

      for (int i = 0; i < seqCount; i++) {
        this.sequenceLength[i] = data[offset++];
        offset++;
        this.sequenceStart[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
      }
    }

    int entryCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
    if (entryCount > 0) {
      this.pieceSequence = new byte[entryCount];
      this.pieceFlags = new byte[entryCount];
      this.pieceOffsetX = new short[entryCount];
      this.pieceOffsetY = new short[entryCount];
      this.pieceTransform = new byte[entryCount];

      for (int i = 0; i < entryCount; i++) {
        this.pieceSequence[i] = data[offset++];
        this.pieceFlags[i] = data[offset++];
        if ((flags & 0x40000) != 0) {
          this.pieceOffsetX[i] = (short)((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
          this.pieceOffsetY[i] = (short)((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
        } else {
          this.pieceOffsetX[i] = data[offset++];
          this.pieceOffsetY[i] = data[offset++];
        }
        this.pieceTransform[i] = data[offset++];
      }
    }

    int groupCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
    if (groupCount > 0) {
      this.groupPieceCount = new byte[groupCount];
      this.groupStart = new short[groupCount];

      for (int i = 0; i < groupCount; i++) {
        this.groupPieceCount[i] = data[offset++];
        offset++;
        this.groupStart[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
      }
    }

    if (this.cellCount <= 0) {
      return;
    }

    if ((flags & 0x1000000) == 0) {
      return;
    }

    short paletteFormat = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
    this.paletteCount = data[offset++] & 0xFF;
    int colorCount = data[offset++] & 0xFF;
    if (colorCount == 0) {
      colorCount = 256;
    }

    this.palettes = new int[16][];
    for (int p = 0; p < this.paletteCount; p++) {
      this.palettes[p] = new int[colorCount];
      int i;
      if (paletteFormat == -30584) {
        for (i = 0; i < colorCount; i++) {
          int argb = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
            + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
          if ((argb & 0xFF000000) != 0xFF000000) {
            this.hasAlpha = true;
          }
          this.palettes[p][i] = argb;
        }
      } else if (paletteFormat == 21781) {
        // 1-5-5-5 colors expanded to 8 bits per channel
        for (i = 0; i < colorCount; i++) {
          int v = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
          int a = (v & 0x8000) != 0x8000 ? 0 : 0xFF000000;
          if ((v & 0x8000) != 0x8000) {
            this.hasAlpha = true;
          }
          this.palettes[p][i] = a | (v & 0x7C00) << 9 | (v & 0x3E0) << 6 | (v & 0x1F) << 3
            | (v & 0x7000) << 4 | (v & 0x380) << 1 | (v & 0x1C) >> 2;
        }
      }
    }

    this.pixelFormat = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
    if (this.cellCount > 0) {
      this.pixelOffsets = new short[this.cellCount];
      int totalSize = 0;
      int pos = offset;
      int i = 0;

      // only cells in [minVisible, maxVisible] keep their pixel data
      while (i < minVisible) {
        int size = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
        pos += 2;
        pos += size;
        this.pixelOffsets[i++] = -1;
      }

      while (i <= maxVisible) {
        int size = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
        pos += 2;
        this.pixelOffsets[i++] = (short)totalSize;
        pos += size;
        totalSize += size;
      }

      while (i < this.cellCount) {
        this.pixelOffsets[i++] = -1;
      }

      this.pixelData = new byte[totalSize];
      for (i = 0; i < this.cellCount; i++) {
        int size = (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
        offset += 2;
        if (this.pixelOffsets[i] != -1) {
          System.arraycopy(data, offset, this.pixelData, this.pixelOffsets[i] & 0xFFFF, size);
        }
        offset += size;
      }
    }

    this.remapTables = new int[16][];
    this.remapIndex = -1;
    this.lineSpacing = this.cellHeight[0] >> 1;
  }

  final void cacheImages(int palette, int minCell, int maxCell, int fromPalette) {
    if (this.cellCount == 0) {
      return;
    }

    if (maxCell == -1) {
      maxCell = this.cellCount - 1;
    }

    if (this.imageCache == null) {
      this.imageCache = new Image[this.paletteCount][];
    }

    if (this.imageCache[palette] == null) {
      this.imageCache[palette] = new Image[this.cellCount];
    }

    if (fromPalette >= 0) {
      for (int i = minCell; i <= maxCell; i++) {
        this.imageCache[palette][i] = this.imageCache[fromPalette][i];
      }
      return;
    }

    int prevPalette = this.currentPalette;
    this.currentPalette = palette;

    for (int i = minCell; i <= maxCell; i++) {
      if (this.cellWidth[i] != -1 && (isVisibleCell == null || isVisibleCell[i] != -1)) {
        int w = this.cellWidth[i] & 0xFF;
        int h = this.cellHeight[i] & 0xFF;
        if (w == 0 || h == 0) {
          continue;
        }

        int[] pixels = decodeRgbCell(i, 0);
        if (pixels == null) {
          continue;
        }

        boolean transparent = false;
        for (int p = 0; p < w * h; p++) {
          if ((pixels[p] & 0xFF000000) != 0xFF000000) {
            transparent = true;
            break;
          }
        }

        this.imageCache[palette][i] = Image.createRGBImage(pixels, w, h, transparent);
      }
    }

    this.currentPalette = prevPalette;
  }

  final void releasePixelData() {
    this.pixelData = null;
    this.pixelOffsets = null;
  }

  final void setRemap(int index, byte[] remap) {
    if (this.remapTables[index] == null) {
      this.remapTables[index] = new int[this.cellCount];
      for (int i = 0; i < this.cellCount; i++) {
        this.remapTables[index][i] = i;
      }
    }

    if (remap == null) {
      return;
    }

    int pos = 0;
    while (pos < remap.length) {
      int src = (remap[pos++] & 0xFF) + ((remap[pos++] & 0xFF) << 8);
      int dst = (remap[pos++] & 0xFF) + ((remap[pos++] & 0xFF) << 8);
      this.remapTables[index][src] = dst;
    }
  }

  final void setRemapIndex(int index) {
    this.remapIndex = index;
  }

  final int getGroupCount() {
    return this.groupPieceCount.length;
  }

  final int getPieceFlags(int group, int piece) {
    return this.pieceFlags[this.groupStart[group] + piece] & 0xFF;
  }

  final int getPieceCount(int group) {
    return this.groupPieceCount[group] & 0xFF;
  }

  private int getFrameCell(int seqIndex, int frame) {
    return this.frameCell[this.sequenceStart[seqIndex] + frame] & 0xFF;
  }

  final int getFrameX(int seqIndex, int frame) {
    return this.frameX[this.sequenceStart[seqIndex] + frame];
  }

  final int getFrameY(int seqIndex, int frame) {
    return this.frameY[this.sequenceStart[seqIndex] + frame];
  }

  private int getPieceSequence(int group, int piece) {
    return this.pieceSequence[this.groupStart[group] + piece] & 0xFF;
  }

  final void computePieceBounds(int[] out, int group, int piece, int x, int y, int flags) {
    int i = this.groupStart[group] + piece;
    int seqIndex = (this.pieceSequence[i] & 0xFF) | ((this.pieceTransform[i] & 0xC0) << 2);
    if ((flags & 0x20) != 0) {
      x = (flags & 0x1) != 0 ? x - this.pieceOffsetX[i] : x + this.pieceOffsetX[i];
      y = (flags & 0x2) != 0 ? y - this.pieceOffsetY[i] : y + this.pieceOffsetY[i];
    }
    computeSequenceBounds(out, seqIndex, x, y, flags ^ (this.pieceTransform[i] & 0xF));
  }

  final void computeSequenceBounds(int[] out, int seqIndex, int x, int y, int flags) {
    computeFrameBounds(out, seqIndex, 0, flags);
    int frameCount = this.sequenceLength[seqIndex] & 0xFF;
    int left = out[0];
    int top = out[1];
    int right = out[2] - out[0];
    int bottom = out[3] - out[1];

    for (int i = 1; i < frameCount; i++) {
      computeFrameBounds(out, seqIndex, i, flags);
      if (out[0] < left) {
        right += left - out[0];
        left = out[0];
      }
      if (out[1] < top) {
        bottom += top - out[1];
        top = out[1];
      }
      if (out[2] > left + right) {
        right = out[2] - left;
      }
      if (out[3] > top + bottom) {
        bottom = out[3] - top;
      }
    }

    left = (flags & 0x1) != 0 ? x - (left + right) : x + left;
    top = (flags & 0x2) != 0 ? y - (top + bottom) : y + top;
    out[0] = left;
    out[1] = top;
    out[2] = out[0] + right;
    out[3] = out[1] + bottom;
  }

  private void computeFrameBounds(int[] out, int seqIndex, int frame, int flags) {
    out[0] = this.frameX[this.sequenceStart[seqIndex] + frame];
    out[1] = this.frameY[this.sequenceStart[seqIndex] + frame];
    int cell = this.frameCell[this.sequenceStart[seqIndex] + frame] & 0xFF;
    int frameFlags = flags ^ (this.frameFlags[this.sequenceStart[seqIndex] + frame] & 255);
    if (this.remapIndex >= 0) {
      cell = this.remapTables[this.remapIndex][cell];
    }

    if (this.cellWidth[cell] == -1) {
      out[2] = out[0];
      out[3] = out[1];
    } else {
      if ((frameFlags & 4) == 0) {
        out[2] = out[0] + (this.cellWidth[cell] & 0xFF);
        out[3] = out[1] + (this.cellHeight[cell] & 0xFF);
      } else {
        out[2] = out[0] + (this.cellHeight[cell] & 0xFF);
        out[3] = out[1] + (this.cellWidth[cell] & 0xFF);
      }
    }
  }

  final void computeCellBounds(int[] out, int cell, int x, int y) {
    if (this.remapIndex >= 0) {
      cell = this.remapTables[this.remapIndex][cell];
    }
    out[0] = x;
    out[1] = y;
    out[2] = x + (this.cellWidth[cell] & 0xFF);
    out[3] = y + (this.cellHeight[cell] & 0xFF);
  }

  final void drawPiece(Graphics g, int group, int piece, int x, int y, int flags) {
    int i = this.groupStart[group] + piece;
    int seqIndex = (this.pieceSequence[i] & 0xFF) | ((this.pieceTransform[i] & 0xC0) << 2);
    x = (flags & 0x1) != 0 ? x - this.pieceOffsetX[i] : x + this.pieceOffsetX[i];
    y = (flags & 0x2) != 0 ? y - this.pieceOffsetY[i] : y + this.pieceOffsetY[i];
    this.drawSequence(g, seqIndex, x, y, flags ^ (this.pieceTransform[i] & 0xF));
  }

  final void drawSequence(Graphics g, int seqIndex, int x, int y, int flags) {
    int count = this.sequenceLength[seqIndex] & 0xFF;
    for (int i = 0; i < count; i++) {
      this.drawFrame(g, seqIndex, i, x, y, flags);
    }
  }

  private void drawFrame(Graphics g, int seqIndex, int frame, int x, int y, int flags) {
    int i = this.sequenceStart[seqIndex] + frame;
    int frameFlags = this.frameFlags[i] & 0xFF;
    int cell = this.frameCell[i] & 0xFF;
    int drawn = this.remapIndex >= 0 ? this.remapTables[this.remapIndex][cell] : cell;
    x = (flags & 0x1) != 0
      ? x - (this.frameX[i] + ((((flags ^ frameFlags) & 4) != 0 ? this.cellHeight : this.cellWidth)[drawn] & 0xFF))
      : x + this.frameX[i];
    y = (flags & 0x2) != 0
      ? y - (this.frameY[i] + ((((flags ^ frameFlags) & 4) != 0 ? this.cellWidth : this.cellHeight)[drawn] & 0xFF))
      : y + this.frameY[i];
    this.drawCell(g, cell, x, y, flags ^ (frameFlags & 15));
  }

  private void drawCell(Graphics g, int cell, int x, int y, int flags) {
    if (this.remapIndex >= 0) {
      cell = this.remapTables[this.remapIndex][cell];
    }

    int w = this.cellWidth[cell] & 0xFF;
    int h = this.cellHeight[cell] & 0xFF;
    Image cachedImage = null;
    if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
      cachedImage = this.imageCache[this.currentPalette][cell];
    }

    if (cachedImage == null) {
      int[] pixels = decodeRgbCell(cell, 0);
      if (pixels == null) {
        return;
      }
      drawPixels(g, pixels, x, y, w, h, flags, this.hasAlpha);
      return;
    }

    GameRenderer.drawRegion(g, cachedImage, 0, 0, w, h, transformMap[flags & 7], x, y, 0);
  }

  final int[] decodeRgbCell(int cell, int dstOffset) {
    if (this.pixelData == null || this.pixelOffsets == null) {
      return null;
    }

    int w = this.cellWidth[cell] & 0xFF;
    int h = this.cellHeight[cell] & 0xFF;
    int[] pixels = scratchBuffer;
    int[] palette = this.palettes[this.currentPalette];
    if (palette == null) {
      return null;
    }

    byte[] src = this.pixelData;
    int srcPos = this.pixelOffsets[cell] & 0xFFFF;
    int dstPos = dstOffset;
    int end = dstOffset + w * h;

    if (this.pixelFormat == 10225) {
      while (dstPos < end) {
        int v = src[srcPos++] & 0xFF;
        int count;
        int color;
        if (v > 127) {
          color = palette[src[srcPos++] & 0xFF];
          count = v - 128;
          while (count-- > 0) {
            pixels[dstPos++] = color;
          }
        } else {
          pixels[dstPos++] = palette[v];
        }
      }
    } else if (this.pixelFormat == 22258) {
      while (dstPos < end) {
        int v = src[srcPos++] & 0xFF;
        int count;
        int color;
        if (v > 127) {
          count = v - 128;
          while (count-- > 0) {
            pixels[dstPos++] = palette[src[srcPos++] & 0xFF];
          }
        } else {
          color = palette[src[srcPos++] & 0xFF];
          count = v;
          while (count-- > 0) {
            pixels[dstPos++] = color;
          }
        }
      }
    } else if (this.pixelFormat == 5632) {
      while (dstPos < end) {
        pixels[dstPos++] = palette[src[srcPos] >> 4 & 15];
        pixels[dstPos++] = palette[src[srcPos] & 15];
        srcPos++;
      }
    } else if (this.pixelFormat == 1024) {
      while (dstPos < end) {
        pixels[dstPos++] = palette[src[srcPos] >> 6 & 3];
        pixels[dstPos++] = palette[src[srcPos] >> 4 & 3];
        pixels[dstPos++] = palette[src[srcPos] >> 2 & 3];
        pixels[dstPos++] = palette[src[srcPos] & 3];
        srcPos++;
      }
    } else if (this.pixelFormat == 512) {
      while (dstPos < end) {
        pixels[dstPos++] = palette[src[srcPos] >> 7 & 1];
        pixels[dstPos++] = palette[src[srcPos] >> 6 & 1];
        pixels[dstPos++] = palette[src[srcPos] >> 5 & 1];
        pixels[dstPos++] = palette[src[srcPos] >> 4 & 1];
        pixels[dstPos++] = palette[src[srcPos] >> 3 & 1];
        pixels[dstPos++] = palette[src[srcPos] >> 2 & 1];
        pixels[dstPos++] = palette[src[srcPos] >> 1 & 1];
        pixels[dstPos++] = palette[src[srcPos] & 1];
        srcPos++;
      }
    } else if (this.pixelFormat == 22018) {
      while (dstPos < end) {
        pixels[dstPos++] = palette[src[srcPos++] & 0xFF];
      }
    }

    return pixels;
  }

  private int[] decodeIndexedCell(int cell, int dstOffset) {
    if (this.pixelData == null || this.pixelOffsets == null) {
      return null;
    }

    int w = this.cellWidth[cell] & 0xFF;
    int h = this.cellHeight[cell] & 0xFF;
    int[] pixels = scratchBuffer;
    byte[] src = this.pixelData;
    int srcPos = this.pixelOffsets[cell] & 0xFFFF;
    int dstPos = dstOffset;
    int end = dstOffset + w * h;

    if (this.pixelFormat == 10225) {
      while (dstPos < end) {
        int v = src[srcPos++] & 0xFF;
        int count;
        int color;
        if (v > 127) {
          color = src[srcPos++] & 0xFF;
          count = v - 128;
          while (count-- > 0) {
            pixels[dstPos++] = color;
          }
        } else {
          pixels[dstPos++] = v;
        }
      }
    } else if (this.pixelFormat == 22258) {
      while (dstPos < end) {
        int v = src[srcPos++] & 0xFF;
        int count;
        int color;
        if (v > 127) {
          count = v - 128;
          while (count-- > 0) {
            pixels[dstPos++] = src[srcPos++] & 0xFF;
          }
        } else {
          color = src[srcPos++] & 0xFF;
          count = v;
          while (count-- > 0) {
            pixels[dstPos++] = color;
          }
        }
      }
    } else if (this.pixelFormat == 5632) {
      while (dstPos < end) {
        pixels[dstPos++] = src[srcPos] >> 4 & 15;
        pixels[dstPos++] = src[srcPos] & 15;
        srcPos++;
      }
    } else if (this.pixelFormat == 1024) {
      while (dstPos < end) {
        pixels[dstPos++] = src[srcPos] >> 6 & 3;
        pixels[dstPos++] = src[srcPos] >> 4 & 3;
        pixels[dstPos++] = src[srcPos] >> 2 & 3;
        pixels[dstPos++] = src[srcPos] & 3;
        srcPos++;
      }
    } else if (this.pixelFormat == 512) {
      while (dstPos < end) {
        pixels[dstPos++] = src[srcPos] >> 7 & 1;
        pixels[dstPos++] = src[srcPos] >> 6 & 1;
        pixels[dstPos++] = src[srcPos] >> 5 & 1;
        pixels[dstPos++] = src[srcPos] >> 4 & 1;
        pixels[dstPos++] = src[srcPos] >> 3 & 1;
        pixels[dstPos++] = src[srcPos] >> 2 & 1;
        pixels[dstPos++] = src[srcPos] >> 1 & 1;
        pixels[dstPos++] = src[srcPos] & 1;
        srcPos++;
      }
    } else if (this.pixelFormat == 22018) {
      while (dstPos < end) {
        pixels[dstPos++] = src[srcPos++] & 0xFF;
      }
    }

    return pixels;
  }

  private static void drawPixels(Graphics g, int[] pixels, int x, int y, int w, int h, int flags, boolean hasAlpha) {
    int pos1;
    int pos2;
    int half;
    if ((flags & 0x2) != 0) {
      pos1 = 0;
      pos2 = w * h - w;
      half = h / 2;
      int[] temp = new int[w];

      for (int i = 0; i < half; i++) {
        System.arraycopy(pixels, pos1, temp, 0, w);
        System.arraycopy(pixels, pos2, pixels, pos1, w);
        System.arraycopy(temp, 0, pixels, pos2, w);
        pos1 += w;
        pos2 -= w;
      }
    }

    if ((flags & 0x1) != 0) {
      pos1 = 0;
      pos2 = w - 1;
      half = w / 2;

      for (int i = 0; i < h; i++) {
        for (int j = 0; j < half; j++) {
          int temp = pixels[pos1];
          pixels[pos1] = pixels[pos2];
          pixels[pos2] = temp;
          pos1++;
          pos2--;
        }
        pos1 += w - half;
        pos2 = pos1 + w - 1;
      }
    }

    if ((flags & 0x4) != 0) {
      int[] rotated = new int[w * h];
      for (int yy = 0; yy < h; yy++) {
        pos2 = h - 1 - yy;
        for (int xx = 0; xx < w; xx++) {
          rotated[pos2 + h * xx] = pixels[w * yy + xx];
        }
      }
      GameRenderer.drawRgb(g, rotated, 0, h, x, y, h, w, hasAlpha);
    } else {
      GameRenderer.drawRgb(g, pixels, 0, w, x, y, w, h, hasAlpha);
    }
  }

  final void markVisibleChars(int resourceIdx) {
    if (isVisibleCell == null) {
      isVisibleCell = new byte[this.cellCount];
      for (int i = 0; i < this.cellCount; i++) {
        isVisibleCell[i] = -1;
      }
    }

    byte[] text = ResourceLoader.getText(resourceIdx);
    layoutText(text, 0, text.length);

    int letterIndex = 0;
    for (int i = 0; i < text.length; i++) {
      char c = charToGlyph[text[i] & 0xFF];
      if (c > ' ') {
        isVisibleCell[this.getFrameCell(0, visibleFrameIndices[letterIndex] & 0xFF)] = 1;
        letterIndex++;
      } else if (c != ' ') {
        if (c == '\u0001') {
          i++;
        } else if (c == '\u0002') {
          i += 2;
          letterIndex++;
        }
      }
    }
  }

  static void clearVisibilityMask() {
    isVisibleCell = null;
  }

  final void layoutText(byte[] text, int start, int end) {
    maxLineWidth = 0;
    textLineY = 0;
    int curX = 0;
    int inlineIndex = 0;
    int visibleIndex = 0;
    int lineStartIndex = 0;
    int baseColor = 0;

    if (this == GameRenderer.fonts[0]) {
      baseColor = this.currentPalette;
    }

    for (int i = start; i < end; i++) {
      int index = text[i] & 0xFF;
      char c = charToGlyph[index];
      if (c > ' ') {
        index -= glyphBase;
        charX[visibleIndex] = curX;
        charY[visibleIndex] = textLineY;
        visibleFrameIndices[visibleIndex] = (byte)index;
        visibleIndex++;

        int charWidth = (cellWidth[frameCell[index] & 0xFF] & 0xFF) + frameX[index] + frameX[0] + this.spacing;
        curX += charWidth + baseColor;
      } else if (c == ' ') {
        curX += cellWidth[0];
      } else if (c == '\u0001') {
        i++;
        if (this == GameRenderer.fonts[0]) {
          baseColor = text[i];
        }
      } else if (c == '\u0002') {
        // inline sprite: sprite index and group index follow
        i++;
        int spriteIndex = text[i] & 0xFF;
        i++;
        int group = text[i] & 0xFF;

        charX[visibleIndex] = curX;
        int[] bounds = new int[4];
        GameRenderer.sprites[spriteIndex].computePieceBounds(bounds, group, 0, 0, 0, 32);
        curX += bounds[2] - bounds[0] + frameX[0];
        charY[visibleIndex++] = textLineY;

        inlineBottom[inlineIndex] = bounds[3];
        inlineWidth[inlineIndex++] = bounds[2] - bounds[0];
      } else if (c == '\u0003') {
        index = text[i + 1] & 0xFF;
        if (index == 'X') {
          byte[] replacement = ResourceLoader.toBytes(GameRenderer.placeholderText);
          System.arraycopy(replacement, 0, text, i + 1, GameRenderer.placeholderText.length());
        }
      } else if (c == '\n') {
        if (curX > maxLineWidth) {
          maxLineWidth = curX;
        }
        for (int j = lineStartIndex; j < visibleIndex; j++) {
          lineWidth[j] = curX - this.spacing - baseColor;
        }
        lineStartIndex = visibleIndex;
        curX = 0;
        textLineY += this.lineSpacing + this.cellHeight[0];
      }
    }

    for (int i = lineStartIndex; i < visibleIndex; i++) {
      lineWidth[i] = curX - this.spacing - baseColor;
    }

    if (curX - this.spacing - baseColor > maxLineWidth) {
      maxLineWidth = curX - this.spacing - baseColor;
    }

    if (maxLineWidth > 0) {
      maxLineWidth -= this.frameX[0];
    }
    textLineY += this.cellHeight[0];
  }

  final void drawText(Graphics g, String text, int x, int y, int flags) {
    this.drawTextBytes(g, ResourceLoader.toBytes(text), x, y, flags);
  }

  final void drawTextBytes(Graphics g, byte[] text, int x, int y, int flags) {
    int start = clipStart >= 0 ? clipStart : 0;
    int end = clipEnd >= 0 ? clipEnd : text.length;

    layoutText(text, start, end);
    if ((flags & 0x20) != 0) {
      y -= textLineY;
    } else if ((flags & 0x2) != 0) {
      y -= textLineY >> 1;
    }

    int visibleIndex = 0;
    int inlineIndex = 0;

    for (int i = start; i < end; i++) {
      int ch = text[i] & 0xFF;
      char c = charToGlyph[ch];
      if (c > ' ') {
        int curX = charX[visibleIndex];
        if ((flags & 0x8) != 0) {
          curX -= lineWidth[visibleIndex];
        } else if ((flags & 0x1) != 0) {
          curX -= lineWidth[visibleIndex] >> 1;
        }

        this.drawFrame(g, 0, visibleFrameIndices[visibleIndex] & 0xFF, x + curX, y + charY[visibleIndex], 0);
        visibleIndex++;
      } else if (c == '\u0001') {
        i++;
        if (this != GameRenderer.fonts[1]) {
          this.currentPalette = text[i] & 0xFF;
        }
      } else if (c == '\u0002') {
        i++;
        int spriteIndex = text[i] & 0xFF;
        i++;
        int group = text[i] & 0xFF;

        int curX = x + charX[visibleIndex];
        if ((flags & 0x8) != 0) {
          curX -= lineWidth[visibleIndex];
        } else if ((flags & 0x1) != 0) {
          curX -= lineWidth[visibleIndex] >> 1;
        }

        int curY = y + charY[visibleIndex] - inlineBottom[inlineIndex] + this.cellHeight[0];
        curX += inlineWidth[inlineIndex] >> 1;
        inlineIndex++;
        visibleIndex++;

        int piece = GameRenderer.animationTick % GameRenderer.sprites[spriteIndex].getPieceCount(group);
        GameRenderer.sprites[spriteIndex].drawPiece(g, group, piece, curX, curY, 0);
      }
    }
  }

  final void drawWrappedText(Graphics g, byte[] text, int x, int y, int flags) {
    int lineCount = 0;
    int end = text.length;
    int[] lineEndIndices = new int[100];

    for (int i = 0; i < end; i++) {
      char c = charToGlyph[text[i] & 0xFF];
      if (c == '\u0001') {
        i += 2;
        if (i < end) {
          c = charToGlyph[text[i] & 0xFF];
        }
      } else if (c == '\u0002') {
        i += 3;
        if (i < end) {
          c = charToGlyph[text[i] & 0xFF];
        }
      }

      if (c == '\n') {
        lineEndIndices[lineCount++] = i;
      }
    }

    lineEndIndices[lineCount++] = end;
    int totalHeight = this.cellHeight[0] * lineCount + this.lineSpacing * (lineCount - 1);
    if ((flags & 0x20) != 0) {
      y -= totalHeight;
    } else if ((flags & 0x2) != 0) {
      y -= totalHeight >> 1;
    }

    flags = 16 | (flags & 0xD);
    for (int line = 0; line < lineCount; line++) {
      clipStart = line > 0 ? lineEndIndices[line - 1] + 1 : 0;
      clipEnd = lineEndIndices[line];
      this.drawTextBytes(g, text, x, y + line * (this.cellHeight[0] + this.lineSpacing), flags);
    }

    clipStart = -1;
    clipEnd = -1;
  }

  final void updateBounds() {
    if (this.bounds == null) {
      this.bounds = new int[4];
    }
    this.bounds[3] = this.bounds[2] = this.bounds[1] = this.bounds[0] = 0;
    int[] temp = new int[4];
    for (int i = 0; i < this.sequenceCount; i++) {
      computeSequenceBounds(temp, i, 0, 0, 0);
      if (temp[0] < this.bounds[0]) this.bounds[0] = temp[0];
      if (temp[1] < this.bounds[1]) this.bounds[1] = temp[1];
      if (temp[2] > this.bounds[2]) this.bounds[2] = temp[2];
      if (temp[3] > this.bounds[3]) this.bounds[3] = temp[3];
    }
  }

  final void cacheGroup(int group) {
    int count = this.getPieceCount(group);
    for (int i = 0; i < count; i++) {
      this.cacheSequence(this.getPieceSequence(group, i));
    }
  }

  final void cacheSequence(int seqIndex) {
    if (this.cachedSequences == null) {
      this.cachedSequences = new byte[this.sequenceCount][];
    }
    if (this.cachedSequences[seqIndex] != null) {
      return;
    }

    if (this.cachedBounds == null) {
      this.cachedBounds = new short[this.sequenceCount][];
    }

    int[] temp = new int[4];
    computeSequenceBounds(temp, seqIndex, 0, 0, 0);
    int offsetX = temp[0];
    int offsetY = temp[1];
    int cellW = temp[2] - temp[0];
    int cellH = temp[3] - temp[1];

    int[] pixels = new int[cellW * cellH];
    int frameCount = this.sequenceLength[seqIndex];
    int frameIdx = this.sequenceStart[seqIndex];

    for (int i = 0; i < frameCount; i++) {
      int cell = this.frameCell[frameIdx] & 0xFF;
      int curX = this.frameX[frameIdx] - offsetX;
      int curY = this.frameY[frameIdx] - offsetY;
      byte flags = this.frameFlags[frameIdx];
      frameIdx++;

      int w = this.cellWidth[cell] & 0xFF;
      int h = this.cellHeight[cell] & 0xFF;
      boolean flipX = (flags & 0x1) != 0;
      boolean flipY = (flags & 0x2) != 0;
      boolean swapXY = (flags & 0x4) != 0;
      if (this.pixelData != null) {
        this.decodeIndexedCell(cell, 0);
      }

      int srcPos = 0;
      int rowStart;
      int rowEnd;
      int rowStep;

      if (flipY) {
        rowStart = h - 1;
        rowEnd = -1;
        rowStep = -1;
      } else {
        rowStart = 0;
        rowEnd = h;
        rowStep = 1;
      }

      for (int row = rowStart; row != rowEnd; row += rowStep) {
        int dstPos = (curY + row) * cellW + curX;
        if (flipX) {
          srcPos += (w - 1);
          for (int col = 0; col < w; col++) {
            if (scratchBuffer[srcPos - col] != 0) {
              int idx = swapXY ? (curY + col) * cellW + (h - row - 1) + curX : dstPos;
              pixels[idx] = scratchBuffer[srcPos - col];
            }
            dstPos += (swapXY ? 0 : 1);
          }
          srcPos++;
        } else {
          for (int col = 0; col < w; col++) {
            if (scratchBuffer[srcPos] != 0) {
              int idx = swapXY ? (curY + col) * cellW + (h - row - 1) + curX : dstPos;
              pixels[idx] = scratchBuffer[srcPos];
            }
            srcPos++;
            dstPos += (swapXY ? 0 : 1);
          }
        }
      }
    }

    this.cachedSequences[seqIndex] = new byte[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      this.cachedSequences[seqIndex][i] = (byte)pixels[i];
    }
    this.cachedBounds[seqIndex] = new short[4];
    this.cachedBounds[seqIndex][0] = (short)cellW;
    this.cachedBounds[seqIndex][1] = (short)cellH;
    this.cachedBounds[seqIndex][2] = (short)offsetX;
    this.cachedBounds[seqIndex][3] = (short)offsetY;
  }

  final void cacheAllCells() {
    this.cacheRange(0, this.sequenceCount - 1);
  }

  final void cacheRange(int firstSequence, int lastSequence) {
    this.maskCache = new byte[this.cellCount][][];

    for (int seqIndex = firstSequence; seqIndex <= lastSequence; seqIndex++) {
      int frameCount = this.sequenceLength[seqIndex];
      int frameIdx = this.sequenceStart[seqIndex];

      if (this.cachedBounds == null) {
        this.cachedBounds = new short[this.sequenceCount][];
      }

      int[] temp = new int[4];
      computeSequenceBounds(temp, seqIndex, 0, 0, 0);
      int offsetX = temp[0];
      int offsetY = temp[1];
      int cellW = temp[2] - temp[0];
      int cellH = temp[3] - temp[1];

      for (int i = 0; i < frameCount; i++) {
        int cell = this.frameCell[frameIdx] & 0xFF;
        byte flags = this.frameFlags[frameIdx];
        frameIdx++;

        int baseCell = cell;
        int remapLevel = -1;
        boolean flipX = (flags & 0x1) != 0;
        boolean flipY = (flags & 0x2) != 0;
        boolean swapXY = (flags & 0x4) != 0;

        // build masks for the cell and for every remap table that maps it elsewhere
        while (true) {
          int w = this.cellWidth[cell] & 0xFF;
          int h = this.cellHeight[cell] & 0xFF;
          if (w < 255) {
            if (this.maskCache[cell] == null) {
              this.maskCache[cell] = new byte[8][];
            }

            if (this.maskCache[cell][flags] == null) {
              this.maskCache[cell][flags] = new byte[w * h];
              this.decodeIndexedCell(cell, 0);

              int srcPos = 0;
              int rowStart;
              int rowEnd;
              int rowStep;

              if (flipY) {
                rowStart = h - 1;
                rowEnd = -1;
                rowStep = -1;
              } else {
                rowStart = 0;
                rowEnd = h;
                rowStep = 1;
              }

              for (int row = rowStart; row != rowEnd; row += rowStep) {
                int dstPos = row * w;
                if (flipX) {
                  srcPos += (w - 1);
                  for (int col = 0; col < w; col++) {
                    if ((scratchBuffer[srcPos - col] & 0xFF00FF) != 0) {
                      int idx = swapXY ? col * h + (h - row - 1) : dstPos;
                      this.maskCache[cell][flags][idx] = (byte)scratchBuffer[srcPos - col];
                    }
                    dstPos++;
                  }
                  srcPos++;
                } else {
                  for (int col = 0; col < w; col++) {
                    if ((scratchBuffer[srcPos] & 0xFF00FF) != 0) {
                      int idx = swapXY ? col * h + (h - row - 1) : dstPos;
                      this.maskCache[cell][flags][idx] = (byte)scratchBuffer[srcPos];
                    }
                    srcPos++;
                    dstPos++;
                  }
                }
              }
            }
          }

          do {
            remapLevel++;
          } while (
            this.remapTables != null
            && remapLevel < this.remapTables.length
            && this.remapTables[remapLevel] != null
            && (cell = this.remapTables[remapLevel][baseCell]) == baseCell
          );

          if (this.remapTables == null || remapLevel >= this.remapTables.length || this.remapTables[remapLevel] == null) {
            break;
          }
        }
      }

      this.cachedBounds[seqIndex] = new short[4];
      this.cachedBounds[seqIndex][0] = (short)cellW;
      this.cachedBounds[seqIndex][1] = (short)cellH;
      this.cachedBounds[seqIndex][2] = (short)offsetX;
      this.cachedBounds[seqIndex][3] = (short)offsetY;
    }

    releasePixelData();
  }

  private void drawSequenceFromMasks(int seqIndex, int scaleX, int scaleY, int centerX, int centerY, int flags, int shade) {
    int cellW = this.bounds[2] - this.bounds[0];
    int cellH = this.bounds[3] - this.bounds[1];
    int offsetX = this.bounds[0];
    int offsetY = this.bounds[1];
    int clipLeft = 0;
    int clipTop = 0;
    int clipRight = 0;
    int clipBottom = 0;

    // sizes are scaled by 1/256 and rounded
    int scaledW = (cellW * scaleX & 255) > 128 ? (cellW * scaleX >> 8) + 1 : cellW * scaleX >> 8;
    int scaledH = (cellH * scaleY & 255) > 128 ? (cellH * scaleY >> 8) + 1 : cellH * scaleY >> 8;
    if (scaledW == 0 || scaledH == 0) {
      return;
    }

    int scaledOffsetX = (offsetX * scaleX & 255) > 128 ? (offsetX * scaleX >> 8) + 1 : offsetX * scaleX >> 8;
    int scaledOffsetY = (offsetY * scaleY & 255) > 128 ? (offsetY * scaleY >> 8) + 1 : offsetY * scaleY >> 8;

    int dirX;
    int destX;
    if ((flags & 0x1) == 0) {
      if (centerX + scaledOffsetX >= 240) {
        return;
      }
      if (centerX + scaledOffsetX + scaledW < 0) {
        return;
      }
      if (centerX + scaledW + scaledOffsetX > 240) {
        clipRight = centerX + scaledW + scaledOffsetX - 240;
      }
      if (centerX + scaledOffsetX < 0) {
        clipLeft = -(centerX + scaledOffsetX);
        centerX = -scaledOffsetX;
      }
      dirX = 1;
      destX = centerX + scaledOffsetX;
    } else {
      if (centerX - scaledW - scaledOffsetX >= 240) {
        return;
      }
      if (centerX - scaledOffsetX < 0) {
        return;
      }
      if (centerX - scaledOffsetX > 240) {
        clipLeft = centerX - scaledOffsetX - 240;
      }
      if (centerX - scaledW - scaledOffsetX < 0) {
        clipRight = -(centerX - scaledW - scaledOffsetX);
        centerX += clipRight;
      }
      dirX = -1;
      destX = centerX - (scaledOffsetX + scaledW);
    }

    int dirY;
    int destY;
    if ((flags & 0x2) == 0) {
      if (centerY + scaledOffsetY >= 320) {
        return;
      }
      if (centerY + scaledOffsetY + scaledH < 0) {
        return;
      }
      if (centerY + scaledH + scaledOffsetY > 320) {
        clipBottom = centerY + scaledH + scaledOffsetY - 320;
      }
      if (centerY + scaledOffsetY < 0) {
        clipTop = -(centerY + scaledOffsetY);
        centerY = -scaledOffsetY;
      }
      dirY = 1;
      destY = centerY + scaledOffsetY;
    } else {
      if (centerY - scaledH - scaledOffsetY >= 320) {
        return;
      }
      if (centerY - scaledOffsetY < 0) {
        return;
      }
      if (centerY - scaledOffsetY > 320) {
        clipTop = centerY - scaledOffsetY - 320;
      }
      if (centerY - scaledH - scaledOffsetY < 0) {
        clipBottom = -(centerY - scaledH - scaledOffsetY);
        centerY += clipBottom;
      }
      dirY = -1;
      destY = centerY - (scaledOffsetY + scaledH);
    }

    if ((scaledW - clipLeft - clipRight) * (scaledH - clipTop - clipBottom) > scratchBuffer.length) {
      return;
    }

    int stepX = (cellW << 8) / scaledW;
    if (stepX == 0) {
      return;
    }
    int startX = clipLeft * stepX;
    if (startX < 0) {
      startX = 0;
    }

    int stepY = (cellH << 8) / scaledH;
    if (stepY == 0) {
      return;
    }
    int startY = clipTop * stepY;
    if (startY < 0) {
      startY = 0;
    }

    int lastRow = cellH - 1;
    short cachedW = this.cachedBounds[seqIndex][0];
    short cachedH = this.cachedBounds[seqIndex][1];
    int rows = scaledH - clipBottom - clipTop;
    int cols = scaledW - clipRight - clipLeft;
    int skipLeft = 0;
    int skipRight = 0;
    int skipTop = 0;
    int skipBottom = 0;
    int srcX = startX - (this.cachedBounds[seqIndex][2] - this.bounds[0] << 8);
    int srcY = startY - (this.cachedBounds[seqIndex][3] - this.bounds[1] << 8);

    // drop destination pixels that fall outside the cached image
    while (srcX < 0) {
      srcX += stepX;
      skipLeft++;
      cols--;
    }

    while (srcY < 0) {
      srcY += stepY;
      skipTop++;
      rows--;
    }

    while (srcX + stepX * cols - 1 > cachedW << 8) {
      cols--;
      skipRight++;
    }

    while (srcY + stepY * rows - 1 > cachedH << 8) {
      rows--;
      skipBottom++;
    }

    if (cols < 0 || rows < 0) {
      return;
    }

    int rowStride = dirY * cols;
    int drawX;
    int dstPos;
    int skipY;
    if (dirX > 0) {
      drawX = destX + skipLeft;
      if (dirY > 0) {
        dstPos = 0;
        skipY = skipTop;
      } else {
        dstPos = (rows - 1) * cols;
        skipY = skipBottom;
      }
    } else {
      drawX = destX + skipRight;
      if (dirY > 0) {
        dstPos = cols - 1;
        skipY = skipTop;
      } else {
        dstPos = rows * cols - 1;
        skipY = skipBottom;
      }
    }
    int drawY = destY + skipY;

    int[] shadedPalette = getShadedPalette(shade);
    int frameCount = this.sequenceLength[seqIndex];
    short cachedOffsetX = this.cachedBounds[seqIndex][2];
    short cachedOffsetY = this.cachedBounds[seqIndex][3];
    int frameIdx = this.sequenceStart[seqIndex];

    int firstCol;
    int lastSrcX;
    if (stepX > 0) {
      firstCol = srcX >> 8;
      lastSrcX = srcX + (cols - 1) * stepX;
    } else {
      firstCol = srcX + (cols - 1) * stepX >> 8;
      lastSrcX = srcX;
    }
    int endCol = (lastSrcX >> 8) + 1;

    int firstRow;
    int lastSrcY;
    if (stepY > 0) {
      firstRow = srcY >> 8;
      lastSrcY = srcY + (rows - 1) * stepY;
    } else {
      firstRow = srcY + (rows - 1) * stepY >> 8;
      lastSrcY = srcY;
    }
    int endRow = (lastSrcY >> 8) + 1;

    // clear the used part of the canvas to the transparent key color
    for (int row = firstRow; row < endRow; row++) {
      int index = row * cachedW + firstCol;
      for (int col = firstCol; col < endCol; col++) {
        canvasBuffer[index++] = 0xFF00FF;
      }
    }

    // compose the frames of the sequence onto the canvas
    for (int i = 0; i < frameCount; i++) {
      int cell = this.frameCell[frameIdx] & 0xFF;
      int curX = this.frameX[frameIdx] - cachedOffsetX;
      int curY = this.frameY[frameIdx] - cachedOffsetY;
      byte curFlags = this.frameFlags[frameIdx];
      frameIdx++;

      if (this.remapIndex >= 0) {
        cell = this.remapTables[this.remapIndex][cell];
      }

      int w = this.cellWidth[cell] & 0xFF;
      int h = this.cellHeight[cell] & 0xFF;
      if (w == 255) {
        continue;
      }

      byte[] maskData = this.maskCache[cell][curFlags];
      if ((curFlags & 0x4) != 0) {
        int tmp = w;
        w = h;
        h = tmp;
      }

      if (curX + w < firstCol || curX > endCol || curY + h < firstRow || curY > endRow) {
        continue;
      }

      int endX = curX + w < endCol ? curX + w : endCol;
      int endY = curY + h < endRow ? curY + h : endRow;
      int startDrawX = curX < firstCol ? firstCol : curX;
      int startDrawY = curY < firstRow ? firstRow : curY;

      for (int y = startDrawY; y < endY; y++) {
        int dstIndex = y * cachedW + startDrawX;
        int srcIndex = (y - curY) * w + (startDrawX - curX);
        for (int x = startDrawX; x < endX; x++) {
          int color = shadedPalette[maskData[srcIndex] & 0xFF];
          canvasBuffer[dstIndex] = (color & 0xFF000000) == 0 ? canvasBuffer[dstIndex] : color;
          dstIndex++;
          srcIndex++;
        }
      }
    }

    // scale the canvas into the output buffer
    for (int i = rows; i > 0; i--) {
      int srcRow = srcY >> 8;
      int curSrcX = srcX;
      int rowStart = dstPos;
      if (srcRow > lastRow) {
        srcRow = lastRow;
      }

      int rowOffset = srcRow * cachedW;
      for (int j = cols; j > 0; j--) {
        scratchBuffer[dstPos] = canvasBuffer[(curSrcX >> 8) + rowOffset];
        dstPos += dirX;
        curSrcX += stepX;
      }

      dstPos = rowStart + rowStride;
      srcY += stepY;
    }

    currentGraphics.drawRGB(scratchBuffer, 0, cols, drawX, drawY, cols, rows, this.hasAlpha);
  }

  final void drawPieceScaled(int group, int piece, int scaleX, int scaleY, int centerX, int centerY, int flags, int shade) {
    int i = this.groupStart[group] + piece;
    int seqIndex = this.pieceSequence[i] & 0xFF;
    this.drawSequenceScaled(
      seqIndex | ((this.pieceTransform[i] & 0xC0) << 2),
      scaleX, scaleY,
      centerX + (this.pieceOffsetX[i] * scaleX >> 8),
      centerY + (this.pieceOffsetY[i] * scaleY >> 8),
      flags ^ (this.pieceTransform[i] & 0xF), shade
    );
  }

  final void drawSequenceScaled(int seqIndex, int scaleX, int scaleY, int centerX, int centerY, int flags, int shade) {
    if (this.maskCache == null) {
      drawCachedSequence(seqIndex, scaleX, scaleY, centerX, centerY, flags, shade);
    } else {
      this.drawSequenceFromMasks(seqIndex, scaleX, scaleY, centerX, centerY, flags, shade);
    }
  }

  private void drawCachedSequence(int seqIndex, int scaleX, int scaleY, int centerX, int centerY, int flags, int shade) {
    byte[] data = this.cachedSequences[seqIndex];
    int cellW = this.bounds[2] - this.bounds[0];
    int cellH = this.bounds[3] - this.bounds[1];
    int offsetX = this.bounds[0];
    int offsetY = this.bounds[1];
    int clipLeft = 0;
    int clipTop = 0;
    int clipRight = 0;
    int clipBottom = 0;

    int scaledW = (cellW * scaleX & 255) > 128 ? (cellW * scaleX >> 8) + 1 : cellW * scaleX >> 8;
    int scaledH = (cellH * scaleY & 255) > 128 ? (cellH * scaleY >> 8) + 1 : cellH * scaleY >> 8;
    if (scaledW == 0 || scaledH == 0) {
      return;
    }

    int scaledOffsetX = (offsetX * scaleX & 255) > 128 ? (offsetX * scaleX >> 8) + 1 : offsetX * scaleX >> 8;
    int scaledOffsetY = (offsetY * scaleY & 255) > 128 ? (offsetY * scaleY >> 8) + 1 : offsetY * scaleY >> 8;

    int dirX;
    int destX;
    if ((flags & 0x1) == 0) {
      if (centerX + scaledOffsetX >= 240) {
        return;
      }
      if (centerX + scaledOffsetX + scaledW < 0) {
        return;
      }
      if (centerX + scaledW + scaledOffsetX > 240) {
        clipRight = centerX + scaledW + scaledOffsetX - 240;
      }
      if (centerX + scaledOffsetX < 0) {
        clipLeft = -(centerX + scaledOffsetX);
        centerX = -scaledOffsetX;
      }
      dirX = 1;
      destX = centerX + scaledOffsetX;
    } else {
      if (centerX - scaledW - scaledOffsetX >= 240) {
        return;
      }
      if (centerX - scaledOffsetX < 0) {
        return;
      }
      if (centerX - scaledOffsetX > 240) {
        clipLeft = centerX - scaledOffsetX - 240;
      }
      if (centerX - scaledW - scaledOffsetX < 0) {
        clipRight = -(centerX - scaledW - scaledOffsetX);
        centerX += clipRight;
      }
      dirX = -1;
      destX = centerX - (scaledOffsetX + scaledW);
    }

    int dirY;
    int destY;
    if ((flags & 0x2) == 0) {
      if (centerY + scaledOffsetY >= 320) {
        return;
      }
      if (centerY + scaledOffsetY + scaledH < 0) {
        return;
      }
      if (centerY + scaledH + scaledOffsetY > 320) {
        clipBottom = centerY + scaledH + scaledOffsetY - 320;
      }
      if (centerY + scaledOffsetY < 0) {
        clipTop = -(centerY + scaledOffsetY);
        centerY = -scaledOffsetY;
      }
      dirY = 1;
      destY = centerY + scaledOffsetY;
    } else {
      if (centerY - scaledH - scaledOffsetY >= 320) {
        return;
      }
      if (centerY - scaledOffsetY < 0) {
        return;
      }
      if (centerY - scaledOffsetY > 320) {
        clipTop = centerY - scaledOffsetY - 320;
      }
      if (centerY - scaledH - scaledOffsetY < 0) {
        clipBottom = -(centerY - scaledH - scaledOffsetY);
        centerY += clipBottom;
      }
      dirY = -1;
      destY = centerY - (scaledOffsetY + scaledH);
    }

    if ((scaledW - clipLeft - clipRight) * (scaledH - clipTop - clipBottom) > scratchBuffer.length) {
      return;
    }

    int stepX = (cellW << 8) / scaledW;
    if (stepX == 0) {
      return;
    }
    int startX = clipLeft * stepX;
    if (startX < 0) {
      startX = 0;
    }

    int stepY = (cellH << 8) / scaledH;
    if (stepY == 0) {
      return;
    }
    int startY = clipTop * stepY;
    if (startY < 0) {
      startY = 0;
    }

    int lastRow = cellH - 1;
    short cachedW = this.cachedBounds[seqIndex][0];
    short cachedH = this.cachedBounds[seqIndex][1];
    int rows = scaledH - clipBottom - clipTop;
    int cols = scaledW - clipRight - clipLeft;
    int skipLeft = 0;
    int skipRight = 0;
    int skipTop = 0;
    int skipBottom = 0;
    int srcX = startX - (this.cachedBounds[seqIndex][2] - this.bounds[0] << 8);
    int srcY = startY - (this.cachedBounds[seqIndex][3] - this.bounds[1] << 8);

    // drop destination pixels that fall outside the cached image
    while (srcX < 0) {
      srcX += stepX;
      skipLeft++;
      cols--;
    }

    while (srcY < 0) {
      srcY += stepY;
      skipTop++;
      rows--;
    }

    while (srcX + stepX * cols - 1 > cachedW << 8) {
      cols--;
      skipRight++;
    }

    while (srcY + stepY * rows - 1 > cachedH << 8) {
      rows--;
      skipBottom++;
    }

    if (cols < 0 || rows < 0) {
      return;
    }

    int rowStride = dirY * cols;
    int drawX;
    int dstPos;
    int skipY;
    if (dirX > 0) {
      drawX = destX + skipLeft;
      if (dirY > 0) {
        dstPos = 0;
        skipY = skipTop;
      } else {
        dstPos = (rows - 1) * cols;
        skipY = skipBottom;
      }
    } else {
      drawX = destX + skipRight;
      if (dirY > 0) {
        dstPos = cols - 1;
        skipY = skipTop;
      } else {
        dstPos = rows * cols - 1;
        skipY = skipBottom;
      }
    }
    int drawY = destY + skipY;

    int[] shadedPalette = getShadedPalette(shade);

    for (int i = rows; i > 0; i--) {
      int srcRow = srcY >> 8;
      int curSrcX = srcX;
      int rowStart = dstPos;

      if (srcRow > lastRow) {
        srcRow = lastRow;
      }

      int rowOffset = srcRow * cachedW;
      for (int j = cols; j > 0; j--) {
        scratchBuffer[dstPos] = shadedPalette[data[(curSrcX >> 8) + rowOffset] & 0xFF];
        dstPos += dirX;
        curSrcX += stepX;
      }

      dstPos = rowStart + rowStride;
      srcY += stepY;
    }

    currentGraphics.drawRGB(scratchBuffer, 0, cols, drawX, drawY, cols, rows, this.hasAlpha);
  }

  // draws a cached sequence into a quad with vertical left and right edges
  final void drawSlantedSequence(int seqIndex, int left, int leftTop, int right, int rightTop, int rightBottom, int leftBottom, int flags, int shade) {
    int[] shadedPalette = getShadedPalette(shade);
    byte[] data = this.cachedSequences[seqIndex];
    short w = this.cachedBounds[seqIndex][0];
    short h = this.cachedBounds[seqIndex][1];
    if (right <= left) {
      return;
    }
    if (left >= 240) {
      return;
    }
    if (right < 0) {
      return;
    }

    int columns = right - left;
    int top = leftTop << 8;
    int bottom = leftBottom << 8;
    int topStep = (rightTop - leftTop << 8) / columns;
    int bottomStep = (rightBottom - leftBottom << 8) / columns;
    int srcColStep = (w << 8) / columns;
    int srcCol = 0;
    int srcColFixed = 0;
    int minTop = Math.min(leftTop, rightTop);
    if ((flags & 0x1) != 0) {
      srcCol = w - 1;
      srcColFixed = w - 1 << 8;
      srcColStep = -srcColStep;
    }

    if (left < 0) {
      top -= topStep * left;
      bottom -= bottomStep * left;
      srcCol = (srcColFixed -= srcColStep * left) >> 8;
      columns += left;
      left = 0;
    }

    if (right > 240) {
      columns -= right - 240;
      right = 240;
    }

    int height = (Math.max(rightBottom, leftBottom) > 320 ? 320 : Math.max(rightBottom, leftBottom))
      - (Math.min(leftTop, rightTop) < 0 ? 0 : Math.min(leftTop, rightTop));
    if (height <= 0) {
      return;
    }

    if (height * columns > scratchBuffer.length) {
      return;
    }

    for (int i = 0; i < height * columns; i++) {
      scratchBuffer[i] = 0;
    }

    for (int x = left; x < right; x++) {
      int srcRowFixed = 0;
      int span = bottom - top >> 8;
      int srcRowStep;
      if (span != 0 && (srcRowStep = (h << 8) / span) != 0) {
        if (srcCol >= w) {
          srcCol = w - 1;
        }
        if (srcCol < 0) {
          srcCol = 0;
        }

        int startY = top >> 8;
        if (startY < 0) {
          srcRowFixed = -startY * srcRowStep;
          startY = 0;
        }

        int endY = bottom >> 8;
        if (endY > 320) {
          endY = 320;
        }
        if (endY > startY + ((h << 8) - 1 - srcRowFixed) / srcRowStep + 1) {
          endY = startY + ((h << 8) - 1 - srcRowFixed) / srcRowStep + 1;
        }

        int dstPos = x - left + (startY - (minTop < 0 ? 0 : minTop)) * columns;

        // copy the column five pixels at a time, then the remainder
        for (int j = (endY - startY) / 5 - 1; j >= 0; j--) {
          scratchBuffer[dstPos] = shadedPalette[data[srcCol + (srcRowFixed >> 8) * w] & 0xFF];
          srcRowFixed += srcRowStep;
          dstPos += columns;
          scratchBuffer[dstPos] = shadedPalette[data[srcCol + (srcRowFixed >> 8) * w] & 0xFF];
          srcRowFixed += srcRowStep;
          dstPos += columns;
          scratchBuffer[dstPos] = shadedPalette[data[srcCol + (srcRowFixed >> 8) * w] & 0xFF];
          srcRowFixed += srcRowStep;
          dstPos += columns;
          scratchBuffer[dstPos] = shadedPalette[data[srcCol + (srcRowFixed >> 8) * w] & 0xFF];
          srcRowFixed += srcRowStep;
          dstPos += columns;
          scratchBuffer[dstPos] = shadedPalette[data[srcCol + (srcRowFixed >> 8) * w] & 0xFF];
          srcRowFixed += srcRowStep;
          dstPos += columns;
        }

        for (int j = (endY - startY) % 5 - 1; j >= 0; j--) {
          scratchBuffer[dstPos] = shadedPalette[data[srcCol + (srcRowFixed >> 8) * w] & 0xFF];
          srcRowFixed += srcRowStep;
          dstPos += columns;
        }
      }

      top += topStep;
      bottom += bottomStep;
      srcCol = (srcColFixed += srcColStep) >> 8;
    }

    try {
      currentGraphics.drawRGB(scratchBuffer, 0, right - left, left, Math.min(leftTop, rightTop) < 0 ? 0 : Math.min(leftTop, rightTop), right - left, height, true);
    } catch (Throwable ignored) {
    }
  }

  // draws a cached sequence into a quad with horizontal top and bottom edges
  final void drawSlantedSequenceVertical(int seqIndex, int topLeft, int top, int topRight, int bottomRight, int bottomLeft, int bottom, int flags, int shade) {
    int[] shadedPalette = getShadedPalette(shade);
    byte[] data = this.cachedSequences[seqIndex];
    short w = this.cachedBounds[seqIndex][0];
    short h = this.cachedBounds[seqIndex][1];
    if (bottom <= top) {
      return;
    }
    if (top >= 320) {
      return;
    }
    if (bottom < 0) {
      return;
    }

    int rows = bottom - top;
    int leftX = topLeft << 8;
    int rightX = topRight << 8;
    int leftStep = (bottomLeft - topLeft << 8) / rows;
    int rightStep = (bottomRight - topRight << 8) / rows;
    int srcRowStep = (h << 8) / rows;
    int srcRow = 0;
    int srcRowFixed = 0;
    int srcColStart = 0;
    int srcColSpan = w - 1;
    int minX = Math.min(topLeft, bottomLeft);
    int maxX = Math.max(topRight, bottomRight);
    if (minX >= 240) {
      return;
    }
    if (maxX < 0) {
      return;
    }
    if ((flags & 0x1) != 0) {
      srcColStart = w - 1 << 8;
      srcColSpan = -srcColSpan;
    }

    if (top < 0) {
      leftX -= leftStep * top;
      rightX -= rightStep * top;
      srcRow = (srcRowFixed = -srcRowStep * top) >> 8;
      rows += top;
      top = 0;
    }

    if (bottom > 320) {
      rows -= bottom - 320;
      bottom = 320;
    }

    int width = maxX - minX;
    if (width <= 0) {
      return;
    }

    if (rows * width >= scratchBuffer.length) {
      return;
    }

    for (int i = 0; i < rows * width; i++) {
      scratchBuffer[i] = 0;
    }

    int endAdjust = 0;
    if ((flags & 0x1) != 0) {
      endAdjust = -2;
    }

    for (int y = top; y < bottom && rightX - leftX >> 8 != 0; y++) {
      int srcPos = srcColStart;
      int srcColStep = (srcColSpan << 8) / (rightX - leftX >> 8);
      if (srcRow >= h) {
        srcRow = h - 1;
      }
      if (srcRow < 0) {
        srcRow = 0;
      }

      int startX = leftX >> 8;
      if (startX < 0) {
        srcPos -= startX * srcColStep;
        startX = 0;
      }

      int endX = rightX >> 8;
      if (endX > 240) {
        endX = 240;
      }
      endX += endAdjust;

      int dstPos = startX - minX + (y - top) * width;
      int srcFixed = srcPos + (srcRow * w << 8);
      for (int x = startX; x < endX; x++) {
        scratchBuffer[dstPos++] = shadedPalette[data[srcFixed >> 8] & 0xFF];
        srcFixed += srcColStep;
      }

      leftX += leftStep;
      rightX += rightStep;
      srcRow = (srcRowFixed += srcRowStep) >> 8;
    }

    try {
      currentGraphics.drawRGB(scratchBuffer, 0, width, minX, top, width, rows, true);
    } catch (Throwable ignored) {
    }
  }

  // returns the current palette blended toward the renderer's shade color
  private int[] getShadedPalette(int shade) {
    int shadeLevel = shade - GameRenderer.shadeBase >> 2;
    int shadeColor = GameRenderer.getShadeColor();

    if (shadeLevel <= 0) {
      return this.palettes[this.currentPalette];
    }

    if (shadeLevel >= 255) {
      for (int i = this.palettes[this.currentPalette].length - 1; i >= 0; i--) {
        int color = this.palettes[this.currentPalette][i];
        shadeBuffer[i] = (color & 0xFFFFFF) != 0xFF00FF && (color & 0xFF000000) != 0 ? shadeColor : color;
      }
      return shadeBuffer;
    }

    for (int i = this.palettes[this.currentPalette].length - 1; i >= 0; i--) {
      int color = this.palettes[this.currentPalette][i];
      if ((color & 0xFFFFFF) == 0xFF00FF || (color & 0xFF000000) == 0) {
        shadeBuffer[i] = color;
      } else {
        int blended = color & 0xFF000000;
        for (int mask = 0xFF0000; mask != 0; mask >>>= 8) {
          blended |= ((shadeColor & mask) * shadeLevel + (color & mask) * (256 - shadeLevel) >> 8) & mask;
        }
        shadeBuffer[i] = blended;
      }
    }
    return shadeBuffer;
  }
}
