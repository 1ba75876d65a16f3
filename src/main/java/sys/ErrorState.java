/*
 * Keeps one global error as a numeric code and a message text, both static and unsynchronised, so
 * the last setting call wins. setError stores the code and looks up a fixed English text.
 * setErrorWithCause adds an exception's message to that text. setErrorFromCode translates a second
 * numbering into these codes before calling setError. The query methods sort the current code:
 * hasNonBlockingError lists seven codes, hasBlockingError covers every other non-zero code, and
 * isNoVideo and isChannelOutOfRange each test one code.
 */
package sys;

/**
 * Central error handling and error state management.
 */
public final class ErrorState {

    /**
     * Only setError writes the code. It starts at OK, so both error queries are false until an
     * error is set.
     */
    private static int errorCode = ErrorState.OK;
    /**
     * Starts empty to match OK.
     */
    private static String errorMessage = "";

    /**
     * The code is stored even when it has no case below; in that case the message is cleared.
     * Each code replaces the previous message.
     */
    public static void setError(int errCode) {
        errorCode = errCode;
        // Cleared before the switch, so each append below starts from an empty buffer and amounts
        // to plain assignment; no earlier message is kept.
        errorMessage = "";
        switch (errorCode) {
            // OK gives an empty message, the same state as at startup, and this is how clearError
            // resets.
            case ErrorState.OK:
                errorMessage = "";
                break;
            // setErrorFromCode never produces codes 1 to 8; only direct setError calls reach them.
            case ErrorState.ERR_1_NO_DATA:
                errorMessage = new StringBuffer().append(errorMessage).append("No data input.").toString();
                break;
            case ErrorState.ERR_2_NOT_IMAGE:
                errorMessage = new StringBuffer().append(errorMessage).append("Data incorrect: not image data.").toString();
                break;
            case ErrorState.ERR_3_MPEG4_DECODE:
                errorMessage = new StringBuffer().append(errorMessage).append("MPEG4 decoding error.").toString();
                break;
            case ErrorState.ERR_5_MJPEG_DECODE:
                errorMessage = new StringBuffer().append(errorMessage).append("MJPEG decoding error.").toString();
                break;
            case ErrorState.ERR_6_H264_DECODE:
                errorMessage = new StringBuffer().append(errorMessage).append("H264 decoding error.").toString();
                break;
            // 7 and 8 close the decoding group; like the codes before them, they are blocking.
            case ErrorState.ERR_7_AUDIO_DECODE:
                errorMessage = new StringBuffer().append(errorMessage).append("Audio decoding error: audio type not supported.").toString();
                break;
            case ErrorState.ERR_8_DECODE_UNKNOWN:
                errorMessage = new StringBuffer().append(errorMessage).append("Decoding error: unknown type.").toString();
                break;
            // setErrorFromCode sets this for its input 5.
            case ErrorState.ERR_10_NO_NETWORK:
                errorMessage = new StringBuffer().append(errorMessage).append("Failed to access network. Please check the network setting of the mobile device or the address and port of the target device.").toString();
                break;
            // Set for input 2 of setErrorFromCode; blocking.
            case ErrorState.ERR_11_SOCKET_FAIL:
                errorMessage = new StringBuffer().append(errorMessage).append("HTTP connection failed. Please check the address and port of the target device.").toString();
                break;
            // setErrorFromCode sets this for its input 21; the two numberings differ.
            case ErrorState.ERR_12_HTTP_AUTH:
                errorMessage = new StringBuffer().append(errorMessage).append("HTTP authentication not supported by the mobile device. Please try a different port except 80, 8080 and 443.").toString();
                break;
            case ErrorState.ERR_13_NO_PERMISSION:
                errorMessage = new StringBuffer().append(errorMessage).append("No privilege to access network.").toString();
                break;
            // Set for input 3; its text, like that of code 12, points the user to other ports.
            case ErrorState.ERR_14_HTTPS_FAIL:
                errorMessage = new StringBuffer().append(errorMessage).append("HTTP connection failed. Please try a different port except 80, 8080 and 443.").toString();
                break;
            case ErrorState.ERR_15_DDNS_FAIL:
                errorMessage = new StringBuffer().append(errorMessage).append("DDNS lookup failed. Please confirm the DDNS address and port of the target device.").toString();
                break;
            // 20, 21, 22, 24, 25, 27, 28 and 29 come from setErrorFromCode inputs 12 and 22 to 28;
            // 26 comes from input 44.
            case ErrorState.ERR_20_WRONG_SETTING:
                errorMessage = new StringBuffer().append(errorMessage).append("The setting of the target device is not correct. Please check its type, address and port.").toString();
                break;
            case ErrorState.ERR_21_AUTH_ERROR:
                errorMessage = new StringBuffer().append(errorMessage).append("HTTP authentication error. Please check the login account and password.").toString();
                break;
            case ErrorState.ERR_22_NO_CONN:
                errorMessage = new StringBuffer().append(errorMessage).append("Connection full.").toString();
                break;
            // Tested by isChannelOutOfRange; setErrorFromCode never sets it.
            case ErrorState.ERR_23_CH_NBR_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Channel number out of range.").toString();
                break;
            case ErrorState.ERR_24_MULTIPLE_ADMIN:
                errorMessage = new StringBuffer().append(errorMessage).append("Only one administrator login is permitted.").toString();
                break;
            case ErrorState.ERR_25_BRAND_PROTECTED:
                errorMessage = new StringBuffer().append(errorMessage).append("EXAMPLEVENDOR protected.").toString();
                break;
            case ErrorState.ERR_26_CONFIG_PARSE:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while parsing data of configuration menu.").toString();
                break;
            case ErrorState.ERR_27_LOGIN_FAIL:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs during login process.").toString();
                break;
            case ErrorState.ERR_28_NO_LOGIN_PAGE:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while parsing login message.").toString();
                break;
            case ErrorState.ERR_29_WRONG_URL:
                errorMessage = new StringBuffer().append(errorMessage).append("Login page not found. Please check the type, address and port of the target device.").toString();
                break;
            case ErrorState.ERR_34_NO_PERMISSION:
                errorMessage = new StringBuffer().append(errorMessage).append("No privilege to access this operation.").toString();
                break;
            // Like 42, 45 and 46, reached only through direct setError calls; isNoVideo tests for
            // it.
            case ErrorState.ERR_41_NO_LIVE_IMG:
                errorMessage = new StringBuffer().append(errorMessage).append("No video from the channel.").toString();
                break;
            case ErrorState.ERR_42_NO_RECORDED:
                errorMessage = new StringBuffer().append(errorMessage).append("No recorded video for playback.").toString();
                break;
            case ErrorState.ERR_44_NO_EVENT:
                errorMessage = new StringBuffer().append(errorMessage).append("No event video for playback.").toString();
                break;
            // 45 and 46 are blocking and are only set directly.
            case ErrorState.ERR_45_STREAM_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while streaming.").toString();
                break;
            case ErrorState.ERR_46_STREAM_OPEN_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while opening video stream.").toString();
                break;
            // 48 has no named constant here; hasNonBlockingError also counts it, and its text marks
            // the end of playback.
            case 48:
                errorMessage = new StringBuffer().append(errorMessage).append("End of playback").toString();
                break;
            case ErrorState.ERR_49_CHANNEL_CHANGE:
                errorMessage = new StringBuffer().append(errorMessage).append("Failed to change channel.").toString();
                break;
            // Set for input 1 of setErrorFromCode; blocking.
            case ErrorState.ERR_52_IO_CLOSE:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while I/O closing.").toString();
                break;
            // 53 and the three snapshot codes below count as non-blocking in hasNonBlockingError.
            case ErrorState.ERR_53_RMS_FULL:
                errorMessage = new StringBuffer().append(errorMessage).append("No space for snapshot").toString();
                break;
            // SnapshotWriter sets this when file snapshots are ready but no directory is known.
            case ErrorState.SNAP_NO_DIR_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("No snapshot directory").toString();
                break;
            // SnapshotWriter sets this when a name cannot be made, a record write fails, file
            // storage is not ready, or a file save throws.
            case ErrorState.SNAP_IO_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("File I/O error").toString();
                break;
            // SnapshotWriter sets this when submit gets invalid arguments.
            case ErrorState.SNAP_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Snapshot failed").toString();
                break;
            // Each code from 62 to 85 is reached through setErrorFromCode from an input between 31
            // and 57; 71 and 74 are the only non-blocking ones.
            case ErrorState.ERR_62_DISCONNECT:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while disconnecting from the target device.").toString();
                break;
            case ErrorState.ERR_63_CONFIG_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while acquiring configuration menu.").toString();
                break;
            case ErrorState.ERR_64_PLAY_EVENT_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while setting event playback.").toString();
                break;
            case ErrorState.ERR_65_START_TIME_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while setting playback start time.").toString();
                break;
            case ErrorState.ERR_66_START_CH_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while setting playback channel.").toString();
                break;
            case ErrorState.ERR_67_BANDWITDH_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while setting bandwidth.").toString();
                break;
            case ErrorState.ERR_68_PLAY_TIME_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while acquiring playback start/end time.").toString();
                break;
            case ErrorState.ERR_69_LANGUAGE_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while setting language of configuration menu.").toString();
                break;
            case ErrorState.ERR_70_SETTING_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while setting configuration menu.").toString();
                break;
            // Non-blocking; setErrorFromCode sets it for its input 34.
            case ErrorState.ERR_71_PTZ_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("PTZ failed").toString();
                break;
            case ErrorState.ERR_72_DVR_CONF_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Failed to change configuration of the DVR. Please reconnect to the DVR and change again.").toString();
                break;
            // Non-blocking; setErrorFromCode sets it for its input 43.
            case ErrorState.ERR_74_PTZ_NO_PRIV:
                errorMessage = new StringBuffer().append(errorMessage).append("No privilege for PTZ").toString();
                break;
            case ErrorState.ERR_75_GET_EVENT_LIST_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while acquiring event list.").toString();
                break;
            case ErrorState.ERR_76_GET_CHANNEL_TITLE_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while acquiring camera title.").toString();
                break;
            case ErrorState.ERR_77_CLOSE_STREAM_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while stopping playback.").toString();
                break;
            case ErrorState.ERR_78_PAUSE_STREAM_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while pausing playback.").toString();
                break;
            case ErrorState.ERR_79_RESUME_STREAM_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while resuming playback.").toString();
                break;
            case ErrorState.ERR_80_FF_STREAM_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while fast forwarding playback.").toString();
                break;
            case ErrorState.ERR_81_FB_STREAM_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while fast backwarding playback.").toString();
                break;
            case ErrorState.ERR_82_GET_DATA_MADLY_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while acquire data sending madly.").toString();
                break;
            case ErrorState.ERR_83_SETUP_AUDIO_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while setup audio data stream.").toString();
                break;
            case ErrorState.ERR_84_FS_STREAM_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while step forwarding playback.").toString();
                break;
            case ErrorState.ERR_85_BS_STREAM_ERR:
                errorMessage = new StringBuffer().append(errorMessage).append("Error occurs while step backwarding playback.").toString();
                break;
            // Every input that setErrorFromCode does not list ends here.
            case ErrorState.ERR_100_UNKNOWN:
                errorMessage = new StringBuffer().append(errorMessage).append("Unknown error.").toString();
                break;
            // Example: setError(4) stores 4 with an empty message, and since 4 is not in the
            // non-blocking list, hasBlockingError returns true.
            default:
                errorMessage = "";
        }
    }

    /**
     * Example: SNAP_IO_ERR with an exception whose message is disk gives "File I/O error, disk".
     * For OK nothing is appended and cause is not read. For a non-zero code without text, the
     * result starts with the comma. cause must not be null unless the code is OK, since its
     * getMessage is called. A null message is appended by StringBuffer as the text null.
     */
    public static void setErrorWithCause(int errCode, Exception cause) {
        setError(errCode);
        if (errorCode != ErrorState.OK) {
            errorMessage = new StringBuffer().append(errorMessage)
                    .append(", ").append(cause.getMessage()).toString();
        }
    }

    /**
     * The value stays until the next call that goes through setError.
     */
    public static int getErrorCode() {
        return errorCode;
    }

    /**
     * Empty for OK and for codes without text; it may end with an exception message from
     * setErrorWithCause.
     */
    public static String getErrorMessage() {
        return errorMessage;
    }

    /**
     * True for any error that hasNonBlockingError does not list, so a code counts as blocking or
     * non-blocking, never both.
     */
    public static boolean hasBlockingError() {
        // Example: SNAP_IO_ERR gives false here and true in hasNonBlockingError; ERR_10_NO_NETWORK
        // gives true here; OK gives false in both.
        if (errorCode != ErrorState.OK && hasNonBlockingError() == false) {
            return true;
        }
        return false;
    }

    /**
     * True only for ERR_41_NO_LIVE_IMG, which is a blocking code.
     */
    public static boolean isNoVideo() {
        if (errorCode == ErrorState.ERR_41_NO_LIVE_IMG) {
            return true;
        }
        return false;
    }

    /**
     * True only for ERR_23_CH_NBR_ERR, which is also blocking.
     */
    public static boolean isChannelOutOfRange() {
        if (errorCode == ErrorState.ERR_23_CH_NBR_ERR) {
            return true;
        }
        return false;
    }

    /**
     * Adding a code to this list moves it from blocking to non-blocking, since hasBlockingError is
     * defined by its absence from the list.
     */
    public static boolean hasNonBlockingError() {
        if (errorCode == ErrorState.ERR_53_RMS_FULL
                || errorCode == ErrorState.SNAP_NO_DIR_ERR
                || errorCode == ErrorState.SNAP_IO_ERR
                || errorCode == ErrorState.SNAP_ERR
                || errorCode == ErrorState.ERR_74_PTZ_NO_PRIV
                || errorCode == ErrorState.ERR_71_PTZ_ERR
                || errorCode == 48) {
            return true;
        }
        return false;
    }

    public static void clearError() {
        // Goes through setError so the message is emptied together with the code.
        setError(ErrorState.OK);
    }

    /**
     * Input numbers follow a separate scheme and do not match the constants: input 2 becomes
     * ERR_11_SOCKET_FAIL, not ERR_2_NOT_IMAGE. Example: 34 becomes ERR_71_PTZ_ERR, which is
     * non-blocking; 6 has no case and becomes ERR_100_UNKNOWN, which is blocking.
     */
    public static void setErrorFromCode(int code) {
        switch (code) {
            // -1 returns at once and leaves the current code and message unchanged.
            case -1:
                return;
            case 1:
                setError(ErrorState.ERR_52_IO_CLOSE);
                return;
            case 2:
                setError(ErrorState.ERR_11_SOCKET_FAIL);
                return;
            case 3:
                setError(ErrorState.ERR_14_HTTPS_FAIL);
                return;
            case 4:
                setError(ErrorState.ERR_13_NO_PERMISSION);
                return;
            case 5:
                setError(ErrorState.ERR_10_NO_NETWORK);
                return;
            case 11:
                setError(ErrorState.ERR_15_DDNS_FAIL);
                return;
            case 12:
                setError(ErrorState.ERR_20_WRONG_SETTING);
                return;
            case 21:
                setError(ErrorState.ERR_12_HTTP_AUTH);
                return;
            case 22:
                setError(ErrorState.ERR_21_AUTH_ERROR);
                return;
            case 23:
                setError(ErrorState.ERR_27_LOGIN_FAIL);
                return;
            case 24:
                setError(ErrorState.ERR_28_NO_LOGIN_PAGE);
                return;
            case 25:
                setError(ErrorState.ERR_22_NO_CONN);
                return;
            case 26:
                setError(ErrorState.ERR_29_WRONG_URL);
                return;
            case 27:
                setError(ErrorState.ERR_24_MULTIPLE_ADMIN);
                return;
            case 28:
                setError(ErrorState.ERR_25_BRAND_PROTECTED);
                return;
            case 31:
                setError(ErrorState.ERR_68_PLAY_TIME_ERR);
                return;
            case 32:
                setError(ErrorState.ERR_62_DISCONNECT);
                return;
            case 33:
                setError(ErrorState.ERR_67_BANDWITDH_ERR);
                return;
            case 34:
                setError(ErrorState.ERR_71_PTZ_ERR);
                return;
            case 35:
                setError(ErrorState.ERR_66_START_CH_ERR);
                return;
            case 36:
                setError(ErrorState.ERR_65_START_TIME_ERR);
                return;
            case 37:
                setError(ErrorState.ERR_75_GET_EVENT_LIST_ERR);
                return;
            case 38:
                setError(ErrorState.ERR_64_PLAY_EVENT_ERR);
                return;
            case 39:
                setError(ErrorState.ERR_69_LANGUAGE_ERR);
                return;
            case 40:
                setError(ErrorState.ERR_63_CONFIG_ERR);
                return;
            case 41:
                setError(ErrorState.ERR_70_SETTING_ERR);
                return;
            case 42:
                setError(ErrorState.ERR_72_DVR_CONF_ERR);
                return;
            case 43:
                setError(ErrorState.ERR_74_PTZ_NO_PRIV);
                return;
            case 44:
                setError(ErrorState.ERR_26_CONFIG_PARSE);
                return;
            // Input 45 becomes ERR_44_NO_EVENT and input 47 becomes ERR_34_NO_PERMISSION; no input
            // maps to its own number.
            case 45:
                setError(ErrorState.ERR_44_NO_EVENT);
                return;
            case 46:
                setError(ErrorState.ERR_49_CHANNEL_CHANGE);
                return;
            case 47:
                setError(ErrorState.ERR_34_NO_PERMISSION);
                return;
            // This input 48 is not the end-of-playback code 48; it becomes
            // ERR_76_GET_CHANNEL_TITLE_ERR, a blocking error.
            case 48:
                setError(ErrorState.ERR_76_GET_CHANNEL_TITLE_ERR);
                return;
            case 49:
                setError(ErrorState.ERR_77_CLOSE_STREAM_ERR);
                return;
            case 50:
                setError(ErrorState.ERR_78_PAUSE_STREAM_ERR);
                return;
            case 51:
                setError(ErrorState.ERR_79_RESUME_STREAM_ERR);
                return;
            case 52:
                setError(ErrorState.ERR_80_FF_STREAM_ERR);
                return;
            case 53:
                setError(ErrorState.ERR_81_FB_STREAM_ERR);
                return;
            case 54:
                setError(ErrorState.ERR_82_GET_DATA_MADLY_ERR);
                return;
            case 55:
                setError(ErrorState.ERR_83_SETUP_AUDIO_ERR);
                return;
            case 56:
                setError(ErrorState.ERR_84_FS_STREAM_ERR);
                return;
            case 57:
                setError(ErrorState.ERR_85_BS_STREAM_ERR);
                return;
            // Input 0 also lands here, so it sets ERR_100_UNKNOWN rather than clearing the error.
            default:
                setError(ErrorState.ERR_100_UNKNOWN);
                return;
        }
    }

    // Error code constants
    public static final int OK = 0;
    /**
     * Every constant has its own text in setError; gaps such as 4 and 9 have none and give an
     * empty message.
     */
    public static final int ERR_1_NO_DATA = 1;
    public static final int ERR_2_NOT_IMAGE = 2;
    public static final int ERR_3_MPEG4_DECODE = 3;
    public static final int ERR_5_MJPEG_DECODE = 5;
    public static final int ERR_6_H264_DECODE = 6;
    public static final int ERR_7_AUDIO_DECODE = 7;
    public static final int ERR_8_DECODE_UNKNOWN = 8;
    public static final int ERR_10_NO_NETWORK = 10;
    public static final int ERR_11_SOCKET_FAIL = 11;
    public static final int ERR_12_HTTP_AUTH = 12;
    public static final int ERR_13_NO_PERMISSION = 13;
    public static final int ERR_14_HTTPS_FAIL = 14;
    public static final int ERR_15_DDNS_FAIL = 15;
    public static final int ERR_20_WRONG_SETTING = 20;
    public static final int ERR_21_AUTH_ERROR = 21;
    public static final int ERR_22_NO_CONN = 22;
    public static final int ERR_23_CH_NBR_ERR = 23;
    public static final int ERR_24_MULTIPLE_ADMIN = 24;
    public static final int ERR_25_BRAND_PROTECTED = 25;
    public static final int ERR_26_CONFIG_PARSE = 26;
    public static final int ERR_27_LOGIN_FAIL = 27;
    public static final int ERR_28_NO_LOGIN_PAGE = 28;
    public static final int ERR_29_WRONG_URL = 29;
    public static final int ERR_34_NO_PERMISSION = 34;
    public static final int ERR_41_NO_LIVE_IMG = 41;
    public static final int ERR_42_NO_RECORDED = 42;
    public static final int ERR_44_NO_EVENT = 44;
    public static final int ERR_45_STREAM_ERR = 45;
    public static final int ERR_46_STREAM_OPEN_ERR = 46;
    public static final int ERR_49_CHANNEL_CHANGE = 49;
    public static final int ERR_52_IO_CLOSE = 52;
    /**
     * Among the numbered codes, 53 is the only non-blocking one besides the PTZ pair; it sits
     * beside the snapshot codes 55 to 57.
     */
    public static final int ERR_53_RMS_FULL = 53;
    /**
     * 55 to 57 are the snapshot errors; as inputs to setErrorFromCode, the same numbers mean
     * ERR_83, ERR_84 and ERR_85.
     */
    public static final int SNAP_NO_DIR_ERR = 55;
    public static final int SNAP_IO_ERR = 56;
    public static final int SNAP_ERR = 57;
    public static final int ERR_62_DISCONNECT = 62;
    public static final int ERR_63_CONFIG_ERR = 63;
    public static final int ERR_64_PLAY_EVENT_ERR = 64;
    public static final int ERR_65_START_TIME_ERR = 65;
    public static final int ERR_66_START_CH_ERR = 66;
    public static final int ERR_67_BANDWITDH_ERR = 67;
    public static final int ERR_68_PLAY_TIME_ERR = 68;
    public static final int ERR_69_LANGUAGE_ERR = 69;
    public static final int ERR_70_SETTING_ERR = 70;
    /**
     * 71 and 74 are the non-blocking PTZ codes.
     */
    public static final int ERR_71_PTZ_ERR = 71;
    public static final int ERR_72_DVR_CONF_ERR = 72;
    public static final int ERR_74_PTZ_NO_PRIV = 74;
    public static final int ERR_75_GET_EVENT_LIST_ERR = 75;
    public static final int ERR_76_GET_CHANNEL_TITLE_ERR = 76;
    public static final int ERR_77_CLOSE_STREAM_ERR = 77;
    public static final int ERR_78_PAUSE_STREAM_ERR = 78;
    public static final int ERR_79_RESUME_STREAM_ERR = 79;
    public static final int ERR_80_FF_STREAM_ERR = 80;
    public static final int ERR_81_FB_STREAM_ERR = 81;
    public static final int ERR_82_GET_DATA_MADLY_ERR = 82;
    public static final int ERR_83_SETUP_AUDIO_ERR = 83;
    public static final int ERR_84_FS_STREAM_ERR = 84;
    public static final int ERR_85_BS_STREAM_ERR = 85;
    /**
     * 100 is also what setErrorFromCode falls back to, so it is the result for any input it does
     * not know.
     */
    public static final int ERR_100_UNKNOWN = 100;

}
