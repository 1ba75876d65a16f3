package sys;

/**
 * <p> Small utility class that represent screen coordinates.
 */
public final class Point {

  /**
   * X-coordinate of the point.
   */
  private int x = 0;

  /**
   * Y-coordinate of the point.
   */
  private int y = 0;

  /**
   * Creates a point with the given coordinates.
   */
  public Point(final int x, final int y) {
    // Point is mutable through setY, so a returned instance can be changed by the caller.
    super();
    this.x = x;
    this.y = y;
  }

  /**
   * Retrieves the x coordinate for recorded position.
   */
  public final int getX() {
    return x;
  }

  /**
   * Sets the y coordinate for the position.
   */
  public final void setY(final int y) {
    this.y = y;
  }

  /**
   * Retrieves the y coordinate for recorded position.
   */
  public final int getY() {
    return y;
  }
}
