/*
 * Turns an Android bitmap into printer raster bytes. bitmap2printerData scales the image to the
 * requested width, keeping its aspect ratio, and renders it over white into RGB565. It expands
 * that into 4 bytes per pixel, converts to gray (with optional histogram equalization) and applies
 * error-diffusion dithering. It then packs the result either into 24- or 8-dot column bands framed
 * by ESC * and a line feed, or into GS v 0 style row-major raster bytes. The helpers share one
 * byte array in place, with 4 bytes per pixel, and use only channels 0 to 2 after the RGB
 * expansion.
 */
package com.bixolon.mpos.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class  BitmapManager {
	private static final String TAG = "BitmapManager"; 
	/**
	 * The two ESC mode values equal the band height in dots and are passed on unchanged as the
	 * stride of makeMonoImageData.
	 */
	public final static  int MODE_GSV0 = 0;
	public final static  int MODE_ESC_24DOT = 24;
	public final static  int MODE_ESC_8DOT = 8;

	public static int getBitmapHeight(Bitmap data, int width) { 
		// Scales height by the same ratio as width, truncating toward zero; a 400x300 bitmap at
		// width 576 gives 576 / 400 * 300 = 432.
		return (int)((double)width / data.getWidth() * data.getHeight());
	}

	/**
	 * Threshold is read as follows: 10000 or more means equalize and quantize to two levels,
	 * otherwise four levels. A remaining value of 1 to 100 is inverted to 100 minus it, and 0
	 * becomes 1 and then 99. For example, 10030 equalizes, uses gMap 1, and passes level 70 to the
	 * packer.
	 */
	public static byte[] bitmap2printerData(Bitmap data, int width, int threshhold, int mode) {         
		boolean equalize;
		int gMap, level, height;
		byte image[];

		// values of 10000 and above request histogram equalization
		level = 1;
		if(threshhold >= 10000) {
			threshhold -= 10000;
			gMap = 1;
			equalize = true;
		} else {
			gMap = 2;
			equalize = false;
		}
		// Values above 100 or below 1 skip the inversion and reach the packer unchanged.
		if(threshhold != 0) level = threshhold;
		if(level > 0 && level <= 100) level = 100 - level;

		height = getBitmapHeight(data, width);    
		image = bitmap2Bytes(data, width, height);

		convertToGray(image, width, height, equalize);
		makeDiffusionImageData(image, width, height, gMap);

		// Any mode other than 24 or 8 falls through to raster output without a header, so the
		// caller must supply the command prefix.
		switch(mode){
		case MODE_ESC_24DOT : 
		case MODE_ESC_8DOT  : 
			return BitmapManager.makeMonoImageData(image, width, height, level, mode);

		case MODE_GSV0      :
		default             :
			return BitmapManager.makeMonoGsvData(image, width, height, level, false);
		}             
	}           


	/**
	 * Unlike the mode overload, the threshold (after removing 10000) goes to the packer as is,
	 * with no inversion or default. ESC output here always uses 24-dot bands.
	 */
	public static byte[] bitmap2printerData(Bitmap data, int width, int threshhold, boolean isEscMode) {         
		boolean equalize;
		int gMap, height;
		byte image[];

		if(threshhold >= 10000) {
			threshhold -= 10000;
			gMap = 1;
			equalize = true;
		} else {
			equalize = false;
			gMap = 2;
		}

		height = getBitmapHeight(data, width);    
		image = bitmap2Bytes(data, width, height);

		convertToGray(image, width, height, equalize);
		makeDiffusionImageData(image, width, height, gMap);

		if(isEscMode)
		{
			return BitmapManager.makeMonoImageData(image, width, height, threshhold);
		}
		else
		{
			return BitmapManager.makeMonoGsvData(image, width, height, threshhold, false);
		}
	}      

	/**
	 * Drawing onto a white-filled RGB565 bitmap turns transparent areas white. The intermediate
	 * bitmaps are recycled only when their hash code differs from the input's.
	 */
	private static byte[] bitmap2Bytes(Bitmap data, int width, int height)
	{            
		Bitmap bmp = Bitmap.createScaledBitmap(data, width, height, true);            

		Bitmap bmpRgb565 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
		Paint paint = new Paint();
		paint.setDither(false);

		Paint p = new Paint(); 
		p.setColor(Color.WHITE); 
		Canvas canvas = new Canvas(); 
		canvas.setBitmap(bmpRgb565); 
		canvas.drawRect(0, 0, width, height, p); 
		canvas.drawBitmap(bmp, 0, 0, paint);

		if(bmp.hashCode() != data.hashCode())
			bmp.recycle();                  

		// RGB565 takes 2 bytes per pixel, so this buffer exactly holds the copy.
		ByteBuffer binBuf = ByteBuffer.allocate(width*height*2);                                           
		bmpRgb565.copyPixelsToBuffer(binBuf);                  

		if(data.hashCode() != bmpRgb565.hashCode())
			bmpRgb565.recycle();    
		((Buffer) binBuf).position(0);
		// The copy leaves the position at the end; resetting it first makes remaining() the full
		// width*height*2 length.
		byte[] rgba = byteBuffer2Bytes(binBuf, binBuf.remaining(), width, height); 
		((Buffer) binBuf).clear(); 
		return rgba;
	}
	
	/**
	 * Each pair of bytes is a little-endian RGB565 word, with the second byte high. It becomes R,
	 * G, B, 0xFF, so len must be even and the output is twice len. Word 0xFFFF yields 0xFC, 0xFE,
	 * 0xFC.
	 */
	public static byte[] byteBuffer2Bytes(ByteBuffer dataIn, int len, int width, int height)
	{          
		int i,j=0,c=0,r,g,b;
		byte[] dataOut = new byte[width*height*4];
		for(i=0; i<len; i+=2){            	
			c = word(dataIn.get(i+1), dataIn.get(i));
			r = extractRed(c); 
			g = extractGreen(c);  
			b = extractBlue(c);
			dataOut[j++] = (byte)r; 
			dataOut[j++] = (byte)g;
			dataOut[j++] = (byte)b;
			dataOut[j++] = (byte)0xFF;
		}      
		return dataOut;
	}  
	
	private static int extractRed(int color){ 
		// The added offsets put each channel near the middle of the range lost by truncation: 5
		// red bits shift to the top of a byte, plus 4.
		return ((color & 0xf800) >> 8) + 0x04; 
	}
	
	private static int extractGreen(int color){ 
		return ((color & 0x07e0) >> 3) + 0x02; 
	}
	
	private static int extractBlue(int color){ 
		return ((color & 0x001f) << 3) + 0x04; 
	}
	
	private static int word(byte b1, byte b2){ 
		return ((b1 & 0x00FF) << 8) | (b2 & 0x00FF); 
	}

	/**
	 * Gray uses the weights 0.2125, 0.7154 and 0.0721 and is copied into channels 0 to 2. With
	 * equalization, each level maps to its cumulative count times 255 / pixel count. For example,
	 * with 100 pixels and a cumulative count of 50, 50 * 2.55 = 127.5 rounds to 128.
	 */
	public static void convertToGray(byte[] imageData, int width, int height, boolean doEqualize)
	{
		int r,g,b,gray=0, arrayPos;
		int[] histogram = new int[256];

		for(int y=0; y<height; y++)
		{
			for(int x=0; x<width; x++)
			{
				arrayPos = (y*width + x)*4;

				r = byte2Int(imageData[arrayPos+0]);
				g = byte2Int(imageData[arrayPos+1]);
				b = byte2Int(imageData[arrayPos+2]);

				gray = (int) ((double)r * 0.212500 + (double)g * 0.715400 + (double)b * 0.072100);       
				imageData[arrayPos+0] = (byte)gray;
				imageData[arrayPos+1] = imageData[arrayPos];
				imageData[arrayPos+2] = imageData[arrayPos];

				histogram[gray & 0xff]++;          
			}
		}
		final float ratio = (float)(255 / (double)(width * height));
		int newPixel[] = new int[256];

		if(doEqualize)
		{
			newPixel[0] = histogram[0];
			for(int i=1; i<256; i++)
				newPixel[i] = newPixel[i-1] + histogram[i];

			for(int y=0; y<height; y++)
			{
				for(int x=0; x<width; x++)
				{
					arrayPos = (y*width + x)*4;

					int index = byte2Int(imageData[arrayPos]);
					byte value = (byte)Math.round(newPixel[index] * ratio);
					if(value > 255)
						imageData[arrayPos] = (byte)0xFF;
					else
						imageData[arrayPos] = (byte)value;
					imageData[arrayPos+1] = imageData[arrayPos];
					imageData[arrayPos+2] = imageData[arrayPos];
				}
			}
		}
	}

	/**
	 * gMap 1 and any unknown value give two levels split at 128. gMap 2 maps to the midpoint of
	 * four 64-wide buckets (150 gives 160), and gMap 3 to the midpoint of eight 32-wide buckets.
	 */
	public static int getNearest(int color, int gMap){
		switch(gMap){
		case 3 : return (byte)(color / 32) * 32 + 16;
		case 2 : return (byte)(color / 64) * 64 + 32;
		case 1 : return (color >= 128)?255:0;
		default: return (color >= 128)?255:0;
		}        
	}

	// Error-diffusion dithering on the gray channel.
	public static void makeDiffusionImageData(byte[] imageData, int width, int  height, int gMap){
		// Scans left to right and top to bottom, so error only goes to pixels not yet visited. The
		// difference between the old and the quantized value is added to the right (0.5375),
		// below-left (0.1875), below (0.3125) and below-right (0.0625) neighbours, each clamped to
		// 0..255. Example: 100 at gMap 1 becomes 0 and adds 53.75 to the right neighbour.
		int oldColor, nearest;
		byte newColor = 0;
		int diff;
		int newX, newY;

		for(int  y=0;  y<height;  y++)
		{
			for(int  x=0;  x<width;  x++) 
			{

				int  pos  =  (y  *  width  +  x)  *  4;              

				oldColor  =  byte2Int(imageData[pos+0]);

				nearest = getNearest(oldColor, gMap);

				newColor = (byte) nearest;
				diff = oldColor - nearest;

				imageData[pos+0]  =  newColor; 

				newX = x+1;
				newY = y;               

				if((newX  <  width)  && (newY  <  height)) //0.5375
				{
					int  newPos  =  (newY  *  width  +  newX)  *  4;
					oldColor  =  byte2Int(imageData[newPos+0]);                 

					double newlevel = oldColor + diff * 0.5375;

					if(newlevel < 0)
						imageData[newPos+0] = 0;
					else if((newlevel >= 0) && (newlevel < 255))
						imageData[newPos+0] = (byte)Math.round(newlevel);
					else
						imageData[newPos+0] = (byte)255;
				}             

				newX = x+-1;
				newY = y+1;

				if((newX >= 0) && (newX < width) && (newY < height)) //0.1875
				{
					int  newPos  =  (newY  *  width  +  newX)  *  4;
					oldColor  =  byte2Int(imageData[newPos+0]);                            

					double newlevel = oldColor + diff * 0.1875;

					if(newlevel < 0)
						imageData[newPos+0] = 0;
					else if((newlevel >= 0) && (newlevel < 255))
						imageData[newPos+0] = (byte)Math.round(newlevel);
					else
						imageData[newPos+0] = (byte)255;
				}

				newX = x;
				newY = y+1;

				if(newY < height) //0.3125
				{
					int  newPos  =  (newY  *  width  +  newX)  *  4;
					oldColor  =  byte2Int(imageData[newPos+0]);               

					double newlevel = oldColor + diff * 0.3125;

					if(newlevel < 0)
						imageData[newPos+0] = 0;
					else if((newlevel >= 0) && (newlevel < 255))
						imageData[newPos+0] = (byte)Math.round(newlevel);
					else
						imageData[newPos+0] = (byte)255;
				}

				newX = x+1;
				newY = y+1;

				if((newX < width) && (newY < height)) //0.0625
				{
					int  newPos  =  (newY  *  width  +  newX)  *  4;
					oldColor  =  byte2Int(imageData[newPos+0]);

					double newlevel = oldColor + diff * 0.0625;

					if(newlevel < 0)
						imageData[newPos+0] = 0;
					else if((newlevel >= 0) && (newlevel < 255))
						imageData[newPos+0] = (byte)Math.round(newlevel);
					else
						imageData[newPos+0] = (byte)255;
				}

				// Copies the final level into channels 1 and 2 so later packers, which test all
				// three channels, see a consistent gray.
				imageData[pos+0]  =  newColor;
				imageData[pos+1]  =  imageData[pos];
				imageData[pos+2]  =  imageData[pos];

			}
		}             
	}

	/**
	 * Returns 1 (print a dot) unless all three channels are strictly above halfThreshold * 255 /
	 * 100; with 50 the cut is 127, so 128 prints blank.
	 */
	private static byte getMonoDot(byte r, byte g, byte b, int halfThreshold){ 
		int thrshold255 = halfThreshold * 255 / 100;           
		return (byte)((byte2Int(r) > thrshold255)
				&& (byte2Int(g) > thrshold255)
				&& (byte2Int(b) > thrshold255)
				? 0 : 1); 
	}

	/**
	 * Each band is 5 header bytes (0x1b 0x2a, a density byte chosen by stride, and width
	 * low/high). Then come width columns of stride/8 bytes each, with the top dot in the most
	 * significant bit, followed by a 3-byte feed of stride dots. Width 576, height 50 and stride
	 * 24 give 3 bands of 1736 bytes.
	 */
	public static byte[] makeMonoImageData
	(byte[] imageData, int width, int height, int halfThreshold, int stride){
		int total_count, band_count;
		band_count = (height / stride + ((height % stride != 0)?1:0));
		total_count  = band_count * (5 + (width * (stride / 8)) + 3);

		byte[] image    = new byte[total_count];
		int    imagePos = 0;
		byte[] m        = new byte[stride];

		byte c;
		for(int  y=0;  y  <  height;  y  +=  stride){

			image[imagePos++] = 0x1b;
			image[imagePos++] = 0x2a;
			switch(stride){
			case 24 : image[imagePos++] = 0x21; break;
			case 8  : image[imagePos++] = 0x01; break;
			}
			image[imagePos++] = (byte)(width % 256);
			image[imagePos++] = (byte)(width / 256);

			for(int  x=0;  x<width;  x++){
				for(int k = 0;  k<stride; k++){
					int  curY  =  y  +  k;

					if(curY  <  height){
						int  pos  =  (curY  *  width  +  x)  *  4; 
						m[k]  =  getMonoDot(imageData[pos+0],
								imageData[pos+1],
								imageData[pos+2],
								halfThreshold);
					} else {
						// Rows past the image bottom in the last band are left blank.
						m[k] = 0;
					}
				}

				for(int milestone = 0; milestone < (stride / 8); milestone++){ 
					c = 0;
					if(m[(milestone * 8) + 0] == 1) c |= 128;
					if(m[(milestone * 8) + 1] == 1) c |= 64;
					if(m[(milestone * 8) + 2] == 1) c |= 32;
					if(m[(milestone * 8) + 3] == 1) c |= 16;
					if(m[(milestone * 8) + 4] == 1) c |= 8;
					if(m[(milestone * 8) + 5] == 1) c |= 4;
					if(m[(milestone * 8) + 6] == 1) c |= 2;
					if(m[(milestone * 8) + 7] == 1) c |= 1;
					image[imagePos++] = c;                                                        
				}    
			} 

			image[imagePos++] = 0x1b; image[imagePos++] = 0x4a;               
			switch(stride){
			case 24 : image[imagePos++] = 24; break;
			case 8  : image[imagePos++] = 8;  break;
			}                
		}        

		return image;
	}
	
	/**
	 * Same packing as the stride overload with the stride fixed at 24.
	 */
	public static byte[] makeMonoImageData
	(byte[] imageData, int width, int height, int halfThreshold){         
		int total_count, band_count;
		final  int stride = 24;
		band_count = (height / stride + ((height % stride != 0)?1:0));
		total_count  = band_count * (5 + (width * (stride / 8)) + 3);

		byte[] image    = new byte[total_count];
		int    imagePos = 0;
		byte[] m        = new byte[stride];

		byte c;
		for(int  y=0;  y  <  height;  y  +=  stride){

			image[imagePos++] = 0x1b;
			image[imagePos++] = 0x2a;
			image[imagePos++] = 0x21;
			image[imagePos++] = (byte)(width % 256);
			image[imagePos++] = (byte)(width / 256);

			for(int  x=0;  x<width;  x++){
				for(int k = 0;  k<stride; k++){
					int  curY  =  y  +  k;

					if(curY  <  height){
						int  pos  =  (curY  *  width  +  x)  *  4; 
						m[k]  =  getMonoDot(imageData[pos+0],
								imageData[pos+1],
								imageData[pos+2],
								halfThreshold);
					} else {
						m[k] = 0;
					}
				}

				for(int milestone = 0; milestone < (stride / 8); milestone++){ 
					c = 0;
					if(m[(milestone * 8) + 0] == 1) c |= 128;
					if(m[(milestone * 8) + 1] == 1) c |= 64;
					if(m[(milestone * 8) + 2] == 1) c |= 32;
					if(m[(milestone * 8) + 3] == 1) c |= 16;
					if(m[(milestone * 8) + 4] == 1) c |= 8;
					if(m[(milestone * 8) + 5] == 1) c |= 4;
					if(m[(milestone * 8) + 6] == 1) c |= 2;
					if(m[(milestone * 8) + 7] == 1) c |= 1;
					image[imagePos++] = c;                                                        
				}    
			} 

			image[imagePos++] = 0x1b; image[imagePos++] = 0x4a;               
			image[imagePos++] = 24;
		}        

		return image;
	}       

	/**
	 * Pads with leading zeros to 32 digits and groups them in nibbles, each followed by a space; 5
	 * gives seven "0000 " groups then "0101 ".
	 */
	public static String log(int data32){
		String str = "";
		for(int i = 0; i < Integer.numberOfLeadingZeros(data32); i++)
			str += "0";

		str += Integer.toBinaryString(data32);
		String substr = "";
		for(int i = 0; i < 32; i+=4){ substr += str.substring(i, i + 4) + " "; }
		return substr;
	}

	/**
	 * Rounds up to whole bytes, so width 100 needs 13 bytes per row.
	 */
	public static int bytesOfWidth(int width){ return ((width / 8) + ((width % 8 != 0)?1:0)); }

	/**
	 * Packs rows of bytesOfWidth bytes, with the leftmost pixel in the most significant bit. With
	 * addHeader, the 8-byte prefix carries the byte width and height as little-endian pairs. A
	 * pixel is blank only when halfThreshold is nonzero and all channels are at least the scaled
	 * cut. Threshold 0 therefore prints every dot.
	 */
	public static byte[] makeMonoGsvData
	(byte[] imageData, int width, int height, int halfThreshold, boolean addHeader) {

		int bytesOfWidth = bytesOfWidth(width);
		byte image[]     = new byte[(addHeader)? ((bytesOfWidth * height) + 8) : (bytesOfWidth * height)];

		int thrshold255 = (int) (halfThreshold * 255 / 100d);
		int order = 7;
		int pos = 0;
		int dotPos = 0;
		int newBit;

		if(addHeader){                    
			image[0] = 0x1D;
			image[1] = 0x76;
			image[2] = 0x30;
			image[3] = 0x00;
			image[4] = (byte) (bytesOfWidth % 256);
			image[5] = (byte) (bytesOfWidth / 256);
			image[6] = (byte) (height % 256);
			image[7] = (byte) (height / 256);
			pos = 8;
		}

		for(int  y=0;  y<height;  y++)
		{
			dotPos = 0;
			for(int  x=0;  x<width;  x++)                 
			{   
				int y_pos = y*width;                    
				int  addr  =  (y_pos  +  x)  *  4;                  
				int R,G,B;                  

				R = byte2Int(imageData[addr+0]);
				G = byte2Int(imageData[addr+1]);
				B = byte2Int(imageData[addr+2]);

				newBit = ((halfThreshold != 0) 
						&& (R >= thrshold255)
						&& (G >= thrshold255)
						&& (B >= thrshold255))?0:1;
				order = 7 - x % 8;

				// Adding into the zero-filled array works because each bit position is written
				// once.
				image[pos] = (byte)(byte2Int(image[pos]) + (newBit << order));               

				if(dotPos == 7 ) // 1 Byte.
				{pos++; dotPos = 0;}
				else
				{dotPos++;}
			}
			// a partly filled byte ends the row
			if(dotPos != 0)
				pos++;
		}

		return image;
	}

	/**
	 * Masks to the unsigned range 0..255 so that gray values above 127 don't turn negative.
	 */
	static int byte2Int(byte data){ return (int)(data & 0xFF); }
}
