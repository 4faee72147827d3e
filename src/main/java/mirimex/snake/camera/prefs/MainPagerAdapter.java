/*
 * Supplies the settings tabs to a ViewPager: positions 0 to 3 map to the general, photo, video and
 * remote-control fragments, each created new whenever FragmentStatePagerAdapter asks for one. The
 * page count is fixed by TABS_COUNT. Restoring saved pager state is wrapped so that any exception
 * from it is swallowed instead of propagating.
 */
package mirimex.snake.camera.prefs;

import mirimex.snake.camera.AppController;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

  /**
   * Must match the cases in getItem; a position outside 0 to 3 would yield a null fragment.
   */
  int TABS_COUNT = 4;


  AppController mAppController;

  public MainPagerAdapter(AppController appController, FragmentManager fm) {
    super(fm);
    mAppController = appController;
  }

  @Override
  public Fragment getItem(int i) {
    Fragment fragment = null;
    switch (i){
      case 0:
        fragment = new GeneralSettingsFragment();
        break;
      case 1:
        fragment = new PhotoSettingsFragment();
        break;
      case 2:
        fragment = new VideoSettingsFragment();
        break;
      case 3:
        fragment = new RemoteControlSettingsFragment();
        break;
    }

    return fragment;
  }

  @Override
  public int getCount() {
    return TABS_COUNT;
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
    // Any exception from the superclass restore is caught and dropped, and the adapter carries on
    // without rethrowing.
    try {
      super.restoreState(state, loader);
    }catch (Exception e){
      // a failed state restore is ignored
    }
  }
}
