package sys;

import javax.microedition.lcdui.Font;

/**
 * <p> Manages the paging layouts and handles page navigation.
 */
public final class PageNavigator {

  
  // Class fields
  private static int pageCount = 10;      // number of positions in each table

  private static boolean initialized = false;

  private static int availWidth = 0;
  private static int availHeight = 0;

  private static int[] xPositions;         // X coordinates
  private static int[] xPositionsWide;     // X coordinates for 704 and 352 pixel wide screens
  private static int[] yPositionsSmall;
  private static int[] yPositionsMedium;
  private static int[] yPositionsLarge;
  
  private static int[] yPositions; 


  // Selected layouts
  private int[]   selectedX;
  private int[]   selectedY;

  // Current page
  private int     firstPage = 0;
  private int     currentPage = 0;

  private boolean locked = false;


  /**
   * Prepares the look-up tables with predefined positions (X- and Y-axis). In the linear layout
   * the positions grow evenly with the index; otherwise every second entry is a fraction of the
   * full size and the entries in between are averages of their neighbours.
   * <p>
   * The tables are filled once; consecutive calls do nothing.
   */
  public static void initLayouts() {

    if (initialized) {
      return;
    }

    // Fill x-axis values
    int x = Settings.linearLayout ? 10 : 16;
    pageCount = x;
    xPositions = new int[pageCount];
    xPositionsWide = new int[pageCount];
    yPositions = new int[pageCount];
    yPositionsSmall = new int[pageCount];
    yPositionsMedium = new int[pageCount];
    yPositionsLarge = new int[pageCount];

    int x2 = 1;

    if (Settings.linearLayout) {
      while (x > 0) {
        // Each entry is its index plus one times a whole step, so the values rise evenly; with 10
        // entries X runs 72, 144, … 720 and the last entry always equals the full size.
        xPositions[x-1] = (720/pageCount)*x;
        xPositionsWide[x-1] = (704/pageCount)*x;
        yPositions[x-1] = (405/pageCount)*x;
        yPositionsSmall[x-1] = (480/pageCount)*x;
        yPositionsMedium[x-1] = (540/pageCount)*x;
        yPositionsLarge[x-1] = (576/pageCount)*x;
        x--;
      }
    } else {

      // Set pairs
      while (x > 1) {
        // Odd indices from the top are filled with the full size divided by 1, 2, 3, …; with 16
        // entries index 15 gets 720, index 13 gets 360, index 11 gets 240.
        xPositions[x-1] = (720/x2);
        xPositionsWide[x-1] = (704/x2);
        yPositions[x-1] = (405/x2);
        yPositionsSmall[x-1] = (480/x2);
        yPositionsMedium[x-1] = (540/x2);
        yPositionsLarge[x-1] = (576/x2);
        x -= 2;
        x2++;
      }

      // Add middle element
      x = pageCount-2;
      // Even indices between two filled odd ones take the integer average of their neighbours, so
      // this loop must run after the pair loop.
      while (x > 0) {
        xPositions[x] = (xPositions[x+1]+xPositions[x-1])/2;
        xPositionsWide[x] = (xPositionsWide[x+1]+xPositionsWide[x-1])/2;
        yPositions[x] = (yPositions[x+1]+yPositions[x-1])/2;
        yPositionsSmall[x] = (yPositionsSmall[x+1]+yPositionsSmall[x-1])/2;
        yPositionsMedium[x] = (yPositionsMedium[x+1]+yPositionsMedium[x-1])/2;
        yPositionsLarge[x] = (yPositionsLarge[x+1]+yPositionsLarge[x-1])/2;
        x -= 2;
      }

      // Handle border elements
      xPositions[0] = (720/x2+xPositions[1])/2;
      xPositionsWide[0] = (704/x2+xPositionsWide[1])/2;
      yPositions[0] = (405/x2+yPositions[1])/2;
      yPositionsSmall[0] = (480/x2+yPositionsSmall[1])/2;
      yPositionsMedium[0] = (540/x2+yPositionsMedium[1])/2;
      yPositionsLarge[0] = (576/x2+yPositionsLarge[1])/2;
    }

    // Set only at the end, so pageAt keeps returning (0,0) until every table is filled.
    initialized = true;
  }

  /**
   * Prepares a page navigation layout. Based on screen resolution and available canvas size
   * the method selects the matching positions and then moves to the 'first page' - the 
   * largest one that fits within the canvas.
   *
   * @param screenWidth current screen width
   * @param screenHeight current screen height
   * @param availableWidth canvas width
   * @param availableHeight canvas height
   * @return resulting 'first page' position expressed as a {@link sys.Point} coordinates
   */
  public final Point layoutPage(int screenWidth, int screenHeight, int availableWidth, int availableHeight) {

    // Lock
    lock();

    // Prepare screen parameters
    availWidth = availableWidth;
    availHeight = availableHeight;

    // Very wide screens have their height doubled before the aspect ratio picks a Y table;
    // 1920x720 gives 2.67, counted as 1920x1440.
    if (((float)screenWidth/screenHeight) > 2.4) {
      screenHeight *= 2;
    }

    // Select layouts
    selectedX = xPositions;
    // These widths take the wide X table; every other width uses the standard one.
    if (screenWidth == 704 || screenWidth == 352) {
      selectedX = xPositionsWide;
    }
    // The thresholds are checked from highest to lowest, so each ratio falls into the first band
    // it meets; below 1.3 the largest Y table is used.
    if (((float)screenWidth/screenHeight) >= 1.7) {
      selectedY = yPositions;
    } else if (((float)screenWidth/screenHeight) >= 1.4) {
      selectedY = yPositionsSmall;
    } else if (((float)screenWidth/screenHeight) >= 1.3) {
      selectedY = yPositionsMedium;
    } else {
      selectedY = yPositionsLarge;
    }

    // Stays at -1 when no entry fits; pageAt then clamps that to index 0.
    int k;

    // Space reserved for two lines of text below the item
    int averageLetterHeight = 2*Font.getDefaultFont().getHeight();
    // Horizontal margin of a tenth of the canvas width
    int horizontalMargin = availWidth / 10;

    // Find first page that will fit within screen
    k = pageCount-1;
    while (k >= 0) {

      // The fit test uses the standard X table even when the wide table was selected for the
      // returned point.
      if (xPositions[k] + horizontalMargin <= availWidth) {

        // Check for bottom visibility
        if (Settings.textFits) {
          if (selectedY[k]+averageLetterHeight > availableHeight) {
            k--;
            continue;
          } else {
            break;
          }
        } else if (selectedY[k]+averageLetterHeight <= availableHeight) {
          // textFits is set the first time the text fits and is never cleared here, so later
          // layouts keep the stricter rule.
          Settings.textFits = true;
          break;
        } else {
          if (selectedY[k] > availableHeight) {
            k--;
            continue;
          }
          break;
        }
      } else {
        // Skip elements that are too wide
        k--;
      }
    }

    // Update navigation
    firstPage = k;
    currentPage = k;

    // Unlock
    unlock();

    return pageAt(k);
  }

  /**
   * Returns the current page for the navigation.
   */
  public final int getCurrentPage() {
    return currentPage;
  }

  /**
   * Retrieves the current position. Calling this method does not alter the navigation progress.
   */
  public final Point getCurrentPosition() {
    return pageAt(currentPage);
  }

  /**
   * Returns the first page index for the navigation.
   */
  public final int getFirstPage() {
    return firstPage;
  }

  /**
   * Retrieves the x coordinate for the next position. Automatically advances the navigation to 
   * the next page.
   */
  public final int nextX() {
    // Returns the point before the increment; the index can go past the last page, and pageAt then
    // clamps it.
    return pageAt(currentPage++).getX();
  }

  /**
   * Retrieves the y coordinate for the next position. Automatically advances the navigation to 
   * the next page.
   */
  public final int nextY() {
    return pageAt(currentPage++).getY();
  }

  /**
   * Rewinds the navigation to the first page.
   */
  public final Point rewind() {

    // Lock
    lock();

    // Update navigation
    currentPage = firstPage;

    // Unlock
    unlock();

    return pageAt(currentPage);
  }

  /**
   * Advances the navigation forward (if possible).
   */
  public final boolean nextPage() {

    // Check for end
    if (Settings.restrictedForward) {
      if (Settings.linearLayout) {
        // In restricted mode the last reachable page is six below the top in the linear layout and
        // three below it in the other one.
        if (currentPage >= (pageCount-6)) {
          return false;
        }
      } else {
        if (currentPage >= (pageCount-3)) {
          return false;
        }
      }
    } else {
      if (currentPage >= (pageCount-1)) {
        return false;
      }
    }

    // Lock
    lock();

    // Update navigation
    currentPage++;

    // Unlock
    unlock();

    return true;
  }

  /**
   * Rewinds the navigation backward (if possible).
   */
  public final boolean previousPage() {

    // Check for end
    if (Settings.unrestrictedBack) {
      if (currentPage <= 0) {
        return false;
      }
    } else if (currentPage <= firstPage) {
      return false;
    }

    // Lock
    lock();

    // Update navigation
    currentPage--;

    // Unlock
    unlock();

    return true;
  }

  /**
   * Auxiliary method that handles exceptional cases.
   */
  private Point pageAt(int internalPageIndex) {

    // Tables not prepared yet
    if (!initialized) {
      return new Point(0,0);
    }

    // Handle extreme cases
    if (internalPageIndex >= pageCount) {
      internalPageIndex = (pageCount - 1);
    } else if (internalPageIndex < 0) {
      internalPageIndex = 0;
    }

    return new Point(selectedX[internalPageIndex], selectedY[internalPageIndex]);
  }

  /**
   * Marks the navigation as being updated.
   */
  private void lock() {
    locked = true;
  }
  /**
   * Clears the update mark.
   */
  private void unlock() {
    locked = false;
  }
}
