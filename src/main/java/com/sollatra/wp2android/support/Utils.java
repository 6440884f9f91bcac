/*
 * Static helpers for copying streams, loading bitmaps from the network or cache files with
 * optional downsampling, making small thumbnails, clearing a cache directory while keeping
 * splash.bmp, and checking color codes.
 */
package com.sollatra.wp2android.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class Utils {

	/**
	 * Copies 2048-byte chunks until read returns -1. Neither stream is closed; the caller owns
	 * both.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
	    final int buffer_size = 2048;
	    byte[] bytes=new byte[buffer_size];
	    while(true)
	    {
	      int count=is.read(bytes, 0, buffer_size);
	      if(count==-1)
	          break;
	      os.write(bytes, 0, count);
	    }
	}
	
	
	public static Drawable drawableFromUrl(String url) throws IOException {
	    HttpURLConnection connection = HttpUtils.createHttpConnection(url);
	    connection.connect();
	    InputStream input = connection.getInputStream();
	    // Decodes straight from the connection; BitmapFactory returns null when the data is not an
	    // image.
	    Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(input));
	    connection.disconnect();	    
	    return new BitmapDrawable(bitmap);
	}
	
	/**
	 * skip keeps going until n bytes are skipped or EOF. When the underlying skip returns 0, it
	 * reads one byte instead. Example: skip(10) where in.skip returns 4, then 0, then a byte is
	 * read, giving 5 and the loop continuing.
	 */
	static class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }

	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            if (bytesSkipped == 0L) {
	                  int thebyte = read();
	                  if (thebyte < 0) {
	                      break;  // we reached EOF
	                  } else {
	                      bytesSkipped = 1; // we read one byte
	                }
	            }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
	
	public static Drawable drawableFromFile(File file) throws IOException {
		return Drawable.createFromPath(file.getAbsolutePath());
	}


	/**
	 * Synchronized on the class, so only one call at a time reads or writes the cache files. The
	 * cached file (URL hash, no extension) is decoded first. Only if that yields null, because the
	 * file is missing or undecodable, is the URL downloaded over it and decoded again.
	 */
	public static synchronized Bitmap getBitmap(Context context, String url, boolean resize) {
		
		Bitmap bitmap = null;
		File f = null;
		try {
			String filename = String.valueOf(url.hashCode());
			File cacheDir = new FileCache(context).getCacheDir();
			f = new File(cacheDir, filename);
	
			bitmap = decodeFile(f, resize);
			if (bitmap==null) {
			    HttpURLConnection connection = HttpUtils.createHttpConnection(url);
			    connection.connect();
			    InputStream is = connection.getInputStream();
			    OutputStream os = new FileOutputStream(f);
			    try {
			        Utils.copyStream(is, os);
			    } finally {
			        os.close();
			    }
			    connection.disconnect();
				bitmap = decodeFile(f, resize);
			}			
		} catch (Exception ex) {
		   	Log.e("WPAM", "Error getting bitmap", ex);
		   	bitmap = null;
		   	// A download that broke off leaves no partial file to be decoded as the image later.
		   	if (f != null)
		   		f.delete();
		}
		return bitmap;
	}
	
	
	/**
	 * Scales the image to 48 px high, keeping its aspect ratio. Example: 200x100 gives (int)(48 *
	 * 2.0) = 96 by 48. The PNG compress and decode round trip yields a new bitmap. Returns null
	 * for a missing file or an IOException.
	 */
	public static Bitmap makeThumb(File f) {
        Bitmap bitmap = null;

	try {
            if (f.exists()) {
                InputStream in = new FlushedInputStream(new FileInputStream(f));
                Bitmap imageBitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (imageBitmap == null)
                    return null; // not an image, e.g. a broken download
                final int REQUIRED_HEIGHT = 48;

                float width = imageBitmap.getWidth();
                float height = imageBitmap.getHeight();

                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int)(REQUIRED_HEIGHT * (width / height)), REQUIRED_HEIGHT, false);           
                ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteArray = baos.toByteArray();                
                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);                               
            }
        }
	catch (IOException e) {
        }
        return bitmap;
    }  

	/**
	 * The first pass reads only the dimensions. With resize, the scale doubles while both halved
	 * sides are at least 128. Example: 1000x600 goes to 500x300 (scale 2), then 250x150 (scale 4),
	 * then stops, since 125 < 128. Without resize the scale stays 1.
	 */
	public static Bitmap decodeFile(File f, boolean resize) {
        Bitmap bitmap = null;
	try {
            if (f.exists()) {
                //Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                InputStream in = new FlushedInputStream(new FileInputStream(f));
                BitmapFactory.decodeStream(in, null, o);
                in.close();
                //The new size we want to scale to
                final int REQUIRED_WIDTH=128;
                final int REQUIRED_HEIGHT=128;
                //Find the correct scale value. It should be the power of 2.
                int width_tmp=o.outWidth, height_tmp=o.outHeight;
                int scale=1;
                while(resize && width_tmp/2>=REQUIRED_WIDTH && height_tmp/2>=REQUIRED_HEIGHT) { 
                    width_tmp/=2;
                    height_tmp/=2;
                    scale*=2;                                    
                }
                //Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();               
                o2.inSampleSize=scale;
                in = new FlushedInputStream(new FileInputStream(f));
                bitmap = BitmapFactory.decodeStream(in, null, o2);
                in.close();
            }
        } catch (IOException e) {
        }
        return bitmap;
    }  
	

	/**
	 * Returns true for a directory that does not exist, and false for null or a plain file.
	 * Children are removed depth-first, stopping at the first failure.
	 */
	public static boolean removeDirectory(File directory) {
		boolean res = false;
	    if(directory!=null){
	        if(!directory.exists()){
	        	res = true;
	        } else if(directory.isDirectory()){
	            String[] files = directory.list();
	            boolean ok = true;
	            if (files != null) {
		            for (int i = 0, len = files.length; i < len; i++){
		                File f = new File(directory , files[i]);
		                if(f.isDirectory())
		                	ok = removeDirectory(f);
		                else if (!f.getName().equals("splash.bmp"))
		                	ok = f.delete();
		                else
		                	continue; // keep splash.bmp
		                if(!ok){
		                	return false;
		                }
		            }
	            }
		        // A directory that kept splash.bmp is not empty, so this delete fails and false is
		        // returned.
		        res = directory.delete();
	        }
	    }
	    return res;
	}

	public static boolean isValidColor(String colorCode) {
		// Exactly "#" and six hex digits. "#FF00aa" passes; "#FFF", "FF00AA" and null fail.
		return colorCode != null && colorCode.matches("#[0-9a-fA-F]{6}");
	}
	
}
