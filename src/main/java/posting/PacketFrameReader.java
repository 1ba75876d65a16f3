/*
 * Reads a packet body after a subclass's findStart has set header and left the bytes read so far
 * in buffer, then builds a frame from header and buffer. readBody appends the rest through chunk
 * and returns 0 when the body is complete, 2 when a read fails while the reader still runs, and 1
 * when it was stopped.
 */
package posting;

import dataframe.BaseImage;
import dataframe.Frame;
import dataframe.Packet;

public abstract class PacketFrameReader extends Poster
{
    protected Packet header;

    public PacketFrameReader()
    {
    }

    final int readBody()
        throws Exception
    {
        int count = header.getDataLength();
        boolean lastPacket = false;
        int bytesLeft = 0;
        // readInto throws on a count of 0, so an empty data part skips this read; it also throws
        // when the count exceeds chunk's length.
        if(count > 0){
            if(!readInto(chunk, 0, count)){
                if(running)
                    return 2;
                else
                    return 1;
            }
            buffer.write(chunk, 0, count);
            // readExtra decides whether the bytes just read count toward getLength: with getLength
            // 100 and a data length of 20, 80 bytes remain when it returns false and 100 when it
            // returns true.
            if(!header.readExtra(chunk, 0))
                bytesLeft = header.getLength() - count;
            else
                bytesLeft = header.getLength();
        } else{
            bytesLeft = header.getLength();
        }
        
        // read the rest of the packet in chunk-sized pieces
        while(!lastPacket) {
            // Large bodies are read in chunk-sized pieces: 10000 bytes are read as 4096, 4096 and
            // 1808. A remaining length of 0 reads nothing more.
            if(bytesLeft <= chunk.length){
                if(bytesLeft == 0 || readInto(chunk, 0, bytesLeft)){
                    buffer.write(chunk, 0, bytesLeft);
                    lastPacket = true;
                    continue;
                }
                if(running)
                    return 2;
                else
                    return 1;
            }
            if(readInto(chunk, 0, chunk.length)){
                buffer.write(chunk, 0, chunk.length);
                bytesLeft -= chunk.length;
            } else{
                if(running)
                    return 2;
                else
                    return 1;
            }
        }
        if(lastPacket)
            return 0;
        else
            return 1;
    }

    final Object buildFrame()
    {
        BaseImage dataframe = new Frame(header, buffer.toByteArray());
        // A nonzero status drops the frame. Formats 13, 209 and 210 pass in any mode, the other
        // six listed pass only when the header mode is 1, and every other format gives null.
        if(dataframe.getStatus() != 0)
            return null;
        switch (dataframe.format){
        case 13:
        case 209:
        case 210:
        	break;
        case 225:
        case 226:
        case 14:
        	if(header.getMode() != 1)
        		return null;
        	break;
        case 15:
        case 241:
        case 242:
        	if(header.getMode() != 1)
        		return null;
        	break;
        default:
        	return null;
        }

        return dataframe;
    }
}
