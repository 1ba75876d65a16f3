package utility;

import java.io.ByteArrayOutputStream;

/**
 * <p> Simple in-memory buffer for collecting text lines.
 */
public final class LogBuffer {

  /**
   * Internal buffer.
   */
  private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  /**
   * Reset flag.
   */
  private static boolean pendingReset = false;

  /**
   * Adds another line to the buffer.
   */
  public static void writeLine(String text) {

    try {

      // The reset is delayed until the next write, so contents stay readable until then.
      if (pendingReset) {
        buffer.reset();
        pendingReset = false;
      }

      // Uses the platform default encoding; write errors are ignored.
      buffer.write((text+"\n").getBytes());
    } catch (Exception e) {

    }
  }

  /**
   * Retrieves current buffer contents.
   */
  public static String getContents() {
    return buffer.toString();
  }

  /**
   * Sets a reset flag for the buffer. The actual reset action will be performed on next write 
   * operation.
   */
  public static void requestReset() {
    pendingReset = true;
  }
}
