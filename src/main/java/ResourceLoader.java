import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ResourceLoader {
  // reads a whole resource of the JAR, or null when it is missing
  static byte[] readResource(String name) {
    InputStream in = ResourceLoader.class.getResourceAsStream(name);
    if (in == null) {
      return null;
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    try {
      int count;
      while ((count = in.read(buffer)) > 0) {
        out.write(buffer, 0, count);
      }
      in.close();
    } catch (IOException e) {
      return null;
    }
    return out.toByteArray();
  }

  static byte[] getText(int index) {
    return readResource("/text" + index + ".txt");
  }

  // one byte per char, as the fonts index them
  static byte[] toBytes(String text) {
    byte[] bytes = new byte[text.length()];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte)text.charAt(i);
    }
    return bytes;
  }
}
