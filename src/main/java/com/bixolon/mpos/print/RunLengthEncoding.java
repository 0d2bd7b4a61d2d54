/*
 * Compresses a packed one-bit-per-dot raster image by replacing runs of 0x00 or 0xff bytes with a
 * value-and-count pair, working through the image in horizontal bands. encode wraps each band in a
 * header, the band's width in dots and height in lines, and a trailer. encodeforLabel emits the
 * same compressed band data back to back with no framing. Both use compress, which walks one band
 * and calls getCodeCount to measure each run without crossing the band's end; output goes into one
 * fixed-capacity buffer that is trimmed to the bytes written.
 */
package com.bixolon.mpos.print;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RunLengthEncoding {

    private static final String TAG = RunLengthEncoding.class.getSimpleName();

    private static byte[] RLE_BAND_HEADER = { 8, 0x43, 0x52, 0, 0, 0, 0, 0, };
    private static byte[] RLE_BAND_TRAILER = { 8, 0x43, 0x52, -1, 0, };
    private static int FIRST_BAND_HEIGHT = 600;	// 200 * 3 pixel(dot)
	/**
	 * Fixed size of the output buffer; output longer than this makes ByteBuffer.put throw
	 * BufferOverflowException.
	 */
	private static int CAPACITY = 172032;
	
	/**
	 * imgData must hold imgHeight_bit rows of imgWidth_byte bytes each, with rows padded to whole
	 * bytes; a shorter array throws ArrayIndexOutOfBoundsException inside compress.
	 */
	public static byte[] encode(byte[] imgData, int imgWidth_bit, int imgHeight_bit) {
		byte[] encodedData = null;
		ByteBuffer encodedBuffer = ByteBuffer.allocate(CAPACITY);
		int mod = imgWidth_bit % 8;
		int imgWidth_byte = imgWidth_bit / 8;
		int encodeHeight_bit = FIRST_BAND_HEIGHT;
		int imgOffset = 0;
		int offset = 0;
		int encodedOffset = 0;
		int heightSize = imgHeight_bit;
		boolean bFirst = true;
		int size;
		
		// Rounds the row width up to whole bytes, e.g. 100 dots gives 12 full bytes plus 1 for the
		// remaining 4, so 13.
		if(mod != 0){
			imgWidth_byte += 1;
		}
		
		// The image is encoded in bands: the first is 600 lines high, later ones 300 lines
		while(heightSize > 0) {
			// A band exactly as tall as the current height goes to the last-band branch. For
			// example, 1000 lines become bands of 600, 300 and 100: 1000 > 600 leaves 400, and 400
			// > 300 leaves 100.
			if(heightSize > encodeHeight_bit){
				// Full band
				encodedBuffer.put(RLE_BAND_HEADER);
				// Width is sent in dots as whole bytes times 8, low byte first: 48 bytes gives 384
				// dots, so xL is 128 and xH is 1.
				encodedBuffer.put( (byte)((8 * imgWidth_byte) % 256) );	//xL
				encodedBuffer.put( (byte)((8 * imgWidth_byte) / 256) );	//xH
				encodedBuffer.put( (byte)(encodeHeight_bit % 256) );			//yL
				encodedBuffer.put( (byte)(encodeHeight_bit / 256) );			//yH
				size = encodeHeight_bit * imgWidth_byte;
				// imgOffset is moved to the end of this band before compressing, so it marks the
				// point where getCodeCount stops counting a run.
				imgOffset += size;
				// encodedOffset is the read position in imgData, not in the output; compress
				// returns the input bytes it consumed, which equals size.
				encodedOffset += compress(imgData, encodedBuffer, size, encodedOffset, imgOffset);
				encodedBuffer.put(RLE_BAND_TRAILER);
				heightSize -= encodeHeight_bit;
				// Only the first band uses FIRST_BAND_HEIGHT; every later band is 300 lines.
				if(bFirst) {
					encodeHeight_bit = 300;
					bFirst = false;
				}
			} else if((heightSize <= encodeHeight_bit) && (heightSize > 0)){
				// Last band with the remaining lines
				encodedBuffer.put(RLE_BAND_HEADER);
				encodedBuffer.put( (byte)((8 * imgWidth_byte) % 256) );		//xL
				encodedBuffer.put( (byte)((8 * imgWidth_byte) / 256) );		//xH
				encodedBuffer.put( (byte)(heightSize % 256) );					//yL
				encodedBuffer.put( (byte)(heightSize / 256) );					//yH
				size = heightSize * imgWidth_byte;
				imgOffset += size;
				encodedOffset += compress(imgData, encodedBuffer, size, encodedOffset, imgOffset);
				encodedBuffer.put(RLE_BAND_TRAILER);
				heightSize = 0;
			}
		}
		
		encodedData = Arrays.copyOfRange(encodedBuffer.array(), 0, encodedBuffer.position());
		
		return encodedData;
	}

    /**
     * Encodes size input bytes starting at offset into outBuffer. A 0x00 or 0xff byte becomes that
     * byte followed by its run length; any other byte is copied unchanged. The return value is the
     * loop index on exit, which is size, since runs end at imgOffset, equal to offset + size.
     */
    private static int compress(byte[] imgData, ByteBuffer outBuffer, int size, int offset, int imgOffset) {
        int i;
        for (i = 0; i < size; i++) {
            int codeCount;
            if (imgData[offset + i] == 0x00) {
                codeCount = getCodeCount(imgData, (byte)0x00, offset + i, imgOffset);
                outBuffer.put((byte)0x00);
                outBuffer.put((byte)codeCount);
                // Skips the rest of the run; together with the loop's own increment, i advances by
                // exactly codeCount.
                i += codeCount - 1;

            } else if ((imgData[offset + i] & 0xff) == 0xff) {
                codeCount = getCodeCount(imgData, (byte)0xff, offset + i, imgOffset);
                outBuffer.put((byte)0xff);
                outBuffer.put((byte)codeCount);
                i += codeCount - 1;

            } else {
                outBuffer.put(imgData[offset + i]);
            }
        }

        return i;
    }

    /**
     * Counts consecutive bytes equal to codeToFind from offset, stopping at the first different
     * byte, at imgOffset, or at 255 so the count fits in one unsigned byte. A run of 600 zeros is
     * therefore written as three pairs with counts 255, 255 and 90.
     */
    private static int getCodeCount(byte[] imgData, byte codeToFind, int offset, int imgOffset) {
        int codeCount = 0;

        while (offset < imgOffset) {
            if (codeToFind == imgData[offset]) {
                codeCount++;
                if (codeCount == 255){
                    return codeCount;
                }
                offset++;
            } else {
                break;
            }
        }
        return codeCount;
    }

    /**
     * Uses the same banding and compression as encode but writes no header, size bytes or trailer,
     * so the result is one continuous compressed stream; band boundaries only limit how far a run
     * may extend.
     */
    public static byte[] encodeforLabel(byte[] imgData, int imgWidth_bit, int imgHeight_bit) {
        byte[] encodedData = null;
        ByteBuffer encodedBuffer = ByteBuffer.allocate(CAPACITY);
        int mod = imgWidth_bit % 8;
        int imgWidth_byte = imgWidth_bit / 8;
        int encodeHeight_bit = FIRST_BAND_HEIGHT;
        int imgOffset = 0;
        int encodeOffset = 0;
        int heightSize = imgHeight_bit;
        int size;
        boolean bFirst = true;

        if(mod != 0){
            imgWidth_byte += 1;
        }

        while(heightSize > 0) {
            if(heightSize > encodeHeight_bit){
                // Full band
                size = encodeHeight_bit * imgWidth_byte;
                imgOffset += size;
                encodeOffset += compress(imgData, encodedBuffer, size, encodeOffset, imgOffset);
                heightSize -= encodeHeight_bit;
                if(bFirst) {
                    encodeHeight_bit = 300;
                    bFirst = false;
                }
            } else if((heightSize <= encodeHeight_bit) && (heightSize > 0)){
                // Last band with the remaining lines
                size = heightSize * imgWidth_byte;
                imgOffset += size;
                encodeOffset += compress(imgData, encodedBuffer, size, encodeOffset, imgOffset);
                heightSize = 0;
            }
        }
        encodedData = Arrays.copyOfRange(encodedBuffer.array(), 0, encodedBuffer.position());
        return encodedData;
    }
}
