import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

// Test helper: MicroEmulator's device set up as the game runs it, a screen image
// to draw into and read back, and sheet bytes written in load()'s layout.
final class Emulator {
  private static boolean started;

  // sets up the device and, when one is named, starts that MIDlet; otherwise creates the renderer
  static synchronized void start(String midlet) {
    if (started) {
      return;
    }
    started = true;
    if (midlet != null) {
      Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system", midlet});
    } else {
      Headless.main(new String[] {"--device", "device/device.xml"});
      new GameRenderer();
    }
  }

  // a black screen, handed to SpriteSheet as the game's paint does
  static Image screen() {
    Image image = Image.createImage(240, 320);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    SpriteSheet.setGraphics(g);
    return image;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }

  static int[] pixels(Image image) {
    int[] rgb = new int[240 * 320];
    image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
    return rgb;
  }

  // the box {left, top, right, bottom} (right and bottom exclusive) of the pixels of one colour, or null
  static int[] box(Image image, int color) {
    int[] rgb = pixels(image);
    int[] box = null;
    for (int i = 0; i < rgb.length; i++) {
      if (rgb[i] == color) {
        int x = i % 240;
        int y = i / 240;
        if (box == null) {
          box = new int[] {x, y, x + 1, y + 1};
        }
        box[0] = Math.min(box[0], x);
        box[1] = Math.min(box[1], y);
        box[2] = Math.max(box[2], x + 1);
        box[3] = Math.max(box[3], y + 1);
      }
    }
    return box;
  }

  // writes sheet bytes little-endian, as load() reads them
  static final class Sheet {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Sheet u8(int... values) {
      for (int v : values) {
        this.out.write(v);
      }
      return this;
    }

    Sheet u16(int... values) {
      for (int v : values) {
        this.out.write(v);
        this.out.write(v >> 8);
      }
      return this;
    }

    Sheet u32(int... values) {
      for (int v : values) {
        u16(v, v >>> 16);
      }
      return this;
    }

    SpriteSheet load(int minVisible, int maxVisible) {
      SpriteSheet sheet = new SpriteSheet();
      sheet.load(this.out.toByteArray(), 0, minVisible, maxVisible);
      return sheet;
    }
  }
}
