/*
 * Shows a swipeable, full-screen gallery of stored photos and videos in a view pager. Toolbar
 * actions hand the current entry to the app's gallery controller to edit, delete, share or open
 * elsewhere. The entry list is fetched off the main thread by a background task that holds the
 * fragment only weakly, then pushed into the pager's adapter while keeping the current position in
 * range. A reload starts when the adapter is empty and the UI becomes visible or a gallery load is
 * requested, and also on a sticky gallery-changed event received between resume and pause. The
 * adapter builds each page as either a zoomable image or a video player with its own media
 * controller, kept by position so the fragment can hide it on swipes and UI changes.
 */
package mirimex.snake.camera.gallery;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppController;
import mirimex.snake.camera.R;
import mirimex.snake.camera.ad.AdHelper;
import mirimex.snake.camera.camera.ui.IViewPort;
import mirimex.snake.camera.events.GalleryChangedEvent;
import mirimex.snake.camera.permission.PermissionUtil;
import mirimex.snake.camera.ui.CustomViewPager;
import mirimex.snake.camera.utils.FeatureUtil;
import mirimex.snake.camera.utils.UiUtil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment half of the gallery screen; it also serves as the host's GalleryUi, so the host drives
 * loading, clearing and visibility through those callbacks.
 */
public class GalleryFragment extends Fragment implements GalleryUi {
    public static String TAG = GalleryFragment.class.getSimpleName();

    private SliderAdapter mAdapter;
    private CustomViewPager mViewPager;
    private ViewGroup mPagerContainer;
    private Toolbar mToolbar;
    private Context mContext;
    private Menu mMainMenu;
    /**
     * Set only by onUiVisibilityChanged; onUiChanging hides video controls only while this is
     * true.
     */
    private boolean mIsUiVisible = false;
    /**
     * Bound to the looper of the thread that ran onCreate, and used to move event handling onto
     * that thread.
     */
    private Handler mUiHandler;
    private RequestManager mGlide;
    AppController mAppController;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The application context, not the activity, feeds the adapter, Glide and the permission
        // check, so those uses don't hold the activity.
        mContext = getActivity().getApplicationContext();
        init();
    }

    private void init() {

        setHasOptionsMenu(true);
        mUiHandler = new Handler(Looper.myLooper());
        // The host activity must implement AppController or this cast throws. It runs in onCreate
        // so the field is set before onCreateView builds the adapter, whose constructor reads
        // mAppController.adHelper().
        mAppController = (AppController) getActivity();
        mGlide = Glide.with(mContext);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle bundle) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_gallery, vg, false);

        initView(root);

        return root;
    }

    private void initView(ViewGroup root) {
        // The adapter is created here but not attached to the pager; it is attached only in
        // ImagesLoader.onPostExecute or clearGallery.
        mAdapter = new SliderAdapter(mContext);

        mViewPager = root.findViewById(R.id.pager);
        mToolbar = root.findViewById(R.id.toolbar);


        mToolbar.setNavigationIcon(R.drawable.ic_menu_back);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Making the toolbar the support action bar lets the menu from onCreateOptionsMenu show in
        // it and makes the back arrow report android.R.id.home.
        activity.setSupportActionBar(mToolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // Show the Up button in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // The gallery button gets a background and a click handler only when the controller
        // supplies an icon; otherwise the layout's button is left untouched.
        Drawable icon = mAppController.getGalleryController().getDefaultGalleryIcon();
        if (icon != null) {
            ImageButton btn = mToolbar.findViewById(R.id.gallery_icon);
            ViewHelper.setBackground(btn, icon);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getItem returns null when the current index is past the data (for example an
                    // empty list), so openDefaultGallery may receive null.
                    mAppController.getGalleryController().openDefaultGallery(getActivity(), mAdapter.getItem(mViewPager.getCurrentItem()));
                }
            });
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Called when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
            }

            // Runs on each scroll-state change (drag start, settling, idle) and hides the current
            // page's video controls so they don't stay overlaid while swiping. Image pages have no
            // controller and are skipped.
            @Override
            public void onPageScrollStateChanged(int state) {
                MediaController mediaController = mAdapter.getMediaController(mViewPager.getCurrentItem());
                if (mediaController !=null)
                    mediaController.hide();
            }
        });

    }


    /**
     * Sticky delivery means an event posted while this fragment was paused still arrives when
     * onResume registers it.
     */
    @Subscribe(
            sticky = true
    )
    public void onEvent(GalleryChangedEvent event) {

        LogHelper.log(TAG, "onEvent");

        // remove so the sticky event isn't delivered again on the next register
        EventBus.getDefault().removeStickyEvent(event);

        // EventBus calls subscribers on the posting thread by default, so the reload is posted to
        // the UI handler to start the background task from the main thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {

                // Gallery is updated, reload the images list
                loadImages();
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onREsume");

        // Registration is paired with the unregister in onPause, so events reach this fragment
        // only while it is resumed.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");
        EventBus.getDefault().unregister(this);

        // Leaving the screen always restores swiping for both the host UI and the pager.
        toggleUiPaging(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_gallery, menu);

    }

    /**
     * The edit group is shown only when there is at least one entry. ImagesLoader invalidates the
     * menu after each load, so this re-runs with the new count. With no adapter yet, the menu is
     * left as inflated.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (mAdapter != null) {
            if (mAdapter.getCount() > 0) {
                menu.setGroupVisible(R.id.main_edit_group, true);
            } else {
                menu.setGroupVisible(R.id.main_edit_group, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The entry is looked up before branching. It is null when the list is empty, so edit,
        // delete and share then do nothing but still report the item as handled.
        GalleryManager.GalleryEntry entry = mAdapter.getItem(mViewPager.getCurrentItem());

        if (item.getItemId() == android.R.id.home) {
            if (mAppController.getAppUi() != null) {
                mAppController.getAppUi().showCameraUi();
            }
        } else if (item.getItemId() == R.id.action_edit) {
            if (entry != null) {
                mAppController.getGalleryController().editUri(entry);
            }
        } else if (item.getItemId() == R.id.action_delete) {
            if (entry !=null) {
                mAppController.getGalleryController().deleteImage(entry);
            }
        } else if (item.getItemId() == R.id.action_share) {
            if (entry != null) {
                mAppController.getGalleryController().shareUri(entry);
            }
        } else if (item.getItemId() == R.id.home) {

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onViewInitialized() {

    }

    /**
     * Zero here, and in getSubMenuIconRes, means no icon resource; getViewPort likewise returns
     * null because this screen has no camera viewport.
     */
    @Override
    public int getMenuIconRes() {
        return 0;
    }

    @Override
    public int getSubMenuIconRes() {
        return 0;
    }

    @Override
    public IViewPort getViewPort() {
        return null;
    }

    /**
     * Showing the UI with an empty adapter triggers the first load, so the gallery fills lazily
     * the first time it becomes visible.
     */
    @Override
    public void onUiVisibilityChanged(boolean isVisible) {
        mIsUiVisible = isVisible;
        if (mAdapter != null && mAdapter.getCount() == 0) {
            loadImages();
        }

        // Turn on paging when hiding Ui
        if (mAdapter != null && !isVisible) {

            // Make sure paging is enabled
            toggleUiPaging(true);
        }
    }

    @Override
    public void onUiChanging() {
        if (mIsUiVisible) {
            MediaController mediac = mAdapter.getMediaController(mViewPager.getCurrentItem());
            if (mediac != null) {
                mediac.hide();
            }
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Returning false leaves the tap unconsumed for the caller.
        return false;
    }

    /**
     * Swiping is switched on or off for the outer app UI and for this pager together. The null
     * checks allow calls before the host or the view exists.
     */
    private void toggleUiPaging(boolean value) {
        if (mAppController != null && mAppController.getAppUi() != null) {
            mAppController.getAppUi().toggleUiSwiping(value);
        }
        if (mViewPager != null) {
            mViewPager.togglePaging(value);
        }
    }


    /**
     * Without storage permission nothing is loaded and the adapter keeps its current data; no
     * permission request is made here.
     */
    private void loadImages() {
        LogHelper.log(TAG, "loadImages");
        ImagesLoader loader = new ImagesLoader(this);
        if (PermissionUtil.hasPermissionsGranted(mContext, PermissionUtil.STORAGE_PERMISSIONS)) {
            loader.execute();
        }
    }


    /**
     * Reattaching the adapter after emptying it makes the pager rebuild and drop every page.
     */
    @Override
    public void clearGallery() {
        if (mAdapter != null) {
            mAdapter.setData(null);
            mViewPager.setAdapter(mAdapter);
        }
    }

    @Override
    public void loadGallery() {
        if (mAdapter != null) {
            if (mAdapter.getCount() == 0) {
                loadImages();
            }
        }
    }

    /**
     * Static, with a weak reference to the fragment, so a pending task does not keep a discarded
     * fragment alive. If the fragment is gone, the background step returns an empty list and the
     * result is ignored.
     */
    private static class ImagesLoader extends AsyncTask<Void, Void, List<GalleryManager.GalleryEntry>> {
        WeakReference<GalleryFragment> outerPtr;

        public ImagesLoader(GalleryFragment fragment) {
            outerPtr = new WeakReference<>(fragment);
        }

        @Override
        protected List<GalleryManager.GalleryEntry> doInBackground(Void... voids) {
            List<GalleryManager.GalleryEntry> images = new ArrayList<>();

            GalleryFragment slider = outerPtr.get();
            if (slider == null) return images;

            // Runs on the AsyncTask worker thread, so the controller's getGalleryImages is called
            // off the main thread.
            return slider.mAppController.getGalleryController().getGalleryImages();
        }

        @Override
        protected void onPostExecute(List<GalleryManager.GalleryEntry> images) {
            GalleryFragment slider = outerPtr.get();

            if (slider != null) {

                // The index is read before setAdapter resets the pager. Example: viewing index 5
                // of 6 entries when one is deleted gives 5 entries; 5 >= 5, so the pager seeks to
                // index 4, the new last item.
                int seekIndex = slider.mViewPager.getCurrentItem();

                slider.mAdapter.setData(images);
                slider.mViewPager.setAdapter(slider.mAdapter);
                // Keeps one page built on each side of the current one, so at most three pages,
                // and so three video controllers, exist at a time.
                slider.mViewPager.setOffscreenPageLimit(1);

                if (slider.mAdapter.getCount() > 0) {

                    if (seekIndex >= slider.mAdapter.getCount())
                        seekIndex = slider.mAdapter.getCount() - 1;

                    // Restore the previously shown item
                    slider.mViewPager.setCurrentItem(seekIndex);
                }
                // Invalidating the menu re-runs onPrepareOptionsMenu, so the edit group's
                // visibility follows the new entry count.
                if (slider.getActivity() != null)
                    slider.getActivity().supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * Inner class rather than static, so the constructor can read mAppController and the page
     * builders can use getActivity() and mGlide.
     */
    class SliderAdapter extends PagerAdapter {
        Context mContext;
        LayoutInflater mLayoutInflater;
        List<GalleryManager.GalleryEntry> mData;
        /**
         * Keyed by page position: filled by instantiateVideoItem and cleared by destroyItem, so
         * only built video pages have an entry.
         */
        private SparseArray<MediaController> mMediaControllers;
        private AdHelper mAdHelper;
        /**
         * A single ad viewer is shared by all pages. Each setupAdsPanel call rebinds it to the
         * newest page's views.
         */
        AdsViewer mAdViewer;

        public SliderAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mData = new ArrayList<>();
            mMediaControllers = new SparseArray<MediaController>();

            mAdHelper = mAppController.adHelper();
            mAdViewer = new AdsViewer(mContext, mAdHelper.client());
        }

        MediaController getMediaController(int pos) {
            return mMediaControllers.get(pos);
        }

        /**
         * A null list becomes an empty one so getCount and the lookups never see null. A non-null
         * list is kept as the given instance.
         */
        public void setData(List<GalleryManager.GalleryEntry> data) {

            if (data == null)
                mData = new ArrayList<>();
            else
                mData = data;

            notifyDataSetChanged();
        }

        public List<GalleryManager.GalleryEntry> getData() {
            return mData;
        }


        /**
         * Positions at or past the end yield null instead of throwing; callers pass non-negative
         * positions.
         */
        Uri getUri(int pos) {
            if (pos >= mData.size())
                return null;

            return mData.get(pos).uri;
        }

        GalleryManager.GalleryEntry getItem(int pos) {
            if (pos >= mData.size())
                return null;

            return mData.get(pos);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        /**
         * The cast assumes the key object is the page's RelativeLayout root returned by
         * instantiateItem.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == ((RelativeLayout) o);
        }

        /**
         * The page builder is chosen by media type. On a missing entry or an exception, a bare
         * View is returned without being added to the container.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            View view;

            try {

                GalleryManager.GalleryEntry entry = getItem(pos);
                if (entry != null) {
                    if (entry.type == GalleryManager.MediaType.Video) {
                        view = instantiateVideoItem(container, entry.uri, pos);
                        container.addView(view);
                    } else {
                        view = instantiateImageItem(container, entry.uri, pos);
                        container.addView(view);
                    }

                    // The ad panel is set up only when the ads feature is on and the app is not
                    // the pro edition.
                    if (FeatureUtil.hasAds() && !App.isPro()) {
                        setupAdsPanel(view);
                    }
                } else {
                    view = new View(mContext);
                }
            } catch (Exception e) {
                view = new View(mContext);
                LogHelper.logx(e);
            }

            return view;
        }

        private void setupAdsPanel(View view) {

            try {

                ViewGroup adRoot = view.findViewById(R.id.ad_panel);
                TextView title = view.findViewById(R.id.ad_title);
                ImageView icon = view.findViewById(R.id.ad_icon);
                View action = view.findViewById(R.id.ad_action);

                mAdViewer.setAdsPanel(adRoot);
                mAdViewer.setTitleView(title);
                mAdViewer.setIconView(icon);
                mAdViewer.setActionButton(action);
                // The panel starts hidden and is shown only if the client reports ads available
                // and requestAd returns one.
                mAdViewer.hide();

                // The bottom margin equals the navigation-bar inset, so the panel sits above the
                // system navigation bar.
                int navbarHeight = UiUtil.getNavbarInset(getActivity(), adRoot);
                ViewHelper.setBottomMargin(adRoot, navbarHeight);

                if (FeatureUtil.hasAds()) {
                    if (mAdHelper.client().areAdsAvailable()) {
                        AdResource ad = mAdHelper.client().requestAd();
                        if (ad != null)
                            mAdViewer.showAd(ad);
                    }
                }

            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }

        View instantiateImageItem(ViewGroup container, Uri uri, int pos) {
            View view;

            view = mLayoutInflater.inflate(R.layout.gallery_image_item, container, false);

            final ProgressBar progress = view.findViewById(R.id.progress_bar);

            final SubsamplingScaleImageView zoomImage = view.findViewById((R.id.zoom_image));
            try {

                progress.setVisibility(View.VISIBLE);
                // Using the EXIF orientation makes rotated photos display upright.
                zoomImage.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                // The spinner shown just above stays until the image view reports it is ready to
                // draw.
                zoomImage.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
                    @Override
                    public void onReady() {
                        progress.setVisibility(View.GONE);
                    }

                });

                zoomImage.setImage(ImageSource.uri(uri));
                // Zoom is capped at 2x, and a double tap zooms to 1x.
                zoomImage.setMaxScale(2.0f);
                zoomImage.setDoubleTapZoomScale(1f);

            } catch (Exception e) {
                LogHelper.logx(e);
            }

            return view;
        }

        View instantiateVideoItem(ViewGroup container, final Uri uri, int pos) {

            View view;

            view = mLayoutInflater.inflate(R.layout.gallery_video_item, container, false);

            final ScalableVideoView videoView = view.findViewById(R.id.video);
            final ImageView placeHolder = view.findViewById(R.id.placeholder);
            final ImageView videoThumbnailView = view.findViewById(R.id.preview);
            final ImageView blackScreenView = view.findViewById(R.id.black_screen);
            try {
                // The video view gets the same navigation-bar bottom margin as the ad panel.
                int navbarHeight = UiUtil.getNavbarInset(getActivity(), videoView);
                ViewHelper.setBottomMargin(videoView, navbarHeight);

                final MediaController mediaController = new MediaController(getActivity());
                mediaController.setMediaPlayer(VideoUtil.createMediaPlayerControl(videoView));
                mediaController.setAnchorView(videoView);
                mediaController.setEnabled(true);

                // Stored by position so destroyItem, the page-scroll listener and onUiChanging can
                // hide this page's controls.
                mMediaControllers.put(pos, mediaController);

                videoView.setDataSource(mContext, uri);


                // When playback ends, the thumbnail and overlays come back and the controls hide.
                // The source is then reset and prepared again with the listener kept in the view's
                // tag, so the next thumbnail tap can play from the start.
                MediaPlayer.OnCompletionListener cmpListener = new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        videoThumbnailView.setVisibility(View.VISIBLE);
                        placeHolder.setVisibility(View.VISIBLE);
                        blackScreenView.setVisibility(View.VISIBLE);


                        mediaController.hide();

                        try {
                            videoView.setDataSource(mContext, uri);
                            videoView.prepare((MediaPlayer.OnPreparedListener) videoView.getTag());
                        } catch (Exception e) {
                            LogHelper.logx(e);
                        }
                    }
                };

                // The completion listener is attached only after preparation, on the MediaPlayer
                // that was prepared.
                MediaPlayer.OnPreparedListener prepListener = new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setOnCompletionListener(cmpListener);
                    }
                };

                // The tag keeps the prepare listener so the completion handler, built before it,
                // can reuse it when re-preparing.
                videoView.setTag(prepListener);

                videoView.prepare(prepListener);


                // The thumbnail is a still frame decoded by Glide's video decoder at time 0, in
                // ARGB_8888, fitted to center.
                BitmapPool bitmapPool = Glide.get(mContext).getBitmapPool();
                VideoBitmapDecoder videoBitmapDecoder = new VideoBitmapDecoder(0);
                FileDescriptorBitmapDecoder bitmapDecoder = new FileDescriptorBitmapDecoder(videoBitmapDecoder,
                        bitmapPool, DecodeFormat.PREFER_ARGB_8888);

                mGlide.load(uri).asBitmap().videoDecoder(bitmapDecoder).fitCenter().into(videoThumbnailView);


                // Tapping the thumbnail starts playback, seeks to 1, switches to center crop,
                // forces the controls on and hides the three overlay views.
                videoThumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        videoView.start();
                        videoView.seekTo(1);

                        videoView.setScalableType(ScalableType.CENTER_CROP);

                        // Force showing the mediaController
                        mediaController.show();

                        videoThumbnailView.setVisibility(View.GONE);
                        placeHolder.setVisibility(View.GONE);
                        blackScreenView.setVisibility(View.GONE);
                    }
                });

                // Touches show the controls only after the thumbnail is hidden, that is once
                // playback has started. Returning false lets the touch continue to the view.
                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == event.ACTION_DOWN) {
                            if (videoThumbnailView.getVisibility() != View.VISIBLE)
                                mediaController.show();
                        }

                        return false;
                    }
                });
            } catch (Exception e) {
                LogHelper.logx(e);
            }

            return view;
        }

        /**
         * Hides and forgets this position's controller before removing the page, so a controller
         * left on screen can't outlive its page.
         */
        @Override
        public void destroyItem(ViewGroup container, int pos, Object obj) {
            MediaController mediaController = mMediaControllers.get(pos);
            if (mediaController != null) {
                mediaController.hide();
                mMediaControllers.remove(pos);
            }

            container.removeView((RelativeLayout) obj);
        }


        /**
         * Returning null keeps no adapter state for the pager to save or restore.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }


}
