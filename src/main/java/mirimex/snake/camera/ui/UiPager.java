/*
 * A fragment that hosts a swipeable pager whose pages come from a tag-to-class map that subclasses
 * fill in loadUis. setup clears the old state, collects the pages, hands them to UiPagerAdapter,
 * attaches the adapter and registers this fragment as page listener, then calls onPostSetup.
 * release detaches the adapter and removes every page listener. The pager and adapter are created
 * in onCreateView, so the accessors and setup-dependent methods work only once the view exists.
 * Page selections are passed on to registered PagerListeners.
 */
package mirimex.snake.camera.ui;

import mirimex.snake.camera.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.taflib.types.IndexedHashMap;
import com.privenex.taflib.types.WeakArrayList;

import java.util.List;

public class UiPager  extends Fragment implements ViewPager.OnPageChangeListener {
    public static String TAG = UiPager.class.getSimpleName();

    private CustomViewPager mPager;
    private UiPagerAdapter mAdapter;
    private Handler mUiHandler = new Handler(Looper.myLooper());

    private WeakArrayList<PagerListener> mPagerListeners;

    public static interface PagerListener{
        public void onPageSelected(int position);
    }
    public void togglePaging(boolean toggle){
        mPager.togglePaging(toggle);
    }

    public ViewPager getPager(){
        return mPager;
    }

    public UiPagerAdapter getAdapter(){
        return mAdapter;
    }

    public BaseUi getUi(String tag){
        return mAdapter.getUi(tag);
    }

    /**
     * A negative position leaves the page unchanged; otherwise the pager animates to that page.
     */
    public void selectUi(String tag){
        int pos = mAdapter.getUiPosition(tag);
        if (pos >= 0)
            mPager.setCurrentItem(pos, true);

    }

    public BaseUi getCurrentUi(){
        // Turns the selected index into its tag and looks it up; the result is null if that page's
        // UI is not held.
        return getUi(mAdapter.getUiTag(mPager.getCurrentItem()));
    }

    /**
     * Holds only UIs still referenced, which may be fewer than the pages.
     */
    public List<BaseUi> getAllUis(){
        return mAdapter.getUis();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }


    /**
     * addListener and removeListener need onCreate to have run first.
     */
    private void init(){
        mPagerListeners = new WeakArrayList<>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_main_pager, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View view){
        mAdapter = new UiPagerAdapter(getChildFragmentManager());
        mPager = view.findViewById(R.id.pager);
        // Runs on every view creation with a fresh adapter, so the pages are rebuilt each time.
        setup();
    }

    public void setOffscreenPageLimit(int limit){
        mPager.setOffscreenPageLimit(limit);
    }
    public void setCurrentItem(int pos){
        mPager.setCurrentItem(pos);
    }


    public void addListener(PagerListener listener){
        mPagerListeners.addUnique(listener);

    }

    public void removeListener( PagerListener listener){
        mPagerListeners.remove(listener);
    }

    public void notifyOnPageSelectedListeners(int pos){
        for (PagerListener listener:mPagerListeners)
            listener.onPageSelected(pos);
    }


    protected void loadUis(IndexedHashMap<String, UiPagerAdapter.UiInfo> uis){
    }


    protected void onPostSetup(){
        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        notifyOnPageSelectedListeners(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }



    /**
     * Zero after release, since the adapter then holds empty maps.
     */
    protected int getUiCount(){
        return mAdapter.getCount();
    }
    
    protected void setup(){
        // Releasing first keeps repeated setups from stacking adapters or page listeners.
        release();
        IndexedHashMap<String, UiPagerAdapter.UiInfo> map = new IndexedHashMap<>();
        loadUis(map);
        mAdapter.setUis(map);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);

        // Runs after the adapter is attached, so subclasses can read the page count and add their
        // own page listeners, which the next release clears again.
        onPostSetup();
    }

    protected void release(){
        mAdapter.setUis(null);
        mPager.setAdapter(null);
        // This removes every listener, including those a subclass added in onPostSetup.
        mPager.clearOnPageChangeListeners();
    }
}
