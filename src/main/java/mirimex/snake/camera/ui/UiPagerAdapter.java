/*
 * Turns an ordered set of tag, title and fragment class entries into pager pages, creating each
 * fragment from its class name when the pager asks for it. Created pages are kept as weak
 * references keyed by tag, so callers can look up a live UI by tag or collect all live ones, and
 * listeners hear about each UI as it is created. Positions, tags and titles all resolve through
 * the same page order, so they stay aligned. Reporting POSITION_NONE makes notifyDataSetChanged
 * rebuild every page.
 */
package mirimex.snake.camera.ui;

import mirimex.snake.camera.App;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.privenex.taflib.types.IndexedHashMap;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UiPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Maps tag to fragment class name, in page order; its size is the page count.
     */
    private IndexedHashMap<String, String>  mPages;
    /**
     * Maps tag to page title, in page order.
     */
    private IndexedHashMap<String, String>  mTitles;
    private Context mContext;
    private WeakArrayList<Listener> mListeners;

    /**
     * Held weakly: an entry whose fragment has been collected gives null from getUi and is skipped
     * by getUis.
     */
    private IndexedHashMap<String, WeakReference<BaseUi>>  mUis;

    public static interface Listener{
        void onCreateUi(BaseUi ui);
    }

    /**
     * One page: the tag used as its key, the title returned by getPageTitle, and the Fragment
     * class name to instantiate.
     */
    public static class UiInfo {
        String tag;
        String title;
        String className;

        public UiInfo(String tag, String title, String className) {
            this.tag = tag;
            this.title = title;
            this.className = className;
        }
    }

    public UiPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        init();
    }

    private void init(){
        mPages =  new IndexedHashMap<String, String>();
        mTitles =  new IndexedHashMap<String, String>();
        mContext = App.getContext();
        mUis = new IndexedHashMap<String, WeakReference<BaseUi>>();
        mListeners = new WeakArrayList<>();
    }

    public void setUis(IndexedHashMap<String, UiPagerAdapter.UiInfo> uis){
        // Null resets both maps to empty ones, leaving zero pages; otherwise they are refilled in
        // the order in which uis iterates.
        if (uis == null){
            mPages =  new IndexedHashMap<String, String>();
            mTitles =  new IndexedHashMap<String, String>();
        }else{
            mPages.clear();
            mTitles.clear();
            for (UiInfo info:uis.values()){
                mPages.put(info.tag, info.className);
                mTitles.put(info.tag, info.title);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position){
        return mTitles.get(position);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The class needs a public no-argument constructor and must implement BaseUi, or the cast
        // below throws.
        Fragment f = Fragment.instantiate(mContext, mPages.get(position));
        // Stored before listeners are told, so a listener that calls getUi can already see this
        // UI.
        mUis.put(mPages.getKey(position), new WeakReference<>((BaseUi) f));
        notifyOnCreateUiListeners((BaseUi) f);
        return f;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed, so a data change recreates all fragments instead of
        // keeping the old ones.
        return POSITION_NONE;
    }

    public BaseUi getUi(String tag){
        // Null when no UI was recorded for the tag or its fragment has been collected.
        return mUis.get(tag) != null ? mUis.get(tag).get() : null;
    }

    public int getUiPosition(String tag){
        return mPages.getKeyIndex(tag);
    }

    public String getUiTag(int position){
        return mPages.getKey(position);
    }

    public List<BaseUi> getUis(){
        List<BaseUi> list = new ArrayList<>();
        for (WeakReference<BaseUi> ref:mUis.values()){
            BaseUi ui = ref.get();
            if (ui != null)
                list.add(ui);
        }
        return list;
    }

    public void addListener(Listener listener){
        mListeners.addUnique(listener);

    }

    public void removeListener( Listener listener){
        mListeners.remove(listener);
    }

    public void notifyOnCreateUiListeners(BaseUi ui){
        for (Listener listener:mListeners)
            listener.onCreateUi(ui);
    }

    // No fragment state is saved.
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if (mUis != null && mUis.containsKey(position))
            mUis.remove(position);
    }

}
