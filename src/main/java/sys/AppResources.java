package sys;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import decoder.ImageScaler;
import parser.DeviceType;
import parser.PlaybackMode;
import parser.StreamProtocol;
import parser.VideoCodec;
import save.RecordStore;

/**
 * Global application resources and initialization. Loads images, detects
 * platform, and manages shared state.
 */
public final class AppResources {

    public static Font defaultFont = Font.getDefaultFont();
    public static int fontHeight = defaultFont.getHeight();

    public static String logoBackground = "Black";
    public static Image logoImage = null;
    public static Image scaledLogoImage = null;

    // UI icons
    public static Image dvrIcon = null;
    public static Image cameraIcon = null;
    public static Image fileIcon = null;
    public static Image problemIcon = null;
    public static Image rejectIcon = null;

    // Snapshot settings
    public static String snapshotDir = null;
    public static String rmsSnapshotDir = null;
    public static boolean snapshotEnabled = false;
    public static boolean snapshotReady = false;

    public static int retryCount = 0;
    public static int pollCount = 0;
    public static int frameCount = 0;
    public static long lastTime = 0;
    public static long scaleTime = 0;
    public static long elapsedTime = 0;

    public static String platformName = null;
    public static boolean isRim = false;

    public AppResources(MIDlet midlet) {
        // The LogoBackground application property replaces the "Black" default only when it is
        // set.
        if (midlet.getAppProperty("LogoBackground") != null) {
            logoBackground = midlet.getAppProperty("LogoBackground");
        }

        PageNavigator.initLayouts();
        dvrIcon = ImageLoader.loadImageSafe("/icons/dvr.png");
        cameraIcon = ImageLoader.loadImageSafe("/icons/camera.png");
        fileIcon = ImageLoader.loadImageSafe("/icons/file.png");
        problemIcon = ImageLoader.loadImageSafe("/icons/problem.png");
        rejectIcon = ImageLoader.loadImageSafe("/icons/reject.png");

        // The tables are filled here, before the fill*Choices methods read the COUNT, isSupported
        // and nameOf values.
        DeviceType.initTables();
        StreamProtocol.initTables();
        PlaybackMode.initTables();
        VideoCodec.initTables();

        // Both snapshot directories are read back from the record store at startup.
        snapshotDir = RecordStore.read("dirSnapshot", -1);
        rmsSnapshotDir = RecordStore.read("rmsSnapshot", -1);

        platformName = System.getProperty("microedition.platform");
        // A device that does not name its platform is not taken for RIM.
        if (platformName != null && platformName.indexOf("RIM") != -1) {
            isRim = true;
        }
    }

    public static Image getLogo() {
        return logoImage;
    }

    /**
     * Loads and optionally scales the logo image.
     */
    public static Image loadLogo(int screenWidth, int screenHeight) {
        if (logoImage != null) {
            return logoImage;
        }
        Image raw = ImageLoader.loadImage("/DVRlogo.jpg");
        if (Settings.scaleLogo && raw != null) {
            PageNavigator nav = new PageNavigator();
            Point dimensions = nav.layoutPage(
                    raw.getWidth(), raw.getHeight(),
                    screenWidth, screenHeight);
            // When the layout is at least as large as the image, the raw image is kept, so the
            // logo is only ever scaled down.
            if (dimensions.getX() >= raw.getWidth()
                    && dimensions.getY() >= raw.getHeight()) {
                logoImage = raw;
            } else {
                if (Settings.keepAspect) {
                    // Height follows the width ratio; for example, a 200 by 100 image fitted to
                    // width 100 gets ratio 0.5 and height 50.
                    double ratio = (double) dimensions.getX() / raw.getWidth();
                    dimensions.setY((int) (raw.getHeight() * ratio));
                }
                logoImage = ImageScaler.scaleImage(raw, dimensions.getX(), dimensions.getY());
            }
        } else {
            logoImage = raw;
        }
        return logoImage;
    }

    public static Image getScaledLogo() {
        return scaledLogoImage;
    }

    /**
     * Loads and optionally scales a second, separately cached copy of the logo.
     */
    public static Image loadScaledLogo(int screenWidth, int screenHeight) {
        if (scaledLogoImage != null) {
            return scaledLogoImage;
        }
        Image raw = ImageLoader.loadImage("/DVRlogo.jpg");
        if (Settings.scaleLogo && raw != null) {
            PageNavigator nav = new PageNavigator();
            Point dimensions = nav.layoutPage(
                    raw.getWidth(), raw.getHeight(),
                    screenWidth, screenHeight);
            if (dimensions.getX() >= raw.getWidth()
                    && dimensions.getY() >= raw.getHeight()) {
                scaledLogoImage = raw;
            } else {
                if (Settings.keepAspect) {
                    double ratio = (double) dimensions.getX() / raw.getWidth();
                    dimensions.setY((int) (raw.getHeight() * ratio));
                }
                scaledLogoImage = ImageScaler.scaleImage(raw, dimensions.getX(), dimensions.getY());
            }
        } else {
            scaledLogoImage = raw;
        }
        return scaledLogoImage;
    }

    /**
     * Only supported types are appended, so the list position differs from the type number;
     * mapIndex converts between them.
     */
    public static void fillSourceChoices(ChoiceGroup group, int selected) {
        group.deleteAll();
        for (int i = 0; i < DeviceType.COUNT; i++) {
            if (DeviceType.isSupported(i)) {
                switch (i) {
                    // Type 0 shows the DVR icon and every other type shows the camera icon.
                    case 0:
                        group.append(DeviceType.nameOf(i), dvrIcon);
                        break;
                    default:
                        group.append(DeviceType.nameOf(i), cameraIcon);
                        break;
                }
            }
        }
        if (DeviceType.isSupported(selected)) {
            group.setSelectedIndex(DeviceType.mapIndex(selected), true);
        } else {
            // An unsupported selection falls back to the first listed entry.
            group.setSelectedIndex(0, true);
        }
    }

    public static void fillTypeChoices(ChoiceGroup group, int selected) {
        group.deleteAll();
        for (int i = 0; i < StreamProtocol.COUNT; i++) {
            if (StreamProtocol.isSupported(i)) {
                group.append(StreamProtocol.nameOf(i), null);
            }
        }
        if (StreamProtocol.isSupported(selected)) {
            group.setSelectedIndex(StreamProtocol.mapIndex(selected), true);
        } else {
            group.setSelectedIndex(0, true);
        }
    }

    public static void fillChannelChoices(ChoiceGroup group, int selected) {
        group.deleteAll();
        for (int i = 0; i < PlaybackMode.COUNT; i++) {
            if (PlaybackMode.isSupported(i)) {
                group.append(PlaybackMode.nameOf(i), null);
            }
        }
        if (PlaybackMode.isSupported(selected)) {
            group.setSelectedIndex(PlaybackMode.mapIndex(selected), true);
        } else {
            group.setSelectedIndex(0, true);
        }
    }

    public static void fillBookmarkChoices(ChoiceGroup group, int selected) {
        group.deleteAll();
        for (int i = 0; i < VideoCodec.COUNT; i++) {
            if (VideoCodec.isSupported(i)) {
                group.append(VideoCodec.nameOf(i), null);
            }
        }
        if (VideoCodec.isSupported(selected)) {
            group.setSelectedIndex(VideoCodec.mapIndex(selected), true);
        } else {
            group.setSelectedIndex(0, true);
        }
    }

}
