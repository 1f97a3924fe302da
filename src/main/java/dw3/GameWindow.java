/*
 * Gives callers one GameAccess implementation that forwards every call to a single process-wide
 * backend, chosen once by operating system. The main method captures one frame, can hold a key for
 * a set time and then release it, writes the frame as a PNG and prints its size.
 */
package dw3;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Set;

import javax.imageio.ImageIO;

public final class GameWindow implements GameAccess {
  /**
   * Every GameWindow forwards to the same shared object, so calls made through separate instances,
   * close included, reach one connection.
   */
  private final GameAccess access = Connection.SHARED;

  public boolean connect() {
    return access.connect();
  }

  public boolean valid() {
    return access.valid();
  }

  public String identity() {
    return access.identity();
  }

  public boolean show() {
    return access.show();
  }

  public void background(boolean allow) {
    access.background(allow);
  }

  public BufferedImage capture() {
    return access.capture();
  }

  public void held(Set<Integer> codes) {
    access.held(codes);
  }

  public void release() {
    access.release();
  }

  public void tap(int code) {
    access.tap(code);
  }

  public boolean foreground() {
    return access.foreground();
  }

  public boolean pressed(int code) {
    return access.pressed(code);
  }

  public int[] cursor() {
    return access.cursor();
  }

  public void click(int x, int y) {
    access.click(x, y);
  }

  public void close() {
    access.close();
  }

  /**
   * Arguments: output PNG path, then an optional key code to hold, then an optional hold time in
   * milliseconds that defaults to 80.
   */
  public static void main(String[] args) throws Exception {
    try (GameWindow window = new GameWindow()) {
      // The frame is taken before any key is held, so the saved image shows the state before the
      // press.
      BufferedImage image = window.capture();
      if (image == null) throw new IllegalStateException("DW3 game window not available");
      if (args.length > 1) {
        window.held(Set.of(Integer.parseInt(args[1])));
        Thread.sleep(args.length > 2 ? Integer.parseInt(args[2]) : 80);
        window.release();
      }
      ImageIO.write(image, "png", Path.of(args[0]).toFile());
      System.out.println("Game capture: " + image.getWidth() + "x" + image.getHeight());
    }
  }

  /**
   * A holder class, so the backend is built only when SHARED is first read; a missing os.name
   * becomes "" and selects WineGameWindow.
   */
  private static final class Connection {
    static final GameAccess SHARED =
        System.getProperty("os.name", "").startsWith("Windows")
            ? new Win32GameWindow()
            : new WineGameWindow();
  }
}
