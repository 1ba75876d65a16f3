/*
 * Adds a file extension chosen by the format to a snapshot name and passes the name to writeFile,
 * which sets SNAP_NO_DIR_ERR when the name or AppResources.snapshotDir is null. The image and
 * pixel overloads first encode their input with PixelEncoder. The remaining query and file methods
 * return constant results: null, -1 or false.
 */
package save;

import java.util.Enumeration;

import javax.microedition.lcdui.Image;

import sys.AppResources;
import sys.ErrorState;
import sys.Settings;

public final class SnapshotStorage
{
    public static void save(String name, Image image, int format)
    {
        byte data[] = PixelEncoder.encodeImage(image, format);
        save(name, data, format);
    }

    public static void save(String name, int pixels[], int width, int height, int format)
    {
        byte data[] = PixelEncoder.encodePixels(pixels, width, height, format);
        save(name, data, format);
    }

    public static void save(String name, byte data[], int format)
    {
        // SNAP_BMP appends .bmp, SNAP_JPG appends .jpg and any other format appends .drv, so the
        // name shot with SNAP_JPG is passed on as shot.jpg.
        switch(format)
        {
        case Settings.SNAP_BMP:
            name = name + ".bmp";
            break;

        case Settings.SNAP_JPG:
            name = name + ".jpg";
            break;

        default:
            name = name + ".drv";
            break;
        }
        writeFile(name);
    }

    private static void writeFile(String name)
    {
        if(name == null || AppResources.snapshotDir == null){
            ErrorState.setError(ErrorState.SNAP_NO_DIR_ERR);
            return;
        }

    }

	public static String getPath() throws Exception {
		return null;
	}

	public static byte[] readFile() throws Exception {
		return null;
	}

	public static Enumeration listFiles(String path) throws Exception {
		if (path == null)
			return null;
		return null;
	}

	public static Enumeration listRoots() throws Exception {
		return null;
	}

	public static long getFreeSpace() throws Exception {
		return -1;
	}

	public static boolean isSupported() throws Exception {
		return false;
	}
	public static boolean isAvailable() throws Exception {
		return false;
	}

	public static long getLastModified() throws Exception {
		return -1;
	}

	public static boolean deleteFile() throws Exception {
		return false;
	}

	public static boolean deleteDirectory() throws Exception {
		return false;
	}

	public static String nextName() throws Exception {
		return null;
	}
}
