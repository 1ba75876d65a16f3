/*
 * Parses an HTML table of events into a fixed array of up to 1000 CameraEvent objects. parseEvents
 * returns 0 on success, 1 for a null response, 2 when no items are listed, 3 when the header is
 * missing, and -1 on any parse error.
 */
package parser;

/**
 * This class maintains device's all available events list.
 */
public final class EventList {

	public CameraEvent[] events;

	public int eventCount;

	public EventList() {
		events = new CameraEvent[1000];
		eventCount = 0;
	}

	public final int parseEvents(String response) {
		if (response == null)
			return 1;
		if (response.indexOf("No available items!") != -1)
			return 2;

		int i = 0;
		int j = 0;

		String rowOpen = "<tr><td>";
		String cellSeparator = "</td><td>";
		int row = 0;
		// Reset before parsing, so a failed parse leaves eventCount at 0.
		eventCount = 0;

		if ((i = response.indexOf("Type</td></tr>")) == -1)
			return 3;

		// 14 is the length of "Type</td></tr>", so the scan for rows starts just after the header.
		j = i + 14;
		row = 0;

		try {

			for (row = 0; row < 1000; row++) {

				if ((i = response.indexOf(rowOpen, j)) == -1)
					break;

				// The first separator after j closes the sn cell. Each row holds six cells: sn,
				// tos, ts, channel, index, and an event letter.
				int k = response.indexOf(cellSeparator, j);
				int sn = Integer.parseInt(response.substring(i + rowOpen.length(), k));

				j = k + cellSeparator.length();
				k = response.indexOf(cellSeparator, j);
				int tos = Integer.parseInt(response.substring(j, k));

				j = k + cellSeparator.length();
				k = response.indexOf(cellSeparator, j);
				long ts = Long.parseLong(response.substring(j, k));

				j = k + cellSeparator.length();
				k = response.indexOf(cellSeparator, j);
				int ch = Integer.parseInt(response.substring(j, k));

				j = k + cellSeparator.length();
				k = response.indexOf(cellSeparator, j);
				int index = Integer.parseInt(response.substring(j, k));

				j = k + cellSeparator.length();
				// Only the first character of the sixth cell is kept as the event letter.
				char eventLetter = response.substring(j, j + 1).charAt(0);

				events[row] = new CameraEvent(sn, tos, ts, ch, index, eventLetter);

			}

			eventCount = row;

		} catch (Exception exception) {
			return -1;
		}

		return 0;
	}

	/**
	 * Nulls the filled slots but leaves eventCount unchanged.
	 */
	public final void clear() {
		for (int i = 0; i < eventCount; i++)
			events[i] = null;

		System.gc();
	}

}
