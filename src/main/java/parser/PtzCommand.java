/*
 * Maps a numeric PTZ command code to its protocol command name.
 */
package parser;

/**
 * This class maps PTZ command codes to their protocol names.
 */
public final class PtzCommand {

	public static String commandName(int command) {
		String name = null;
		switch (command) {
		case 1:
			name = "FOCUS_FAR";
			break;

		case 2:
			name = "FOCUS_NEAR";
			break;

		case 3:
			name = "IRIS_OPEN";
			break;

		case 4:
			name = "IRIS_CLOSE";
			break;

		case 5:
			name = "ZOOM_IN";
			break;

		case 6:
			name = "ZOOM_OUT";
			break;

		case 0:
			name = "AUTO_FOCUS";
			break;

		case 7:
			name = "UP";
			break;

		case 8:
			name = "DOWN";
			break;

		case 9:
			name = "LEFT";
			break;

		case 10:
			name = "RIGHT";
			break;

		case 13:
			name = "GO_PRESET";
			break;

		case 12:
			name = "SET_PRESET";
			break;

		// Any code without its own case, including 11 and negative values, maps to "STOP".
		default:
			name = "STOP";
			break;
		}
		return name;
	}

}
