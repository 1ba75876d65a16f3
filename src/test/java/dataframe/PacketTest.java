package dataframe;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PacketTest {

    /** A record whose descriptor has no extra section (size 0): there is no valid extra to read. */
    @Test
    public void readExtraWithoutSection() {
        byte[] record = new byte[32];
        record[0] = '@';
        record[1] = '2';
        // Byte 15 is set to the XOR of bytes 0 and 1. Every other byte stays zero, including the
        // size of the extra section.
        record[15] = '@' ^ '2';
        Packet packet = new Packet(record, 0, true);
        assertFalse(packet.readExtra(record, Packet.baseSize));
    }
}
