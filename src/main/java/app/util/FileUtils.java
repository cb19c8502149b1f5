/*
 * Turns attachment sources given as content or file URIs into local files and byte arrays, and
 * answers metadata questions about them. Images go through getResizedImageData, which reads
 * bounds, decodes with a sample size, fits the bitmap into a 720 by 1280 box and recompresses it
 * as JPEG toward a byte limit. copyAndResizeToAppFolder then streams the bytes through
 * copyAndOpenOutput and copyStream into the "attachments" folder that getAppStorageDir picks,
 * falling back to internal storage. Names there start with getAttachmentPrefix, which is what
 * deleteOldAttachments matches later. Metadata lookups query the ContentResolver with one-column
 * projections and mostly report failure as null, -1 or an empty string instead of throwing.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.Attachment;

import logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {
    /**
     * Single-column projections reused across calls: sizeProjection by getContentSize and
     * dataProjection by getDataPath.
     */
    private static final String[] sizeProjection = {MediaStore.MediaColumns.SIZE};
    private static final String[] dataProjection = {MediaStore.MediaColumns.DATA};

    /**
     * Reads the ORIENTATION column of the first row, in degrees as MediaStore stores it;
     * createThumbnail feeds the result to a rotation. A missing cursor, an empty result or any
     * exception all leave 0, so callers cannot tell an unrotated image from an unknown one.
     */
    public static int getImageOrientation(final Context context, final Uri imageUri) {
        int orientation = 0;
        try {
            Cursor cursor = context.getContentResolver().query(imageUri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                orientation = cursor.getInt(0);
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.warn("FileUtils", "Error get orientation from " + imageUri);
            }
        }
        return orientation;
    }

    /**
     * Returns the local file length whenever a path is known, otherwise a positive provider size,
     * otherwise -1. For content URIs both the SIZE and DATA columns are read; for other schemes
     * the URI path is taken as the file path.
     */
    public static long getOriginalImageSize(final Context context, final Uri mUri) {
        long size = 0;
        String imagePath = null;
        try {
            if (ContentResolver.SCHEME_CONTENT.equals(mUri.getScheme())) {
                size = getContentSize(context, mUri);
                imagePath = getDataPath(context, mUri);
                // getContentSize answers -1 rather than 0 when its query throws, so this fallback
                // runs only for a provider that reported size 0. If getDataPath gave null, new
                // File(null) throws here, the catch keeps size at 0 and the method ends at -1.
                if (size == 0) {
                    File f = new File(imagePath);
                    long fileSize = f.length();
                    size = (int) fileSize;
                }
                if (Logger.DEBUG) {
                    Logger.verbose("FileUtils", "path=" + imagePath);
                }
            } else { // file
                imagePath = mUri.getPath();
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "getOriginalImageSize", e);
            }
        }
        // A known path wins over the provider size even when the file is absent, in which case
        // length() gives 0; the provider size is returned only when no path was found.
        if (!TextUtils.isEmpty(imagePath)) {
            File file = new File(imagePath);
            return file.length();
        } else if (size > 0) {
            return size;
        }
        return -1;
    }

    public static String getRealPathFromUri(Uri contentUri, ContentResolver contentResolver) {
        if (isExistingFile(contentUri)) {
            return contentUri.toString().replace("file:", "").replace("///", "/");
        }
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = contentResolver.query(contentUri, proj, null, null, null);
            // A null cursor, an absent column or an empty result all throw inside this try and end
            // in the catch, so the method returns null for them.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "getRealPathFromURI", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Needs options already filled by a bounds-only decode. Picks the smaller of the rounded
     * height and width ratios, so the sampled image stays at least as large as the request on one
     * side. Example: 3000x4000 against 720x1280 gives heightRatio round(3.125)=3 and widthRatio
     * round(4.17)=4, so 3; an image inside both limits keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will guarantee a final image
            // with both dimensions larger than or equal to the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

        }
        return inSampleSize;
    }

    /**
     * Produces JPEG bytes for an image URI in three phases: a bounds decode for the original size,
     * a pixel decode fitted into 720x1280, and a compress loop that lowers quality until the
     * output is at most byteLimit or four passes are used. Returns null when the image cannot be
     * opened or decoded; otherwise the last compressed output, which can still exceed the limit.
     */
    public static byte[] getResizedImageData(final Context context, final Uri mUri) {
        if (Logger.DEBUG) {
            Logger.debug("FileUtils", "getResizedImageData()");
        }

        // limit for resolution
        final int wlimit = 720;
        final int hlimit = 1280;

        final ContentResolver cr = context.getContentResolver();
        InputStream imageStream = null;
        // These stay -1 when the stream cannot be opened. Then the full-size branch below reopens
        // the stream, gets FileNotFoundException again and the outer catch returns null.
        int originalImgWidth = -1;
        int originalImgHeight = -1;
        try {
            imageStream = cr.openInputStream(mUri);
            // Decode image size, only decode the stream dimension and not image data
            BitmapFactory.Options dbo = new BitmapFactory.Options();
            dbo.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth
            // and outHeight.
            BitmapFactory.decodeStream(imageStream, null, dbo);
            originalImgWidth = dbo.outWidth;
            originalImgHeight = dbo.outHeight;
        } catch (FileNotFoundException e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "IOException caught while opening stream", e);
            }
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                }
            }
        }

        // limit the dimensions of the image
        float scaleFactor = 1;
        // Shrinks by 0.75 per step until both sides fit. Example: 3000x4000 needs five steps,
        // 0.75^5 being about 0.237, giving about 711x949; an image already inside the box, or one
        // whose bounds read failed, keeps 1.
        while (originalImgWidth * scaleFactor > wlimit || originalImgHeight * scaleFactor > hlimit) {
            scaleFactor *= .75f;
        }

        if (Logger.DEBUG) {
            Logger.debug("FileUtils", "getResizedImageData: wlimit=" + wlimit + ", hlimit=" + hlimit + ", originalImgWidth=" + originalImgWidth + ", originalImgHeight=" + originalImgHeight + ", initialScaleFactor="
                    + scaleFactor + ", mUri=" + mUri);
        }

        // Shared by the decode loop and, after a reset, by the compress loop.
        int attempts = 1;
        int sampleSize = 1;
        ByteArrayOutputStream os = null;
        // Width over height of the decoded bitmap; stays 1 for images that take the full-size
        // branch.
        Float ratio = 1.f;
        Bitmap resizedBitmap = null;

        try {
            // decode with inSampleSize
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only an original larger than the box on some side is sampled and rescaled; smaller
            // ones are decoded whole.
            if (originalImgHeight > hlimit || originalImgWidth > wlimit) {
                // First decode with inJustDecodeBounds=true to check dimensions
                InputStream inputStream = null;
                try {
                    // fast sample size calculation
                    if (Logger.DEBUG) {
                        Logger.debug("FileUtils", "starting fast sample size calculation with sample size of " + sampleSize);
                    }
                    inputStream = cr.openInputStream(mUri);
                    // The same options object is reused for the pixel decode, so
                    // inJustDecodeBounds must be cleared again before it, as the next lines do.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, options);
                    // Calculate inSampleSize
                    sampleSize = calculateInSampleSize(options, wlimit, hlimit);
                    options.inJustDecodeBounds = false;
                    if (Logger.DEBUG) {
                        Logger.debug("FileUtils", "fast sample size calculation returned sample size of " + sampleSize);
                    }
                } catch (final Exception e) {
                    // Any failure in the fast calculation falls back to sampling by 1, leaving the
                    // OutOfMemoryError retries below to raise it.
                    sampleSize = 1;
                    if (Logger.DEBUG) {
                        Logger.error("FileUtils", "could not perform fast sample size calculation", e);
                    }
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                resizedBitmap = null;
                // Up to four decode passes, since attempts starts at 1 and the loop stops at 5.
                // Each OutOfMemoryError doubles the sample size, e.g. 3, 6, 12, 24; a decode that
                // returns null ends the method at once, with the finally still closing the stream.
                // A FileNotFoundException here is not caught inside and reaches the outer catch.
                do {
                    options.inSampleSize = sampleSize;
                    try {
                        imageStream = cr.openInputStream(mUri);
                        resizedBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                        if (resizedBitmap == null)
                            return null;

                        // After a pixel decode, outWidth and outHeight hold the sampled size, so
                        // ratio describes the bitmap about to be scaled.
                        final Float height = (float) options.outHeight;
                        final Float width = (float) options.outWidth;
                        ratio = (width / height);
                        // Fits the bitmap to the 720x1280 box keeping its ratio. Example: sampled
                        // 1000x1333 gives ratio 0.75 and 1280*0.75=960, above 720, so the width is
                        // pinned to 720 and the height is 720/0.75=960; ratio 0.5 gives 640, which
                        // fits, so 640x1280. A bitmap smaller than the box is enlarged to it.
                        if ((int) (1280 * ratio) <= wlimit) {
                            resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, (int) (1280 * ratio), hlimit, false);
                        } else {
                            resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, wlimit, (int) (wlimit / ratio), false);
                        }
                    } catch (final OutOfMemoryError ex) {
                        if (Logger.DEBUG) {
                            Logger.debug("FileUtils", "getResizedImageData: img too large to decode (OutOfMemoryError), may try with larger sampleSize. Curr sampleSize=" + sampleSize);
                        }
                        sampleSize *= 2;
                    } finally {
                        try {
                            if (imageStream != null) {
                                imageStream.close();
                            }
                        } catch (final IOException e) {
                        }
                    }

                    attempts++;

                } while (resizedBitmap == null && attempts < 5);
            } else {
                // Small images are decoded whole at sample size 1.
                InputStream inputStream = cr.openInputStream(mUri);
                options.inSampleSize = 1;
                resizedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }

            if (resizedBitmap == null)
                return null;

            // Upper bound in bytes for the compressed output that the loop below aims for.
            final int byteLimit = 120832;
            if (Logger.DEBUG) {
                Logger.info("FileUtils", "getResizedImageData: byteLimit = " + byteLimit);
            }

            // Starts at 95 and is only ever lowered by the proportional step below.
            int quality = 95;
            attempts = 1;
            // Runs while there is no output yet or it is larger than byteLimit, for at most four
            // passes; when passes run out the last output is kept even if still too large.
            while ((os == null || os.size() > byteLimit) && attempts < 5) {

                try {
                    // Rescaling happens on every pass for an oversized original and from the
                    // second pass on for a small one whose output was too big. The target comes
                    // only from ratio and the limits, so dimensions repeat pass to pass and the
                    // output shrinks across passes through quality.
                    if (originalImgWidth > wlimit || originalImgHeight > hlimit || (os != null && (os.size() > byteLimit))) {
                        // Derived from scaleFactor for the log message only.
                        final int width = (int) (originalImgWidth * scaleFactor);
                        final int height = (int) (originalImgHeight * scaleFactor);

                        if (Logger.DEBUG) {
                            Logger.debug("FileUtils", "getResizedImageData: retry scaling using Bitmap.createScaledBitmap: w=" + width + ", h=" + height);
                        }

                        if ((int) (1280 * ratio) <= wlimit) {
                            resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, (int) (1280 * ratio), hlimit, false);
                        } else {
                            resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, wlimit, (int) (wlimit / ratio), false);
                        }

                        if (resizedBitmap == null) {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                }
                            }
                            return null;
                        }
                    }

                    // A fresh stream per pass drops the output of the pass before.
                    os = new ByteArrayOutputStream();

                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                    final int len = os.size();
                    if (len > byteLimit) {
                        // Scales quality by how far over the limit the output was. Example: 95
                        // with 241664 bytes gives 95*120832/241664 = 47 in integer arithmetic.
                        // JPEG size does not follow quality linearly, so the second compress below
                        // can still be too big and the loop condition checks again.
                        quality = quality * byteLimit / len;
                        if (Logger.DEBUG) {
                            Logger.debug("FileUtils", "getResizedImageData: compress(2) w/ quality=" + quality);
                        }
                        os = new ByteArrayOutputStream();
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                    }
                } catch (final OutOfMemoryError ex) {
                    // The pass is abandoned with os as it stood, and the loop goes on to its next
                    // attempt.
                    if (Logger.DEBUG) {
                        Logger.debug("FileUtils", "getResizedImageData - image too big (OutOfMemoryError), will try with smaller scale factor, cur scale factor: " + scaleFactor);
                    }
                }

                if (Logger.DEBUG) {
                    Logger.debug("FileUtils", "attempt=" + attempts + " size=" + (os == null ? 0 : os.size()) + " width=" + (originalImgWidth * scaleFactor) + " height=" + (originalImgHeight * scaleFactor) + " scaleFactor=" + scaleFactor
                            + " quality=" + quality);
                }
                // Only affects the width and height figures that are logged.
                scaleFactor *= .75f;

                attempts++;
            }

            // Frees pixel memory once the bytes exist; the bitmap cannot be used after this.
            resizedBitmap.recycle();
            // os stays null only if every pass threw before reaching the new stream.
            byte[] resizedImageData = os == null ? null : os.toByteArray();

            if (os != null) {
                try {
                    os.close();
                } catch (final IOException e) {
                }
            }
            return resizedImageData;
        } catch (final FileNotFoundException e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "getResizedImageData.FileNotFoundException", e);
            }
            return null;
        }
    }

    public static boolean isExistingFile(Uri uri) {
        if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
            final File file = new File(uri.getPath());
            return file.exists();
        } else {
            return false;
        }
    }

    /**
     * Content URIs open through the resolver; every other scheme, including none, treats the URI
     * path as a local file path. Returns null when the file is missing or the URI or its path is
     * null; the caller owns and must close the stream.
     */
    public static InputStream openUriStream(Context context, Uri uri) {
        InputStream in = null;
        try {
            final String scheme = uri.getScheme();
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                in = context.getContentResolver().openInputStream(uri);
            } else {
                String uriStr = uri.getPath();
                in = new FileInputStream(uriStr);
            }
        } catch (final FileNotFoundException e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "streamFromUri FileNotFoundException", e);
            }
        } catch (final NullPointerException e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "streamFromUri NullPointerException", e);
            }
        }
        return in;
    }

    /**
     * Copies in 2048-byte chunks until read returns 0 or -1, then flushes; neither stream is
     * closed, which stays with the caller.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[2048];
        int len;
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
        }
        os.flush();
    }

    /**
     * Same copy as copyStream in 1024-byte chunks but without a flush, logging each chunk even
     * when Logger.DEBUG is off.
     */
    public static void copyFile(InputStream is, OutputStream os) throws IOException {
        Logger.verbose("FileUtils", "copyFile");
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
            Logger.verbose("FileUtils", "copyFile len=" + len);
        }
    }

    /**
     * Copies a bundled asset into the attachments folder under the same name and returns "file:"
     * plus its absolute path, or null on any exception. Being static synchronized, only one asset
     * copy runs at a time across threads; both streams are closed in finally.
     */
    public static synchronized Uri copyAssetToAppDir(final Context context, final String fileName) {
        FileOutputStream output = null;
        InputStream input = null;
        final AssetManager assetManager = context.getAssets();
        final StringBuilder res = new StringBuilder();
        try {
            input = assetManager.open(fileName);
            output = copyAndOpenOutput(context, input, "attachments", fileName, res, true);
            copyStream(input, output);
            // res holds the absolute path appended by copyAndOpenOutput, so the result looks like
            // "file:/.../attachments/name".
            return Uri.parse("file:" + res.toString());
        } catch (final Exception e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "copyFileFromAssetsToAppDir exception:", e);
            }
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (final IOException e) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Type 2 is re-encoded as JPEG through getResizedImageData. Any other type is copied byte for
     * byte. Returns a "file:" URI of the copy, or null.
     */
    public static Uri copyAndResizeToAppFolder(final Context context, final int messageId, final int AttachType, final Uri imageUri, final int imageOrientation) {
        OutputStream os = null;
        InputStream fis = null;
        try {
            final StringBuilder res = new StringBuilder();
            if (Logger.DEBUG) {
                Logger.debug("FileUtils", "copyToAppFolder orientation " + imageOrientation);
            }
            String fileName = getFileName(imageUri);
            String ext = getFileExtension(context, imageUri);
            if (Logger.DEBUG) {
                Logger.debug("FileUtils", "copyAndResize fname " + fileName + " ext " + ext);
            }
            final StringBuilder destFileName = new StringBuilder();
            // Destination is prefix, source name, then dot and extension: message 7 and the URI
            // above give attach7_42 followed by the extension. The prefix is what
            // deleteOldAttachments matches; with no MIME type the dot and extension are left off.
            destFileName.append(FileUtils.getAttachmentPrefix(messageId));
            destFileName.append(fileName);
            if (ext != null) {
                destFileName.append(".").append(ext);
            }
            if (Logger.DEBUG) {
                Logger.debug("FileUtils", "Local file name: " + destFileName);
            }
            // Type 2 reads from the in-memory JPEG, so the size passed on below is its exact
            // length; imageOrientation is only logged.
            if (AttachType == 2) {
                byte[] data = getResizedImageData(context, imageUri);
                if (data == null)
                    return null;
                fis = new ByteArrayInputStream(data);
            } else {
                fis = openUriStream(context, imageUri);
                if (fis == null)
                    return null;
            }
            // copyAndOpenOutput takes the required space from fis.available() and returns null
            // only for a null stream, which the checks above rule out.
            os = copyAndOpenOutput(context, fis, "attachments", destFileName.toString(), res, true);
            copyStream(fis, os);
            return Uri.parse("file:" + res.toString());
        } catch (final IOException e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "copyAndResize:IOException", e);
            }
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Writes text as UTF-8 to targetDir/targetFileName, replacing any existing file, and returns
     * the absolute path, or null on IOException. The debug log includes the whole text.
     */
    public static String writeStringToFile(File targetDir, String targetFileName, String text) {

        FileOutputStream os = null;
        InputStream fis = null;
        try {

            fis = new ByteArrayInputStream(text.getBytes("UTF8"));

            File targetFile = new File(targetDir, targetFileName);
            // The delete and recreate results are only logged; the FileOutputStream below
            // truncates the file in any case.
            if (targetFile.exists()) {
                boolean isDel = targetFile.delete();
                boolean isCreated = targetFile.createNewFile();
                if (Logger.DEBUG) {
                    Logger.debug("FileUtils", "File " + targetFileName + " exist. Delete old " + isDel + " recreating " + isCreated);
                }
            }

            os = new FileOutputStream(targetFile);

            if (Logger.DEBUG) {
                Logger.debug("FileUtils", "create File " + targetDir.toString() + File.separator + targetFileName + " text : " + text);
            }
            copyFile(fis, os);
            return targetFile.getAbsolutePath();
        } catch (IOException e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "Create file failed.", e);
            }
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Opens, but does not fill, the destination stream and appends its absolute path to
     * fullPathFileName, which callers pass empty and read after a successful return. External
     * storage is used when getAppStorageDir finds room for sourceStream.available() bytes;
     * otherwise the file goes to the app's private files directory. Returns null for a null
     * source; the caller closes the stream.
     */
    private static FileOutputStream copyAndOpenOutput(Context context, InputStream sourceStream, String localDir, String aLocalFileName,
            StringBuilder fullPathFileName, boolean isNoMidia) throws IOException {
        FileOutputStream fw = null;
        if (sourceStream == null) {
            if (Logger.DEBUG) {
                Logger.debug("FileUtils", "InputStream is NULL. Cannot create File in application directory");
            }
            return null;
        }
        if (Logger.DEBUG) {
            Logger.debug("FileUtils", "createOutFileInAplicationDir localDir:" + localDir + " localFilename:" + aLocalFileName + " isNoMidia:" + isNoMidia);
        }

        final File localDirFile = getAppStorageDir(localDir, sourceStream.available());
        if (localDirFile != null) {
            if (isNoMidia) {
                File idNomedia;
                // A .nomedia file tells the Android media scanner to skip the folder, so copies do
                // not show up in galleries.
                idNomedia = new File(localDirFile + "/" + ".nomedia");
                if (!idNomedia.exists())
                    idNomedia.createNewFile();
            }
            final File localFile = new File(localDirFile, aLocalFileName);
            // An existing file is removed so the copy starts from an empty file.
            if (localFile.exists()) {
                boolean result = localFile.delete();
                if (Logger.DEBUG) {
                    Logger.debug("FileUtils", "Attachment " + aLocalFileName + " exist. Delete it before coping " + result + ".");
                }
            }
            localFile.createNewFile();
            if (localFile.isDirectory()) {
                if (Logger.DEBUG) {
                    Logger.debug("FileUtils", "IS DIRECTORY");
                }
            }
            fw = new FileOutputStream(localFile);
            fullPathFileName.append(localFile.getAbsolutePath());
        } else {
            // fall back to internal storage
            fullPathFileName.append(context.getFilesDir().getAbsolutePath());
            fullPathFileName.append(File.separator);
            fullPathFileName.append(aLocalFileName);
            // openFileOutput accepts only a plain name without path separators, so aLocalFileName
            // must be one on this path.
            fw = context.openFileOutput(aLocalFileName, Context.MODE_PRIVATE);
        }
        return fw;
    }

    /**
     * Example: message 12 gives "attach12_"; the trailing underscore keeps it from matching names
     * of message 1 or 120.
     */
    public static String getAttachmentPrefix(final long messageId) {
        return "attach" + messageId + "_";
    }

    /**
     * Example: message 12, index 3 gives "attach12_3.txt".
     */
    public static String createAttachmentFileName(long messageId, int index) {
        String name = getAttachmentPrefix(messageId) + index + ".txt";
        if (Logger.DEBUG) {
            Logger.debug("FileUtils", "Create file attachment name: " + name);
        }
        return name;
    }

    /**
     * Removes files in the attachments folder whose names start with the prefix of messageId and
     * are not listed in excluded, compared by exact name. Nothing happens unless external storage
     * is mounted; passing -1 skips the free-space check.
     */
    public static void deleteOldAttachments(final int messageId, final ArrayList<String> excluded) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            AttachmentFilter filter = new AttachmentFilter(getAttachmentPrefix(messageId), excluded);
            File appAttachmentsDir = getAppStorageDir("attachments", -1);
            if (appAttachmentsDir.exists()) {
                File[] deleted = appAttachmentsDir.listFiles(filter);
                if (deleted != null && deleted.length > 0) {
                    for (File file : deleted) {
                        boolean result = file.delete();
                        if (Logger.DEBUG) {
                            Logger.debug("FileUtils", "Delete Old Attachment file : " + file.getAbsolutePath() + " is " + result);
                        }
                    }
                }
            }
        } else {
            if (Logger.DEBUG) {
                Logger.warn("FileUtils", "SDCARD is unmount. Cannot delete unused files now.");
            }
        }
    }

    /**
     * Decodes with the platform default charset. A missing file makes readFileBytes return null,
     * new String(null) throws, and the catch returns null.
     */
    public static String readFileToString(String filename) {
        try {
            byte[] bytes = readFileBytes(filename);
            return new String(bytes);
        } catch (final Exception e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "fileToString exception", e);
            }
        }
        return null;
    }

    /**
     * Returns an empty array when the folder is unavailable; listFiles itself can still return
     * null on an I/O error.
     */
    public static File[] listAttachmentFiles() {
        File attFolder = FileUtils.getAppStorageDir("attachments", -1);
        File[] res = new File[] {};
        if (attFolder != null && attFolder.exists()) {
            res = attFolder.listFiles();
        }
        return res;
    }

    /**
     * Resolves the app folder on external storage, named by the application, plus an optional
     * subfolder, creating missing directories. Returns null when storage is not mounted or
     * requiredSpace is not below free space; a requiredSpace of zero or less skips the check.
     */
    public static File getAppStorageDir(String localDir, int requiredSpace) {

        String storageState = Environment.getExternalStorageState();
        File extStorage = Environment.getExternalStorageDirectory();

        final StatFs stat = new StatFs(extStorage.getAbsolutePath());
        boolean cardHasEnoughSpace = true;
        if (requiredSpace > 0) {
            long bs = stat.getBlockSize();
            int db = stat.getFreeBlocks();

            // The int times long product is computed as long. Example: 4096-byte blocks and 1000
            // free blocks give 4096000 bytes, so a requiredSpace of 5000000 fails the check.
            long availableSize = db * bs;
            cardHasEnoughSpace = requiredSpace < availableSize;
        }

        if (Environment.MEDIA_MOUNTED.equals(storageState) && cardHasEnoughSpace) {
            extStorage = Environment.getExternalStorageDirectory();
            File f = new File(extStorage, CallsAutoresponderApplication.getAppFolderName(CallsAutoresponderApplication.getAppContext()));
            if (!f.exists()) {
                boolean isCreated = f.mkdirs();
                if (Logger.DEBUG) {
                    Logger.debug("FileUtils", "Created app folder " + f.getAbsolutePath() + " result=" + isCreated);
                }
            }
            if (!TextUtils.isEmpty(localDir)) {
                f = new File(f, localDir);
                if (!f.exists()) {
                    f.mkdirs();
                    if (Logger.DEBUG) {
                        Logger.debug("FileUtils", "Created app subfolder folder " + f.getAbsolutePath());
                    }
                }
            }
            return f;
        } else {
            return null;
        }
    }

    /**
     * Decodes the whole image, doubling the sample size after each OutOfMemoryError. Only passes
     * that finish decoding count toward the limit of three, so a null result is retried at the
     * same sample size while out-of-memory retries are not counted. Any other exception returns
     * null.
     */
    private static Bitmap decodeSampledBitmap(final Context context, final Uri imageUri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap resizedBitmap = null;
        int attempts = 0;
        int sampleSize = 1;
        InputStream imageStream = null;
        while (resizedBitmap == null && attempts < 3) {
            try {
                if (Logger.DEBUG) {
                    Logger.debug("FileUtils", "Try create bitmap sampleSize: " + sampleSize + " attempts " + attempts);
                }
                options.inSampleSize = sampleSize;
                imageStream = context.getContentResolver().openInputStream(imageUri);
                resizedBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                attempts++;
            } catch (final OutOfMemoryError ex) {
                sampleSize *= 2;
                if (Logger.DEBUG) {
                    Logger.debug("FileUtils", "OutOfMemoryError creating bitmap. sampleSize: " + sampleSize);
                }
            } catch (final Exception ex) {
                if (Logger.DEBUG) {
                    Logger.debug("FileUtils", "Exception : " + ex.getMessage());
                }
                return null;
            } finally {
                if (imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (final IOException e) {
                    }
                }
            }
        }
        return resizedBitmap;

    }

    /**
     * Decodes the image, fits it into a 200x200 box keeping its ratio, then rotates it by the
     * orientation in degrees; a negative imageOrientation means ask the provider. Returns null if
     * decoding fails; on an Error the last bitmap assigned is returned, which may be unscaled or
     * unrotated.
     */
    public static Bitmap createThumbnail(final Context context, final Uri imageUri, final int imageOrientation) {

        Bitmap bmap = null;
        try {
            bmap = decodeSampledBitmap(context, imageUri);
            if (bmap == null)
                return null;
            int orientation = imageOrientation;
            if (orientation < 0) {
                orientation = getImageOrientation(context, imageUri);
            }

            if (Logger.DEBUG) {
                Logger.debug("FileUtils", "orientation: " + orientation);
            }

            final int targetSize = 200;

            Float height = (float) bmap.getHeight();
            Float width = (float) bmap.getWidth();

            Float ratio = (width / height);
            if (Logger.DEBUG) {
                Logger.debug("FileUtils", "createScaledBitmap ratio: " + ratio);
            }

            int newW;
            int newH;
            // Example: 1000x1500 gives ratio 0.667 and 133, which fits, so 133x200; 1500x1000
            // gives ratio 1.5 and 300, so 200x133. A 90 degree rotation then turns 133x200 into
            // 200x133.
            if ((int) (targetSize * ratio) <= targetSize) {
                newW = (int) (targetSize * ratio);
                newH = targetSize;
            } else {
                newW = targetSize;
                newH = (int) (targetSize / ratio);
            }

            bmap = Bitmap.createScaledBitmap(bmap, newW, newH, false);
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            if (Logger.DEBUG) {
                Logger.debug("FileUtils", "rotate Bitmap orientation: " + orientation);
            }
            // The true filter flag smooths pixels while rotating.
            bmap = Bitmap.createBitmap(bmap, 0, 0, bmap.getWidth(), bmap.getHeight(), matrix, true);
        } catch (FileNotFoundException e1) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "Image resize error FileNotFoundException :", e1);
            }
        } catch (Error e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "Image resize error :", e);
            }
        }
        return bmap;
    }

    /**
     * Returns null when the file does not exist; otherwise allocates a buffer of the file length
     * and fills it with a single read call.
     */
    private static byte[] readFileBytes(final String filename) throws IOException {

        byte[] buffer = null;
        File file = new File(filename);

        if (file.exists()) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(file);
                buffer = new byte[(int) file.length()];
                fis.read(buffer);
                fis.close();

            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return buffer;
    }

    /**
     * Returns the text after the last dot, e.g. "gz" for "a.tar.gz" and "" for "name."; null for
     * null or empty input, no dot, or a dot in first place such as ".nomedia".
     */
    public static String parseFileExtension(final String fileBase) {
        String ext = null;
        if (TextUtils.isEmpty(fileBase))
            return null;
        int dpos = fileBase.lastIndexOf(".");
        if (dpos <= 0)
            return null;
        ext = fileBase.substring(dpos + 1);
        if (Logger.DEBUG) {
            Logger.debug("FileUtils", "getFileExtentionByParsing extention : " + ext);
        }
        return ext;
    }

    /**
     * Derives the extension from the provider's MIME type through Attachment, not from the name;
     * null when no MIME type is found.
     */
    public static String getFileExtension(final Context context, final Uri uri) {
        String ext = null;
        if (Logger.DEBUG) {
            Logger.debug("FileUtils", "getFileExtention uri : " + uri.toString());
        }
        String mimeType = getMimeType(context, uri);

        if (mimeType == null)
            return null;
        ext = Attachment.getExtensionByMimeType(mimeType);
        return ext;
    }

    /**
     * Reads MIME_TYPE from the first row; no cursor, no row or any exception yields null. The
     * finally closes the cursor also after the early return.
     */
    public static String getMimeType(final Context context, final Uri uri) {
        String mimeType = null;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, new String[] {
                    MediaStore.MediaColumns.MIME_TYPE
            }, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                mimeType = cursor.getString(0);
                if (Logger.DEBUG) {
                    Logger.debug("FileUtils", "Mimetype : " + mimeType);
                }
                return mimeType;
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", "Error get mime type", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (Logger.DEBUG) {
            Logger.debug("FileUtils", "Mimetype not found. Return null.");
        }
        return null;
    }

    public static String getFileName(final Uri uri) {
        String name = null;
        try {
            File file = new File(uri.toString());
            name = file.getName();
        } catch (final Exception ex) {
            if (Logger.DEBUG) {
                Logger.debug("FileUtils", "Error extract file name");
            }
        }
        return name;
    }

    /**
     * Returns the part after the last File.separator, e.g. "a.jpg" for "/sdcard/a.jpg", or fname
     * unchanged with no separator. A null fname throws NullPointerException, which getDisplayName
     * absorbs in its catch.
     */
    public static String getBaseName(String fname) {
        String result = fname;
        String separator = File.separator;
        if (fname.contains(separator)) {
            result = fname.substring(fname.lastIndexOf(separator) + 1, fname.length());
        }
        return result;
    }

    // return -1 when file not exist,
    // return file size when file exist.
    public static long getFileSize(final Uri uri) {
        int fileSize = -1;
        // Uses only the URI path as a local file, whatever the scheme, so a content URI is checked
        // by its path component.
        String uriStr = uri.getPath();
        File file = new File(uriStr);

        if (file.exists()) {
            if (Logger.DEBUG) {
                Logger.verbose("FileUtils", "file EXIST=" + uriStr + " size=" + file.length());
            }
            fileSize = (int) file.length();
        } else {
            if (Logger.DEBUG) {
                Logger.verbose("FileUtils", "file NOT EXIST=" + uriStr + "uriStr=" + uri.getPath());
            }
        }
        return fileSize;
    }

    /**
     * Reads the DATA column of the first row; null for no cursor, no rows, an exception or a null
     * value.
     */
    public static String getDataPath(Context context, Uri uri) {
        Cursor metadata = null;
        String fullPath = null;

        try {
            metadata = context.getContentResolver().query(uri, dataProjection, null, null, null);

            if (null == metadata || !metadata.moveToFirst()) {
                return null;
            }
            fullPath = metadata.getString(0);

        } catch (Exception ex) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", uri.toString() + " cannot get fullPath", ex);
            }
        } finally {
            if (null != metadata)
                metadata.close();
        }
        return fullPath;
    }

    /**
     * Reads SIZE from the first row. With no cursor or no rows it falls back to getFileSize, which
     * treats the URI path as a local file; an exception leaves -1.
     */
    public static long getContentSize(final Context context, final Uri uri) {
        Cursor metadata = null;
        long contentSize = -1;

        try {
            metadata = context.getContentResolver().query(uri, sizeProjection, null, null, null);

            if (metadata == null || metadata.getCount() <= 0) {
                return getFileSize(uri);
            }
            metadata.moveToPosition(0);
            contentSize = metadata.getLong(metadata.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));

        } catch (Exception ex) {
            if (Logger.DEBUG) {
                Logger.error("FileUtils", uri.toString() + " cannot get fullPath", ex);
            }
        } finally {
            if (null != metadata)
                metadata.close();
        }
        return contentSize;
    }

    /**
     * Returns "" for a null URI or a query with no rows, the last path segment for file URIs,
     * otherwise DISPLAY_NAME. A null DISPLAY_NAME falls back to the base name of
     * getRealPathFromUri; if that path is null, getBaseName throws, the catch runs and null is
     * returned.
     */
    public static String getDisplayName(final Context context, final Uri uri) {
        Cursor metadata = null;
        String mName = "";
        if (uri == null)
            return mName;

        String scheme = uri.getScheme();
        if (!TextUtils.isEmpty(scheme) && scheme.equals("file")) {
            mName = uri.getLastPathSegment();
        } else {
            try {
                final String[] mediaProjection = new String[] {
                        MediaStore.MediaColumns.DISPLAY_NAME
                };
                metadata = context.getContentResolver().query(uri, mediaProjection, null, null, null);

                if (metadata != null && metadata.getCount() > 0) {
                    metadata.moveToPosition(0);
                    mName = metadata.getString(metadata.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                    if (mName == null) {
                        mName = FileUtils.getBaseName(FileUtils.getRealPathFromUri(uri, context.getContentResolver()));
                    }
                }
                if (mName == null && Logger.DEBUG) {
                    Logger.warn("FileUtils", "Fail to extract attachment file name");
                }
            } catch (Exception ex) {
                if (Logger.DEBUG) {
                    Logger.error("FileUtils", uri.toString() + " cannot get media file name", ex);
                }
            } finally {
                if (null != metadata)
                    metadata.close();
            }
        }
        return mName;
    }

    /**
     * Takes the extension from the path with MimeTypeMap and maps it to a MIME type; null when the
     * map has no entry for it.
     */
    public static String getMimeTypeOfFile(File preparedFile) {
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(preparedFile.getPath());

        String mime = null;
        if (fileExtension != null)
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        return mime;
    }

    /**
     * Accepts files whose names start with prefix and do not equal any excluded name. Any
     * exception, such as a null excludedNames, rejects the file, so deleteOldAttachments then
     * deletes nothing.
     */
    private static class AttachmentFilter implements FileFilter {

        String prefix;
        /**
         * Compared with equals against the bare file name, not the full path.
         */
        ArrayList<String> excludedNames;

        public AttachmentFilter(String prefix, ArrayList<String> excluded) {
            this.prefix = prefix;
            this.excludedNames = excluded;
        }

        @Override
        public boolean accept(File pathname) {

            try {
                String fname = pathname.getName();
                if (!fname.startsWith(prefix)) {
                    return false;
                }

                for (String name : excludedNames) {
                    if (fname.equals(name)) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error("FileUtils", "AttachmentsFileFilter exception: ", e);
                }
                return false;
            }
        }
    }

}
