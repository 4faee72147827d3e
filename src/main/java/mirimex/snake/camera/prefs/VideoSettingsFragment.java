/*
 * Builds the video settings page: a spinner of recording sizes supported by the active camera, and
 * an on/off radio pair for recording audio. Camera capabilities and camera id are read once in
 * onCreate from the hosting AppController; every choice is written straight to App.getSettings(),
 * with video size stored per camera id. If no camera controller or capabilities are available, the
 * size list is left empty and only the audio setting works.
 */
package mirimex.snake.camera.prefs;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppController;
import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.utils.Size;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoSettingsFragment extends Fragment{
	public static String TAG = VideoSettingsFragment.class.getSimpleName();
	
	CameraCapabilities mCameraCapabilities;
	ICameraController mCameraController;
	Context mContext;
    private String mCamId;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		 // Application context is kept so it stays valid after the activity is gone.
		 mContext = getActivity().getApplicationContext();

        AppController activity = (AppController)getActivity();

        ICameraController cameraController =
        activity.getCameraController();

        // mCamId stays null when the controller or its capabilities are missing, and
        // setupVideoQualityList then returns early.
        if(cameraController !=null) {
            mCameraController = cameraController;
            mCameraCapabilities = mCameraController.getCameraCapabilities();
            if(mCameraCapabilities != null)
                mCamId = mCameraCapabilities.getCameraId();
        }
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_video, container, false);
        initView(v);

        return v;
    }
	
	private void initView(View view){
        setupVideoQualityList(view);
		setupRecordAudioSetting(view);
	}

	private void setupVideoQualityList(View view){
		if(mCameraCapabilities == null)
			return;

		AppCompatSpinner sp = view.findViewById(R.id.video_qualities);
		TextView label = view.findViewById(R.id.video_quality_label);

		
        final List<Size> videoQualities = mCameraCapabilities.getSupportedVideoSizes();
        // Sorted in place so spinner position i and videoQualities.get(i) refer to the same size;
        // labels are built from this same ordered list.
        Collections.sort(videoQualities, new CamUtil.SizeDescComparator());

		List<String> sVals = makeLabels(videoQualities);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
                App.getContext(),
                R.layout.spinner_item,
                sVals);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		sp.setAdapter(adapter);

		// Looks up the saved size using Size.equals to find its spinner position.
		int selected = videoQualities.indexOf(App.getSettings().getVideoSize(mCamId));
		sp.setSelection(selected);

		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
  			@Override
  			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
  	  			Size currentLevel = videoQualities.get(position);
				// The spinner also reports the initial selection; comparing with the stored size
				// avoids writing an unchanged value back.
				if (!currentLevel.equals(App.getSettings().getVideoSize(mCamId))) {
					App.getSettings().setVideoSize(mCamId, currentLevel);
				 }
  	  		}
  			@Override
  			public void onNothingSelected(AdapterView<?> arg0) { }
  		});
		
      }
	
	
	private List<String> makeLabels(List<Size> videoQualities) {
		List<String> sVals = new ArrayList<>();
        new DecimalFormat("0.0");
		
		for(int i=0; i<videoQualities.size(); i++) {
			Size vq = videoQualities.get(i);
			float v = (vq.width() * vq.height()) / 1024000F;
			if (v > 4) {
				v = Math.round(v);
			}
            // Every position gets the same width-by-height label, for example a 1920 by 1080 size
            // gives "1920  x 1080".
            if(i==0)
                sVals.add(vq.width() + "  x " + vq.height());
			else if(i== videoQualities.size() -1)
                sVals.add(vq.width() + "  x " + vq.height());
			else
                sVals.add(vq.width() + "  x " + vq.height());


		}
		return sVals;
	}

	private void setupRecordAudioSetting(View view) {
		final RadioButton offButton = view.findViewById(R.id.radio_record_audio_off);
		final RadioButton onButton = view.findViewById(R.id.radio_record_audio_on);
		boolean recordAudio;

		recordAudio = App.getSettings().getRecordAudio();
		// Initial state is set before the listeners are attached, so restoring it does not write
		// the setting again.
		if (recordAudio) {
			onButton.setChecked(true);
		} else {
			offButton.setChecked(true);
		}

		// Only the button becoming checked writes the setting; the uncheck callback of the other
		// button is ignored, so each change is saved once.
		onButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					App.getSettings().setRecordAudio(true);
				}
			}
		});

		offButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					App.getSettings().setRecordAudio(false);
				}
			}
		});
	}
	
}
