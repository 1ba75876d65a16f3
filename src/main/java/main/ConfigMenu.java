/*
 * Shows a DVR's menu configuration as a tree of phone screens and sends edited values back to the
 * DVR. A background thread logs in, fetches the parameter table and fills the root list. Each
 * selection walks down the table by entry level and pushes the step on indexStack. Extra list
 * screens for channel, alert, value-list and Day/Night/Weekend choices can come before a group's
 * leaf entries appear as editable or read-only form items. The mode flags, selectedValue and
 * periodIndex chosen on the way pick which slot of a multi-value entry is shown and later saved.
 * Saving reads the form back in order, builds a name=value& string of the changed entries, checks
 * it, posts it and then kicks the session.
 */
package main;

import http.DvrClient;

import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import parser.Bookmark;
import parser.CameraStatus;
import parser.DateUtil;
import parser.EnumParamSpec;
import parser.PackedTimestamp;
import parser.ParameterTableParser;

import sys.AppResources;
import sys.ErrorState;
import sys.Settings;

import utility.TimeZoneConverter;

/**
 * Used by building it with the MIDlet and the screen to return to, then calling loadDvrConfig with
 * a bookmark; while loading, the form itself shows the logo and a wait message.
 */
public final class ConfigMenu extends Form implements Runnable, CommandListener {
	private DVRMobileViewMIDlet midlet = null;
	private Displayable parentScreen = null;
	
	/**
	 * Next and OK are both OK-type commands, and commandAction treats them the same as a list
	 * selection.
	 */
	Command nextCommand = new Command("Next", Command.OK, 1); 
	Command backCommand = new Command("Back", Command.BACK, 1); 
	Command okCommand = new Command("OK", Command.OK, 1); 
	private Bookmark dvrInfo;
	private DvrClient dvrClient = new DvrClient();
	/**
	 * Starts true so that outside admin mode saving is never blocked; onLoaded sets it from the
	 * user name only when admin mode is on.
	 */
	private boolean isAdmin = true;
	
	/**
	 * Login data; its model id and channel count are used to find the channel's total rate when a
	 * Normal PPS choice is built.
	 */
	private CameraStatus config = null;
	private ParameterTableParser presets = null;
	/**
	 * Parameter entries in table order, where a larger level means a deeper entry; navigation
	 * finds children by scanning forward from an entry until the level falls back.
	 */
	private EnumParamSpec[] items = null;
	private int itemCount = 0;
	
	private List menuList = null;
	private List channelList = null;
	private List alertList = null;
	private List selectList = null;
	private List periodList = null;
	/**
	 * Holds the leaf items of the open group; it records which entry each item came from so
	 * saveSettings can map form positions back to entries.
	 */
	IndexedForm settingsForm = null;
	
	// navigation history: item index, or -1 root, -2 channel, -3 alert, -4 list, -5 period choice
	private int [] indexStack = new int [15]; 
	/**
	 * Each selection raises depth by one and each Back lowers it by one, so depth 0 means the root
	 * list is showing.
	 */
	private int depth = 0;
	private boolean inSettings = false;
	private boolean inChannelSelect = false;
	private boolean inAlertSelect = false;
	private boolean inSelectList = false;
	private boolean inPeriodSelect = false;
	/**
	 * Index chosen on the channel, alert or value list, or -1 when none; for channels the channel
	 * base is already added.
	 */
	private int selectedValue = -1;
	/**
	 * First channel number of the channel list, taken from the selector's minValue, so list
	 * position 0 maps to this channel.
	 */
	private long channelBase = 0;
	/**
	 * Position picked on the period list (0 Day, 1 Night, 2 Weekend), or -1 when no period
	 * applies.
	 */
	private int periodIndex = -1;
	/**
	 * Level of the entries the menu list currently shows; label lookups only match entries at this
	 * level.
	 */
	private int currentGroup = 0;
	
	/**
	 * Fixed switches: spaces in text input are sent as %20 rather than rejected, and CALLBACK,
	 * DOIT and NONE entries stay hidden instead of showing a placeholder.
	 */
	private static boolean encodeSpaces = true;
	private static boolean showUnsupported = false;

	Thread loadThread = null;
	/**
	 * Cleared by Back to abandon a load; run checks it between network steps and quits quietly
	 * once it is false.
	 */
	boolean loading = false;
	
	public ConfigMenu(DVRMobileViewMIDlet midlet, Displayable parentScreen) {
		super("Menu Config");
		this.parentScreen = parentScreen;
		this.midlet = midlet;
		buildUi();
	}
	
	/**
	 * Builds all screens once; the selector lists get Next and Back, while the root list gets its
	 * commands only after a load finishes.
	 */
	private void buildUi() {
		menuList = new List("Menu Config", List.IMPLICIT);
		menuList.setCommandListener(this);
		
        
		channelList = new List("please choice channel", List.IMPLICIT);
		channelList.addCommand(nextCommand);
		channelList.addCommand(backCommand);
		channelList.setCommandListener(this);
       
		alertList = new List("please choice alert", List.IMPLICIT);
		alertList.addCommand(nextCommand);
		alertList.addCommand(backCommand);
		alertList.setCommandListener(this);
		
		selectList = new List("please choice", List.IMPLICIT);
		selectList.addCommand(nextCommand);
		selectList.addCommand(backCommand);
		selectList.setCommandListener(this);
		
		periodList = new List("please choice period", List.IMPLICIT);
		periodList.addCommand(nextCommand);
		periodList.addCommand(backCommand);
		periodList.setCommandListener(this);
		
		settingsForm = new IndexedForm();
		// Outside admin mode OK is added here; in admin mode onLoaded adds it only for admin user
		// names.
		if (!Settings.adminMode)
			settingsForm.addCommand(okCommand);
		settingsForm.addCommand(backCommand);
		settingsForm.setCommandListener(this);
		
		// Every slot starts as the root marker, so stale entries above depth still read as -1.
		for (int i = 0; i < 15; i++) {
			indexStack[i] = -1;
		}
		// Uses the cached logo when there is one, otherwise loads one sized to this form.
		if (AppResources.getLogo()!=null)
			this.append(new ImageItem((String)null, AppResources.getLogo(), Item.LAYOUT_CENTER, (String)null));
		else
			this.append(new ImageItem((String)null, AppResources.loadLogo(getWidth(),getHeight()), Item.LAYOUT_CENTER, (String)null));
		StringItem si = new StringItem(null, "Connecting to DVR, please stand by");
		si.setLayout(StringItem.LAYOUT_CENTER);
		this.append(si);
        this.addCommand(backCommand);
        this.setCommandListener(this);
	}
	
	/**
	 * Clears the old menu and every navigation mode before a new load, so a reused instance starts
	 * at the root; the root list's commands are re-added when the load finishes.
	 */
	public final void loadDvrConfig(Bookmark b) {
		menuList.deleteAll();
		menuList.removeCommand(nextCommand);
		menuList.removeCommand(backCommand);
		
		this.dvrInfo = b;
		inSettings = false;
		inChannelSelect = false;
		inAlertSelect = false;
		inSelectList = false;
		inPeriodSelect = false;
		selectedValue = -1;
		channelBase = 0;
		periodIndex = -1;
		currentGroup = 0;

		loadThread = new Thread(this);
		loadThread.start();
	}
	
	/**
	 * Login failures pass false because no session exists yet; later failures pass true to end the
	 * session before the error screen appears.
	 */
	private void disconnect(boolean needKick) {
		if (needKick) {
			dvrClient.forceKick();
		}
		
		midlet.showDeviceError();
	}

	/**
	 * Runs login, language setup and menu fetch in that order, each guarded by loading so that
	 * Back can abandon the sequence between steps; any nonzero result code becomes the error state
	 * and stops the load.
	 */
	public final void run() {
		loading = true;
		int r = 0;
		
		try
		{
			if (loading) {
				r = dvrClient.login(dvrInfo, false);
				if (r != 0) {
					ErrorState.setErrorFromCode(r);
					disconnect(false);
					return;
				}
				// Login data is kept for channel lookups when Normal PPS choices are built.
				config = dvrClient.getLoginData();
			}
			
			if (loading) {
				r = dvrClient.setPcLanguage(0);
				if (r != 0) {
					ErrorState.setErrorFromCode(r);
					disconnect(true);
					return;
				}
			}

			if (loading) {
				r = dvrClient.getMenuConfig();
				if (r != 0) {
					ErrorState.setErrorFromCode(r);
					disconnect(true);
					return;
				}
				// The parsed table, its entries and count must all be in place before onLoaded
				// builds the root menu from them.
				presets = dvrClient.getConfigData();
				items = presets.getEntries();
				itemCount = presets.getCount();
			}
			
			if (loading) {
				onLoaded();
			}
		} catch (Exception ex) {
			// A table that breaks the loading ends it as a parse error, and the session is kicked.
			if (loading) {
				ErrorState.setError(ErrorState.ERR_26_CONFIG_PARSE);
				disconnect(true);
			}
			return;
		}
		
		// A Back pressed during the last step leaves the screen unchanged.
		if (!loading) {
			return;
		}
		
		loading = false;

		menuList.addCommand(backCommand);
		Display.getDisplay(midlet).setCurrent(menuList);
		
		// In admin mode a non-admin user still gets the menu to browse, but the session is ended
		// straight away and OK was never added to the settings form.
		if (Settings.adminMode == true && isAdmin != true) {
			dvrClient.forceKick();
		}
	}

	/**
	 * Runs on the loading thread once the table is parsed; it resets the navigation stack to the
	 * root and fills the root list.
	 */
	private void onLoaded() {
		if (Settings.adminMode == true) {
			settingsForm.removeCommand(okCommand);
			// Only user names starting with "admin" or "Admin" count as admin, so for example
			// "administrator" qualifies and "root" does not.
			if (dvrInfo.getUsername().startsWith("admin")
					|| dvrInfo.getUsername().startsWith("Admin")) {
				isAdmin = true;
				settingsForm.addCommand(okCommand);
			} else {
				isAdmin = false;
			}
		}

		menuList.addCommand(nextCommand);
		depth = 0;
		for (int i = 0; i < 15; i++) {
			indexStack[i] = -1;
		}
		buildMainMenu();
	}
	
	/**
	 * The root level is taken from the first entry, and every entry with that level becomes a root
	 * menu item in table order.
	 */
	private void buildMainMenu() {
		currentGroup = items[0].level;
		menuList.deleteAll();
		for (int i = 0; i < itemCount; i++) {
			if (items[i].level == currentGroup) {
				menuList.append(items[i].label, null);
			}
		}
	}

	/**
	 * Pushes one navigation step for a selection on whichever list is showing; it either shows the
	 * next selector list or goes on to openGroup with the entry whose children should be shown.
	 */
	private void onMenuSelect(int index) {
		int p=0;
		int skip = 0;
		
		// While the settings form is showing, selections come from the form and must not move the
		// stack.
		if (inSettings)
			return;

		depth++;
		// Coming from a selector screen: the marker pushed here records which screen was passed,
		// so goBack can return to it.
		if (inChannelSelect || inAlertSelect || inSelectList || inPeriodSelect) {
                        if (inChannelSelect) {
			    indexStack[depth] = -2;
			    inChannelSelect = false;
			    // Maps list position to channel number; for example, with a channel base of 1,
			    // picking the third row gives channel 3.
			    selectedValue = index + (int)channelBase;
			    // The entry just below the channel marker is the menu item whose selector this
			    // was; only the Per Camera Config item goes on to the period list.
			    if (items[indexStack[depth - 1]].label.equals("Per Camera Config"))	{
				inPeriodSelect = true;
				periodIndex = -1;
				periodList.deleteAll();
			  	periodList.append("Day", null);
				periodList.append("Night", null);
				periodList.append("Weekend", null);
				Display.getDisplay(midlet).setCurrent(periodList);
				return;
		    	    }else
			 	Display.getDisplay(midlet).setCurrent(menuList);
			}else if (inAlertSelect) {
				indexStack[depth] = -3;
				inAlertSelect = false;
				selectedValue = index; 
			    Display.getDisplay(midlet).setCurrent(menuList);
			}else if (inSelectList) {
				indexStack[depth] = -4;
				inSelectList = false;
				selectedValue = index;
			    Display.getDisplay(midlet).setCurrent(menuList);
			}else {
				indexStack[depth] = -5;
				inPeriodSelect = false;
				periodIndex = index;
			}
			
			// Below a period marker sit the channel marker and then the menu item, so the item is
			// two levels down; otherwise it is one. p becomes the entry after that item, which is
			// the selector entry itself.
			if (indexStack[depth] == -5) {
				currentGroup = items[indexStack[depth - 2]].level;
				p = indexStack[depth - 2]+1;
			}else {
				currentGroup = items[indexStack[depth - 1]].level;
				p = indexStack[depth - 1]+1;
			}
		}else {
			String text = menuList.getString(index);
			// The root can hold two entries with this label; in mode 3 the menu shows the second
			// one, so the search skips the first match.
			if (text.equals("Data Lifetime By Channel") && presets.getDataLifetimeMode() == 3) {
				skip = 1;
			}
			
            for (int i = 0; i < itemCount; i++) {
      			if (items[i].level == currentGroup && items[i].label.equals(text) ) {
      				if (skip == 0) {
      					p = i;
      					break;
      				}else
      					skip--;
      			}
			}

			// items[p + 1] is the first child of the chosen entry; when it is a selector, its
			// choices come before any child entries.
			indexStack[depth] = p;
			if (items[p + 1].optionType.equals("CAMSEL")) {
				inChannelSelect = true;
				selectedValue = -1;
				channelList.deleteAll();
				channelBase = items[p+1].minValue;
				// Channels run from minValue to maxValueIndex inclusive and are labelled from 1;
				// for example, a range 0 to 3 lists CH 1 to CH 4.
				for (long i = channelBase; i<= items[p+1].maxValueIndex; i++) {
					channelList.append("CH " + (i + 1), null);
				}
			    Display.getDisplay(midlet).setCurrent(channelList);
			    return;
			}else if (items[p + 1].optionType.equals("ALTSEL")) {
				inAlertSelect = true;
				selectedValue = -1;
				alertList.deleteAll();
				// Alert and value-list entries skip null slots of valueList, so only defined
				// choices are offered.
				for (long i = items[p+1].minValue; i<= items[p+1].maxValueIndex; i++) {
					if (items[p+1].valueList[(int)i] != null) {
						alertList.append("Set " +  items[p+1].valueList[(int)i], null);
					}
				}
			    Display.getDisplay(midlet).setCurrent(alertList);
			    return;
			}else if (items[p + 1].optionType.equals("LSTSEL")) {
				inSelectList = true;
				selectedValue = -1;
				selectList.deleteAll();
				for (long i = items[p+1].minValue; i<= items[p+1].maxValueIndex; i++) {
					if (items[p+1].valueList[(int)i] != null) {
						selectList.append(items[p+1].valueList[(int)i], null);
					}
				}
			    Display.getDisplay(midlet).setCurrent(selectList);
			    return;
			}
		}

		openGroup(p);
	}
	
	/**
	 * Shows the children of entry p. When some entry below them goes deeper still, the children
	 * become a new menu list; otherwise the leaves are shown as the settings form.
	 */
	private void openGroup(int p) {
		boolean moreItems = false;
		
		// The next entry is deeper, so currentGroup moves down to its level, and the scan looks
		// for an even deeper entry before the level drops back out of this group.
		if (items[p + 1].level > currentGroup) {
			currentGroup = items[p + 1].level;
			for (int i = p + 2; i < itemCount; i++) {
				if (items[i].level > currentGroup) {
					moreItems = true;
					break;
				} else if (items[i].level < currentGroup) {
					break;
				}
			}
		}

		if (moreItems) {
			menuList.deleteAll();
        	// The Data Lifetime group shows its first child always, then only the children that
        	// fit the DVR's current lifetime mode.
        	if (items[p].label.startsWith("Data Lifetime Setup")) {
        		int config = presets.getDataLifetimeMode();
        		menuList.append(items[p + 1].label, null);
        		int k = 0;
        		for (int i = p + 2; i < itemCount; i++) {
        	 		if (items[i].level == currentGroup) {
        	 			// Mode 0 or 1 shows only the same-level child whose position k equals the
        	 			// mode, so mode 1 shows the second one. Mode 2 shows the first By Channel
        	 			// entry, because 2 minus 0 is 2. Mode 3 shows the weekend start and end
        	 			// plus the second By Channel entry, because 3 minus 1 is 2.
        	 			switch (config)
        	 			{
        	 			case 0:
        	 			case 1:
        	 				if (k == config)	{
        	 					menuList.append(items[i].label, null);
        	 				}
        	 				k++;
        	 				continue;
        	 			case 2:
        	 				break;
        	 			case 3:
        	 				if (items[i].label.equals("DLT Weekend Start") || items[i].label.equals("DLT Weekend End"))
        	 				{
        	 					menuList.append(items[i].label, null);
        	 				}
        	 				break;
        	 			default:	{
        	 				System.out.println("preset config value is " + config + ", skipped " + items[i].label);
        	 				continue;
        	 			}
        	 			}
        	 			
        	 			if (items[i].label.equals("Data Lifetime By Channel")) {
        	 				if (config - k == 2) {
      		 					menuList.append(items[i].label, null);
        	 				}
        	 				k++;
        	 			}
        	 		} else if (items[i].level < currentGroup) {
						break;
					}		
        	 	}
        	}else if (items[p].label.startsWith("Record Setup")) {
        		for (int i = p + 1; i < itemCount; i++) {
        	 		if (items[i].level == currentGroup) {
        	 			if (items[i].label.equals("Per Camera Config")) {
        	 				if (presets.getPresetConfig() == 0) {
        	 					menuList.append(items[i].label, null);
        	 				}
        	 			}else if (items[i].label.equals("ezRecord Setup") || items[i].label.equals("QuickRecord Setup")) { 
        	 				if (presets.getPresetConfig() == 5) {
        	 					menuList.append(items[i].label, null);
        	 				}
        	 			}else {
        	 					menuList.append(items[i].label, null);
        	 			}
        	 		} else if (items[i].level < currentGroup) {
						break;
					}		
        	 	}
        		
        	}else {
				// The first child is always listed; later children of unsupported types are left
				// out unless showUnsupported is set.
				menuList.append(items[p + 1].label, null);
				for (int i = p + 2; i < itemCount; i++) {
					if (items[i].level == currentGroup) {
						if (showUnsupported) {
							menuList.append(items[i].label, null);
						} else if (!items[i].optionType.equals("CALLBACK") && !items[i].optionType.equals("DOIT") && !items[i].optionType.equals("NONE")) {
							menuList.append(items[i].label, null);	
						}
					} else if (items[i].level < currentGroup) {
						break;
					}
				}
			}
		}else {
			// Leaf case: the form lists the entries and keeps menu selections out until Back
			// clears inSettings.
			inSettings = true;
			settingsForm.deleteAll();
			// After a selector, or when p's children are one level deeper, every entry that
			// follows at currentGroup is added until the level changes; otherwise p is a single
			// leaf and is shown on its own.
			if (items[p].optionType.equals("CAMSEL") || items[p].optionType.equals("ALTSEL") || items[p].optionType.equals("LSTSEL") || currentGroup > items[p].level) {
				for (int i = p + 1; i < itemCount; i++) {
					if (items[i].level == currentGroup) {
						addSettingItem(items[i], i);
					}else {
						break;
					}
				}
			}else {
				addSettingItem(items[p], p);
			}

			Display.getDisplay(midlet).setCurrent(settingsForm);
		}
	}

	/**
	 * Builds the form item for one entry, or returns null when the entry should not appear. Width
	 * 1 gives an editable control and any other width gives a read-only one.
	 */
	private Item createItem(EnumParamSpec item) {
		Item i = null;
		
		if (item.optionType.equals("CALLBACK") || item.optionType.equals("DOIT")) {
			if (showUnsupported) {
				i = new StringItem(item.label, "don't support on mobile");
				return i;
			}else
				return null;
		} else if (item.optionType.equals("NONE")) {
			return null;

		} else {
    		// An entry whose current text is empty or "(null)" has no value to show and is hidden
    		// like an unsupported one.
    		String name = item.currentText.trim();
    		if (name.equals("(null)") || name.equals(""))	{
        		if (showUnsupported) {
        			i = new StringItem(item.label, "don't support on mobile");
        			return i;
        		}else
        			return null;
    		}
    		
    		String itemName = null;
    		// Multi-value entries hold three slots per channel when a period was picked; for
    		// example, channel index 2 with Night (1) reads slot 2*3+1 = 7. Otherwise the slot is
    		// the chosen channel or list index, or slot 0.
    		if (item.currentValues.length > 1) {
    			if (periodIndex != -1) {
    				itemName = item.currentValues[selectedValue * 3 + periodIndex];
    			}else if (selectedValue != -1) {
    				itemName = item.currentValues[selectedValue];
    			}else
    				itemName = item.currentValues[0];
    		}else
    			itemName = item.currentValues[0];
    		
			if (item.width == 1) {
				if (item.optionType.equals("TEXT")) {
					i = new TextField(item.label, itemName, itemName.length(), TextField.UNEDITABLE);
				} else if (item.optionType.equals("VIRTKB")) {
					if (item.label.equals("Password ")) {
						i = new TextField(item.label, itemName, (int)item.maxValueIndex, TextField.ANY | TextField.PASSWORD);
					}else
						i = new TextField(item.label, itemName, (int)item.maxValueIndex, TextField.ANY);
				} else if (item.optionType.equals("INT")) {
					String range = "" + item.minValue + "-" + item.maxValueIndex;
					String comment = "";
					if (item.comment != null && !item.comment.equals("(null)") && !item.comment.equals("")) {
						comment = item.comment;
					}
					
					// Field length is the digit count of the longer bound; for example, a range 0
					// to 120 allows 3 characters.
					int itemlen = Long.toString(item.maxValueIndex).length();
					if (Long.toString(item.minValue).length() > itemlen)
						itemlen = Long.toString(item.minValue).length();
					
					i = new TextField(item.label + "(" + range + " " + comment +")", itemName, itemlen, TextField.NUMERIC);
				} else if (item.optionType.equals("STR")) {
					i = new ChoiceGroup(item.label, Choice.POPUP	);
					
					// Normal PPS for a chosen channel and period is limited by the DVR's total
					// rate. The channel's total comes from the table, and this entry's current
					// rate is taken out of it first.
					if (periodIndex != -1 && item.label.equals("Normal PPS")) {
						int channel = ParameterTableParser.channelIndex(selectedValue + 1, config.getModelId(), config.getChannelCount());
						float totalPPS = presets.getValue(channel, periodIndex);
						float maxPPS = presets.getRatio();
						float oldPPS = 0;
						if (item.valueList[Integer.parseInt(itemName)] != null)
							oldPPS = Float.parseFloat(item.valueList[Integer.parseInt(itemName)]); 

						// only offer rates that keep the total within the DVR limit
						for (int j = 0; j < (int)(item.maxValueIndex + 1); j++) {
							// Keeps only rates that fit; for example, with a total of 20, a
							// current rate of 5 and a limit of 30, choices up to 15 remain.
							if (item.valueList[j] != null && totalPPS - oldPPS + Float.parseFloat(item.valueList[j]) <= maxPPS)
								((ChoiceGroup)i).append(item.valueList[j], null);
						}

						((ChoiceGroup)i).setSelectedIndex(Integer.parseInt(itemName), true);
					}else {
						for (int j = 0; j < (int)(item.maxValueIndex + 1); j++) {
							if (item.valueList[j] != null)	
								((ChoiceGroup)i).append(item.valueList[j], null);
						}

						((ChoiceGroup)i).setSelectedIndex(Integer.parseInt(itemName), true);
					}
				} else if (item.optionType.equals("ONOFF") || item.optionType.equals("YESNO")) {
					i = new ChoiceGroup(item.label, Choice.POPUP	);
					for (int j = 0; j < (int)(item.maxValueIndex + 1); j++) {
						if (item.valueList[j] != null)
							((ChoiceGroup)i).append(item.valueList[j], null);
					}

					((ChoiceGroup)i).setSelectedIndex(Integer.parseInt(itemName), true);
				} else if (item.optionType.equals("HOUR_MIN") || item.optionType.equals("TIMEONLY")) {
    				// Time and date values are stored as seconds, so they are multiplied by 1000
    				// to make milliseconds before conversion to local time.
    				i = new DateField(item.label, DateField.TIME);
    				((DateField)i).setDate(TimeZoneConverter.toLocalDate(Long.parseLong(itemName)*(long)1000));
                } else if (item.optionType.equals("DATEONLY")) {
    				i = new DateField(item.label, DateField.DATE);
    				((DateField)i).setDate(TimeZoneConverter.toLocalDate(Long.parseLong(itemName)*(long)1000));
                }else
					i = new StringItem(item.label, itemName);
				
			} else if (item.width != 1) {
				if (item.optionType.equals("TEXT")) {
					i = new TextField(item.label, itemName, itemName.length(), TextField.UNEDITABLE);
				} else if (item.optionType.equals("VIRTKB")) {
					if (item.label.equals("Password ")) {
						i = new TextField(item.label, itemName, (int)item.maxValueIndex, TextField.PASSWORD | TextField.UNEDITABLE );
					}else
						i = new TextField(item.label, itemName, (int)item.maxValueIndex, TextField.UNEDITABLE);
				} else if (item.optionType.equals("INT")) {
					String range = "" + item.minValue + "-" + item.maxValueIndex;
					String comment = "";
					if (item.comment != null && !item.comment.equals("(null)") && !item.comment.equals("")) {
						comment = item.comment;
					}
					
					int itemlen = Long.toString(item.maxValueIndex).length();
					if (Long.toString(item.minValue).length() > itemlen)
						itemlen = Long.toString(item.minValue).length();
					i = new TextField(item.label + "(" + range + " " + comment +")", itemName, itemlen, TextField.UNEDITABLE);
				} else if (item.optionType.equals("STR") || item.optionType.equals("ONOFF") || item.optionType.equals("YESNO")) {
					i = new ChoiceGroup(item.label, Choice.POPUP);
					for (int j = 0; j < (int)(item.maxValueIndex + 1); j++) {
						if (item.valueList[j] != null && j == Integer.parseInt(itemName))
							((ChoiceGroup)i).append(item.valueList[j], null);
					}
					
					((ChoiceGroup)i).setSelectedIndex(0, true);
				} else if (item.optionType.equals("HOUR_MIN") || item.optionType.equals("TIMEONLY")) {
					String time = DateUtil.getTime(TimeZoneConverter.toLocalDate(Long.parseLong(itemName)*(long)1000));
					i = new TextField(item.label, time, time.length(), TextField.UNEDITABLE);
				} else if (item.optionType.equals("DATEONLY")) {
					String day = DateUtil.formatDate(TimeZoneConverter.toLocalDate(Long.parseLong(itemName)*(long)1000));
					i = new TextField(item.label, day, day.length(), TextField.UNEDITABLE);
				}else
					i = new StringItem(item.label, itemName);
			}
			return i;
		}
	}
	
	/**
	 * Adds an entry's items to the settings form. Only the first item of each entry goes through
	 * appendAt and records the entry index; saveSettings reads any extra items by position right
	 * after it.
	 */
	private void addSettingItem(EnumParamSpec item, int k) {
		if (item.optionType.equals("DST")) {
			StringItem s = null;
			// A DST entry unpacks into month, week, weekday and time of day, and becomes a label
			// followed by four fields in that fixed order, which saveSettings reads back one by
			// one.
			long date = Long.parseLong(item.currentValues[0]);
			PackedTimestamp t = new PackedTimestamp(date);
			s = new StringItem(item.label + " : ", null);
			settingsForm.appendAt(s, k);
			settingsForm.append(new TextField("Month(1-12)", t.getMonth() + "", 2, TextField.NUMERIC));
			settingsForm.append(new TextField("Week(1-5)", t.getDay() + "", 1, TextField.NUMERIC));
			settingsForm.append(new TextField("day(Sun=0, Mon=1, etc.)", t.getWeekday() + "", 1, TextField.NUMERIC));
			DateField d = new DateField("hour:min", DateField.TIME);
			d.setDate(TimeZoneConverter.toLocalDate(t.getTotalSeconds() * (long)1000));
			settingsForm.append(d);
			return;
		} else if (item.optionType.equals("WEEKTIME")) {
			long time = Long.parseLong(item.currentValues[0]);
			// Splits a seconds-into-week value into day and time of day; the offset of 3 lines day
			// 0 up with Thu. For example, 90000 seconds gives day 1, so index 4 is "Fri", and a
			// time of day of 3600.
			int day = (int)(time / 86400) + 3;
			int secondOfDay = (int)(time % 86400);
			String [] s = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
			int index = day % 7;

			ChoiceGroup g = new ChoiceGroup(item.label, Choice.POPUP);
			if (item.width == 1) {
				for (int i = 0; i < s.length; i++) {
					g.append(s[i], null);
				}
				g.setSelectedIndex(index, true);
			}else {
				g.append(s[index], null);
				g.setSelectedIndex(0, true);
			}
			
			// The day choice carries the entry index, and the time field appended after it does
			// not.
			settingsForm.appendAt(g, k);
			
			Date d = TimeZoneConverter.toLocalDate(secondOfDay*1000);
			Item i = null;
			if (item.width == 1) {
				i = new DateField("", DateField.TIME);
				((DateField)i).setDate(d);
			}else {
				String dt = DateUtil.getTime(d);
				i = new TextField(null, dt, dt.length(), TextField.UNEDITABLE);
			}
			settingsForm.append(i);
		    return;
		}

		// A null item adds nothing, so hidden entries take no position in the form.
		Item i = createItem(item);
		if (i != null) {
			settingsForm.appendAt(i, k);
	    }
	}

	/**
	 * Undoes the top navigation step. A selector or period marker on top reopens that selector
	 * screen and pops it. Otherwise the current screen's flag is cleared, the stack is popped, and
	 * the parent list is rebuilt from the new top.
	 */
	private void goBack() {
		if (indexStack[depth] == -5) {
			periodIndex = -1;
		    Display.getDisplay(midlet).setCurrent(periodList);
			inPeriodSelect = true;
			depth--;
			return;
		}else if (indexStack[depth] == -2 || indexStack[depth] == -3 || indexStack[depth] == -4) {	
			// Reopening a selector resets the choice to 0 until a new row is picked.
			selectedValue = 0;
			if (indexStack[depth] == -2) {
				Display.getDisplay(midlet).setCurrent(channelList);
				inChannelSelect = true;
				if (inPeriodSelect) {
					inPeriodSelect = false;
				}
			}else if (indexStack[depth] == -3) {
				Display.getDisplay(midlet).setCurrent(alertList);
				inAlertSelect = true;
			}else if (indexStack[depth] == -4) {
				Display.getDisplay(midlet).setCurrent(selectList);
				inSelectList = true;
			}

			depth--;
			return;
		}else if (inPeriodSelect) {
			inPeriodSelect = false;
			inChannelSelect = true;
		    Display.getDisplay(midlet).setCurrent(channelList);
		}else if (inChannelSelect) {
			inChannelSelect = false;
		    Display.getDisplay(midlet).setCurrent(menuList);
		}else if (inAlertSelect) {
			inAlertSelect = false;
		    Display.getDisplay(midlet).setCurrent(menuList);
		}else if (inSelectList) {
			inSelectList = false;
		    Display.getDisplay(midlet).setCurrent(menuList);
		}else if (inSettings)  {
			inSettings = false; 
			if (indexStack[depth] == -5) {
			    Display.getDisplay(midlet).setCurrent(periodList);
			}else
			    Display.getDisplay(midlet).setCurrent(menuList);
		}

		depth--;
		// After the pop, the new top says what to rebuild: the root, the group of the item under a
		// selector marker (via its selector entry), or the group under an item index.
		if (indexStack[depth] == -1) {
			buildMainMenu();
		} else if (indexStack[depth] == -2 || indexStack[depth] == -3 || indexStack[depth] == -4) {
            currentGroup = items[indexStack[depth - 1]].level;
			openGroup(indexStack[depth - 1]+1);
		} else {
			currentGroup = items[indexStack[depth]].level;
			openGroup(indexStack[depth]);	
		}
	}
	
	/**
	 * Reads the settings form back in position order and collects changed values as name=value&
	 * pairs. Bad input shows an error and sends nothing. If the day/night times were touched, they
	 * are checked for overlap before the post.
	 */
	private void saveSettings() {
		String settings = "";
		boolean isChanged = false;

		String itemName = null;		
		Item item = null;
		String itemValue = null;
		int k = 0;
		long date = 0;
		
		boolean checkday = false;
		long DayTimeStart = 0; long DayTimeEnd = 0;
		long NightTimeStart = 0; long NightTimeEnd = 0;

		int selectedChanel = 0;
		
		for (int i = 0; i < settingsForm.size(); i++) {
			  // Form positions that came from append alone read index 0 here, so the multi-item
			  // branches below must step i over those positions themselves.
			  k = settingsForm.getIndex(i);
			  item = settingsForm.get(i);
			  if (items[k].optionType.equals(""))
				  continue;

			  if (items[k].currentValues.length > 1) {
				  if (periodIndex != -1) {
					  selectedChanel = selectedValue * 3 + periodIndex;
				  } else if (selectedValue != -1) {
					  selectedChanel = selectedValue;
				  } else
					  selectedChanel = 0;
				  
				  // Names swap spaces for underscores and add the slot for multi-value entries;
				  // for example, "Day Time Start" at slot 7 becomes "Day_Time_Start[7]".
				  itemName = items[k].label.replace(' ', '_') + "[" + selectedChanel + "]";
				  
			  } else {
				  selectedChanel = 0;
				  itemName = items[k].label.replace(' ', '_');
			  }
			  
			  String oldValue = items[k].currentValues[selectedChanel];

    		if (items[k].optionType.equals("VIRTKB")) {
    			if (items[k].width == 1) {
	    			  itemValue = ((TextField) item).getString();
	    			  if (!itemValue.equals(oldValue)) {
	    				  // With encodeSpaces off, spaces are refused; with it on, they pass the
	    				  // character check and are encoded below.
	    				  if (encodeSpaces == false && itemValue.indexOf(" ") != -1) {
	    					  midlet.showError("The value input can't have any empty space");
	    					  return;
	    				  }

	    				  if (itemValue.equals("")) {
	    					  midlet.showError("Currently we don't support clear, please do it on local");
	    					  return;
	    				  }

	    				  if (items[k].optionType.equals("VIRTKB")) {
		    					  for (int j = 0; j < itemValue.length(); j++) {
		    						  char c = itemValue.charAt(j);
							    	  if (encodeSpaces == false || c != ' ') {
							    		  if (c == '_' || c == '-' || c == '#' || c == '@' || c == '.' || c == '!') ;
								          else { 
							    			// Apart from the listed symbols, this accepts digits,
							    			// '@' through 'Z', and 'a' through 'z'; anything else
							    			// stops the save with an error.
							    			if (c>='0' && c<='z') {
								          		if (c>='a' || c<='Z') {
								          			if (c>='@' || c<='9')
								          				continue;
								          		}
								        	}

							    		    midlet.showError("We only accept character between 0 to 9, a to z, A to Z and special characters like '_', '-', '#', '@', '.', '!'");
									        return;
								          }
						    		  }
							      }
	    			    }

	    				  if (encodeSpaces) {
	    					  int j = itemValue.indexOf(" ");
						      while (j != -1) {
						    	   // Replaces spaces one by one; for example, "a b c" becomes
						    	   // "a%20b%20c".
						    	   itemValue = itemValue.substring(0, j) + "%20" + itemValue.substring(j+1, itemValue.length());
						    	   j = itemValue.indexOf(" ");
						      }
	    				  }
	    				  
	    				  settings += (itemName + "=" + itemValue + "&");
	    				  isChanged = true;
	    			  }
		    	 }
    		} else if (items[k].optionType.equals("INT")) {
    			if (items[k].width == 1) {
	    			  itemValue = ((TextField) item).getString();
	    			  if (!itemValue.equals(oldValue)) {
	    				  int j = itemValue.indexOf(" ");
	    				  if (j != -1) {
	    					  midlet.showError("The value input can't have any empty space");
	    					  return;
	    				  }

	    				  if (itemValue.equals("")) {
	    					  midlet.showError("Currently we don't support clearing, please do it on local");
	    					  return;
	    				  }

	    				  // Sends the parsed number rather than the raw text, after checking it
	    				  // against minValue to maxValueIndex inclusive.
	    				  int v = Integer.parseInt(itemValue);
	    				  if ((long) v > items[k].maxValueIndex || (long) v < items[k].minValue) {
	    					  midlet.showError("the input for " + items[k].label + " = " + v + " is out of range");
	    					  return;
	    				  }

	    				  settings += (itemName + "=" + v + "&");
	    				  isChanged = true;
	    			  }
    			}
    		} else if (items[k].optionType.equals("STR") ||
    				   items[k].optionType.equals("ONOFF") ||
    				   items[k].optionType.equals("YESNO")) {
    			if (items[k].width == 1) {
	    				int j = ((ChoiceGroup)item).getSelectedIndex();
	    				itemValue = ((ChoiceGroup)item).getString(j);
	    				// Compares the chosen text with the text at the old index, and sends the
	    				// chosen list position as the new value.
	    				if (items[k].valueList[Integer.parseInt(oldValue)] != null && !itemValue.equals(items[k].valueList[Integer.parseInt(oldValue)])) {
		 				  settings += (itemName + "=" + j + "&");
		 				  isChanged = true;
	    				}
    			}
    		} else if (items[k].optionType.equals("HOUR_MIN") || items[k].optionType.equals("TIMEONLY")) {
    			if (items[k].width == 1) {
					 // Keeps the day/night flag as it stood before this field, so an unchanged
					 // field can restore it below.
					 boolean checked = checkday;
					 try{
		    			 Date hour = ((DateField)item).getDate();
		    			 if (hour != null){
		    				 // The picked local time goes back to UTC seconds, matching how
		    				 // createItem converted it for display.
		    				 date = TimeZoneConverter.toUtcMillis(hour) / 1000;
		    			 }else
		    				 date = 0;

						 System.out.println(items[k].label + " is " + date);
						 if (items[k].label.equals("Day Time Start")) {
							 DayTimeStart = date;
							 checkday = true;
						 } else if (items[k].label.equals("Day Time End")) {
							 DayTimeEnd = date;
							 checkday = true;
						 } else if (items[k].label.equals("Night Time Start")) {
							 NightTimeStart = date;
							 checkday = true;
						 } else if (items[k].label.equals("Night Time End")) {
							 NightTimeEnd = date;
							 checkday = true;
						 }
					 } catch(ClassCastException ex) {
						continue;
					 }

					 if (date != Long.parseLong(oldValue)) {
						settings += (itemName + "=" + date + "&");
						isChanged = true;
					 }else {
						 // An unchanged time field leaves the day/night check as the fields before it
						 // set it, so the overlap test below runs if any day/night time was changed.
						 checkday = checked;
					 }
    			}
    		} else if (items[k].optionType.equals("DATEONLY"))   {
    			if (items[k].width == 1) {
					 try{
						 Date day = ((DateField)item).getDate();
						 if (day != null){
							 date = TimeZoneConverter.toUtcMillis(day) / 1000;
						 }else
							 date = 0;

						 System.out.println(items[k].label + " is " + date);
					 } catch(ClassCastException ex) {
						 continue;
					 }

					 if (date == Long.parseLong(oldValue)) {
						 System.out.println("no changed on " + items[k].label + ", " + items[k].optionType + " type item");
					 }else {
						 System.out.println("we have passed the checking for " + items[k].label + ", " + items[k].optionType + " type item");	 
						 settings += (itemName + "=" + date + "&");
						 isChanged = true;
					 }    				
    			}
        	} else if (items[k].optionType.equals("WEEKTIME")) {
				// A read-only week time has a read-only time field after its day choice, and one
				// extra step skips it.
				if (items[k].width != 1) {
					i++;
				}else {
	        		try {
	        			int j = ((ChoiceGroup)item).getSelectedIndex();
	        			// Reverses the day offset used for display; for example, Fri (index 4)
	        			// becomes day 1 and Mon (index 0) becomes day 4, and the result is added
	        			// to the time of day read from the next field.
	        			if (j >= 4)
	        				j -=3;
	        			else
	        				j +=4;
	        			
						Date hour = ((DateField)settingsForm.get(++i)).getDate();
						if (hour != null){
			    			 date = TimeZoneConverter.toUtcMillis(hour) / 1000;
						}else
							date = 0;
						
						date = j*86400 + date%86400;
						if (items[k].label.equals("Weekend Start")) {
						}else if (items[k].label.equals("Weekend End")) {
						}
			    	 } catch(ClassCastException ex) {
							continue;
					 }

					 if (date == Long.parseLong(oldValue)) {
						System.out.println("no changed on " + items[k].label + ", " + items[k].optionType + " type item");
					 }else {
					    System.out.println("we have passed the checking for " + items[k].label + ", " + items[k].optionType + " type item");	 
						settings += (itemName + "=" + date + "&");
						isChanged = true;
					 }   				
	        	}
        	} else if (items[k].optionType.equals("DST")) {
    			if (items[k].width != 1) {
					i+=3;
    			}else {
		    		  // Starts from the stored packed value and overwrites month, week, weekday
		    		  // and time from the four fields that follow the label, checking each range.
		    		  PackedTimestamp pack = new PackedTimestamp(Long.parseLong(oldValue));
		    		  long old = pack.getPacked(); 
		    			
		    		  item = settingsForm.get(++i);
	    			  itemValue = ((TextField) item).getString();
	    			  if (itemValue.equals("")) {
	    				  midlet.showError("no empty field for DST setting : the month");
	    				  return;
	    			  }else {
	    				  int v = Integer.parseInt(itemValue);
	    				  if (v < 1 || v > 12) {
	    					  midlet.showError("wrong setting for DST setup : the month");
	    					  return;
	    				  }
	    				  pack.setMonth(v);
	    			  }

		    		  item = settingsForm.get(++i);
	    			  itemValue = ((TextField) item).getString();
	    			  if (itemValue.equals("")) {
	    				  midlet.showError("no empty field for DST setting : the week");
	    				  return;
	    			  }else {
	    				  int v = Integer.parseInt(itemValue);
	    				  if (v < 1 || v > 5) {
	    					  midlet.showError("wrong setting for DST setup : the week");
	    					  return;
	    				  }
	    				  pack.setDay(v);
	    			  }

		    		  item = settingsForm.get(++i);
	    			  itemValue = ((TextField) item).getString();
	    			  if (itemValue.equals("")) {
	    				  midlet.showError("no empty field for DST setting : the day of week");
	    				  return;
	    			  }else {
	    				  int v = Integer.parseInt(itemValue);
	    				  if (v < 0 || v > 6) {
	    					  midlet.showError("wrong setting for DST setup : the day of week");
	    					  return;
	    				  }
	    				  pack.setWeekday(v);
	    			  }

		    		  item = settingsForm.get(++i);
					  Date hour = ((DateField) item).getDate();
					  if (hour != null){
						  date = TimeZoneConverter.toUtcMillis(hour) / 1000;
					  }else
						  date = 0;
					  pack.setTime(date);
			    	  // Repacks the value, and it is sent only when it differs from the old one.
			    	  pack.pack();

			    	  long newvalue = pack.getPacked();
			    	  if (newvalue != old) {
			    		  settings += (itemName + "=" + newvalue + "&");
			    		  isChanged = true;
			    	  }
    			}
        	}
		}
		
		if (isChanged) {

			// When the day window wraps past midnight, for example day 64800 to 21600, the night
			// window may not wrap and must stay within the gap between day end and day start;
			// exactly 21600 to 64800 is always accepted. Otherwise a night start or end strictly
			// inside the day window, or an identical window, is refused.
			if (checkday) {
	  			if (DayTimeEnd < DayTimeStart) {
	  				if (NightTimeEnd < NightTimeStart) {
	  					midlet.showError("no overlapping between day time setup and night time setup");
	  					return;
	  				}else if (NightTimeStart < DayTimeEnd || NightTimeStart > DayTimeStart || NightTimeEnd < DayTimeEnd || NightTimeEnd > DayTimeStart) {
	  					if (NightTimeStart != DayTimeEnd || NightTimeEnd != DayTimeStart) {
			  				midlet.showError("no overlapping between day time setup and night time setup");
			  				return;
	  					}
			  		 }
	  			}else if (NightTimeStart > DayTimeStart && NightTimeStart < DayTimeEnd) {
	  				midlet.showError("no overlapping between day time setup and night time setup");
	  				return;
	  			}else if (NightTimeEnd > DayTimeStart && NightTimeEnd < DayTimeEnd) {
	  				midlet.showError("no overlapping between day time setup and night time setup");
	  				return;
	  			}else if (NightTimeStart == DayTimeStart && NightTimeEnd == DayTimeEnd) {
	  				midlet.showError("no overlapping between day time setup and night time setup");
	  				return;
	  			}
			}
			
			// The wait form shows during the post, and the session is ended whatever the result.
			Display.getDisplay(midlet).setCurrent(this);
			if (dvrClient.setMenuConfig(settings) == 0) {
				dvrClient.forceKick();
				Display.getDisplay(midlet).setCurrent(parentScreen);
			}else {
				dvrClient.forceKick();
				midlet.showAlert("setup DVR config failed, please reconnect to DVR and try it again", "Error", parentScreen);
			}
		}else {
			midlet.showError("nothing changed, no updatation we need");
		}
	}

	/**
	 * Entry point for the save threads, so the network post does not run on the command thread.
	 */
	static void runSave(ConfigMenu w) {
		w.saveSettings();
	}
	
	public final void commandAction(Command c, Displayable s) {

		// Select, Next and OK forward the highlighted row of whichever list is active; once the
		// settings form is showing, they start a save instead.
		if (c == List.SELECT_COMMAND || c == nextCommand || c == okCommand)	{
			if (!inSettings)
			{
				if (inChannelSelect) {
		            onMenuSelect(channelList.getSelectedIndex());
		            return;
				}else if (inAlertSelect) {
					onMenuSelect(alertList.getSelectedIndex());
		            return;
				}else if (inSelectList) {
					onMenuSelect(selectList.getSelectedIndex());
		            return;
				}else if (inPeriodSelect) {
					onMenuSelect(periodList.getSelectedIndex());
		            return;
				}else
				    onMenuSelect(menuList.getSelectedIndex());
			}else 
			{
				// In admin mode only an admin user's save runs; for other users OK is not offered
				// and nothing happens.
				if (Settings.adminMode == true) {
					if ( isAdmin) {
					    Thread t = new Thread(new Thread()
					    {
			    		    public final void run()
			    		    {
				    			runSave(ConfigMenu.this);
			    		    }
					    });
					    t.start();
			        }
				}else {
				    Thread t = new Thread(new Thread()
				    {
		    		    public final void run()
		    		    {
			    			runSave(ConfigMenu.this);
		    		    }
				    });
				    t.start();
				}
			}
		}
		
		if (c == backCommand) {
			// Back during loading stops run at its next check, and the interrupt wakes any wait it
			// is in.
			if (loading) {
				try {
					loading = false;
					loadThread.interrupt();
				} catch(Exception ex) {
				}
			}
			
			// Inside the tree, Back only steps up one level; at the root it ends the session and
			// leaves.
			if (depth > 0) {
				goBack();
				inSettings = false; 
				return;
			}

			dvrClient.forceKick();
			if (parentScreen != null) {
				Display.getDisplay(midlet).setCurrent(parentScreen);
			} else {
				midlet.exitApp();
			}
			return;
		}
	}

	// Form that remembers, per appended item, the index of its parameter entry
	private static final class IndexedForm extends Form
	{
		/**
		 * Entry index per appended item, up to 32 items; only appendAt sets a slot, so items added
		 * with plain append keep 0.
		 */
		private int indices[] = new int[32];
		private int count = 0;
		
		{
			for (int i=0; i < indices.length; i++)
			{
				indices[i] = 0;
			}
		}
		
		public IndexedForm()
		{
			super("Menu Config");
		}
		
		public final int getIndex(int position)
		{
			return indices[position];
		}
		
		/**
		 * Records the entry index at the next position, and then append advances the count.
		 */
		public final int appendAt(Item item, int i)
		{
			indices[count] = i;
			return append(item);
		}
		
		/**
		 * Every append, direct or via appendAt, advances the count so positions stay aligned with
		 * the form's items.
		 */
		public final int append(Item item)
		{
			count++;
			return super.append(item);
		}
		
		/**
		 * Resets the recorded indices together with the items, so a new group starts at position
		 * 0.
		 */
		public final void deleteAll()
		{
			for (int i=0; i<count; i++)
			{
				indices[i] = 0;
			}
			count = 0;
			super.deleteAll();
		}
		
	}
}
