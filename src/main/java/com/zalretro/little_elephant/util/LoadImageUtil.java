/*
 * Decodes images from absolute paths or app assets into Bitmaps, scales them toward target sizes
 * and turns them upright by EXIF orientation; it can also write a Bitmap out as JPEG. Loading uses
 * two passes. A bounds-only decode reads the source size, an inSampleSize is chosen from it, and a
 * second decode gives a reduced bitmap that a Matrix then scales, crops or rotates. A leading '/'
 * selects the file system; any other path is opened as an asset. Replaced intermediate bitmaps are
 * recycled, and loadImageForScaleAndMoreInfo also reports source size and MediaStore location and
 * date through BitmapInfo.
 */
package com.zalretro.little_elephant.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;

import com.zalretro.little_elephant.app.XXApplication;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadImageUtil {
	private static String TAG = "com.zalretro.little_elephant.util.LoadImageUtil";

	/**
	 * Returns 0 on success, 1 when the bitmap is null or flushing or closing fails, and 2 when the
	 * file cannot be opened. An existing file is overwritten, and nQuality goes to JPEG
	 * compression, which takes 0 to 100.
	 */
	public static int SaveBitmap(Bitmap bitmap, String strFilePath, int nQuality) {
		if (bitmap == null) {
			return 1;
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(strFilePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, fos);
			try {
				fos.flush();
				fos.close();
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return 1;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 2;
		}

	}

	/**
	 * With bNeedCorp the image is center-cropped to the box's aspect ratio and scaled to fill
	 * nDesWidth x nDesHeight. Otherwise it is shrunk to fit inside the box and never enlarged.
	 * Returns null on IOException, OutOfMemoryError or a failed decode, and the path must be
	 * non-empty because charAt(0) is read first.
	 */
	public static Bitmap loadImageForThumbnail(String strFilePath, int nDesWidth, int nDesHeight, boolean bNeedCorp) {
		try {
			Bitmap bitmap;
			LogUtils.i(TAG, "strFilePath:"+strFilePath + " nDesWidth:"+nDesWidth + " nDesHeight:"+nDesHeight);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if(strFilePath.charAt(0) == '/'){
				BitmapFactory.decodeFile(strFilePath, options);
			}else{
				InputStream assetStream = XXApplication.getInstance().getAssets().open(strFilePath);
				try {
					BitmapFactory.decodeStream(assetStream,null,options);
				} finally {
					assetStream.close();
				}
			}
			LogUtils.i(TAG, " nSrcWidth:"+options.outWidth + " nSrcHeight:"+options.outHeight);
			// These are whole-number ratios, rounded down. A 4000x3000 source for a 300x200 box
			// gives width 13 and height 15.
			int nHeightRatio = (int) Math.floor(options.outHeight / (float) nDesHeight);
			int nWidthRatio = (int) Math.floor(options.outWidth / (float) nDesWidth);
			if (bNeedCorp) {
				// Cropping samples by the smaller ratio, 13 in the example, so neither side of the
				// decode falls below the box. Both ratios must exceed 1.
				if (nHeightRatio > 1 && nWidthRatio > 1) {
					options.inSampleSize = nHeightRatio > nWidthRatio ? nWidthRatio : nHeightRatio;
				}
			} else {
				// Fitting uses the larger ratio, 15 in the example, and one ratio above 1 is
				// enough.
				if (nHeightRatio > 1 || nWidthRatio > 1) {
					options.inSampleSize = nHeightRatio >nWidthRatio ? nHeightRatio : nWidthRatio;
				}
			}
			// The second pass decodes the pixels. An asset stream is reopened because the first
			// one was read and closed.
			options.inJustDecodeBounds = false;
              
			if(strFilePath.charAt(0) == '/'){
				bitmap = BitmapFactory.decodeFile(strFilePath, options);
			}else{
				InputStream assetStream = XXApplication.getInstance().getAssets().open(strFilePath);
				try {
					bitmap = BitmapFactory.decodeStream(assetStream,null,options);
				} finally {
					assetStream.close();
				}
			}
			if (bitmap == null) {
				return null;
			}
			int nImgWidth = bitmap.getWidth();  
			int nImgHeight = bitmap.getHeight();
			LogUtils.i(TAG, "nImgWidth:"+nImgWidth + " nImgHeight:"+nImgHeight);
			if (bNeedCorp) {
				int nNewImgWidth = nImgWidth;
				int nNewImgHeight = nImgHeight;
				
				// If the box is relatively wider than the image, the crop keeps the full width and
				// cuts the height; otherwise the reverse. For example, a 500x375 decode for
				// 300x200 has 1.5 > 1.333, so the height becomes 500*200/300 = 333, and the matrix
				// scales 500x333 by about 0.6 to 300x200.
				if (nDesWidth / (float) nDesHeight > nImgWidth / (float) nImgHeight) {
					nNewImgHeight = (int) (nImgWidth * nDesHeight / (float) nDesWidth);
				} else {
					nNewImgWidth = (int) (nDesWidth * nImgHeight / (float) nDesHeight);
				}

				Matrix matrix = new Matrix();
				matrix.postScale(nDesWidth / (float) nNewImgWidth, nDesHeight/ (float) nNewImgHeight);

				// Rotation is appended after scaling. For EXIF 6 or 8 the result's width and
				// height are therefore swapped relative to the box.
				setMatrixRotation(strFilePath, matrix);

				Bitmap resizedBitmap = Bitmap.createBitmap(bitmap,(nImgWidth - nNewImgWidth) / 2,
						(nImgHeight - nNewImgHeight) / 2, nNewImgWidth,nNewImgHeight, matrix, true);
				// Makes a mutable ARGB_8888 copy that stays valid after the two bitmaps are
				// recycled next. Half the removed width and height was used above as the crop
				// offset to center it.
				Bitmap tmp = resizedBitmap.copy(Bitmap.Config.ARGB_8888, true);
				resizedBitmap.recycle();
				bitmap.recycle();
				return tmp;
				
			} else {
				// A relatively wider image keeps nDesWidth and lowers nDesHeight, and the reverse
				// otherwise. For example, 1000x750 into 300x200 has 1.333 < 1.5, so the width
				// becomes 200*1000/750 = 266 and both scales are 0.266.
				if (nImgWidth / (nImgHeight * 1.0) > nDesWidth * 1.0 / nDesHeight) {
					nDesHeight = (int) (nDesWidth * (nImgHeight * 1.0) / nImgWidth);
				} else {
					nDesWidth = (int) (nDesHeight * (nImgWidth * 1.0) / nImgHeight);
				}
				
				float nWidthScale = nDesWidth / (float) nImgWidth;
				float nHeightScale = nDesHeight / (float) nImgHeight;
				
				// When the decode already fits, it is returned as is, and no EXIF rotation is
				// applied.
				if (nWidthScale >= 1 && nHeightScale >= 1) {
					return bitmap;
				}
				
				Matrix matrix = new Matrix();
				
				matrix.postScale(nWidthScale, nHeightScale);

				setMatrixRotation(strFilePath, matrix);

				Bitmap resizedBitmap = Bitmap
						.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				LogUtils.i("CommonUtility", "resizedBitmap width:"+resizedBitmap.getWidth() + " resizedBitmap height:"+resizedBitmap.getHeight());

				bitmap.recycle();
				return resizedBitmap;
			}

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}

	}

	public static Bitmap loadImageForScale(Context context, String strFilePath, int nDeviceSrcWidth, int nDeviceSrcHeight) {
		BitmapInfo bitmapInfo = new BitmapInfo();

		return loadImageForScaleAndMoreInfo(context, nDeviceSrcWidth, nDeviceSrcHeight, strFilePath, bitmapInfo);

	}

	/**
	 * Decodes a file scaled down to fit the given size and turned upright. It fills bitmapInfo
	 * with the source size and, through getLatitudeAndLongitude, with MediaStore location and
	 * date. Returns null when decoding fails.
	 */
	public static Bitmap loadImageForScaleAndMoreInfo(Context context, int nDeviceSrcWidth, int nDeviceSrcHeight, String strFilePath, BitmapInfo bitmapInfo) {
		Bitmap bitmap = null;
		float scale = 1;
		if (strFilePath != "") {
			getLatitudeAndLongitude(context, strFilePath, bitmapInfo);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(strFilePath, options);

			bitmapInfo.m_nImgSrcWidth = options.outWidth;
			bitmapInfo.m_nImgSrcHeight = options.outHeight;
			int heightRatio = (int) Math.floor(options.outHeight/ (float) nDeviceSrcHeight);
			int widthRatio = (int) Math.floor(options.outWidth/ (float) nDeviceSrcWidth);
			if (heightRatio > 1 || widthRatio > 1) {
				options.inSampleSize = heightRatio > widthRatio ? heightRatio: widthRatio;
			}
			options.inJustDecodeBounds = false;
				
			bitmap = BitmapFactory.decodeFile(strFilePath, options);

			if (bitmap != null) {
				int orientation = getImageOrientation(strFilePath);
				Bitmap tempBitmap;
				int temp;
				// EXIF values 6, 3 and 8 rotate by 90, 180 and 270 degrees. For quarter turns the
				// recorded source size is swapped so it matches the upright image.
				if (orientation == 6) {
					tempBitmap = rotateImage(bitmap, 90);
					temp = bitmapInfo.m_nImgSrcWidth;
					bitmapInfo.m_nImgSrcWidth = bitmapInfo.m_nImgSrcHeight;
					bitmapInfo.m_nImgSrcHeight = temp;
					bitmap.recycle();
					bitmap = tempBitmap;
				} else if (orientation == 3) {
					tempBitmap = rotateImage(bitmap, 180);
					bitmap.recycle();
					bitmap = tempBitmap;
				} else if (orientation == 8) {
					tempBitmap = rotateImage(bitmap, 270);
					temp = bitmapInfo.m_nImgSrcWidth;
					bitmapInfo.m_nImgSrcWidth = bitmapInfo.m_nImgSrcHeight;
					bitmapInfo.m_nImgSrcHeight = temp;
					bitmap.recycle();
					bitmap = tempBitmap;
				}

				// The smaller of the two fit ratios is used, but only when one is below 1. For
				// example, a 1200x900 bitmap for 1080x1920 gives 0.9 and 2.13, so scale 0.9 yields
				// 1080x810.
				float scaleW = nDeviceSrcWidth / (float) bitmap.getWidth();
				float scaleH = nDeviceSrcHeight/ (float) bitmap.getHeight();
				if (scaleW < scale || scaleH < scale) {
					scale = scaleW > scaleH ? scaleH : scaleW;
				}

				if (bitmap.getWidth() <= nDeviceSrcWidth && bitmap.getHeight() <= nDeviceSrcHeight) {
					scale = 1;
				}
				
				int nImgWidth = bitmap.getWidth();  
				int nImgHeight = bitmap.getHeight();
				
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0,
						0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				
				// createBitmap may hand back the source itself, so the original is recycled only
				// when a distinct bitmap is returned.
				if (null != resizedBitmap && resizedBitmap != bitmap) {
					bitmap.recycle();
					bitmap = resizedBitmap;
				}
				
			}
		}
		return bitmap;
	}
	
	public static Bitmap loadImage(String strFilePath) {
		Bitmap bitmap = null;
		if(strFilePath != null && !strFilePath.isEmpty()){
			if(strFilePath.charAt(0) == '/'){
				bitmap = loadImageFromSDFile(strFilePath);
			}else{
				bitmap = loadImageFromAssets(XXApplication.getInstance(), strFilePath);
			}
		}
		return bitmap;
	}
	
	/**
	 * Sizes must be positive. The decode subsamples by the smaller of the two whole-number ratios,
	 * each counted only when the target side is smaller. For example, 4000x3000 for 1000x1000
	 * gives ratios 4 and 3, so inSampleSize is 3.
	 */
	public static Bitmap loadImageFromSDFile(String imagePath,int nWidth, int nHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();  
        options.inJustDecodeBounds = true;  
        BitmapFactory.decodeFile(imagePath, options);
        LogUtils.i("loadImageFromSDFile", "图片原宽" + options.outWidth +" 图片原高"+ options.outHeight );
        int nWidthSampleSize = 1;
        int nHeightSampleSize = 1;
        if(nWidth < options.outWidth){
        	nWidthSampleSize = options.outWidth / nWidth;
        }
        if(nHeight < options.outHeight){
        	nHeightSampleSize = options.outHeight / nHeight;
        }
        LogUtils.i("loadImageFromSDFile", "nWidthSampleSize"+nWidthSampleSize + " nHeightSampleSize"+nHeightSampleSize);
        options.inSampleSize = Math.min(nWidthSampleSize, nHeightSampleSize);
        LogUtils.i("loadImageFromSDFile", "inSampleSize="+options.inSampleSize);
        options.inJustDecodeBounds = false;  
        
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath,options);
        
        if (bitmap != null) {
			// autoRotateImage returns null for upright images, so the decoded bitmap is replaced
			// and recycled only when a rotated copy exists.
			Bitmap tmp = autoRotateImage(imagePath, bitmap);
			if(tmp != null){
				bitmap.recycle();
				bitmap = tmp;
			}
		}
        return bitmap;  
	}
	
	public static Bitmap loadImageFromSDFile(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();  
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath,options);
        
        if (bitmap != null) {
			Bitmap tmp = autoRotateImage(imagePath, bitmap);
			if(tmp != null){
				bitmap.recycle();
				bitmap = tmp;
			}
		}
		return bitmap;
	}

	public static Bitmap loadImageFromAssets(Context context,String fileName) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inJustDecodeBounds = false;
		options.inSampleSize =1;  
		try {
			InputStream stream = context.getAssets().open(fileName);
			try {
				bitmap =  BitmapFactory.decodeStream(stream);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
		}
		return bitmap;
	}

	/**
	 * Returns a rotated copy for orientations 6, 3 and 8 and null for any other value, leaving the
	 * input bitmap untouched.
	 */
	public static Bitmap autoRotateImage(String strFilePath, Bitmap image) {
		if (image == null) {
			return null;
		}
		Bitmap bitmap = null;
		int orientation = getImageOrientation(strFilePath);
		switch (orientation) {
			case 6:
				bitmap = rotateImage(image, 90);
				break;
			case 3:
				bitmap = rotateImage(image, 180);
				break;
			case 8:
				bitmap = rotateImage(image, 270);
				break;
		}
		return bitmap;
	}

	/**
	 * Defaults to 1 when the tag is absent or the file cannot be read.
	 */
	public static int getImageOrientation(String strFilePath) {
		int orientation = 1;
		try {
			ExifInterface exif = new ExifInterface(strFilePath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		} catch (IOException e) {
		}
		return orientation;
	}
	
	private static Bitmap rotateImage(Bitmap bm, int rotation) {
		Bitmap bmResult = null;
		Matrix matrix = new Matrix();
		matrix.setRotate(rotation);
		bmResult = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		return bmResult;
	}
	
	/**
	 * The rotation is appended to a matrix that already holds a scale. Unreadable files leave the
	 * matrix unchanged.
	 */
	private static void setMatrixRotation(String strFilePath, Matrix matrix){
    	int orientation = 0;
    	try {
			ExifInterface exif = new ExifInterface(strFilePath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		} catch (IOException e) {
		}
    	
    	if (orientation == 6) {
			matrix.postRotate(90);
		} else if (orientation == 3) {
			matrix.postRotate(180);
		} else if (orientation == 8) {
			matrix.postRotate(270);
		}
    }

	
	/**
	 * Copies latitude, longitude and date taken from MediaStore rows whose DATA equals the path. A
	 * date below 10 is replaced by DATE_MODIFIED. With several matches the last row wins, and with
	 * none bitmapInfo is left unchanged.
	 */
	private static void getLatitudeAndLongitude(Context context,String strFilePath,BitmapInfo bitmapInfo) {
		String[] projection = { MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.LATITUDE,
				MediaStore.Images.ImageColumns.LONGITUDE,  
				MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaStore.Images.ImageColumns.DATE_MODIFIED};
		
		Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{strFilePath}, null);
		
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				bitmapInfo.m_strLatitude = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
				bitmapInfo.m_strLongitude = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE));
				bitmapInfo.m_dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
				if (bitmapInfo.m_dateTaken < 10) {
					bitmapInfo.m_dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
				}
			} while (cursor.moveToNext());
			
		}
		cursor.close();
	}
	
	/**
	 * Mutable holder that loadImageForScaleAndMoreInfo fills with source dimensions and MediaStore
	 * location and date.
	 */
	public static class BitmapInfo{
    	public Bitmap m_bitmap;
    	public String m_strLatitude;
    	public String m_strLongitude;
    	public int m_nImgSrcWidth;
    	public int m_nImgSrcHeight;
    	public long m_dateTaken;
    }
	
}
