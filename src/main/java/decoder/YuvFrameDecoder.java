/*
 * Converts planar YUV frames into MIDP Images by table lookup. All state is static and shared:
 * three byte streams, the buffers they fill, the frame and output sizes, a mode selector and two
 * scratch pixel rows, all of which must be set before getImage is called. getImage picks one
 * routine by mode and halfHeight, and each routine walks the frame two luma rows at a time, draws
 * finished rows with drawRGB and returns the image. release drops the arrays and closes the
 * streams.
 */
package decoder;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import decoder.mp4.ClampTable;
import decoder.mp4.YuvTables;

public final class YuvFrameDecoder {
  
    /**
     * Sources for the luma and two chroma planes; most routines read one chunk from each per
     * two-row pass, into the matching buffer.
     */
    private static ByteArrayInputStream yStream=null;
    private static ByteArrayInputStream uStream=null;
    private static ByteArrayInputStream vStream=null;
    /**
     * Refilled from the streams on every pass by most routines, so yBuffer must hold at least two
     * luma rows (ypos+frameWidth reaches the second) and each chroma buffer at least outWidth
     * samples; decodeYuv420Half does not read and instead indexes these as whole planes.
     */
    private static byte[] yBuffer=null;
    private static byte[] uBuffer=null;
    private static byte[] vBuffer=null;
    /**
     * Luma row stride: adding it to ypos moves from the first to the second luma row of a pair.
     */
    private static int frameWidth=0;
    private static int frameHeight=0;
    /**
     * outWidth is the number of chroma samples per pass and so the inner loop count everywhere;
     * outHeight sizes the image in the cropped and narrow routines and bounds the loop in
     * decodeYuvNarrowDouble.
     */
    private static int outWidth=0;
    private static int outHeight=0;
    /**
     * Selector read by getImage; halfHeight picks between the two routines of modes 0, 3 and 4.
     */
    private static int mode=0;
    private static boolean halfHeight=false;
    /**
     * Scratch output rows reused on every pass; the full-width routines write index and index+1
     * per chroma sample, so they need 2*outWidth entries.
     */
    private static int[] rgbRowA = null;
    private static int[] rgbRowB = null;
    public static void release(){
        rgbRowA=null;
        rgbRowB=null;
        vBuffer=null;
        uBuffer=null;
        // The arrays are cleared before the streams are touched, so they are dropped even if
        // closing fails.
        yBuffer=null;
    
            // Any exception from reset or close is swallowed, so the stream fields below are still
            // nulled.
            try{
                if (yStream != null) {
                    yStream.reset();
                    yStream.close();
                }
                if (uStream != null) {
                    uStream.reset();
                    uStream.close();
                }
                if (vStream != null) {
                    vStream.reset();
                    vStream.close();
                }
                }
                catch (Exception ex) {
                    ;
                }
                vStream=null;
                uStream=null;
                yStream=null;
    }
    // Picks the YUV-to-RGB conversion routine for the current mode; unknown modes yield null.
    public static Image getImage(){
        switch(mode){
            case 0:
            return halfHeight?decodeYuv420Half():decodeYuv420();
            case 1:
            return decodeYuvScaled();
            case 2:
            return decodeYuvCropped();
            case 3:
            case 4:
            // Modes 3 and 4 share routines; halfHeight here selects the two-rows-per-pass variant.
            return halfHeight?decodeYuvNarrowDouble():decodeYuvNarrowSingle();
            default:
            return emptyImage();
        }
    }
    /**
     * Full-size conversion: each chroma sample colours a 2x2 block, two luma pixels in each of two
     * rows.
     */
    private static Image decodeYuv420(){
        
        int index=0,i=0,j=0,pos=0,ypos=0,tempY=0,tempU=0,tempV=0;
        
        int rgbB=0,rgbG=0,rgbR=0,outI=0;
        
        Image im = Image.createImage(frameWidth,frameHeight);
        Graphics g=im.getGraphics();
        
        try{
            // each pass converts two luma rows that share one chroma row
            for(i=0; i<frameHeight; i+=2) {
                ypos=0; pos=0; index=0;
                // The read results are not checked; each pass expects the next two luma rows and
                // one chroma row to be waiting in the streams.
                yStream.read(yBuffer,0,yBuffer.length);
                uStream.read(uBuffer,0,uBuffer.length);
                vStream.read(vBuffer,0,vBuffer.length);
                
                for(j=0; j<outWidth; ++j) {
                    // Masking with 0xff turns the signed byte into 0..255 so it can index the
                    // tables.
                    tempU=uBuffer[pos]&0xff; tempV=vBuffer[pos]&0xff;
                    
                    // Chroma terms are computed once here and shared by all four luma pixels of
                    // the block.
                    rgbB=YuvTables.cbToBlue[tempU];
                    rgbG=YuvTables.cbToGreen[tempU]+YuvTables.crToGreen[tempV];
                    rgbR=YuvTables.crToRed[tempV];
                    
                    // The luma term plus a chroma term is shifted right by 13 and offset by 384
                    // into ClampTable.values, so a negative shifted sum such as -100 still lands
                    // on index 284; the three lookups are packed into bits 16, 8 and 0 as red,
                    // green and blue.
                    tempY=YuvTables.yToRgb[yBuffer[ypos]&0xff];    rgbRowA[index]=ClampTable.values[384+((tempY+rgbR)>>13)]<<16|ClampTable.values[384+((tempY-rgbG)>>13)]<<8|ClampTable.values[384+((tempY+rgbB)>>13)];
                    tempY=YuvTables.yToRgb[yBuffer[ypos+1]&0xff];  rgbRowA[index+1]=ClampTable.values[384+((tempY+rgbR)>>13)]<<16|ClampTable.values[384+((tempY-rgbG)>>13)]<<8|ClampTable.values[384+((tempY+rgbB)>>13)];
                    tempY=YuvTables.yToRgb[yBuffer[ypos+frameWidth]&0xff];     rgbRowB[index]=ClampTable.values[384+((tempY+rgbR)>>13)]<<16|ClampTable.values[384+((tempY-rgbG)>>13)]<<8|ClampTable.values[384+((tempY+rgbB)>>13)];
                    tempY=YuvTables.yToRgb[yBuffer[ypos+frameWidth+1]&0xff];   rgbRowB[index+1]=ClampTable.values[384+((tempY+rgbR)>>13)]<<16|ClampTable.values[384+((tempY-rgbG)>>13)]<<8|ClampTable.values[384+((tempY+rgbB)>>13)];
                    
                    ++pos; ypos+=2; index+=2;
                }
                
                // Each pass draws two rows of frameWidth pixels; with index stepping by 2, a
                // 176-wide frame needs outWidth of 88 to fill a row.
                g.drawRGB(rgbRowA, 0, frameWidth, 0, outI++, frameWidth, 1, false);
                g.drawRGB(rgbRowB, 0, frameWidth, 0, outI++, frameWidth, 1, false);
            }
        }catch(Exception ex){
            System.out.println(ex);
            System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos+", tempY="+tempY+", tempU="+tempU+", tempV="+tempV);
        }
        return im;
    }
    
    /**
     * Converts only the upper half of the frame into an image half as tall, reading positions
     * directly from whole-plane buffers instead of the streams.
     */
    private static Image decodeYuv420Half(){
        
        Image im;
        Graphics g;
        int index=0,i=0,j=0,pos=0,ypos=0,tempY=0,tempU=0,tempV=0;
        int rgbB=0,rgbG=0,rgbR=0,outI=0;
        
        im=Image.createImage(frameWidth,frameHeight/2);
        g=im.getGraphics();
        try{
            // For frameHeight 144 this runs i=0,2,...,70, 36 passes that draw 72 rows, exactly the
            // image height.
            for(i=0; i<frameHeight/2; i+=2) {
                
                index=0;
                // Positions are recomputed each pass: for i=2, pos starts at chroma row 1
                // (outWidth) and ypos at luma row 2 (2*frameWidth).
                pos=(i>>1)*outWidth; ypos=i*frameWidth;
                
                for(j=0; j<outWidth; ++j) {
                    
                    tempU=uBuffer[pos]&0xff; tempV=vBuffer[pos]&0xff;
                    
                    rgbB=YuvTables.cbToBlue[tempU];
                    rgbG=YuvTables.cbToGreen[tempU]+YuvTables.crToGreen[tempV];
                    rgbR=YuvTables.crToRed[tempV];
                    
                    tempY=YuvTables.yToRgb[yBuffer[ypos]&0xff];            rgbRowA[index] = ClampTable.values[384+((tempY+rgbR)>>13)]<<16|ClampTable.values[384+((tempY-rgbG)>>13)]<<8|ClampTable.values[384+((tempY+rgbB)>>13)];
                    tempY=YuvTables.yToRgb[yBuffer[ypos+1]&0xff];          rgbRowA[index+1] = ClampTable.values[384+((tempY+rgbR)>>13)]<<16|ClampTable.values[384+((tempY-rgbG)>>13)]<<8|ClampTable.values[384+((tempY+rgbB)>>13)];
                    tempY=YuvTables.yToRgb[yBuffer[ypos+frameWidth]&0xff];         rgbRowB[index] = ClampTable.values[384+((tempY+rgbR)>>13)]<<16|ClampTable.values[384+((tempY-rgbG)>>13)]<<8|ClampTable.values[384+((tempY+rgbB)>>13)];
                    tempY=YuvTables.yToRgb[yBuffer[ypos+frameWidth+1]&0xff];       rgbRowB[index+1] = ClampTable.values[384+((tempY+rgbR)>>13)]<<16|ClampTable.values[384+((tempY-rgbG)>>13)]<<8|ClampTable.values[384+((tempY+rgbB)>>13)];
                    
                    ++pos; ypos+=2; index+=2;
                }
                g.drawRGB(rgbRowA, 0, frameWidth, 0, outI++, frameWidth, 1, false);
                g.drawRGB(rgbRowB, 0, frameWidth, 0, outI++, frameWidth, 1, false);
            }
        }catch(Exception ex){
            System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos);
            System.out.println("frame_Y.length="+yBuffer.length+", frame_U.length="+uBuffer.length+", frame_V.length="+vBuffer.length);
        }
        return im;
    }
    

    
    /**
     * Keeps full height but halves the width: only even luma columns are used, giving one pixel
     * per chroma sample in each of the two rows.
     */
    private static Image decodeYuvScaled(){
        
        int index=0,i=0,j=0,pos=0,ypos=0,valY=0,valU=0,valV=0,rgbB=0,rgbG=0,rgbR=0,outI=0;
        Image im = Image.createImage(outWidth,frameHeight);
        Graphics g = im.getGraphics();
        try{
            // Two output rows per pass, so frameHeight rows are drawn at outWidth pixels each.
            for(i=0; i<frameHeight; i+=2) {
                
                ypos=0; pos=0; index=0;
                yStream.read(yBuffer,0,yBuffer.length);
                uStream.read(uBuffer,0,uBuffer.length);
                vStream.read(vBuffer,0,vBuffer.length);
                
                for(j=0; j<outWidth; ++j) {
                    
                    valU=uBuffer[pos]&0xff; valV=vBuffer[pos]&0xff;
                    
                    rgbB=YuvTables.cbToBlue[valU];
                    rgbG=YuvTables.cbToGreen[valU]+YuvTables.crToGreen[valV];
                    rgbR=YuvTables.crToRed[valV];
                    
                    valY=YuvTables.yToRgb[yBuffer[ypos]&0xff];         rgbRowA[index]=ClampTable.values[384+((valY+rgbR)>>13)]<<16|ClampTable.values[384+((valY-rgbG)>>13)]<<8|ClampTable.values[384+((valY+rgbB)>>13)];
                    // Same even column in the second luma row of the pair.
                    valY=YuvTables.yToRgb[yBuffer[ypos+frameWidth]&0xff];      rgbRowB[index]=ClampTable.values[384+((valY+rgbR)>>13)]<<16|ClampTable.values[384+((valY-rgbG)>>13)]<<8|ClampTable.values[384+((valY+rgbB)>>13)];
                    
                    ++pos; ypos+=2; ++index;
                }
                g.drawRGB(rgbRowA, 0, outWidth, 0, outI++, outWidth, 1, false);
                g.drawRGB(rgbRowB, 0, outWidth, 0, outI++, outWidth, 1, false);
            }
        }catch(Exception ex){
            System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos);
            System.out.println("frame_Y.length="+yBuffer.length+", frame_U.length="+uBuffer.length+", frame_V.length="+vBuffer.length);
        }
        return im;
        
    }
    
    /**
     * Keeps full width but draws only the first luma row of each pair, so the image is frameWidth
     * wide and outHeight tall.
     */
    private static Image decodeYuvCropped(){
        
        Image im;
        Graphics g;
        int index=0,i=0,j=0,pos=0,ypos=0,valY=0,valU=0,valV=0,rgbB=0,rgbG=0,rgbR=0,outI=0;
        
        im=Image.createImage(frameWidth,outHeight);
        g=im.getGraphics();
        try{
            // Each pass yields one output row: frameHeight 144 gives 72 rows, while the stream
            // still advances by a full two-row chunk.
            for(i=0; i<frameHeight; i+=2) {
                
                ypos=0; pos=0; index=0;
                yStream.read(yBuffer,0,yBuffer.length);
                uStream.read(uBuffer,0,uBuffer.length);
                vStream.read(vBuffer,0,vBuffer.length);
                
                for(j=0; j<outWidth; ++j) {
                    valU=uBuffer[pos]&0xff; valV=vBuffer[pos]&0xff;
                    
                    rgbB=YuvTables.cbToBlue[valU];
                    rgbG=YuvTables.cbToGreen[valU]+YuvTables.crToGreen[valV];
                    rgbR=YuvTables.crToRed[valV];
                    
                    
                    // The second luma row is read in the chunk but never converted here.
                    valY=YuvTables.yToRgb[yBuffer[ypos]&0xff];         rgbRowA[index]=ClampTable.values[384+((valY+rgbR)>>13)]<<16|ClampTable.values[384+((valY-rgbG)>>13)]<<8|ClampTable.values[384+((valY+rgbB)>>13)];
                    valY=YuvTables.yToRgb[yBuffer[ypos+1]&0xff];       rgbRowA[index+1]=ClampTable.values[384+((valY+rgbR)>>13)]<<16|ClampTable.values[384+((valY-rgbG)>>13)]<<8|ClampTable.values[384+((valY+rgbB)>>13)];
                    
                    ++pos; ypos+=2; index+=2;
                }
                
                // Only rgbRowA is drawn; rgbRowB is left untouched.
                g.drawRGB(rgbRowA, 0, frameWidth, 0, outI++, frameWidth, 1, false);
            }
        }catch(Exception ex){
            System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos);
            System.out.println("frame_Y.length="+yBuffer.length+", frame_U.length="+uBuffer.length+", frame_V.length="+vBuffer.length);
        }
        return im;
    }
    /**
     * Halves both dimensions: one pixel per chroma sample from even luma columns of the first row,
     * one output row per pass.
     */
    private static Image decodeYuvNarrowSingle(){
        
        Image im;
        Graphics g;
        int index=0,i=0,j=0,pos=0,ypos=0,valY=0,valU=0,valV=0,rgbB=0,rgbG=0,rgbR=0,outI=0;
        
        im=Image.createImage(outWidth,outHeight);
        g=im.getGraphics();
        try{
            for(i=0; i<frameHeight; i+=2) {
                
                ypos=0; pos=0; index=0;
                yStream.read(yBuffer,0,yBuffer.length);
                uStream.read(uBuffer,0,uBuffer.length);
                vStream.read(vBuffer,0,vBuffer.length);
                
                for(j=0; j<outWidth; ++j) {
                    valU=uBuffer[pos]&0xff; valV=vBuffer[pos]&0xff;
                    
                    rgbB=YuvTables.cbToBlue[valU];
                    rgbG=YuvTables.cbToGreen[valU]+YuvTables.crToGreen[valV];
                    rgbR=YuvTables.crToRed[valV];
                    
                    // index advances once per sample, so rgbRowA needs only outWidth entries here.
                    valY=YuvTables.yToRgb[yBuffer[ypos]&0xff];         rgbRowA[index++]=ClampTable.values[384+((valY+rgbR)>>13)]<<16|ClampTable.values[384+((valY-rgbG)>>13)]<<8|ClampTable.values[384+((valY+rgbB)>>13)];
                    
                    ++pos; ypos+=2;
                }
                g.drawRGB(rgbRowA, 0, outWidth, 0, outI++, outWidth, 1, false);
            }
        }catch(Exception ex){
            System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos);
            System.out.println("frame_Y.length="+yBuffer.length+", frame_U.length="+uBuffer.length+", frame_V.length="+vBuffer.length);
        }
        return im;
    }
    
    /**
     * Half width, two rows per pass, with the loop bounded by outHeight rather than frameHeight.
     */
    private static Image decodeYuvNarrowDouble(){
        
        Image im;
        Graphics g;
        int index=0,i=0,j=0,pos=0,ypos=0,valY=0,valU=0,valV=0,rgbB=0,rgbG=0,rgbR=0,outI=0;
        
        im=Image.createImage(outWidth,outHeight);
        g=im.getGraphics();
        try{
            // Passes = outHeight/2, each drawing two rows: outHeight 144 gives 72 passes and 144
            // rows.
            for (i = 0; i < outHeight; i+=2) {
                
                ypos=0; pos=0; index=0;
                yStream.read(yBuffer,0,yBuffer.length);
                uStream.read(uBuffer,0,uBuffer.length);
                vStream.read(vBuffer,0,vBuffer.length);
                
                for(j=0; j<outWidth; ++j) {
                    valU=uBuffer[pos]&0xff; valV=vBuffer[pos]&0xff;
                    
                    rgbB=YuvTables.cbToBlue[valU];
                    rgbG=YuvTables.cbToGreen[valU]+YuvTables.crToGreen[valV];
                    rgbR=YuvTables.crToRed[valV];
                    
                    valY=YuvTables.yToRgb[yBuffer[ypos]&0xff];
                    rgbRowA[index]=ClampTable.values[384+((valY+rgbR)>>13)]<<16|ClampTable.values[384+((valY-rgbG)>>13)]<<8|ClampTable.values[384+((valY+rgbB)>>13)];
                    
                    // Even column of the second luma row, sharing the chroma terms computed above.
                    valY=YuvTables.yToRgb[yBuffer[ypos+frameWidth]&0xff];
                    rgbRowB[index]=ClampTable.values[384+((valY+rgbR)>>13)]<<16|ClampTable.values[384+((valY-rgbG)>>13)]<<8|ClampTable.values[384+((valY+rgbB)>>13)];
                    
                    ++pos; ypos+=2; ++index;
                }
                g.drawRGB(rgbRowA, 0, outWidth, 0, outI++, outWidth, 1, false);
                g.drawRGB(rgbRowB, 0, outWidth, 0, outI++, outWidth, 1, false);
            }
        }catch(Exception ex){
            System.out.println("index="+index+", i="+i+", j="+j+", pos="+pos+", ypos="+ypos);
            System.out.println("frame_Y.length="+yBuffer.length+", frame_U.length="+uBuffer.length+", frame_V.length="+vBuffer.length);
        }
        return im;
    }
    /**
     * Result for unrecognised modes.
     */
    private static Image emptyImage(){
        return null;
    }
    
}
