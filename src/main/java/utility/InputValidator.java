package utility;

/**
 * <p> This class provides input validation methods.
 */
public final class InputValidator {

  /**
   * Checks that the name consists of dot-separated groups of letters, digits, dashes and 
   * underscores.
   */
  public static boolean isValidHostName(String address) {

    // Check if null
    if (address == null) {
      return false;
    }

    // Check if empty
    if (address.equals("")) {
      return false;
    }

    // Check against separators
    if (address.indexOf(" ") != -1) {
      return false;
    }
    if (address.indexOf("..") != -1) {
      return false;
    }

    // Check corners
    char corner;
    // A leading slash is rejected, but the group checks below already reject slashes anywhere.
    if (((corner = address.charAt(0)) == '.') || (corner == '-') || (corner == '/')) {
      return false;
    }
    if (((corner = address.charAt(address.length() - 1)) == '.') || (corner == '-')) {
      return false;
    }

    // Parse all
    char[] group = null;
    int groupLength;
    boolean done = false;		
    while (!done) {

      // Each pass cuts off one group at the first dot; the corner and ".." checks above keep
      // groups from being empty.
      if ((groupLength = address.indexOf(".")) == -1) {

        // end parsing
        groupLength = address.length();
        group = address.toCharArray();
        done = true;

      } else {

        // extract
        group = address.substring(0, groupLength).toCharArray();
        address = address.substring(groupLength + 1, address.length());
      }

      for (int k=0; k<groupLength; k++) {
        if (!Character.isDigit(group[k])) {
          // Range 65 - 90 means [A-Z]
          if ((((new Character(group[k])).hashCode()) > 64) && (((new Character(group[k])).hashCode()) < 91)) {
            continue;
          }
          // Range 97 - 122 means [a-z]
          if ((((new Character(group[k])).hashCode()) > 96) && (((new Character(group[k])).hashCode()) < 123)) {
            continue;
          }
          // Check for dash and underline
          if (group[k] == '-' || group[k] == '_') {
             continue;
          }
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Checks validity of the IP address.
   */
  public static boolean isValidIpAddress(String address) {

    // Check if null
    if (address == null) {
      return false;
    }

    // Check if empty
    if (address.equals("")) {
      return false;
    }

    // Check against separators
    if (address.indexOf(" ") != -1) {
      return false;
    }
    if (address.indexOf("..") != -1) {
      return false;
    }

    // Check corners
    char corner;
    if ((corner = address.charAt(0)) == '.') {
      return false;
    }
    if ((corner = address.charAt(address.length() - 1)) == '.') {
      return false;
    }

    // Count dots and check for invalid separators
    int dots = 0;
    char[] localCopy = address.toCharArray();
    for (int n = 0; n < localCopy.length; n++) {
      if (localCopy[n] == '.') {
        dots++;
      } else if (!Character.isDigit(localCopy[n])) {
        return false;
      }
    }

    // Check absolute validity
    if (dots != 3 && dots != 5) {
      return false;
    }

    // Parse each number
    int separator;
    for (int k = 0; k <= dots; k++) {

      if (k < dots) {
        separator = address.indexOf(".");
      } else {
        separator = address.length();
      }

      // Check the value range; a number too long for an int is out of it too
      int check;
      try {
        check = Integer.parseInt(address.substring(0, separator));
      } catch (NumberFormatException e) {
        return false;
      }
      if (check < 0 || check > 255) {
        return false;
      }

      if (k < dots) {
        address = address.substring(separator + 1, address.length());
      }
    }

    return true;
  }

}
