/*
 * Builds the general tab of the settings screen: language, shutter sound, sound style, volume-key
 * action, location recording, screen flash and an ads switch. onCreate reads camera capabilities
 * from the host activity's camera controller and prepares the location permission callbacks.
 * onCreateView then inflates the layout and wires each control through initView. Every control is
 * first set from App.getSettings() and only then gets its listener, and each listener writes the
 * user's choice back to that same settings object. Controls that depend on the camera are skipped
 * or hidden when capabilities are missing or do not fit.
 */
package mirimex.snake.camera.prefs;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppController;
import mirimex.snake.camera.MainActivity;
import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.permission.PermissionCallbacks;
import mirimex.snake.camera.permission.PermissionUtil;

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

import com.privenex.taflib.helpers.ViewHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GeneralSettingsFragment extends Fragment {


  String TAG = GeneralSettingsFragment.class.getSimpleName();
  /**
   * Application context taken in onCreate, used for resources, RTL adjustment and permission
   * checks.
   */
  Context mContext;

  int FILE_CODE = 1;

  private String mCamId;
  /**
   * Null when the host has no camera controller or the controller reports no capabilities; the
   * sound style and screen flash setups return early in that case.
   */
  private CameraCapabilities mCameraCapabilities;

  /**
   * Built in onCreate with request code 12 and the location rationale message, then handed to the
   * permission request when the user turns location on.
   */
  protected PermissionCallbacks mLocationPermissionCallbacks;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mContext = getActivity().getApplicationContext();
    // The host activity must implement AppController, otherwise this cast throws
    // ClassCastException.
    AppController appController = (AppController)getActivity();
    final ICameraController cameraController = appController.getCameraController();
    // Without a controller, or with one reporting no capabilities, both camera fields stay null.
    if(cameraController != null) {
      mCameraCapabilities = cameraController.getCameraCapabilities();
      if(mCameraCapabilities != null)
        mCamId = mCameraCapabilities.getCameraId();
    }

    String msg = mContext.getResources().getString(R.string.permission_location_request);
    mLocationPermissionCallbacks = new PermissionCallbacks(this,
        PermissionUtil.LOCATION_PERMISSIONS, 12, msg);



  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_settings_general, container, false);
    initView(view);

    ViewHelper.fixViewGroupRtl(mContext, view);

    return view;
  }

  private void initView(View view) {

    setupLanguageList(view);
    setupShutterSound(view);
    setupSoundStyleList(view);
    setupVolkeysActivator(view);
    setupLocation(view);
    setupScreenFlash(view);
    setupAdsSetting(view);
  }

  private void setupAdsSetting(View parent) {
    final View label = parent.findViewById(R.id.enable_ads_label);
    final View value = parent.findViewById(R.id.enableAds_value);
    final RadioButton onRadioBtn = parent.findViewById(R.id.enable_ads_on);
    final RadioButton offRadioBtn = parent.findViewById(R.id.enable_ads_off);

    // Pro users never see the ads row; for everyone else 'on' is preselected, so no stored ads
    // setting is read here.
    if(App.isPro()){
      label.setVisibility(View.GONE);
      value.setVisibility(View.GONE);
    }else{
      onRadioBtn.setChecked(true);
    }
    // Choosing 'off' acts as an upgrade prompt: for a non-pro user the host activity, which must
    // be a MainActivity for this cast, is asked to start the upgrade.
    offRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
          if(!App.isPro())
            ((MainActivity)getActivity()).getUpgrader().upgrade();
        }
      }
    });
  }

  private void setupShutterSound(View parent) {
    final RadioButton onRadioBtn = parent.findViewById(R.id.radio_shutter_sound_on);
    final RadioButton offRadioBtn = parent.findViewById(R.id.radio_shutter_sound_off);

    // The initial state is set before the listeners are attached, so showing the stored value
    // writes nothing back.
    if(App.getSettings().getEnableShutterSound())
      onRadioBtn.setChecked(true);
    else
      offRadioBtn.setChecked(true);

    // Only the checked transition writes, so an unchecked event on either button never changes the
    // setting.
    onRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
          App.getSettings().setEnableShutterSound(true);
        }
      }
    });
    offRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
          App.getSettings().setEnableShutterSound(false);
        }
      }
    });
  }


  private void setupLanguageList(View parent) {
    AppCompatSpinner spinner = parent.findViewById(R.id.languages);

    // Labels and values are parallel resource arrays: the spinner shows labels[i] and position i
    // maps to values[i], so both arrays must keep the same length and order.
    final List<String> labels = Arrays.asList(getResources().getStringArray(R.array.languageLabels));
    final List<String> values = Arrays.asList(getResources().getStringArray(R.array.languageValues));

    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(App.getContext(),
        R.layout.spinner_item, labels);
    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(spinnerArrayAdapter);

    // select the current value
    String lang = App.getSettings().getLanguage();
    // The stored language code is looked up in values, and its index selects the matching label.
    spinner.setSelection(values.indexOf(lang));

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String lang = values.get(position);
        // The comparison keeps a report of the already stored language, such as the spinner's
        // initial selection, from restarting the dialog.
        if(!lang.equals(App.getSettings().getLanguage())){
          // The parent fragment must be a SettingsDialog; restart is called only after the new
          // code has been stored.
          App.getSettings().setLanguage(lang);
          ((SettingsDialog)getParentFragment()).restart();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }


  private void setupVolkeysActivator(View parent) {
    AppCompatSpinner spinner = parent.findViewById(R.id.volkey_actions);

    // Same parallel-array scheme as the language list: spinner position i maps to values[i].
    final List<String> labels = Arrays.asList(getResources().getStringArray(R.array.volleysActivatorLabels));
    final List<String> values = Arrays.asList(getResources().getStringArray(R.array.volkeysActivatorValues));

    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(App.getContext(),
        R.layout.spinner_item, labels);
    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(spinnerArrayAdapter);

    // select the current value

    String value = App.getSettings().getVolumeButtonsActivator();
    spinner.setSelection(values.indexOf(value));

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String value = values.get(position);
        // Writes only when the chosen action differs from the stored one.
        if(!value.equals(App.getSettings().getVolumeButtonsActivator())){
          App.getSettings().setVolumeButtonsActivator(value);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }

    });
  }


  private void setupLocation(View parent) {

    // Without location permission the stored flag is forced to false first, so the radios below
    // never show 'on' while permission is missing.
    if(!PermissionUtil.hasPermissionsGranted(mContext, PermissionUtil.LOCATION_PERMISSIONS)){
      App.getSettings().setEnableLocationRecording(false);
    }

    final RadioButton onRadioBtn = parent.findViewById(R.id.radio_location_on);
    final RadioButton offRadioBtn = parent.findViewById(R.id.radio_location_off);

    if(App.getSettings().getEnableLocationRecording())
      onRadioBtn.setChecked(true);
    else
      offRadioBtn.setChecked(true);

    onRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
          // With permission missing the flag is not written here; only the request through
          // mLocationPermissionCallbacks is started.
          if(!PermissionUtil.hasPermissionsGranted(mContext, PermissionUtil.LOCATION_PERMISSIONS)){
            PermissionUtil.requestLocationPermissions(mContext, mLocationPermissionCallbacks);
          }else{
            App.getSettings().setEnableLocationRecording(true);
          }
        }
      }
    });
    offRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
          App.getSettings().setEnableLocationRecording(false);
        }
      }
    });

  }


  private void setupScreenFlash(View parent) {
    // Without capabilities the screen flash views are left exactly as inflated.
    if(mCameraCapabilities == null)
      return;

    final TextView label = parent.findViewById(R.id.enableScreenFlash_label);
    final RadioButton onRadioBtn = parent.findViewById(R.id.radio_enableScreenFlash_on);
    final RadioButton offRadioBtn = parent.findViewById(R.id.radio_enableScreenFlash_off);



    // Screen flash is offered only for a front-facing camera without a flash unit. Example: a back
    // camera, or a front camera that supports flash, takes the else branch and hides the label and
    // both radios.
    if(mCameraCapabilities.isFacingFront() && !mCameraCapabilities.supportsFlash()) {

      if(App.getSettings().getEnableScreenFlash())
        onRadioBtn.setChecked(true);
      else
        offRadioBtn.setChecked(true);

      onRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if(isChecked) {
            App.getSettings().setEnableScreenFlash(true);
          }
        }
      });
      offRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if(isChecked) {
            App.getSettings().setEnableScreenFlash(false);
          }
        }
      });
    }else{
      label.setVisibility(View.GONE);
      offRadioBtn.setVisibility(View.GONE);
      onRadioBtn.setVisibility(View.GONE);
    }
  }


  private void setupSoundStyleList(View parent) {
    // Returns early when no capabilities were obtained, even though this list comes only from
    // resources, leaving the spinner without an adapter.
    if(mCameraCapabilities == null)
      return;
    View label = parent.findViewById(R.id.sound_style_label);
    AppCompatSpinner spinner = parent.findViewById(R.id.sound_styles);

    List<String> labels = new LinkedList<>(Arrays.asList(getResources().getStringArray(R.array.soundStylesLabels)));
    final List<String> values = new LinkedList<>(Arrays.asList(getResources().getStringArray(R.array.soundStylesValues)));

    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(App.getContext(),
        R.layout.spinner_item, labels);
    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(spinnerArrayAdapter);

    // select the current value
    spinner.setSelection(values.indexOf(App.getSettings().getSoundStyle()));

    // Unlike the language and volume-key lists, every reported selection is stored, with no
    // comparison against the current style.
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String value = values.get(position);
        App.getSettings().setSoundStyle(value);

      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }
}
