/*
 * Finds a JPEG image in a byte stream by scanning for its start marker, then copies bytes through
 * the end marker and wraps them in JpegData. findStart leaves the start marker and the bytes read
 * after it in buffer, readBody appends one byte at a time through the end marker, and buildFrame
 * returns the image only when JpegData reports status 0.
 */
package posting;

import dataframe.JpegData;

public final class RecordPoster extends Poster
{

    public RecordPoster()
    {
    }

    final int findStart()
        throws Exception
    {
        boolean found = false;
        int bufferPos = 0;
        int pos = 0;
        // Scanning starts on a 32-byte block: if the marker sits at offset 5, five more single
        // bytes are read, skippedBytes rises by 5 and buffer receives chunk[5..37).
        if(readInto(chunk, 0, 32))
        {
            pos = 32;
            // scan until the JPEG start marker 0xFF 0xD8 is found
            while(running && !found)
            {
                if((chunk[bufferPos] & 0xff) == 255 && (chunk[bufferPos + 1] & 0xff) == 216)
                    found = true;
                if(!found)
                {
                    if(!readInto(chunk, pos, 1))
                    {
                        if(running)
                            return 2;
                        else
                            return 1;
                    }
                    bufferPos += 1;
                    pos += 1;
                    skippedBytes += 1;
                }
                // compact the buffer when fewer than 500 bytes are left
                if(chunk.length - pos < 500)
                {
                    // Moves the unscanned bytes from bufferPos up to pos to the front, so
                    // single-byte reads keep fitting in the 4096-byte chunk; with that size this
                    // runs once pos reaches 3597.
                    int dst = 0;
                    int src;
                    for(src = bufferPos; src < pos; src++)
                        chunk[dst++] = chunk[src];
                    pos = dst;
                    bufferPos = 0;
                }
            }
            if(!found)
                throw new Exception("something wrong");
            
            buffer.write(chunk, bufferPos, pos - bufferPos);
            return 0;
        }
        if(running)
            return 2;
        else
            return 1;
    }

    final int readBody()
        throws Exception
    {
        boolean end = false;
        boolean endFound = false;
        boolean afterFF = false;
        while(!end)
        {
            if(!readInto(chunk, 0, 1))
            {
                if(running)
                    return 2;
                else
                    return 1;
            }
            // afterFF records that the previous byte was 0xFF, so 0xD9 ends the image only when it
            // directly follows it; every byte, the marker included, is written to buffer.
            if(!afterFF)
            {
                if((chunk[0] & 0xff) == 255)
                    afterFF = true;
                buffer.write(chunk, 0, 1);
                continue;
            }
            if((chunk[0] & 0xff) == 217)
            {
                endFound = true;
                end = true;
            } 
            else {
                afterFF = false;
            }
            buffer.write(chunk, 0, 1);
        } 
        if(endFound)
            return 0;
        else
            return 1;
    }

    final Object buildFrame()
    {
        JpegData jpegData = new JpegData(buffer.toByteArray());
        if(jpegData.getStatus() == 0)
            return jpegData;
        else
            return null;
    }
}
