/*
 * Drives sound-based remote control. One SoundManager starts when whistle or clapping detection is
 * first enabled, and stops once neither remains. Its whistle and exception callbacks are relayed
 * to listeners held in a WeakArrayList. Callbacks reach this object only after setup registers it
 * with the SoundManager. Release clears the listeners, stops detection and drops the controller.
 * Most control methods are synchronized on this object.
 */
package mirimex.snake.camera.remoteControl;

import mirimex.snake.camera.AppController;
import mirimex.snake.camera.camera.ui.GraphicOverlay;
import mirimex.snake.camera.remoteControl.sound.SoundControlListener;
import mirimex.snake.camera.remoteControl.sound.SoundManager;

import android.content.Context;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

public class FlavoredRemoteControl implements SoundControlListener {
    public static String TAG = FlavoredRemoteControl.class.getSimpleName();

    protected WeakArrayList<SoundControlListener> mSoundListeners;
	AppController mAppController;

	protected SoundManager mSoundManager;
	protected Context mContext;
	GraphicOverlay mPreviewOverlay;
	protected boolean mIsSetup;


    public FlavoredRemoteControl(Context context) {
        mContext = context;
	    mSoundListeners = new WeakArrayList<>();

	    mSoundManager = new SoundManager();
	    mIsSetup = false;
    }

	public void setSensitivity(float value) {
		mSoundManager.setSensitivity(value);
	}

	/**
	 * A second call only logs and returns, keeping the first controller and overlay. Release
	 * resets the flag, so setup can run again.
	 */
	public synchronized void setup(AppController controller, GraphicOverlay previewOverlay) {
		if(mIsSetup){
			LogHelper.log(TAG, "already setup");
			return;
		}
		mSoundManager.setListener(this);

		mPreviewOverlay = previewOverlay;
		mIsSetup = true;
		mAppController = controller;

    }

	/**
	 * Does nothing unless setup ran; the overlay and the SoundManager listener are left in place.
	 */
	public synchronized void release() {
		if(!mIsSetup)
			return;

		mIsSetup = false;

		mSoundListeners.clear();
		if(mSoundManager.isDetecting())
			mSoundManager.stopDetection();
		mAppController = null;
    }

	public synchronized boolean isSetup() {
		return mIsSetup;
	}
    public synchronized boolean isDetecting() {
		return mSoundManager.isDetecting();
    }

    public synchronized void startEyeBlinkDetection() {
    }

	public synchronized void startWhistleDetection() {
    	// Returns early if whistle detection is already on. The shared SoundManager is started
    	// only if clapping detection has not already started it.
    	if(mSoundManager.isDetectingWhistle())
    		return;

	    if(!mSoundManager.isDetecting()) {
            mSoundManager.startDetection();
	    }

	    mSoundManager.enableWhistleDetection(true);
    }

	public synchronized void stopWhistleDetection(){
		mSoundManager.enableWhistleDetection(false);
		// Detection keeps running while clapping detection still needs it.
		if(!mSoundManager.isDetectingClapping())
			mSoundManager.stopDetection();
    }

	public synchronized void startClappingDetection() {
		if(mSoundManager.isDetectingClapping())
			return;

		if(!mSoundManager.isDetecting()) {
			mSoundManager.startDetection();
		}

		mSoundManager.enableClappingDetection(true);
	}

	public synchronized void stopClappingDetection(){
		mSoundManager.enableClappingDetection(false);
		if(!mSoundManager.isDetectingWhistle())
			mSoundManager.stopDetection();
	}

	public void onFrame(byte[] data){
	}




	/**
	 * addUnique keeps a listener from being registered twice, so it gets one call per event.
	 */
	public void addListener(SoundControlListener listener) {
		mSoundListeners.addUnique(listener);
	}

	public void removeListener(SoundControlListener listener) {
		mSoundListeners.remove(listener);
	}

	public void notifyWhistleListeners() {
		for(SoundControlListener l:mSoundListeners)
			l.onWhistleDetected();
	}
    public void notifySoundExceptionListeners() {
        for(SoundControlListener l:mSoundListeners)
            l.onException();
    }

	@Override
	public void onWhistleDetected() {
		notifyWhistleListeners();
	}

	@Override
	public void onException() {
        notifySoundExceptionListeners();
	}
}
