/*
 * Manages captured photos and videos by fronting a GalleryManager. setup() creates a Handler on
 * the AppController's background thread, and the show, save, edit, share and open requests are
 * posted to it, so GalleryManager work runs off the caller's thread. Path, MediaStore and metadata
 * queries call GalleryManager directly on the caller's thread. A RecursiveFileObserver on the
 * media directory reports finished writes and deletions, and each one becomes a sticky
 * GalleryChangedEvent on the default EventBus. setup() and release() are synchronized and guarded
 * by mIsSetup, so a repeated call does nothing.
 */
package mirimex.snake.camera.gallery;

import mirimex.snake.camera.AppController;
import mirimex.snake.camera.events.GalleryChangedEvent;
import mirimex.snake.camera.permission.PermissionUtil;
import mirimex.snake.camera.utils.RecursiveFileObserver;
import mirimex.snake.camera.utils.Util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;

import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/*
 * This class is used to manage pictures and videos that have been
 * taken.
 *
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GalleryController {
    private static final String TAG = GalleryController.class.getSimpleName();

    private Context mContext;

    private GalleryManager mGalleryManager;
    private RecursiveFileObserver mGalleryObserver;
    private GalleryObserverListener mGalleryObserverListener;

    /**
     * True between setup() and release(). The synchronized show and save methods return early
     * while it is false, so they post nothing before setup or after release.
     */
    private boolean mIsSetup;
    /**
     * Null until the first setup(). It is bound to the looper of the AppController's background
     * thread, so Runnables posted here run one at a time on that thread, in posting order.
     */
    private Handler mBackgroundHandler;
    private AppController mAppController;

    public GalleryController(Context context, AppController appController){
        mContext = context;
        mAppController = appController;

        init();
    }

    /**
     * Builds the manager and the observer once per instance. The observer is neither configured
     * nor started here, so nothing is watched until startObservingGallery().
     */
    private void init(){
        mIsSetup = false;
        mGalleryManager = new GalleryManager(mContext);

        mGalleryObserver = new RecursiveFileObserver();
        mGalleryObserverListener = new GalleryObserverListener();
    }

    /**
     * A second call while already set up keeps the existing Handler instead of creating another.
     */
    public synchronized void setup(){
        if(!mIsSetup) {
            startBackgroundThread();
            mIsSetup = true;
        }
    }

    /**
     * Stops the observer even if startObservingGallery() was never called, then clears queued
     * work. A Runnable that is already running on the background thread is not interrupted.
     */
    public synchronized void release(){
        if(mIsSetup) {
            stopObservingGallery();
            stopBackgroundThread();
            mIsSetup = false;
        }
    }


    public String createVideoPath(){
        return mGalleryManager.createVideoPath();
    }

    public Uri    addVideoFileToMediaStore(File videoFile, int width, int height, long duration, Location loc){
        return mGalleryManager.addVideoFileToMediaStore(videoFile, width, height, duration, loc);
    }

    /**
     * Forwards to GalleryManager.addPhotoFileToMediaStore synchronously on the caller's thread and
     * returns the Uri it produces.
     */
    public Uri    addImageFileToMediaStore(File imageFile, int width, int height, int orientation, Location loc){
        return mGalleryManager.addPhotoFileToMediaStore(imageFile, width, height, orientation, loc);
    }


    public File getGalleryDir(){
        return mGalleryManager.getMediaDirectory();
    }

    public List<GalleryManager.GalleryEntry> getGalleryImages(){
        return mGalleryManager.getGalleryEntries();
    }


    /*
     * Shows in-app the image gallery, must have permissions first
     */
    public synchronized void showImageGallery(final Activity activity){
        // Returns without effect when not set up or when PermissionUtil reports the storage
        // permissions missing. The check runs on the caller's thread before posting.
        if(!mIsSetup || !PermissionUtil.hasPermissionsGranted(mContext, PermissionUtil.STORAGE_PERMISSIONS))
            return;

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mGalleryManager.showImageGallery(activity);
            }
        });
    }


    /*
     * Shows in-app the video gallery, must have permissions first
     */
    public synchronized void showVideoGallery(final Activity activity){
        if(!mIsSetup || !PermissionUtil.hasPermissionsGranted(mContext, PermissionUtil.STORAGE_PERMISSIONS))
            return;

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mGalleryManager.showVideoGallery(activity);
            }
        });
    }


    /*
     * Shows in-app the last image
     */
    public synchronized void showLatestImage(final Activity activity){
        // Unlike the gallery views, the latest-item views check only setup, not storage
        // permissions.
        if(!mIsSetup)
            return;

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mGalleryManager.showLatestImage(activity);
            }
        });
    }


    /*
     * Shows in-app the last video
     */
    public synchronized void showLatestVideo(final Activity activity){
        if(!mIsSetup)
            return;

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mGalleryManager.showLatestVideo(activity);
            }
        });
    }


    public interface GalleryChangeListener {
        void onGalleryChanged();
    }

    /**
     * Parameter object for saveImage(). The defaults mean no rotation, no flips and no location.
     * Subclasses can override onSetup() and onImageSaved() as hooks, and both run on the
     * background thread.
     */
    public static class SaveImageTask {
        public int orientation = 0;
        public boolean hflip = false;
        public boolean vflip = false;
        public byte[] data;
        public Location location = null;
        public int width;
        public int height;

        public SaveImageTask(byte[] data, int width, int height){
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public void onSetup(){}
        public void onImageSaved(String savedPath){}
    }


    public synchronized void saveImage(final SaveImageTask task){
        if(!mIsSetup)
            return;

        // The task's hooks bracket the save. onSetup() runs first, then savePhoto runs with the
        // task's fields, then onImageSaved() receives whatever path savePhoto returned, all in
        // that order on the background thread.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onSetup();
                String savedPath = mGalleryManager.savePhoto(task.data, task.width, task.height,
                        task.orientation, task.hflip, task.vflip, task.location);
                task.onImageSaved(savedPath);
            }
        });
    }

    /**
     * Runs directly on the caller's thread, unlike editUri and shareUri, which post to the
     * background Handler.
     */
    public void deleteImage(GalleryManager.GalleryEntry entry){
        mGalleryManager.deleteImage(entry);
    }

    public void editUri(GalleryManager.GalleryEntry entry){
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mGalleryManager.editUri(entry);
            }
        });
    }

    public void shareUri(GalleryManager.GalleryEntry entry){
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mGalleryManager.shareUri(entry);
            }
        });
    }


    /*
     * Opens the given entry in the default viewer, or the default gallery if there is none
     */
    public void openDefaultGallery(final Activity activity, final GalleryManager.GalleryEntry entry){
        // A null entry falls back to the default-gallery overload. Otherwise images open through
        // IntentHelper, and every other media type opens through Util.openVideoUri.
        if(entry == null) {
            openDefaultGallery(activity);
        }
        else {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    new Intent(Intent.ACTION_VIEW);

                    if (entry.type == GalleryManager.MediaType.Image) {
                        IntentHelper.openImageUri(activity, entry.uri);
                    } else {
                        Util.openVideoUri(activity, entry.uri);
                    }
                }
            });
        }
    }


    /*
     * Takes the user to the default gallery
     */
    public void openDefaultGallery(final Activity activity){

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                IntentHelper.openGallery(activity);
            }
        });
    }


    /**
     * Finds the app that handles ACTION_VIEW for GalleryManager's image type and returns its icon.
     * Returns null when IntentHelper reports no default app or when the icon lookup throws, in
     * which case the exception is logged.
     */
    public android.graphics.drawable.Drawable getDefaultGalleryIcon(){
        android.graphics.drawable.Drawable icon = null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(GalleryManager.INTENT_TYPE_IMAGE);
        String packageName = IntentHelper.getIntentDefaultApp(mContext, intent);

        if(packageName != null){
            PackageManager pm = mContext.getPackageManager();
            try {
                icon = pm.getApplicationIcon(packageName);
            }catch (Exception e){
                LogHelper.logx(e);
            }
        }
        return icon;
    }


    public RecursiveFileObserver getGalleryObserver(){
        return mGalleryObserver;
    }


    public void    startObservingGallery(){
        // Watches only the media directory's absolute path, and only for CLOSE_WRITE and DELETE.
        // The listener is added before watching starts.
        mGalleryObserver.setup(mGalleryManager.getMediaDirectory().getAbsolutePath(),
                FileObserver.CLOSE_WRITE | FileObserver.DELETE);
        mGalleryObserver.addListener(mGalleryObserverListener);
        mGalleryObserver.startWatching();
    }


    /**
     * Called by release(), and it runs whether or not observing was ever started.
     */
    public void    stopObservingGallery(){
        mGalleryObserver.removeListener(mGalleryObserverListener);
        mGalleryObserver.stopWatching();
    }



    public int getImageOrientation(Uri uri){
       return mGalleryManager.getImageOrientation(uri);
    }

    public String getImageMimeType(Uri uri){
        return mGalleryManager.getImageMimeType(uri);
    }

    public int getImageDateModified(Uri uri){
        return mGalleryManager.getImageDateModified(uri);
    }

    public String getUriMimeType(Uri uri){
        return mGalleryManager.getUriMimeType(uri);
    }

    public String getUriPath(Uri uri){
        return mGalleryManager.getUriPath(uri);
    }

    /**
     * Creates the {@link Handler} on the app controller's background thread.
     */
    protected void startBackgroundThread() {
        // Reuses the AppController's existing thread instead of starting one, so this class never
        // owns or quits that thread. Its Runnables share that looper's queue with any other
        // Handler on it.
        mBackgroundHandler = new Handler(mAppController.getBackgroundThread().getLooper());
    }


    /**
     * Removes all pending work from the background {@link Handler}.
     */
    protected void stopBackgroundThread() {
        // Removes only queued Runnables and messages. The thread keeps running because it belongs
        // to the AppController.
        if(mBackgroundHandler != null )
            mBackgroundHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Receives the observer's callbacks for the gallery directory. The event value is compared for
     * equality with each single FileObserver constant.
     */
    class GalleryObserverListener implements RecursiveFileObserver.Listener{
        @Override
        public void onEvent(int event, String path) {

            // only finished writes and deletions notify the gallery change
            if (event == FileObserver.CLOSE_WRITE ||
                    event == FileObserver.DELETE) {
            }
            else {
                return;
            }

            // Posting is sticky, so a subscriber that registers later still receives the most
            // recent GalleryChangedEvent. Each qualifying write or delete posts a new object,
            // which replaces the previous sticky one.
            EventBus.getDefault().postSticky(new GalleryChangedEvent());
        }
    }
}
