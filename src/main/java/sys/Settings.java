package sys;

/**
 * Application configuration defaults.
 */
public final class Settings {
    public static String listingName;


    public static boolean showHelp;
    public static boolean showStatus;
    public static boolean showDebug;
    public static boolean showLogo;


    public static int maxSnapshots;
    public static boolean fullScreen;
    public static int startMode;
    public static int snapshotSource;
    public static boolean useTimestamp;

    public static boolean showGrid;
    public static boolean showLabels;


    public static int startPage;
    public static boolean autoPlay;
    public static boolean confirmExit;
    public static boolean debugLog;
    public static boolean showDate;
    public static boolean keepAlive;
    public static boolean useScale;
    public static boolean reverse;
    public static boolean vibrate;
    public static int volume;
    public static boolean scaleLogo;
    public static boolean keepAspect;

    // Snapshot mode constants
    public static final int SNAP_BMP = 0;
    public static final int SNAP_JPG = 1;
    public static final int SNAP_DRV = 2;

    // Render source constants
    public static final int RENDER_SRC_DISPLAY = 0;
    public static final int RENDER_SRC_MEMORY = 1;
    /**
     * Any snapshotSource value other than DISPLAY or MEMORY copies only the submitted region.
     */
    public static final int RENDER_SRC_DECODE = 2;

    public static void initDefaults() {
        listingName = "BookmarkListing";
        showLogo = true;
        showHelp = false;
        showStatus = false;
        showDebug = false;
        // Limits the snapshotN names that generateName tries when timestamps are off.
        maxSnapshots = 256;
        useTimestamp = true;
        showGrid = true;
        showLabels = true;
        fullScreen = false;
        startMode = Settings.SNAP_JPG;
        snapshotSource = Settings.RENDER_SRC_DECODE;
        startPage = 1;
        autoPlay = false;
        confirmExit = false;
        debugLog = false;
        showDate = true;
        vibrate = true;
        volume = 2;
        reverse = false;
        keepAlive = false;
        useScale = true;
        keepAspect = true;
        scaleLogo = true;
    }

}
