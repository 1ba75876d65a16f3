/*
 * Locates a packet header in the stream for PacketFrameReader, which then reads the body and
 * builds the frame. The scan moves one byte at a time until a Packet built at the current offset
 * has a valid length; the header and any bytes read past it are left in buffer.
 */
package posting;

import dataframe.Packet;

public final class StreamPoster extends PacketFrameReader
{

    public StreamPoster()
    {
    }

    final int findStart()
        throws Exception
    {
        boolean start = false;
        int i = 0;
        int packetLen = Packet.baseSize;
        if(readInto(chunk, 0, packetLen))
        {
            int pos = packetLen;
            while(running && !start)
            {
                // A Packet is only built when the two marker bytes match; each miss reads one more
                // byte and counts it in skippedBytes.
                if(chunk[i] == 64 && chunk[i + 1] == 50)
                {
                    header = new Packet(chunk, i, false);
                    if(header.isLengthValid())
                        start = true;
                }
                if(!start)
                {
                    if(!readInto(chunk, pos, 1))
                    {
                        if(running)
                            return 2;
                        else
                            return 1;
                    }
                    i++;
                    pos++;
                    skippedBytes++;
                }
                if(chunk.length - pos < 500)
                {
                    int j = 0;
                    int k;
                    for(k = i; k < pos; k++)
                        chunk[j++] = chunk[k];
                    pos = j;
                    i = 0;
                }
            }
            if(!start)
                throw new Exception("something wrong");
            buffer.write(chunk, i, pos - i);
            return 0;
        }
        if(running)
            return 2;
        else
            return 1;
    }
}
