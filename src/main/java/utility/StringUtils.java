package utility;

/**
 * <p> Final class with static string manipulation methods.
 */
public final class StringUtils {

  /**
   * Extracts substring placed between two separate strings
   */
  public static String extractBetween(String source, String before, String opening, String after) {

    if (source == null || before == null || opening == null || after == null) {
      return "";
    }

    int start;
    // Finds the first occurrence of before followed by opening; the result starts right after
    // both.
    if ((start = source.indexOf(new StringBuffer().append(before) .append(opening ).toString())) != -1) {
      start += (before.length() + opening.length());
      // If after does not follow, the result is empty as well.
      int end = source.indexOf(after, start);
      return end == -1 ? "" : source.substring(start, end);
    }

    return "";
  }

  /**
   * Extracts substring placed between given tags
   */
  public static String extractTagValue(String source, String tag) {

    if (source == null || tag == null) {
      return "";
    }

    // Matches the form tag=[value].
    return extractBetween(source, tag, "=[", "]");
  }

  /**
   * Extracts substring placed between given tags. Throws an exception if there is no data matching the 
   * selection.
   */
  public static String extractTagValue(String source, String tag, boolean required) throws Exception {

    if (source == null || tag == null) {
      if (required) {
        throw new Exception("Error happens while parsing target ("+tag+")");
      } else {
        return "";
      }
    }

    // Do extract
    String req;
    // Compares references; it only works because the empty results returned by these methods are
    // the same literal.
    if ((req = extractTagValue(source, tag)) != "") {
      return req;
    }

    // Throw exception if there is no data
    if (required) {
      throw new Exception("Error happens while parsing target ("+tag+")");
    } else {
      return "";
    }
  }

  /**
   * Parses string content representing a set of int values, each followed by the given 
   * separator
   */
  public static void parseIntArray(String source, String separator, int valuesNo, int[] container) {

    // Reference comparison with the literal; a new empty string that is not that literal gets
    // through.
    if (source == "") {
      return;
    }

    int parseStart = 0;
    int parseEnd;

    // Each value must be followed by a separator; text after the last separator is ignored, and
    // parsing stops at the first missing one.
    for (int k=0; k<valuesNo; k++) {

      // If ok, parse
      if ((parseEnd = source.indexOf(separator, parseStart)) != -1) {
        // Throws NumberFormatException on any value that is not a number.
        container[k] = Integer.parseInt(source.substring(parseStart, parseEnd).trim());
        // Proceed
        if ((k+1) >= valuesNo) {
          return;
        }
        parseStart = parseEnd + 1;
      } else {
        // and quit otherwise
        return;
      }
    }

    return;
  }

  /**
   * Parses string content representing a set of strings separated with given character
   */
  public static void parseStringArray(String source, String separator, int valuesNo, String[] container) {

    if (source == "") {
      return;
    }

    int parseStart = 0;
    int parseEnd;

    for (int k=0; k<valuesNo; k++) {

      // If ok, parse
      if ((parseEnd = source.indexOf(separator, parseStart)) != -1) {
        container[k] = source.substring(parseStart, parseEnd).trim();
        // Proceed
        if ((k+1) >= valuesNo) {
          return;
        }
        parseStart = parseEnd + 1;
      } else {
        // and quit otherwise
        return;
      }
    }

    return;
  }

  /**
   * Counts occurrences of a given string in a single line of data.
   */
  public static int countOccurrences(String source, String separator) {

    int result = 0;
    int searchStart = 0;
    int idx;

    while (true) {
      // Start checking at consecutive positions
      if ((idx = source.indexOf(separator, searchStart)) == -1) {
        return result;
      } else if ((idx + 1) < source.length()) {
        searchStart = idx + 1;
        result++;
      } else {
        return (result+1);
      }
    }
  }

  /**
   * Unpacks a sequence of ASCII characters, dropping the first character of every group of three.
   */
  public static String unpackTriples(String source) {

    // Extract bytes
    byte[] data = source.getBytes();
    // Assumes the length is a multiple of three; otherwise data[l+1] or data[l+2] runs past the
    // end.
    byte[] buffer = new byte[2*data.length / 3];

    int k = 0;
    for (int l=0; l<data.length; l+=3) {
      buffer[k++] = data[l+1];
      buffer[k++] = data[l+2];
    }

    return new String(buffer).trim();
  }

  /**
   * Decodes groups of four hex digits into characters, the first two giving the low byte and the 
   * last two the high byte.
   */
  public static String decodeHexString(String source) {

    // Extract bytes
    byte[] data = source.getBytes();
    StringBuffer result = new StringBuffer("");

    int k = 0;
    char tmp;
    while (k < data.length) {

      // Combine four digits into one character
      tmp = (char)(((new Integer(Integer.parseInt(source.charAt(k++)+"", 16))).intValue()*16 + (new Integer(Integer.parseInt(source.charAt(k++)+"", 16))).intValue()) & 0x00ff | (((new Integer(Integer.parseInt(source.charAt(k++)+"", 16))).intValue()*16 + (new Integer(Integer.parseInt(source.charAt(k++)+"", 16))).intValue()) << 8) & 0xff00);
      result.append(new Character(tmp).toString());
    }

    return result.toString().trim();
  }
}
