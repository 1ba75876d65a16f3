package parser;

import utility.StringUtils;

/**
 * Represents a camera device bookmark. It can be created with the configuration parameters,
 * or built from a bookmark string.
 */
public final class Bookmark {
    /**
     * Bookmark string
     */
    private String text;
    /**
     * Each field is mirrored in text, so any setter must call rebuildText or sameAs and getText go
     * stale.
     */
    private String name;
    private int deviceType;
    private String address;
    private int port;
    private String username;
    private String password;
    private String protocol;
    private String stream;
    private String[] reserved;
    /**
     * Default reserved values.
     */
    public static final String[] defaultReserved = {PlaybackMode.toText(0), "", "", "", ""};

    {
        // Runs before every constructor. The field constructor then replaces the array with the
        // caller's reference, so parseText only ever fills this fresh array.
        reserved = new String[5];
    }

    /**
     * Creates a new bookmark.
     */
    public Bookmark() {
        // A port of -1 is written as an empty PORT_NUM, and parsing reads an empty value back as
        // -1.
        this("new bookmark", 0, "", -1, "", "", StreamProtocol.toText(0), VideoCodec.toText(0), defaultReserved);
    }

    /**
     * Creates a new bookmark.
     *
     * @param name     name of the bookmark
     * @param type     device type
     * @param addr     address of the device
     * @param port     port to connect to
     * @param username user name for user
     * @param password password for user
     * @param protocol protocol
     * @param stream   stream
     * @param reserved 5 custom string values
     */
    public Bookmark(final String name, final int type, final String addr, final int port, final String username,
                    final String password, final String protocol, final String stream, String[] reserved) {
        this.name = name;
        this.deviceType = type;
        this.address = addr;
        this.port = port;
        this.username = username;
        this.password = password;
        this.protocol = protocol;
        this.stream = stream;
        this.reserved = reserved;
        this.rebuildText();
    }

    /**
     * Parses the bookmark parameters.
     *
     * @param params text form of requested bookmark object
     */
    public Bookmark(String params) {
        this.text = params;
        this.parseText();
    }

    /**
     * Builds fields in the form "KEY=[value]" in a fixed order. sameAs compares this exact text,
     * so the order and format decide equality.
     */
    private void rebuildText() {
        this.text = "";
        this.text = this.text + "BOOKMARK_NAME=[" + this.name + "]";
        this.text += "DEVICE_TYPE=[" + this.deviceType + "]";
        this.text += "ADDRESS=[" + this.address + "]";
        this.text += this.port != -1 ? "PORT_NUM=[" + this.port + "]" : "PORT_NUM=[]";
        this.text += "USERNAME=[" + this.username + "]";
        this.text += "PASSWORD=[" + this.password + "]";
        this.text += "PROTOCOL=[" + this.protocol + "]";
        this.text += "STREAM=[" + this.stream + "]";

        for (int i = 0; i < 5; ++i) {
            this.text += "RESERVED" + i + "=[";
            // A shorter reserved array still writes all five keys, with empty values for the
            // missing ones.
            if (i < this.reserved.length) {
                this.text += this.reserved[i];
            }

            this.text += "]";
        }
    }

    private void parseText() {
        this.name = extractField(this.text, "BOOKMARK_NAME");
        this.deviceType = extractInt(this.text, "DEVICE_TYPE");
        this.address = extractField(this.text, "ADDRESS");
        this.port = extractInt(this.text, "PORT_NUM");
        this.username = extractField(this.text, "USERNAME");
        this.password = extractField(this.text, "PASSWORD");
        this.protocol = extractField(this.text, "PROTOCOL");
        this.stream = extractField(this.text, "STREAM");

        for (int i = 0; i < 5; ++i) {
            // Reserved values are always read back as five entries, whatever length was originally
            // given.
            this.reserved[i] = new String(extractField(this.text, "RESERVED" + i));
        }

    }

    /**
     * Creates a new bookmark from bookmark request result.
     *
     * @param bookmarkBytes bookmark request result
     */
    public Bookmark(byte[] bookmarkBytes) {
        // Bytes are decoded with the platform default charset, the same one getTextBytes uses for
        // encoding.
        this(new String(bookmarkBytes));
    }

    private static String extractField(String text, String name) {
        return StringUtils.extractTagValue(text, name);
    }

    private int extractInt(String text, String name) {
        String value = extractField(text, name);
        // Empty means absent and gives -1. Any other non-numeric value throws
        // NumberFormatException out of the constructor.
        return value.equals("") ? -1 : Integer.parseInt(value);
    }

    /**
     * Gets the bookmark text.
     *
     * @return string containing bookmark parameters
     */
    public final String getText() {
        return this.text;
    }

    /**
     * Gets the bookmark text in byte form.
     *
     * @return byte array with the bookmark parameters
     */
    public final byte[] getTextBytes() {
        return this.text.getBytes();
    }

    /**
     * @return bookmark name
     */
    public final String getName() {
        return name;
    }

    /**
     * @return type of the device
     */
    public final int getDeviceType() {
        return this.deviceType;
    }

    /**
     * @return network address to the device
     */
    public final String getAddress() {
        return this.address;
    }

    /**
     * @return port to connect to the device
     */
    public final int getPort() {
        return this.port;
    }

    /**
     * @return user name to connect with
     */
    public final String getUsername() {
        return this.username;
    }

    /**
     * @return password to connect with
     */
    public final String getPassword() {
        return this.password;
    }

    /**
     * Gets the streaming protocol.
     *
     * @return protocol code
     */
    public final int getProtocolCode() {
        return StreamProtocol.parseProtocol(this.protocol);
    }

    /**
     * Gets the video stream.
     *
     * @return stream code
     */
    public final int getStreamCode() {
        return VideoCodec.parseCodec(this.stream);
    }

    /**
     * Gets reserved param values.
     *
     * @param index index of reserved value
     * @return reserved value for specified index, -1 if error
     */
    public final int getReserved(int index) {
        // The accepted indices run from 0 to 5. Index 5 is out of range for the five-element
        // array, and the resulting exception makes it return -1.
        if (index >= 0 && index <= 5) {
            try {
                // For device type 0, reserved slot 0 holds a playback mode name instead of a
                // number.
                return index == 0 && this.deviceType == 0 ? PlaybackMode.parseMode(this.reserved[index]) : Integer.parseInt(this.reserved[index]);
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Saves host name or IP address
     *
     * @param host name or IP address
     */
    public final void setAddress(String host) {
        this.address = host;
        this.rebuildText();
    }

    /**
     * Saves device port
     *
     * @param port device port
     */
    public final void setPort(int port) {
        this.port = port;
        this.rebuildText();
    }

    /**
     * Checks if two bookmarks have the same content.
     *
     * @param other bookmark to check against
     * @return true if equal, otherwise false
     */
    public final boolean sameAs(Bookmark other) {
        // Compares the serialized text, so two bookmarks count as the same only when every field,
        // including the password, matches.
        return other == null ? false : this.text.equals(other.getText());
    }
}
