package sys;

import javax.microedition.lcdui.Image;

/**
 * Image loading and string comparison helpers.
 */
public final class ImageLoader {

    /**
     * Loads an image from the given resource path.
     */
    public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Loads an image from the given resource path; used for icons.
     */
    public static Image loadImageSafe(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Returns 1 if at the first position where they differ str1 has the smaller
     * character, -1 otherwise. Only the positions both strings have are compared.
     */
    public static int compareStrings(String str1, String str2) {
        char[] chars1 = str1.toCharArray();
        char[] chars2 = str2.toCharArray();
        int len = Math.min(chars1.length, chars2.length);
        for (int i = 0; i < len; i++) {
            if (chars1[i] != chars2[i]) {
                return chars1[i] < chars2[i] ? 1 : -1;
            }
        }
        return -1;
    }

}
