/*
 * Edits one bookmark in a form whose visible items depend on the chosen device type, protocol and
 * the DDNS switch. load or loadDefault copies a bookmark into the items. refreshFields then turns
 * the current selections into show flags, label text and cached codes, and rebuildForm appends
 * only the items those flags allow; itemStateChanged repeats that pair whenever one of the four
 * choice groups changes. Saving validates the inputs, builds a new Bookmark, adds or updates its
 * bytes in the record store and returns to the bookmark list. The constructors append nothing, so
 * one of the load methods must run before the form is shown.
 */
package main;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import parser.Bookmark;
import parser.DeviceType;
import parser.PlaybackMode;
import parser.StreamProtocol;
import parser.VideoCodec;

import save.RecordStore;

import sys.AppResources;
import sys.Settings;

import utility.InputValidator;

public final class BookmarkEditorForm extends Form implements CommandListener,
		ItemStateListener {

	/**
	 * Used to show errors and to switch screens; only the two-argument constructor sets it.
	 */
	private DVRMobileViewMIDlet midlet;
	/**
	 * Screen to return to after saving or going back; when null, leaving the form exits the
	 * application.
	 */
	private BookmarkListForm parentView = null;

	private TextField nameField = null;

	private ChoiceGroup deviceTypeGroup = null;

	private ChoiceGroup ddnsGroup = null;

	private TextField addressField = null;
	private TextField portField = null;

	private ChoiceGroup protocolGroup = null;
	private ChoiceGroup streamingGroup = null;
	private ChoiceGroup streamTypeGroup = null;

	private TextField userField = null;
	private TextField passwordField = null;
	private StringItem noteItem = new StringItem("Note",
	"The user name and password are case sensitive.");

	private int deviceType = DeviceType.defaultIndex();
	/**
	 * Position of the port field inside the form, used by itemStateChanged to swap the field in
	 * place; -1 when DDNS is unsupported or the port is hidden.
	 */
	private int portIndex = -1;
	private int protocol = StreamProtocol.defaultIndex();
	private int streaming = PlaybackMode.defaultIndex();
	private int streamType = VideoCodec.defaultIndex();

	/**
	 * Mirrors the DDNS choice: true when "Y" (index 0) is selected, which makes the port field
	 * read-only.
	 */
	private boolean ddnsEnabled = false;
	private String labelPrefix = "DVR";
	private String addressSuffix = " Address, http://";

	private Command saveCommand = new Command("Save", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);

	/**
	 * Visibility flags recomputed by refreshFields and read by rebuildForm; all start true.
	 */
	private boolean showPort = true;
	private boolean showProtocol = true;
	private boolean showStreaming = true;
	private boolean showStreamType = true;
	private boolean showAuth = true;

	/**
	 * Bookmark passed to the last load, compared with the new one on save so an unchanged edit
	 * writes nothing.
	 */
	private Bookmark original;
	/**
	 * Record index being edited; -1 means saving adds a new record.
	 */
	private int editIndex = -1;

	/**
	 * Supplies the values the items start with, and is the bookmark loaded by loadDefault or when
	 * load gets null.
	 */
	private Bookmark defaultBookmark = new Bookmark();

	/**
	 * Builds each item once from the default bookmark and default choice indexes, and registers
	 * this form for commands and item changes; nothing is appended, so the form stays empty until
	 * load runs rebuildForm.
	 */
	public BookmarkEditorForm() {
		super("Bookmark Editor");
		// bookmark name
		nameField = new TextField("Bookmark Name", defaultBookmark.getName(),
				40, TextField.URL);
		// device type
		deviceTypeGroup = new ChoiceGroup("Device Type:", ChoiceGroup.EXCLUSIVE);
		AppResources.fillDeviceTypeChoices(deviceTypeGroup, deviceType);
		// ddns selection
		if (Settings.ddnsSupported) {
			// The DDNS group exists only when DDNS is supported, and later code reaches ddnsGroup
			// only behind the same check.
			ddnsGroup = new ChoiceGroup("DDNS:", ChoiceGroup.EXCLUSIVE);
			ddnsGroup.append("Y", null);
			ddnsGroup.append("N", null);
			ddnsGroup.setSelectedIndex(0, true);
		}

		// device address
		addressField = new TextField(labelPrefix + addressSuffix,
				defaultBookmark.getAddress(), 40, TextField.URL);
		// port
		portField = new TextField("Port (1-65535 or empty)",
				defaultBookmark.getPort() + "", 5, TextField.NUMERIC);
		// protocol type
		protocolGroup = new ChoiceGroup("Protocol Type:", ChoiceGroup.EXCLUSIVE);
		AppResources.fillProtocolChoices(protocolGroup, protocol);

		// streaming type
		streamingGroup = new ChoiceGroup("Streaming Type:",
				ChoiceGroup.EXCLUSIVE);
		AppResources.fillStreamingChoices(streamingGroup, streaming);

		// stream type
		streamTypeGroup = new ChoiceGroup("Stream Type:", ChoiceGroup.EXCLUSIVE);
		AppResources.fillStreamTypeChoices(streamTypeGroup, streamType);

		// user name
		userField = new TextField("User Name", defaultBookmark.getUsername(),
				14, TextField.URL);
		// password
		passwordField = new TextField("Password", defaultBookmark.getPassword(),
				14, TextField.PASSWORD);

		this.addCommand(saveCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
		this.setItemStateListener(this);
	}

	/**
	 * Same items as the no-argument constructor, plus the MIDlet and list screen that
	 * commandAction needs to show errors and go back.
	 */
	public BookmarkEditorForm(DVRMobileViewMIDlet midlet,
			BookmarkListForm parentView) {
		this();
		this.midlet = midlet;
		this.parentView = parentView;
	}

	/**
	 * Clears the form and appends the items in a fixed order, skipping those whose show flag is
	 * off; the items are reused, so their text and selections survive a rebuild.
	 */
	private void rebuildForm() {
		deleteAll();

		// The port field is recreated with its current text because its constraint (read-only
		// under DDNS, numeric otherwise) is set on a new instance; deleteAll ran first, so the new
		// instance is the one appended.
		portIndex = -1;
		if (Settings.ddnsSupported) {
			if (ddnsEnabled) {
				portField = new TextField("Port (1-65535 or empty)", portField.getString(), 5,
						TextField.UNEDITABLE);
			} else {
				portField = new TextField("Port (1-65535 or empty)", portField.getString(), 5,
						TextField.NUMERIC);
			}
			// Index 4 holds only with DDNS supported: name 0, device type 1, DDNS 2, address 3,
			// port 4.
			if (showPort)
				portIndex = 4; // the index of 'portField'
		}

		append(nameField);
		append(deviceTypeGroup);
		if (Settings.ddnsSupported) {
			append(ddnsGroup);
		}
		append(addressField);
		if (showPort) {
			append(portField);
		}

		if (showProtocol)
			append(protocolGroup);
		if (showStreaming)
			append(streamingGroup);
		if (showStreamType)
			append(streamTypeGroup);
		if (showAuth) {
			append(userField);
			append(passwordField);
			append(noteItem);
		}
	}

	/**
	 * Save validates the name, then the address, then per device type; on the first failure it
	 * puts the field in the title, shows an error and returns, leaving the user on the form. A
	 * successful save, like Back, falls through to the navigation at the end, while a failed store
	 * write shows an alert that returns to the list and skips it.
	 */
	public final void commandAction(Command c, Displayable s) {
		if (c == saveCommand) {
			String name = nameField.getString();
			if (name.equals("")) {
				setTitle("To Fixed: bookmark name");
				midlet
						.showError("Please check the bookmark name, it shouldn't be empty");
				return;
			}

			// Only the address is trimmed; the name is checked as typed.
			String address = addressField.getString().trim();
			if (address.equals("")) {
				setTitle("To Fixed: device address");
				midlet
						.showError("Please check the address of target device, it shouldn't be empty");
				return;
			}

			int port = -1;
			String portText;
			String username = "";
			String password = "";

			// These use the codes cached by refreshFields, while the device type is re-read from
			// its group just below.
			String protoScheme = StreamProtocol.toText(protocol);
			String streamText = PlaybackMode.toText(streaming);
			String streamScheme = VideoCodec.toText(streamType);

			deviceType = DeviceType.unmapIndex(deviceTypeGroup
					.getSelectedIndex());

			switch (deviceType) {
			case 3: // file
				// file path must start with '/'
				if (!address.startsWith("/")) {
					setTitle("To Fixed: file address");
					midlet.showError("File address must start with '/'");
					return;
				}
				break;
			// The four network device types share the host, port and credential checks.
			case 0:
			case 4:
			case 2:
			case 1:
				// check address
				if (address.indexOf(" ") != -1) {
					setTitle("To Fixed: device address");
					midlet
							.showError("Please check the address of target device, no empty speace is acceptable");
					return;
				}

				if (address.startsWith("http://") || address.startsWith("rtsp://"))
					address = address.substring(7, address.length());

				if (!InputValidator.isValidHostName(address)) {
					setTitle("To Fixed: device address");
					midlet
							.showError("Please check the address of target device, input correct ip address or DNS/DDNS address");
					return;
				}

				// port check
				if (Settings.ddnsSupported) {
					// With DDNS on, the read-only port field is skipped and port stays -1.
					if (!ddnsEnabled) {
						portText = portField.getString();
						// An empty port stays -1, which load later shows as an empty field; "8080"
						// passes, while "0" or "70000" is rejected.
						if (!portText.equals("")) {
							port = Integer.parseInt(portText);
							if ((port > 65535) || (port < 1)) {
								setTitle("To Fixed: port number");
								midlet
										.showError("Please check port number, it should between 1 to 65535 or left it empty");
								return;
							}
						}
					}
				} else {
					portText = portField.getString();
					// Same range rule as the DDNS branch: empty means -1, otherwise 1 to 65535.
					if (!portText.equals("")) {
						port = Integer.parseInt(portText);
						if ((port > 65535) || (port < 1)) {
							setTitle("To Fixed: port number");
							midlet
									.showError("Please check port number, it should between 1 to 65535 or left it empty");
							return;
						}
					}
				}

				// username check
				username = userField.getString();
				// password check
				password = passwordField.getString();

				// Credentials are read for every network type but checked only when the auth items
				// are shown.
				if (showAuth) {
					if (username.equals("")) {
						setTitle("To Fixed: username");
						midlet
								.showError("Please check user name, it cannot be empty");
						return;
					}

					// no spaces allowed in username
					if (username.indexOf(" ") != -1) {
						setTitle("To Fixed: username");
						midlet
								.showError("Please check user name, no empty speace is acceptable");
						return;
					}

					if (password.equals("")) {
						setTitle("To Fixed: password");
						midlet
								.showError("Please check password, it cannot be empty");
						return;
					}
					// no spaces allowed in password
					if (password.indexOf(" ") != -1) {
						setTitle("To Fixed: password");
						midlet
								.showError("Please check password, no empty speace is acceptable");
						return;
					}
				}
				break;

			default:
				break;
			}

			// prepare reserved fields, the first one keeps the streaming type
			String[] reserved = new String[5];
			// Only slot 0 carries data: the streaming mode text for device types 0, 1 and 4, which
			// load reads back through getReserved(0); the other four slots are empty strings.
			for (int i = 0; i < 5; i++) {
				if ((i == 0)
						&& ((deviceType == 0)
								|| (deviceType == 1) || (deviceType == 4)))
					reserved[i] = streamText;
				else
					reserved[i] = "";
			}

			// For the file type, port, username and password keep their starting values of -1 and
			// "".
			Bookmark saveTarget = new Bookmark(name, deviceType, address,
					port, username, password, protoScheme, streamScheme,
					reserved);

			// save to record store
			if (editIndex == -1) {
				// add a new one
				boolean success = RecordStore.addRecord(Settings.listingName,
						saveTarget.getTextBytes());
				// On a failed add the list is refreshed and an alert is shown that returns to it;
				// the return skips the navigation below.
				if (!success) {
					// until delete some, it won't success
					parentView.refresh();
					midlet
							.showAlert(
									"Create bookmark failed, please delete some useless bookmark and try it again",
							"Error", parentView);
					return;
				}
			} else {
				// update the edited one
				if (!saveTarget.sameAs(original)) {
					// Writes only when the bookmark differs from the loaded one; an unchanged edit
					// goes straight back to the list.
					boolean success = RecordStore.updateRecord(
							Settings.listingName, editIndex, saveTarget
							.getTextBytes());
					if (!success) {
						// update failed, delete and add it again
						if (RecordStore.deleteRecord(Settings.listingName,
								editIndex)) {
							// If the in-place update fails, the record is deleted and the bookmark
							// added anew; either step failing ends with the same alert as a failed
							// add.
							success = RecordStore.addRecord(
									Settings.listingName, saveTarget
									.getTextBytes());

							if (!success) {
								// until delete some, it won't success
								parentView.refresh();
								midlet
										.showAlert(
												"Updating bookmark failed, please delete some useless bookmarks and try it again",
										"Error", parentView);
								return;
							}
						} else {
							// until delete some, it won't success
							parentView.refresh();
							midlet
									.showAlert(
											"Updating bookmark failed, please delete some useless bookmarks and try it again",
									"Error", parentView);
							return;
						}
					}
				}
			}
		}

		// back to bookmark list: shown first, then refreshed, so the refresh's switch to the list
		// comes after it
		if (parentView != null) {
			Display.getDisplay(midlet).setCurrent(parentView);
			parentView.refresh();
		} else
			midlet.exitApp();
	}

	/**
	 * Matches the changed item by its label text, not by reference. Any of the four choice groups
	 * triggers a full recompute and rebuild; the DDNS group only swaps the port field.
	 */
	public final void itemStateChanged(Item i) {
		if (i.getLabel().equals(deviceTypeGroup.getLabel())
				|| i.getLabel().equals(protocolGroup.getLabel())
				|| i.getLabel().equals(streamingGroup.getLabel())
				|| i.getLabel().equals(streamTypeGroup.getLabel())) {
			refreshFields();

			rebuildForm();
		} else if (Settings.ddnsSupported && i.getLabel().equals(ddnsGroup.getLabel())) {
			// Index 0 is "Y", as appended in the constructor.
			ddnsEnabled = ddnsGroup.getSelectedIndex() == 0;

			if (ddnsEnabled) {
				portField = new TextField("Port (1-65535 or empty)", portField.getString(), 5,
						TextField.UNEDITABLE);
			} else {
				portField = new TextField("Port (1-65535 or empty)", portField.getString(), 5,
						TextField.NUMERIC);
			}

			// set replaces the item at that position, so the old port field leaves the form; when
			// the port is not shown only the field reference changes, and rebuildForm appends it
			// later.
			if (portIndex != -1)
				this.set(portIndex, portField);

		}
	}

	/**
	 * Order matters: the device step sets the baseline flags and suffix, the protocol step may
	 * narrow them and override the suffix, so the label is set last.
	 */
	private void refreshFields() {
		updateDeviceFields();
		updateProtocolFields();
		updateStreamingFields();
		updateStreamTypeFields();
		addressField.setLabel(labelPrefix + addressSuffix);
	}

	/**
	 * Resets every flag and label part to its default, then narrows them per device type; a type
	 * not listed keeps all items shown. Example: type 3 gives the label "File Name" with an empty
	 * suffix and hides the port, the auth items and all three choice groups.
	 */
	private void updateDeviceFields() {
		// check the device type
		deviceType = DeviceType
				.unmapIndex(deviceTypeGroup.getSelectedIndex());
		showPort = true;
		showProtocol = true;
		showStreaming = true;
		showStreamType = true;
		showAuth = true;
		labelPrefix = "DVR"; // default
		addressSuffix = " Address, http://";

		switch (deviceType) {
		case 0:
			labelPrefix = "DVR";
			showProtocol = false;
			showStreaming = Settings.streamingSupported;
			showStreamType = false;
			break;

		case 2:
			labelPrefix = "Device";
			showAuth = false;
			showProtocol = false;
			showStreaming = false;
			showStreamType = false;
			break;

		case 1:
			labelPrefix = "D7521";
			showProtocol = false;
			showStreaming = false;
			showStreamType = false;
			break;

		case 4:
			labelPrefix = "Device";
			showProtocol = false;
			showStreaming = Settings.streamingSupported;
			showStreamType = false;
			break;

		case 3: // file
			labelPrefix = "File Name";
			addressSuffix = "";
			showPort = false;
			showAuth = false;
			showProtocol = false;
			showStreaming = false;
			showStreamType = false;
			break;
		}
	}

	/**
	 * The protocol code is cached even when unused. The rest runs only when the protocol group is
	 * shown, which none of the listed device types allow; it then hides streaming and auth and
	 * re-enables them only for protocol 0.
	 */
	private void updateProtocolFields() {
		// check protocol type
		protocol = StreamProtocol
				.unmapIndex(protocolGroup.getSelectedIndex());

		if (!showProtocol)
			return;

		showStreaming = false;
		showAuth = false;
		switch (protocol) {
		case 0: // http
			if ((deviceType == 0)
					|| (deviceType == 1)
					|| (deviceType == 4)) {
				showStreaming = Settings.streamingSupported;
			}
			if (deviceType != 2)
				showAuth = true;
			addressSuffix = " Address, http://";
			break;

		case 1: // rtsp
			addressSuffix = " Address, rtsp://";
			break;

		case 2:
			addressSuffix = " Address";
			break;

		case 3:
			addressSuffix = " Address";
			break;
		}
	}

	/**
	 * Caches the group's selection as a code through the mapping class; commandAction uses these
	 * cached codes.
	 */
	private void updateStreamingFields() {
		streaming = PlaybackMode
				.unmapIndex(streamingGroup.getSelectedIndex());
	}

	private void updateStreamTypeFields() {
		streamType = VideoCodec.unmapIndex(streamTypeGroup.getSelectedIndex());
	}

	/**
	 * Prepares the form for a new bookmark: default values and editIndex -1, so Save adds a
	 * record.
	 */
	public final void loadDefault() {
		load(defaultBookmark, -1);
	}

	/**
	 * Copies the bookmark into every item, shown or not, then recomputes the flags and rebuilds. A
	 * null bookmark loads the default one, and any index below -1 becomes -1, e.g. -5 gives -1 and
	 * Save adds a new record.
	 */
	public final void load(Bookmark savedBookmark, int savedEditIndex) {
		original = savedBookmark == null ? defaultBookmark : savedBookmark;
		editIndex = savedEditIndex < -1 ? -1 : savedEditIndex;
		nameField.setString(original.getName());
		AppResources.fillDeviceTypeChoices(deviceTypeGroup, original.getDeviceType());

		// DDNS is selected again on every load, whatever the bookmark held before; the flag
		// follows, since setSelectedIndex does not call itemStateChanged.
		if(Settings.ddnsSupported) {
			ddnsGroup.setSelectedIndex(0, true);
			ddnsEnabled = true;
		}

		addressField.setString(original.getAddress());
		// A stored port of -1 means none and shows as an empty field.
		if (original.getPort() != -1)
			portField.setString(original.getPort() + "");
		else
			portField.setString("");
		AppResources.fillProtocolChoices(protocolGroup, original.getProtocolCode());

		// first reserved field keeps the streaming type
		AppResources.fillStreamingChoices(streamingGroup, original.getReserved(0));

		AppResources.fillStreamTypeChoices(streamTypeGroup, original.getStreamCode());
		userField.setString(original.getUsername());
		passwordField.setString(original.getPassword());
		// refreshFields must come before rebuildForm, since the rebuild reads the flags it sets.
		refreshFields();
		rebuildForm();
	}
}
