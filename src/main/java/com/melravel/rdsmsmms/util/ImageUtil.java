package com.melravel.rdsmsmms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.melravel.rdsmsmms.R;
import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.path.PathHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

@SuppressWarnings("deprecation")
public class ImageUtil{
    /**
     * Sentinel that getInternalId returns when MediaStore has no image row for the path;
     * getThumbnail compares against it.
     */
    public static final int NO_INTERNAL_ID_FOUND = -1;
    public final static String FILE_CONTENT = "file://";
    public final static String MMS_CONTENT = "content://mms";
    /**
     * Extensions a sibling image may have to count as custom artwork in getCustomBitmapForMedia.
     */
    private final static String[] ALLOWED_CUSTOM_THUMBNAIL_EXTENSIONS = {"gif", "jpg", "png"};
    private final static int MAX_CONTACTS_IMAGE_SIZE = 4096;

    /**
     * Applies the EXIF rotation by default.
     */
    public static Bitmap getThumbnail(String imagePath, Context context) {
        return getThumbnail(imagePath,context,true);
    }

    public static Bitmap getThumbnail(String imagePath, Context context, boolean executeOrientationOnWrongInternalId) {
        final int THUMBNAIL_SIZE = (int) context.getResources().getDimension(R.dimen.media_thumbnail_size);
        if(isFile(imagePath)){
            return decodeFile(getFile(imagePath),MAX_CONTACTS_IMAGE_SIZE,context);
        }else if (isResource(imagePath)) {
            return decodeResource(imagePath, MAX_CONTACTS_IMAGE_SIZE, context);
        } else {
            // Storage URIs become absolute paths first, because both the MediaStore DATA lookup
            // and the EXIF read work on file paths.
            if(isStorageUri(imagePath)) {
                imagePath = PathHandler.relativeOrUriToAbsolute(imagePath);
            }

            Bitmap bitmap = null;
            int internalId = getInternalId(imagePath, context);
            // A MediaStore row lets the system thumbnail be used; otherwise the file is decoded
            // down to the media_thumbnail_size dimension.
            if (internalId != NO_INTERNAL_ID_FOUND) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), internalId, getThumbnailSize(), null);

            } else {
                bitmap = decodeFile(imagePath, THUMBNAIL_SIZE, context);
            }

            return executeOrientationOnWrongInternalId ? fixOrientation(imagePath, bitmap) : bitmap;
        }
    }

    public static int getThumbnailSize(){
        // MICRO_KIND below API 17, MINI_KIND from API 17 on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
    }

    private static boolean isResource(String imagePath) {
        return imagePath.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE);
    }

    private static boolean isStorageUri(String imagePath){
        return PathHandler.isPathUri(imagePath);
    }

    private static Bitmap decodeResource(String imagePath, int targetImageSize, Context context) {
        return decodeResource(imagePath, targetImageSize, targetImageSize, context);
    }

    /**
     * Reads the resource twice through the content resolver: the first pass with
     * inJustDecodeBounds only fills outWidth and outHeight, and the second decodes with the
     * derived sample size. A missing resource or an IO error leaves bitmap null, and the
     * image_missing drawable is returned instead.
     */
    private static Bitmap decodeResource(String imagePath, int targetWidthSize, int targetHeightSize, Context context) {
        Logg.d("ImageUtil: Decode resource: "+imagePath);
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            Uri uri = Uri.parse(imagePath);
            InputStream inputStream =  context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, opt);
            inputStream.close();

            final int height = opt.outHeight;
            final int width = opt.outWidth;
            // log(target/size)/log(0.5) equals log2(size/target); it is rounded and raised to a
            // power of two for each side, and the larger one wins, as worked through in
            // getBitmapMaximumScale.
            final int inSampleSize = height > targetHeightSize || width > targetWidthSize ? Math.max((int) Math.pow(2, (int) Math.round(Math.log(targetHeightSize / (double) height) / Math.log(0.5))), (int) Math.pow(2, (int) Math.round(Math.log(targetWidthSize / (double) width) / Math.log(0.5)))) : 1;

            BitmapFactory.Options opt1 = new BitmapFactory.Options();
            opt1.inSampleSize = inSampleSize;
            inputStream = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(inputStream,null,opt1);
            inputStream.close();

        } catch (FileNotFoundException e) {
            Logg.d("Couldn't find Resource: " + imagePath);
        } catch (IOException e) {
            Logg.exception(e, "Error decoding resource");
        }
        if(bitmap!=null) {
            return bitmap;
        }
        return BitmapFactory.decodeResource(context.getResources(),R.drawable.image_missing);
    }

    private static String getFile(String imagePath){
        return SmsMmsUtil.combine(SmsMmsUtil.getSdCardPath(), imagePath.substring(FILE_CONTENT.length()));
    }

    private static boolean isFile(String imagePath){
        return imagePath.startsWith(FILE_CONTENT);
    }

    private static boolean isMms(String imagePath){
        return imagePath.startsWith(MMS_CONTENT);
    }

    public static Bitmap getBitmap(String imagePath, Context context, int size) {
        return getBitmap(imagePath,context,size,size);
    }

    @SuppressWarnings("unused")
    public static Bitmap drawOverlay(Bitmap backround, Bitmap overlay, float scale, float offsetX, float offsetY, boolean center) {
        final Bitmap overlayed = Bitmap.createBitmap(backround.getWidth(), backround.getHeight(), backround.getConfig());
        final Canvas canvas = new Canvas(overlayed);
        final Matrix matrix = new Matrix();
        final float scalingFactor = backround.getWidth() * scale / overlay.getWidth();
        final float scalingFactorHeight = backround.getHeight() * scale / overlay.getHeight();
        matrix.postScale(scalingFactor, scalingFactorHeight);
        if(center) {
            matrix.postTranslate(backround.getWidth() / 2 - backround.getWidth() * scale / 2,
                    backround.getHeight() / 2 - backround.getHeight() * scale / 2);
        }
        matrix.postTranslate(offsetX, offsetY);
        // The background is drawn unscaled at the origin first, so the overlay paints over it.
        canvas.drawBitmap(backround, new Matrix(), null);
        canvas.drawBitmap(overlay, matrix, null);
        return overlayed;
    }

    public static Bitmap getBitmap(String imagePath, Context context, int width, int height) {
        return getBitmap(imagePath,context,width,height,true);
    }
    /**
     * Decodes the whole array at full size with no sampling or placeholder, so bytes BitmapFactory
     * can't decode give null.
     */
    public static Bitmap getBitmap(byte[] contentByte) {
        return BitmapFactory.decodeByteArray(contentByte, 0, contentByte.length);
    }

    /**
     * Same dispatch as getThumbnail but with caller-given bounds. MMS content URIs are read
     * through the content resolver, and only the plain-path branch can be rotated, because EXIF is
     * read from a file path.
     */
    public static Bitmap getBitmap(String imagePath, Context context, int width, int height, boolean executeOrientation) {
        if(isFile(imagePath)){
            return decodeFile(getFile(imagePath),width,height,context);
        } else if (isResource(imagePath)) {
            return decodeResource(imagePath, width, height, context);
        } else if (isMms(imagePath)) {
            return decodeFile(Uri.parse(imagePath),width,height,context);
        } else {
            if(isStorageUri(imagePath)) {
                imagePath = PathHandler.relativeOrUriToAbsolute(imagePath);
            }

            return executeOrientation ? fixOrientation(imagePath, decodeFile(imagePath, width, height, context)) :
                    decodeFile(imagePath, width, height, context);

        }
    }

    private static Bitmap decodeFile(String path, int targetImageSize, Context context){
        return decodeFile(path,targetImageSize,targetImageSize,context);
    }

    /**
     * Decodes with a power-of-two sample first, then rescales to fit if both sides still exceed
     * the target. Example: target 200x200 and a sampled 400x300 bitmap: width is the larger side,
     * so scaledHeight = 300/400*200 = 150, and scaleBitmap uses min(150/300, 200/400) = 0.5,
     * giving 200x150. If only one side exceeds the target, the sampled bitmap is returned as is.
     */
    private static Bitmap decodeFile(String path, int targetWidthSize, int targetHeightSize, Context context){
        Logg.d("ImageUtil: Decode file: "+path);
        Bitmap bitmap = null;
        try {
            // The file is opened twice because the bounds pass consumes the stream.
            FileInputStream fis = new FileInputStream(path);

            int inSampleSize = getBitmapMaximumScale(fis, targetWidthSize, targetHeightSize);
            fis.close();
            fis = new FileInputStream(path);
            bitmap = decodeBitmapWithScale(fis, inSampleSize);

            if(bitmap != null && bitmap.getWidth() > targetWidthSize && bitmap.getHeight() > targetHeightSize)

            {
                int scaledWidth = targetWidthSize;
                int scaledHeight = targetHeightSize;
                if(bitmap.getWidth() > bitmap.getHeight()){
                    scaledHeight = (int)((double)bitmap.getHeight()/(double)bitmap.getWidth()*targetHeightSize);
                }else  if(bitmap.getWidth() < bitmap.getHeight()){
                    scaledWidth = (int)((double)bitmap.getWidth()/(double)bitmap.getHeight()*targetWidthSize);
                }
                bitmap = scaleBitmap(bitmap, scaledHeight, scaledWidth);
            }
            fis.close();

        } catch (FileNotFoundException e) {
            Logg.d("ImageUtil: Couldn't find file: " + path+" probably because the file has been removed!");
        } catch (IOException e) {
            Logg.exception(e, "Error decoding file");
        }
        if(bitmap != null) {
            return bitmap;
        }
        // A missing file or a read error yields the image_missing placeholder rather than null.
        return BitmapFactory.decodeResource(context.getResources(),R.drawable.image_missing);
    }

    /**
     * Content-URI variant with the same two-pass sampled decode but no rescale step, so the result
     * can stay larger than the target: a 1300-pixel side with target 1000 gets sample size 1 and
     * stays 1300.
     */
    public static Bitmap decodeFile(Uri path,int targetWidthSize,int targetHeightSize,Context context){
        Bitmap bitmap = null;
        try {
            InputStream fis =  context.getContentResolver().openInputStream(path);

               int inSampleSize = getBitmapMaximumScale(fis, targetWidthSize, targetHeightSize);
            fis.close();
            fis =  context.getContentResolver().openInputStream(path);
            bitmap = decodeBitmapWithScale(fis, inSampleSize);
            fis.close();
        } catch (FileNotFoundException e) {
            Logg.d("Couldn't find file: " + path);
        } catch (IOException e) {
            Logg.exception(e, "Error decoding file");
        }
        if(bitmap != null) {
            return bitmap;
        }
        return BitmapFactory.decodeResource(context.getResources(),R.drawable.image_missing);
    }

    /**
     * Reads only the bounds from the stream and returns 1 when the image fits; otherwise it
     * returns the larger of the per-side values 2^round(log2(size/target)). Example: 4000x3000
     * into 1000x1000: log2(4) = 2 and log2(3) ≈ 1.58 both round to 2, so the sample size is 4 and
     * the decode is 1000x750. A side that already fits gives a negative exponent, which truncates
     * to 0 and loses the max.
     */
    private static int getBitmapMaximumScale(InputStream stream, int targetWidthSize, int targetHeightSize){
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, opt);

        final int height = opt.outHeight;
        final int width = opt.outWidth;
        return height > targetHeightSize || width > targetWidthSize ? Math.max((int) Math.pow(2, (int) Math.round(Math.log(targetHeightSize / (double) height) / Math.log(0.5))), (int) Math.pow(2, (int) Math.round(Math.log(targetWidthSize / (double) width) / Math.log(0.5)))) : 1;
    }

    private static Bitmap decodeBitmapWithScale(InputStream stream, int inSampleSize){
        BitmapFactory.Options opt1 = new BitmapFactory.Options();
        opt1.inSampleSize = inSampleSize;
        return BitmapFactory.decodeStream(stream, null, opt1);
    }

    /**
     * Matches the DATA column with LIKE, binding the path itself as the pattern, so it has no
     * wildcards except any % or _ inside the path. Only the first row counts, and no row or a null
     * cursor gives -1.
     */
    public static int getInternalId(String uri, Context context) {
        final int NOT_FOUND = -1;
        int internalId = NOT_FOUND;
        final String[] projection = {MediaStore.Images.Media._ID};
        final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.ImageColumns.DATA + " like ?", new String[]{uri}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int internalIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                internalId = cursor.getInt(internalIdColumn);
            }
            cursor.close();
        }
        return internalId;
    }

    /**
     * Rotates by the EXIF angle into a new, filtered bitmap; an angle of 0 returns the same
     * bitmap.
     */
    private static Bitmap fixOrientation(String imagePath, Bitmap bitmap){
        final int angle = getOrientation(imagePath);
        if (angle != 0) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Upscales only when both sides are smaller than the box. It fits the width first and falls
     * back to the height, so the aspect ratio is kept. Example: 100x50 into 400x400 has width
     * factor 4, giving 400x200, which fits. For 50x100, width factor 8 would make the height 800,
     * so height factor 4 gives 200x400.
     */
    public static Bitmap enlargeBitmap(Bitmap bitmap, int scaledWidth, int scaledHeight){
        if(bitmap != null && bitmap.getHeight() < scaledHeight && bitmap.getWidth() < scaledWidth){
            final float factorWidth = ((float)scaledWidth)/((float)bitmap.getWidth());
            if((factorWidth * (float)bitmap.getHeight()) <= (float)scaledHeight) {
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth,(int)(factorWidth * (float)bitmap.getHeight()), true);
            }else {
                final float factorHeight = ((float) scaledHeight) / ((float) bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(factorHeight * (float)bitmap.getWidth()), scaledHeight, true);
            }
        }
        return bitmap;
    }


    /**
     * Maps only the three rotate EXIF values to 90, 180 or 270; normal, flipped or transposed
     * values, a missing tag and a read error all give 0.
     */
    public static int getOrientation(String imagePath) {
        int result = 0;
        try {
            final ExifInterface exif = new ExifInterface(imagePath);
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                result = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                result = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                result = 270;
            }
        } catch (IOException e) {
            Logg.exception(e);
        }
        return result;
    }

    /**
     * Writes at quality 100. Returns false only when the output file can't be opened; a flush or
     * close failure is logged and true is still returned.
     */
    public static boolean saveBmpToFile(Bitmap bmp, Bitmap.CompressFormat compressFormat, String outputSavePath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputSavePath);
            bmp.compress(compressFormat, 100, out);
        } catch (IOException e) {
            Logg.exception(e, "ImageUtil.saveBmpToFile IOException, unable to save file " + outputSavePath);
            return false;
        }
        try {
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            Logg.exception(e, "ImageUtil.saveBmpToFile IOException, unable to flush/close output buffer");
        }
        return true;
    }

	   /*
        * The parameter isSong should be true for a song and false for a video
        */
    public static Bitmap getBitmapThumbnailForMedia(String mediaPath, boolean isSong, Context context) {
        // Square bound taken from the media_thumbnail_size dimension.
        final int THUMBNAIL_SIZE = (int) context.getResources().getDimension(R.dimen.media_thumbnail_size);
        return getBitmapForMedia(mediaPath, isSong, context, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /*
    * The parameter isSong should be true for a song and false for a video
    */
    public static Bitmap getBitmapForMedia(String mediaPath, boolean isSong, Context context, int height,int width) {

        // A path that doesn't exist gives null. A same-named gif, jpg or png beside the file wins
        // over embedded art; directories get only that lookup, and other paths fall through to
        // song cover art or a video frame.
        File mediaFile = new File(mediaPath);
        Bitmap b = null;
        if (mediaFile.exists()) {
            b = getCustomBitmapForMedia(mediaPath,context);
            if (b == null) {
                if(!mediaFile.isDirectory()) {
                    if (isSong) {
                        b = getBitmapForSong(mediaPath, context, height, width);
                    } else {
                        b = getBitmapForVideo(mediaPath, context);
                    }
                }
            }
        }
        return b;
    }

    private static Bitmap getBitmapForVideo(String mediaPath, Context context) {

        // Frame thumbnail at MICRO_KIND.
        return ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Video.Thumbnails.MICRO_KIND);
    }

    /**
     * Reads the embedded picture and releases the retriever in finally on every path. A
     * RuntimeException from setDataSource or getEmbeddedPicture returns null, and so does a file
     * with no picture. The bytes are then decoded twice, bounds first, with the same power-of-two
     * sampling as getBitmapMaximumScale.
     */
    public static Bitmap getBitmapForSong(String mediaPath, Context context, int height,int width) {
        Bitmap b = null;
        MediaMetadataRetriever metaRetrive = new MediaMetadataRetriever();
        byte[] picture;
        try {
            metaRetrive.setDataSource(mediaPath);
            picture = metaRetrive.getEmbeddedPicture();
        } catch (RuntimeException ex) {
            Logg.exception(ex);
            return b;
        } finally {
            try {
                metaRetrive.release();
            } catch (IOException e) {
                Logg.exception(e);
            }
        }

        if (picture != null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(picture, 0, picture.length, opt);

            final int pictureHeight = opt.outHeight;
            final int pictureWidth = opt.outWidth;
            final int inSampleSize = pictureHeight > height || pictureWidth > width ? Math.max((int) Math.pow(2, (int) Math.round(Math.log(height / (double) pictureHeight) / Math.log(0.5))), (int) Math.pow(2, (int) Math.round(Math.log(width / (double) pictureWidth) / Math.log(0.5)))) : 1;

            BitmapFactory.Options opt1 = new BitmapFactory.Options();
            opt1.inSampleSize = inSampleSize;
            b = BitmapFactory.decodeByteArray(picture, 0, picture.length, opt1);

        }
        return b;
    }

    public static Bitmap getCustomBitmapForMedia(String mediaPath, Context context) {
        // Searches the directory part of mediaPath, without recursing, for an image whose name
        // without extension equals the media file's; for example, song.mp3 is matched by song.jpg.
        // The first match in iteration order is decoded within the default display's width and
        // height, with EXIF rotation, and no match gives null.
        File mediaFile = new File(FilenameUtils.getPath(mediaPath));
        if(mediaFile.isDirectory()) {
            @SuppressWarnings("unchecked")
            Iterator<File> fileIterator = FileUtils.iterateFiles(mediaFile, ALLOWED_CUSTOM_THUMBNAIL_EXTENSIONS, false);
            String mediaFileNameWithoutExt = FilenameUtils.removeExtension(FilenameUtils.getName(mediaPath));
            while(fileIterator.hasNext()){
                final File nextFile = fileIterator.next();
                final String nextFileNameWithoutExt = FilenameUtils.removeExtension(FilenameUtils.getName(nextFile.getAbsolutePath()));
                if(nextFileNameWithoutExt.equals(mediaFileNameWithoutExt)) {
                    final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    return ImageUtil.getBitmap(nextFile.getAbsolutePath(), context, display.getWidth(), display.getHeight());
                }
            }
        }
        return null;

    }

    public static Bitmap scaleBitmap(Bitmap bitmap,int wantedHeight,int wantedWidth) {
        // One factor for both axes, the smaller of the two ratios, so the result fits the box and
        // keeps its aspect ratio; for example, 400x300 into height 150 and width 300 gives
        // min(0.5, 0.75) = 0.5, which is 200x150. Scaling is unfiltered.
        final float scaleSize = Math.min((float)wantedHeight / (float)bitmap.getHeight(), (float)wantedWidth / (float)bitmap.getWidth());
        final Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scaleSize, scaleSize);

        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, false);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a new
        // ARGB_8888 bitmap of its intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
