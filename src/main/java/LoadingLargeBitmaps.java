import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class LoadingLargeBitmaps {
	
	//to load image
    public int loadingImage(String imagePath, int imageType) {
    	
    	int result =-1;
    	// Only images with a side over 1024 are decoded; for smaller images this is null and the
    	// method returns -1 without writing a file.
    	Bitmap imageToResize = decodeSampledBitmapFromResource(imagePath, 512, 512);
    	if(imageToResize == null)
    		return result;
    	
    	//file output stream
    	FileOutputStream fOut = null;
    	try {
    		if(imageType == 0)
    			fOut = new FileOutputStream("/sdcard/ImageLoaded.jpg");
			else if(imageType == 1)
				fOut = new FileOutputStream("/sdcard/ImageLoaded.png");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// nothing can be written
			imageToResize.recycle();
			return result;
		}
			
		//compress the image
    	if(imageType == 0)
    		imageToResize.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
    	else if(imageType == 1)
    		imageToResize.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		
    	//close the stream
    	try {
    		if(fOut != null)
    			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//recycle the loaded image
		imageToResize.recycle();
		// The return value echoes imageType 0 or 1; any other type also returns 0.
		if (imageType == 0)
			return 0;
		else if (imageType == 1)
			return 1;
		return 0;
	}
    
    //calculate sample size
    public static int calculateInSampleSize(
            
	        //the options
            BitmapFactory.Options options,
            
            //the calculated width and height
            int reqWidth, int reqHeight) {
    	
    	//get image heigt and width
    	final int height = options.outHeight;
        final int width = options.outWidth;
        
        //changing variable
        int inSampleSize = 1, roundedUpInSampleSize = 1;
        
        // sample factor from the shorter side, rounded and rounded up
        if (width > height) {
            inSampleSize = Math.round((float)height / (float)reqHeight);
            roundedUpInSampleSize = (int)Math.ceil((float)height / (float)reqHeight);
        } 
        else {
        	inSampleSize = Math.round((float)width / (float)reqWidth);
        	roundedUpInSampleSize = (int)Math.ceil((float)width / (float)reqWidth);
        }
        // Only the rounded factor can drop to 0; the ceiled one stays at least 1 for any positive
        // side.
        if (inSampleSize < 1)
        	inSampleSize = 1;
        
        //use the rounded-up factor if the longer side would still exceed 1024
        if(width > height) {
        	if(width/inSampleSize > 1024)
        		return roundedUpInSampleSize;
        	else
        		return inSampleSize;
        }
        else {
        	if(height/inSampleSize > 1024)
        		return roundedUpInSampleSize;
        	else
        		return inSampleSize;
        }
    }
    
    //sample down large bitmaps
    public static Bitmap decodeSampledBitmapFromResource(String imageToResize,
    		
            int reqWidth, int reqHeight) {
    	
    	//the bitmap options
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    
	    //read only the image bounds
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imageToResize, options);
	    
	    //bitmap to be returned
	    Bitmap bitmap = null;
	    
	    //if either side is larger than 1024
	    if (options.outHeight > 1024 || options.outWidth > 1024) {

	    	//Calculate inSampleSize
	    	options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    	
	    	//Decode bitmap with inSampleSize set
	    	options.inJustDecodeBounds = false;
	    	bitmap = BitmapFactory.decodeFile(imageToResize, options);
	    } 
	    
	    //return sampled down image
	    return bitmap;
    }
}
