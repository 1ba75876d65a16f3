package dataframe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JpegDataTest {

    /** Data too short for the start marker is no JPEG (status 1); no data at all is status 2. */
    @Test
    public void shortOrMissingData() {
        // Zero bytes and one 0xFF byte are both shorter than the two-byte start marker, so both
        // count as no JPEG.
        assertEquals(1, new JpegData(new byte[0]).getStatus());
        assertEquals(1, new JpegData(new byte[] {(byte) 0xFF}).getStatus());
        assertEquals(2, new JpegData(null).getStatus());
    }
}
