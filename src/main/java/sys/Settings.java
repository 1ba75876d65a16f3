/*
 * Holds the application's settings as mutable static fields. These keep Java's defaults of false,
 * zero and null until initDefaults assigns the values below. The class also fixes the numbers for
 * the three snapshot modes and three image sources that SnapshotWriter and PixelEncoder switch on.
 */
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


    /**
     * Upper bound for numbered snapshot names: with 256, generateName tries snapshot0 to
     * snapshot255.
     */
    public static int maxSnapshots;
    public static boolean fullScreen;
    /**
     * SnapshotWriter copies this into its mode when constructed and on reset; a writer built
     * before initDefaults would start at 0, SNAP_BMP.
     */
    public static int startMode;
    /**
     * 0 saves the display image and 1 the memory image; any other value, including the default 2,
     * saves a region of the source image.
     */
    public static int snapshotSource;
    /**
     * True gives date-based names; false gives numbered ones.
     */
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
    /**
     * When the logo is scaled, keeps its height in step with its width.
     */
    public static boolean keepAspect;

    public static int snapshotFormat;
    public static boolean transformEnabled;
    public static boolean freePan;
    public static boolean unrestrictedBack;
    public static boolean restrictedForward;
    public static boolean linearLayout;
    public static boolean textFits;
    public static int progressBarHeight;
    public static boolean statusOutsideView;
    public static boolean seekOnChannelChange;
    public static boolean seekEnabled;
    public static boolean legacyMode;
    public static boolean streamingSupported;
    public static boolean ddnsSupported;
    public static boolean adminMode;
    public static boolean useTimeChoices;
    public static boolean showFileNames;
    public static boolean filterByExtension;
    public static boolean reloadAfterDelete;

    // Snapshot mode constants
    public static final int SNAP_BMP = 0;
    /**
     * submit rejects modes outside 0 to 2, while PixelEncoder treats every value except 0 and 1 as
     * raw bytes.
     */
    public static final int SNAP_JPG = 1;
    public static final int SNAP_DRV = 2;

    // Render source constants
    public static final int RENDER_SRC_DISPLAY = 0;
    public static final int RENDER_SRC_MEMORY = 1;
    public static final int RENDER_SRC_DECODE = 2;

    /**
     * Must run before the first read of these fields, since until then each one holds its Java
     * default.
     */
    public static void initDefaults() {
        listingName = "BookmarkListing";
        showLogo = true;
        showHelp = false;
        showStatus = false;
        showDebug = false;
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
        snapshotFormat = Settings.SNAP_JPG;
        transformEnabled = true;
        freePan = false;
        unrestrictedBack = false;
        restrictedForward = false;
        linearLayout = false;
        // Set by layoutSteps the first time the text fits below the view.
        textFits = false;
        progressBarHeight = 4;
        statusOutsideView = true;
        seekOnChannelChange = false;
        seekEnabled = false;
        legacyMode = false;
        streamingSupported = false;
        ddnsSupported = false;
        adminMode = false;
        useTimeChoices = false;
        // Timestamp names hold '_' and '.', which the record listing needs with this on.
        showFileNames = true;
        filterByExtension = true;
        reloadAfterDelete = true;
    }

}
