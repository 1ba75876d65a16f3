package posting;

import dataframe.Packet;

/**
 * Finds a packet header starting with 64 then 50, 54 or 56 whose length is valid, skipping null
 * records and handling a text reply.
 */
public final class SeekPoster extends PacketFrameReader
{
	int channelMask;

	public SeekPoster()
	{
		this.channelMask = -1;
	}
	public SeekPoster(int channel)
	{
		// One bit per channel, so 1 selects bit 0 and 3 selects value 4. The default of -1
		// matches every channel.
		this.channelMask = (1 << channel - 1);
	}

	final int findStart()
		throws Exception
	{
		int i = 0;
		int currentPacketSize = Packet.baseSize;
		int zeroedCount = 0;
		boolean lookingForEnd = false;
		long curTime = 0;
		long firstTime = 0;
		// Gives up after 60 s of zeroed records without a channel, or after 15 s with one.
		long timeoutValue = channelMask == -1 ? 60000L : 15000L;
		boolean startFound = false;
		boolean endMid = false;
		boolean textReply = false;
		
		// read the first header-sized block; give up if the stream fails
		if (readInto(chunk, 0, currentPacketSize)){
			// set the new pos
			int pos = currentPacketSize;
	        while (running && !startFound && !endMid){			
		    	// Each pass advances one byte unless a null record sets a whole header's size.
		    	currentPacketSize = 1;

		    	// check for a packet header marker
		    	if (chunk[i] == 64 && (chunk[i+1] == 50 || chunk[i+1] == 54 || chunk[i+1] == 56)){
		    		header = new Packet(chunk, i, false);
	                if (header.isLengthValid()){
	                	// a valid length confirms the start
		    			startFound = true;
		    			lookingForEnd = false;
		    			zeroedCount = 0;
		    		}
		    		// a null record is skipped as a whole header
	                else if (header.isNullRecord()){
	                	// A null record is skipped as a whole header rather than one byte at a
	                	// time.
	                	currentPacketSize = Packet.baseSize;
	                	if (header.isDefaultHeader()){
	                		// A second default record seen before any valid start ends the search
	                		// with code 6.
	                		if (lookingForEnd){
	                			endMid = true;
	                		}
	                		else
	                			lookingForEnd = true;
	                	}
	                	else if (header.isZeroed()){
	                		// A zeroed record carrying the selected channel's bit returns 5 at once.
	                		// Otherwise its time counts toward the timeout, measured from the
	                		// first zeroed record in this call.
	                		if (channelMask != -1 && (header.getChannelMask() & channelMask) >= 1){
	                			return 5;
	                		}

			                // The timeout is checked only when a zeroed record arrives. Without a
			                // channel, a zeroed record 60001 ms after the first ends the search
			                // with 5.
			                curTime = System.currentTimeMillis();
			                if(zeroedCount == 0)
			                    firstTime = curTime;
			                zeroedCount++;
			                if(curTime - firstTime > timeoutValue)
			                {
			                    return 5;
			                }
	                	}
	                }
	            } 
		    	// a text reply instead of packets: read it to the end
		    	else if(chunk[i] == 60 && chunk[i + 1] == 72 && chunk[i + 5] == 62){
		    		textReply = true;
		    		// Draining appends at pos without compaction; a reply longer than the room
		    		// left in chunk makes readInto throw, which run() records as code 3.
		    		for (; readInto(chunk, pos, 1); pos++)
		                ;

		            // Once the stream is drained, a running reader keeps the text and classifyEnd
		            // decides the code. A stopped reader returns 1.
		            if(running){
			            break;
		            }

		            return 1;
		    	}

		        if (!startFound && !endMid){
		        	// At stream end this gives 2 while running and 1 after close().
		        	if(!readInto(chunk, pos, currentPacketSize)){
		        		if (running)
		        			return 2;
		        		else
		                	return 1;
		            }
		        	i += currentPacketSize;
		        	pos += currentPacketSize;
		            skippedBytes += currentPacketSize;
		        }

		        // Keeps the bytes from i on, so the candidate header moves to index 0.
		        if (chunk.length - pos < 500){
		            int j = 0;
		            for(int k = i; k < pos; k++)
		                chunk[j++] = chunk[k];

		            pos = j;
		            i = 0;
		        }
	        }

	        // Codes: 0 means a header was found, 6 means an end pair, and 4 or 5 come from
	        // classifyEnd. run() stops on any nonzero code.
	        if (!startFound && !textReply && !endMid)
	            throw new Exception("something wrong");
	        // Holds the header and the bytes read after it, or the whole text reply for
	        // classifyEnd.
	        buffer.write(chunk, i, pos - i);
	        if (textReply)
	        	return classifyEnd();
	        if (endMid)
	        	return 6;
	        return 0;
		}

		if (running)
			return 2;
		else
			return 1;
	}

    /**
     * Converts with the platform default charset. Text containing NO VIDEO gives 5 and anything
     * else gives 4.
     */
    private int classifyEnd() {
		if(buffer.toString().indexOf("NO VIDEO") != -1)
            return 5;
        else
            return 4;
	}

}
