/*
 * Saves captured photos and recorded-video paths in one album folder, registers them with the
 * Android MediaStore, and lists, opens, edits, shares and deletes them. The folder comes from
 * getMediaDirectory, which uses a custom storage root from App settings when that is enabled and
 * otherwise DCIM plus the album name; createPhotoPath, createVideoPath and getAlbumFiles all go
 * through it. savePhoto writes the JPEG bytes, may flip the file, then requests a media scan and
 * inserts its own MediaStore row. getGalleryEntries lists the folder's files newest first and
 * attaches content URIs from MediaStore rows whose stored path equals a file's path. Many methods
 * catch and log exceptions and return null, zero, false or a partial result instead of throwing.
 */
package mirimex.snake.camera.gallery;

import mirimex.snake.camera.App;
import mirimex.snake.camera.FlavorConstants;
import mirimex.snake.camera.R;
import mirimex.snake.camera.utils.ApiHelper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;

import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class GalleryManager
{
    public static String TAG = GalleryManager.class.getSimpleName();

    private static final int PICTURE_QUALITY = 100;

    public final static String INTENT_GENERIC_IMAGE_TYPE = "image/*";
    public final static String INTENT_GENERIC_VIDEO_TYPE = "video/*";
    public final static String INTENT_TYPE_IMAGE = "image/jpeg";
    public final static String INTENT_TYPE_VIDEO = "video/mp4";

    /**
     * Application context fixed in the constructor; every content query, toast and startActivity
     * here goes through it, which is why intents started from it carry FLAG_ACTIVITY_NEW_TASK.
     */
    private Context mContext;

    public GalleryManager(Context context)
    {
        // Holding the application context instead of the passed Activity keeps a long-lived
        // manager from keeping that Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Chosen from the file name in getGalleryEntries: a name ending in mp4 is Video, any other
     * listed file is Image.
     */
    public static enum MediaType
    {
        Image,
        Video
    }

    /**
     * One album item: path comes from the folder listing and uri from a matching MediaStore row,
     * so either can stay null depending on the constructor used and whether a row was found.
     */
    public static class GalleryEntry
    {
        public String path;
        public Uri uri;
        public MediaType type;

        public GalleryEntry(Uri uri, String path, MediaType type)
        {
            this.uri = uri;
            this.path = path;
            this.type = type;
        }

        public GalleryEntry(String path, MediaType type)
        {
            this.path = path;
            this.type = type;
        }

        public GalleryEntry(Uri uri, MediaType type)
        {
            this.uri = uri;
            this.type = type;
        }

    }





    /**
     * Builds a MediaStore video row from the given size, duration and optional location, and
     * returns the new content URI, or null if the insert throws.
     */
    public Uri addVideoFileToMediaStore(File videoFile, int width, int height,
                                        long duration, Location loc)
    {

        final ContentValues values = new ContentValues();
        values.put(VideoColumns.TITLE, videoFile.getName());
        values.put(VideoColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(VideoColumns.DATA, videoFile.getAbsolutePath());
        values.put(VideoColumns.WIDTH, width);
        values.put(VideoColumns.HEIGHT, height);
        values.put(VideoColumns.DURATION, duration);
        // The MediaColumns width and height are written only where ApiHelper reports the platform
        // has them.
        if (ApiHelper.HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT)
        {
            values.put(MediaColumns.WIDTH, width);
            values.put(MediaColumns.HEIGHT, height);
        }
        if (loc != null) {
            values.put(VideoColumns.LATITUDE, loc.getLatitude());
            values.put(VideoColumns.LONGITUDE, loc.getLongitude());
        }

        // The bucket id is the hashCode of the lowercased parent path, so the same folder written
        // with different letter case gets the same id; the display name is the lowercased folder
        // name.
        File parentFile = videoFile.getParentFile();
        String path = parentFile.toString().toLowerCase(Locale.US);
        String name = parentFile.getName().toLowerCase(Locale.US);
        values.put(ImageColumns.BUCKET_ID, path.hashCode());
        values.put(ImageColumns.BUCKET_DISPLAY_NAME, name);

        Uri uri = null;
        try {
            uri = mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
        }
        return uri;
    }

    /**
     * Names are unique only to the second: two recordings started within the same second get the
     * same VID_ path.
     */
    public String createVideoPath()
    {
        File mediaDirectory = getMediaDirectory();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        return mediaDirectory.getPath() + File.separator + "VID_" + timeStamp + ".mp4";
    }

    /**
     * Looks up the newest image through getGalleryEntries, so it opens a content URI rather than a
     * file URI.
     */
    public void showLatestImage(Activity activity)
    {
        try
        {
            Uri uri = null;

            List<GalleryEntry> itemList = getGalleryEntries();

            // Entries come newest first from the folder listing, so the first image is the latest
            // photo. If that entry had no matching MediaStore row, its uri is null and nothing
            // opens, with no toast.
            if (itemList.size() > 0)
            {
                for (GalleryEntry entry : itemList)
                {
                    if (entry.type == MediaType.Image)
                    {
                        uri = entry.uri;
                        break;
                    }
                }
            }
            else
            {
                // The toast appears only when the folder holds no jpg or mp4 files at all; a
                // folder with only videos shows nothing here.
                MsgHelper.toastShort(mContext, mContext.getResources().getString(R.string.gallery_alert_empty));
            }

            if (uri != null)
                IntentHelper.openImageUri(activity, uri);

        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
        }
    }

    public void showLatestVideo(Activity activity)
    {
        try
        {
            Uri uri = null;

            // Unlike showLatestImage, this skips MediaStore and opens a file URI built from the
            // newest mp4 in the folder.
            File[] files = getAlbumFiles(new String[]{"mp4"});
            if (files.length > 0)
            {
                uri = Uri.fromFile(files[0]);
            }
            else
            {
                MsgHelper.toastShort(mContext, mContext.getResources().getString(R.string.gallery_alert_empty));
            }

            if (uri != null)
            {
                openVideoUri(activity, uri);
            }
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
        }
    }

    /**
     * Delegates to showLatestImage, opening the single newest photo.
     */
    public void showImageGallery(Activity activity)
    {
        showLatestImage(activity);
    }

    /**
     * Delegates to showLatestVideo, opening the single newest video.
     */
    public void showVideoGallery(Activity activity)
    {
        showLatestVideo(activity);
    }


    private boolean openVideoUri(Context context, Uri uri)
    {
        return openVideoUri(context, uri, null);
    }

    /**
     * Sends ACTION_VIEW with the generic video type, limited to packageName when it is non-null;
     * returns true if startActivity did not throw, otherwise opens the gallery through
     * IntentHelper and returns false.
     */
    private boolean openVideoUri(Context context, Uri uri, String packageName)
    {
        boolean ret = true;
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, INTENT_GENERIC_VIDEO_TYPE);
            if (packageName != null)
                intent.setPackage(packageName);

            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if(!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);

        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);

            // fall back
            IntentHelper.openGallery(context);
            ret = false;
        }
        return ret;
    }


    /**
     * Returns the media folder's files whose names end in one of the given extensions, newest
     * modification time first. Gives an empty array when getMediaDirectory returns null, and null
     * when listFiles cannot list the folder.
     */
    public File[] getAlbumFiles(final String[] extensions)
    {
        File[] files = new File[0];

        File mediaDirectory = getMediaDirectory();

        if (mediaDirectory != null)
        {
            files = mediaDirectory.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    boolean accept = false;

                    for(String ext: extensions)
                    {
                        // The name is lowercased before the test, so "VID_1.MP4" matches the
                        // extension "mp4"; a file named "mp4" with no dot does not.
                        if (name.toLowerCase().endsWith("." + ext))
                        {
                            accept = true;
                            break;
                        }
                    }

                    return accept;
                }
            });

            if (files != null && files.length > 0)
            {
                // Newest first
                Arrays.sort(files, new Comparator<File>()
                {
                    public int compare(File f1, File f2)
                    {
                        // Comparing Long values instead of subtracting avoids int overflow; f2
                        // before f1 gives descending order, e.g. times 200 and 100 sort as 200,
                        // 100.
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });
            }
        }

        return files;
    }

    /**
     * Merges the folder listing with MediaStore: files give the entries and their order, and image
     * and video rows only fill in uri for a file whose path matches exactly. Rows without a file
     * are ignored, and files without a row keep a null uri.
     */
    public List<GalleryEntry> getGalleryEntries()
    {
        LinkedHashMap<String, GalleryEntry> uriMap = new LinkedHashMap<String, GalleryEntry>();
        TreeMap<String, GalleryEntry> dateSortedMap = new TreeMap<String, GalleryEntry>();

        try
        {
            // Files
            File[] files = getAlbumFiles(new String[]{"mp4", "jpg"});
            if (files != null)
            {
                for (File file : files)
                {
                    MediaType type = MediaType.Image;
                    // The test has no dot, so any lowercased name ending in mp4 counts as video
                    // and everything else from the jpg/mp4 listing as image.
                    if (file.getName().toLowerCase().endsWith("mp4"))
                        type = MediaType.Video;

                    GalleryEntry entry = new GalleryEntry(file.getPath(), type);
                    // LinkedHashMap keeps the newest-first order from getAlbumFiles and lets the
                    // cursor loops find an entry by its path.
                    uriMap.put(entry.path, entry);
                }
            }

            // images
            String[] IMAGE_PROJECTION = {ImageColumns._ID, ImageColumns.BUCKET_DISPLAY_NAME,
                    ImageColumns.MIME_TYPE,
                    ImageColumns.DATA};

            // The selection has two placeholders, so getAlbumNames must supply exactly two album
            // names.
            Cursor imageCursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PROJECTION,
                    ImageColumns.BUCKET_DISPLAY_NAME + " in (?,?)",
                    getAlbumNames(),
                    ImageColumns.DATE_TAKEN + " DESC");


            if (imageCursor != null && imageCursor.getCount() > 0)
            {

                while (imageCursor.moveToNext())
                {
                    int mediaId = imageCursor.getInt(imageCursor.getColumnIndex(ImageColumns._ID));

                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(mediaId));
                    String path = imageCursor.getString(imageCursor.getColumnIndex(ImageColumns.DATA));

                    // A path missing from the folder listing finds no entry and is skipped, so the
                    // result never grows beyond the files on disk.
                    GalleryEntry entry = uriMap.get(path);
                    if (entry != null)
                        entry.uri = uri;
                }

            }
            if (imageCursor != null)
                imageCursor.close();


            // Videos
            String[] VIDEO_PROJECTION = {VideoColumns._ID, VideoColumns.BUCKET_DISPLAY_NAME,
                    VideoColumns.MIME_TYPE,
                    VideoColumns.DATA};

            Cursor videoCursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    VIDEO_PROJECTION,
                    VideoColumns.BUCKET_DISPLAY_NAME + " in (?,?)",
                    getAlbumNames(),
                    VideoColumns.DATE_TAKEN + " DESC");


            if (videoCursor != null && videoCursor.getCount() > 0)
            {

                while (videoCursor.moveToNext())
                {
                    int mediaId = videoCursor.getInt(videoCursor.getColumnIndex(ImageColumns._ID));
                    Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.toString(mediaId));
                    String path = videoCursor.getString(videoCursor.getColumnIndex(ImageColumns.DATA));

                    // Same path match as for images; a video row only sets the uri of a file
                    // already listed.
                    GalleryEntry entry = uriMap.get(path);
                    if (entry != null)
                        entry.uri = uri;
                }
            }
            if (videoCursor != null)
                videoCursor.close();

        }
        catch (Exception ex)
        {
            // An exception part way through still returns whatever entries were built, some
            // perhaps without a uri.
            LogHelper.logx(ex);
        }


        // Returned in folder order, newest file first, not in the cursors' DATE_TAKEN order.
        return new ArrayList<GalleryEntry>(uriMap.values());

    }

    public String getAlbumName()
    {
        return FlavorConstants.ALBUM_NAME;
    }

    public String[] getAlbumNames()
    {
        return FlavorConstants.ALBUM_NAMES;
    }

    /**
     * Returns DCIM plus the album name, creating both folders when missing.
     */
    public File getDefaultMediaDirectory()
    {
        File directory;

        directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!directory.exists())
        {
            directory.mkdirs();
        }
        directory = new File(directory, getAlbumName());

        if (!directory.exists())
        {
            // A failed mkdirs is only logged; the path is still returned, so callers may get a
            // folder that does not exist.
            if (!directory.mkdirs())
            {
                LogHelper.logx(new Exception("Failed to create pictures directory!"));
            }
        }

        return directory;
    }

    /**
     * Uses the album folder under the custom storage root from settings, falling back to the
     * default folder when that root is empty or the folder cannot be created.
     */
    public File getCustomMediaDirectory()
    {
        File directory;

        String customStorage = App.getSettings().getCustomStorage();
        // getCustomStorage must not return null here, since isEmpty is called on it directly.
        if (!customStorage.isEmpty())
        {
            directory =  new File(customStorage, getAlbumName());

            if (!directory.exists())
            {
                if (!directory.mkdirs())
                {
                    LogHelper.logx(new Exception("Failed to create pictures directory!"));
                    directory = getDefaultMediaDirectory();
                }
            }
        }
        else
        {
            directory = getDefaultMediaDirectory();
        }

        return directory;
    }

    /**
     * The one place that picks custom or default storage; every path builder and the folder
     * listing call it, so changing the setting moves where new files go and which files are
     * listed.
     */
    public File getMediaDirectory()
    {
        File directory;

        if (App.getSettings().getEnableCustomStorage())
        {
            directory = getCustomMediaDirectory();
        }
        else
        {
            directory = getDefaultMediaDirectory();
        }

        return directory;
    }


    /**
     * Overwrites the whole file with data. Errors are logged and thrown on.
     */
    public static void writeFile(String path, byte[] data) throws IOException
    {
        File dstFile = new File(path);

        FileOutputStream out = null;
        try
        {
            if (!dstFile.exists())
                dstFile.createNewFile();

            // FileOutputStream truncates the file, so writing shorter data over a longer file
            // leaves no old bytes at the end.
            out = new FileOutputStream(path);
            out.write(data);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to write data", e);
            // The error is logged and then passed on, so callers such as savePhoto decide how to
            // report it.
            throw e;
        }
        finally
        {
            try
            {
                out.close();
            }
            catch (Exception e)
            {
                // Ignore
            }
        }
    }

    /**
     * Builds a PHOTO_ path with a timestamp accurate to the second in the current media folder;
     * nothing is created on disk.
     */
    public String createPhotoPath()
    {
        File mediaDirectory = getMediaDirectory();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaDirectory.getPath() + File.separator + "PHOTO_" + timeStamp + ".jpg");

        return mediaFile.getAbsolutePath();
    }

    /**
     * Writes the bytes to a new photo path, applies any requested flip, then scans and registers
     * the file. Returns the path, or null after a toast if any step throws.
     */
    public String savePhoto(byte[] data, int width, int height, int deviceOrientation, boolean shouldFlipH, boolean shouldFlipV, Location loc)
    {
        String filePath = null;

        try
        {
            filePath = createPhotoPath();
            writeFile(filePath, data);

            if (shouldFlipH || shouldFlipV)
            {
                boolean flipH = shouldFlipH;
                boolean flipV = shouldFlipV;

                // Swap the flip axes when only one flip is requested and the orientation is sideways
                if (!(shouldFlipH == shouldFlipV) && (deviceOrientation % 180) != 0)
                {
                    flipH =!flipH;
                    flipV = !flipV;
                }

                // If flip reports failure, the original bytes are written again, so the file ends
                // up holding the data as received.
                if ( !ImageUtil.flip(filePath, flipH, flipV))
                    writeFile(filePath, data);
            }

            // The scan request and the direct insert both run; the insert's URI is not used here.
            MediaScannerConnection.scanFile(mContext, new String[]{filePath}, null, null);
            addPhotoFileToMediaStore(new File(filePath), width, height, deviceOrientation, loc);

            LogHelper.log("Picture was saved as " + filePath);
        }
        catch (Exception ex)
        {
            LogHelper.logx(TAG, ex);
            MsgHelper.toastLong(mContext, mContext.getResources().getString(R.string.alert_error_photoSaveFailed));
            filePath = null;
        }

        return filePath;
    }


    /**
     * Inserts a MediaStore image row for the file with size, orientation and optional location,
     * and returns the new URI, or null if the insert throws.
     */
    public Uri addPhotoFileToMediaStore(File imageFile, int width, int height, int deviceOrientation, Location loc)
    {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, imageFile.getName());
        values.put(MediaStore.Images.Media.DESCRIPTION, "");
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, e.g. 12,345 ms gives
        // DATE_ADDED 12.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, deviceOrientation);

        if (loc != null) {
            values.put(ImageColumns.LATITUDE, loc.getLatitude());
            values.put(ImageColumns.LONGITUDE, loc.getLongitude());
        }

        // The bucket id and name follow the same lowercased parent-folder rule as for videos.
        File parentFile = imageFile.getParentFile();
        String path = parentFile.toString().toLowerCase(Locale.US);
        String name = parentFile.getName().toLowerCase(Locale.US);
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);



        Uri uri = null;
        try
        {
            uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
        }
        return uri;
    }





    /**
     * Deletes the file at entry.path if it exists, then the MediaStore row at entry.uri; any
     * exception from either step is logged.
     */
    public void deleteImage(GalleryEntry entry)
    {
        try{

            File file = new File(entry.path);
            if (file.exists())
                file.delete();

            mContext.getContentResolver().delete(entry.uri, null, null);

        }catch(Exception ex)
        {
            LogHelper.logx(ex);
        }
    }

    /**
     * Opens a chooser of editors for the entry's URI, with the MIME type read from the
     * ContentResolver; both intents need NEW_TASK because mContext is the application context.
     */
    public void editUri(GalleryEntry entry)
    {
        try
        {
            Intent intent = new Intent (Intent.ACTION_EDIT);
            intent.setDataAndType(entry.uri, getUriMimeType(entry.uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooserIntent = Intent.createChooser(intent, null);
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooserIntent);
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
        }
    }

    /**
     * Shares the entry's URI through ACTION_SEND in a chooser, typed with the ContentResolver's
     * MIME type for that URI.
     */
    public void shareUri(GalleryEntry entry)
    {
        try
        {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, entry.uri);
            shareIntent.setType(getUriMimeType(entry.uri));

            Intent chooserIntent = Intent.createChooser(shareIntent, null);
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooserIntent);
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
        }
    }

    /**
     * Reads the ORIENTATION column of the one row at uri; returns 0 when the query gives anything
     * other than exactly one row, or on an exception.
     */
    public int getImageOrientation(Uri uri)
    {
        int retval = 0;
        try
        {
            Cursor cursor = mContext.getContentResolver().query(uri, new String[]{Images.ImageColumns.ORIENTATION},
                    null, null, null);
            if (cursor.getCount() != 1)
            {
                cursor.close();
                return 0;
            }
            cursor.moveToFirst();
            retval = cursor.getInt(0);
            cursor.close();
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
        }

        return retval;
    }

    /**
     * Reads DATE_MODIFIED as an int from the single row at uri, with the same 0 result for other
     * row counts or errors.
     */
    public int getImageDateModified(Uri uri)
    {
        int retval = 0;
        try
        {
            Cursor cursor = mContext.getContentResolver().query(uri, new String[]{Images.ImageColumns.DATE_MODIFIED},
                    null, null, null);
            if (cursor.getCount() != 1)
            {
                cursor.close();
                return 0;
            }
            cursor.moveToFirst();
            retval = cursor.getInt(0);
            cursor.close();
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
        }

        return retval;
    }

    /**
     * Returns the row's MIME_TYPE; with any row count other than one it falls back to
     * "image/jpeg", and on an exception it returns null.
     */
    public String getImageMimeType(Uri uri)
    {
        String retval;
        try
        {
            Cursor cursor = mContext.getContentResolver().query(uri, new String[]{Images.ImageColumns.MIME_TYPE},
                    null, null, null);
            if (cursor.getCount() != 1)
            {
                cursor.close();
                return INTENT_TYPE_IMAGE;
            }
            cursor.moveToFirst();
            retval = cursor.getString(0);
            cursor.close();
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
            retval = null;
        }

        return retval;
    }

    /**
     * Asks the ContentResolver for the type of uri; null on an exception.
     */
    public String getUriMimeType(Uri uri)
    {
        String retval;
        try
        {
            retval = mContext.getContentResolver().getType(uri);
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
            retval = null;
        }

        return retval;
    }

    /**
     * True when the MIME type contains "image" in any case, e.g. "image/jpeg"; a null type gives
     * false.
     */
    public boolean isUriImage(Uri uri)
    {
        boolean retval = false;
        try
        {
            String mime = getUriMimeType(uri);
            if ( mime !=null && mime.toLowerCase().contains("image"))
            {
                retval = true;
            }
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
        }

        return retval;
    }

    /**
     * Same test for "video", e.g. "video/mp4" gives true.
     */
    public boolean isUriVideo(Uri uri)
    {
        boolean retval = false;
        try
        {
            String mime = getUriMimeType(uri);
            if ( mime !=null && mime.toLowerCase().contains("video"))
            {
                retval = true;
            }
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
        }

        return retval;
    }




    /**
     * Reads the DATA column using the video or image columns depending on isUriVideo; returns null
     * when the query does not give exactly one row or throws.
     */
    public String getUriPath(Uri uri)
    {
        String retval;
        try
        {

            Cursor cursor;
            if (isUriVideo(uri))
            {
                cursor = mContext.getContentResolver().query(uri, new String[]{VideoColumns.DATA},
                        null, null, null);
            }
            else
            {
                cursor = mContext.getContentResolver().query(uri, new String[]{ImageColumns.DATA},
                        null, null, null);
            }
            if (cursor.getCount() != 1)
            {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            retval = cursor.getString(0);
            cursor.close();
        }
        catch (Exception ex)
        {
            LogHelper.logx(ex);
            retval = null;
        }

        return retval;
    }


}
