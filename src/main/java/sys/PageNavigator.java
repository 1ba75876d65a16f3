package sys;

import javax.microedition.lcdui.Font;

/**
 * <p> Manages the zoom step layouts and handles stepping between them.
 */
public final class PageNavigator {

  
  // Class fields
  private static int stepCount = 10;      // number of steps in each table

  private static boolean initialized = false;

  private static int availWidth = 0;
  private static int availHeight = 0;

  private static int[] widths;         // Standard widths
  private static int[] widthsWide;     // Widths for 704 and 352 pixel wide screens
  private static int[] heightsSmall;
  private static int[] heightsMedium;
  private static int[] heightsLarge;
  
  private static int[] heights; 


  // Selected layouts
  private int[]   selectedX;
  private int[]   selectedY;

  // Current step
  private int     firstStep = 0;
  private int     currentStep = 0;

  private boolean locked = false;


  /**
   * Prepares the look-up tables with predefined sizes (X- and Y-axis). In the linear layout
   * the sizes grow evenly with the index; otherwise every second entry is a fraction of the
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
    stepCount = x;
    widths = new int[stepCount];
    widthsWide = new int[stepCount];
    heights = new int[stepCount];
    heightsSmall = new int[stepCount];
    heightsMedium = new int[stepCount];
    heightsLarge = new int[stepCount];

    int divisor = 1;

    if (Settings.linearLayout) {
      while (x > 0) {
        // Each entry is its index plus one times a whole step, so the values rise evenly; with 10
        // entries X runs 72, 144, … 720 and the last entry always equals the full size.
        widths[x-1] = (720/stepCount)*x;
        widthsWide[x-1] = (704/stepCount)*x;
        heights[x-1] = (405/stepCount)*x;
        heightsSmall[x-1] = (480/stepCount)*x;
        heightsMedium[x-1] = (540/stepCount)*x;
        heightsLarge[x-1] = (576/stepCount)*x;
        x--;
      }
    } else {

      // Set pairs
      while (x > 1) {
        // Odd indices from the top are filled with the full size divided by 1, 2, 3, …; with 16
        // entries index 15 gets 720, index 13 gets 360, index 11 gets 240.
        widths[x-1] = (720/divisor);
        widthsWide[x-1] = (704/divisor);
        heights[x-1] = (405/divisor);
        heightsSmall[x-1] = (480/divisor);
        heightsMedium[x-1] = (540/divisor);
        heightsLarge[x-1] = (576/divisor);
        x -= 2;
        divisor++;
      }

      // Add middle element
      x = stepCount-2;
      // Even indices between two filled odd ones take the integer average of their neighbours, so
      // this loop must run after the pair loop.
      while (x > 0) {
        widths[x] = (widths[x+1]+widths[x-1])/2;
        widthsWide[x] = (widthsWide[x+1]+widthsWide[x-1])/2;
        heights[x] = (heights[x+1]+heights[x-1])/2;
        heightsSmall[x] = (heightsSmall[x+1]+heightsSmall[x-1])/2;
        heightsMedium[x] = (heightsMedium[x+1]+heightsMedium[x-1])/2;
        heightsLarge[x] = (heightsLarge[x+1]+heightsLarge[x-1])/2;
        x -= 2;
      }

      // Handle border elements
      widths[0] = (720/divisor+widths[1])/2;
      widthsWide[0] = (704/divisor+widthsWide[1])/2;
      heights[0] = (405/divisor+heights[1])/2;
      heightsSmall[0] = (480/divisor+heightsSmall[1])/2;
      heightsMedium[0] = (540/divisor+heightsMedium[1])/2;
      heightsLarge[0] = (576/divisor+heightsLarge[1])/2;
    }

    // Set only at the end, so stepAt keeps returning (0,0) until every table is filled.
    initialized = true;
  }

  /**
   * Prepares a zoom step layout. Based on screen resolution and available canvas size
   * the method selects the matching sizes and then moves to the 'first step' - the 
   * largest one that fits within the canvas.
   *
   * @param screenWidth current screen width
   * @param screenHeight current screen height
   * @param availableWidth canvas width
   * @param availableHeight canvas height
   * @return resulting 'first step' size expressed as a {@link sys.Point} coordinates
   */
  public final Point layoutSteps(int screenWidth, int screenHeight, int availableWidth, int availableHeight) {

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
    selectedX = widths;
    // These widths take the wide X table; every other width uses the standard one.
    if (screenWidth == 704 || screenWidth == 352) {
      selectedX = widthsWide;
    }
    // The thresholds are checked from highest to lowest, so each ratio falls into the first band
    // it meets; below 1.3 the largest Y table is used.
    if (((float)screenWidth/screenHeight) >= 1.7) {
      selectedY = heights;
    } else if (((float)screenWidth/screenHeight) >= 1.4) {
      selectedY = heightsSmall;
    } else if (((float)screenWidth/screenHeight) >= 1.3) {
      selectedY = heightsMedium;
    } else {
      selectedY = heightsLarge;
    }

    // Stays at -1 when no entry fits; stepAt then clamps that to index 0.
    int k;

    // Space reserved for two lines of text below the item
    int textHeight = 2*Font.getDefaultFont().getHeight();
    // Horizontal margin of a tenth of the canvas width
    int horizontalMargin = availWidth / 10;

    // Find first step that will fit within screen
    k = stepCount-1;
    while (k >= 0) {

      // The fit test uses the standard X table even when the wide table was selected for the
      // returned point.
      if (widths[k] + horizontalMargin <= availWidth) {

        // Check for bottom visibility
        if (Settings.textFits) {
          if (selectedY[k]+textHeight > availableHeight) {
            k--;
            continue;
          } else {
            break;
          }
        } else if (selectedY[k]+textHeight <= availableHeight) {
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
    firstStep = k;
    currentStep = k;

    // Unlock
    unlock();

    return stepAt(k);
  }

  /**
   * Returns the current step for the navigation.
   */
  public final int getCurrentStep() {
    return currentStep;
  }

  /**
   * Retrieves the current size. Calling this method does not alter the navigation progress.
   */
  public final Point getCurrentSize() {
    return stepAt(currentStep);
  }

  /**
   * Returns the first step index for the navigation.
   */
  public final int getFirstStep() {
    return firstStep;
  }

  /**
   * Retrieves the width for the next step. Automatically advances the navigation to 
   * the next step.
   */
  public final int nextX() {
    // Returns the point before the increment; the index can go past the last step, and stepAt
    // then clamps it.
    return stepAt(currentStep++).getX();
  }

  /**
   * Retrieves the height for the next step. Automatically advances the navigation to 
   * the next step.
   */
  public final int nextY() {
    return stepAt(currentStep++).getY();
  }

  /**
   * Rewinds the navigation to the first step.
   */
  public final Point rewind() {

    // Lock
    lock();

    // Update navigation
    currentStep = firstStep;

    // Unlock
    unlock();

    return stepAt(currentStep);
  }

  /**
   * Advances the navigation forward (if possible).
   */
  public final boolean nextStep() {

    // Check for end
    if (Settings.restrictedForward) {
      if (Settings.linearLayout) {
        // In restricted mode the last reachable step is six below the top in the linear layout and
        // three below it in the other one.
        if (currentStep >= (stepCount-6)) {
          return false;
        }
      } else {
        if (currentStep >= (stepCount-3)) {
          return false;
        }
      }
    } else {
      if (currentStep >= (stepCount-1)) {
        return false;
      }
    }

    // Lock
    lock();

    // Update navigation
    currentStep++;

    // Unlock
    unlock();

    return true;
  }

  /**
   * Rewinds the navigation backward (if possible).
   */
  public final boolean previousStep() {

    // Check for end
    if (Settings.unrestrictedBack) {
      if (currentStep <= 0) {
        return false;
      }
    } else if (currentStep <= firstStep) {
      return false;
    }

    // Lock
    lock();

    // Update navigation
    currentStep--;

    // Unlock
    unlock();

    return true;
  }

  /**
   * Auxiliary method that handles exceptional cases.
   */
  private Point stepAt(int stepIndex) {

    // Tables not prepared yet
    if (!initialized) {
      return new Point(0,0);
    }

    // Handle extreme cases
    if (stepIndex >= stepCount) {
      stepIndex = (stepCount - 1);
    } else if (stepIndex < 0) {
      stepIndex = 0;
    }

    return new Point(selectedX[stepIndex], selectedY[stepIndex]);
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
