/*
 * Builds the photo tab of the settings screen: picture size, preview size, focus mode and scene
 * mode spinners, plus horizontal and vertical flip radio pairs. onCreate takes the camera
 * capabilities and camera id from the host's camera controller; onCreateView inflates the layout
 * and initView wires each control. Every setting is per camera, read from and written to
 * App.getSettings() under mCamId. Spinner choices come from the camera's supported sizes or from
 * resource arrays filtered by what the camera supports, and each spinner position indexes a
 * parallel list of values. The capability-based lists are skipped when no capabilities were
 * obtained.
 */
package mirimex.snake.camera.prefs;

import mirimex.snake.camera.App;
import mirimex.snake.camera.AppController;
import mirimex.snake.camera.R;
import mirimex.snake.camera.camera.CamUtil;
import mirimex.snake.camera.camera.CameraCapabilities;
import mirimex.snake.camera.camera.ICameraController;
import mirimex.snake.camera.utils.Size;
import mirimex.snake.camera.utils.Util;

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

import com.privenex.taflib.helpers.LangHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PhotoSettingsFragment extends Fragment {

  public static String TAG = PhotoSettingsFragment.class.getSimpleName();

  Context mContext;

  /**
   * Key under which every per-camera setting in this tab is read and written.
   */
  private String mCamId;
  /**
   * Null when the host has no camera controller or no capabilities; the size, focus and scene
   * setups then return early, while the flip setups still run using mCamId.
   */
  CameraCapabilities mCameraCapabilities;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = getActivity().getApplicationContext();

    // The host activity must implement AppController, otherwise this cast throws
    // ClassCastException.
    AppController appController = (AppController)getActivity();
    final ICameraController cameraController = appController.getCameraController();
    if(cameraController != null) {
      mCameraCapabilities = cameraController.getCameraCapabilities();
      if(mCameraCapabilities != null)
        mCamId = mCameraCapabilities.getCameraId();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_settings_photo, container, false);
    initView(view);
    return view;
  }

  private void initView(View view) {

    setupPictureSizeList(view);
    setupPreviewSizeList(view);
    setupFocusModeList(view);
    setupSceneModeList(view);
    setupFlipH(view);
    setupFlipV(view);
  }



  private void setupFlipH(View parent){
    final RadioButton onRdBtn = parent.findViewById(R.id.radio_flip_h_on);
    final RadioButton offRdBtn = parent.findViewById(R.id.radio_flip_h_off);


    // The initial check happens before the listeners exist, so showing the stored flag writes
    // nothing back.
    if(App.getSettings().getFlipH(mCamId))
      onRdBtn.setChecked(true);
    else
      offRdBtn.setChecked(true);

    // Only the checked transition writes, so the stored flag follows whichever button the user
    // selects.
    onRdBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked)
          App.getSettings().setFlipH(mCamId, true);
      }
    });

    offRdBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
          App.getSettings().setFlipH(mCamId, false);
      }
    });


  }

  /**
   * Same scheme as setupFlipH, applied to the vertical flip flag.
   */
  private void setupFlipV(View parent){
    final RadioButton onRdBtn = parent.findViewById(R.id.radio_flip_v_on);
    final RadioButton offRdBtn = parent.findViewById(R.id.radio_flip_v_off);


    if(App.getSettings().getFlipV(mCamId))
      onRdBtn.setChecked(true);
    else
      offRdBtn.setChecked(true);

    onRdBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked)
          App.getSettings().setFlipV(mCamId, true);
      }
    });

    offRdBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
          App.getSettings().setFlipV(mCamId, false);
      }
    });


  }

  private void setupPictureSizeList(View view) {
    if(mCameraCapabilities == null)
      return;

    AppCompatSpinner spinner = view.findViewById(R.id.picture_sizes);

    List<Size> picSizeValues = mCameraCapabilities.getSupportedPhotoSizes();
    // The list is sorted in place with CamUtil.SizeDescComparator, and labels are built from this
    // sorted list, so spinner position i refers to picSizeValues[i].
    Collections.sort(picSizeValues, new CamUtil.SizeDescComparator());


    List<String> labels = makeLabels(picSizeValues);

    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(App.getContext(),
        R.layout.spinner_item, labels);
    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(spinnerArrayAdapter);

    // select the current value
    spinner.setSelection(picSizeValues.indexOf((App.getSettings().getPictureSize(mCamId))));


    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Size sz = picSizeValues.get(position);
        // Writes only when the chosen size differs from the stored one, so selecting the current
        // size stores nothing.
        if(!sz.equals(App.getSettings().getPictureSize(mCamId)))
          App.getSettings().setPictureSize(mCamId, sz);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }


  private void setupPreviewSizeList(View view) {
    if(mCameraCapabilities == null)
      return;

    AppCompatSpinner spinner = view.findViewById(R.id.preview_sizes);

    List<Size> sizeValues = mCameraCapabilities.getSupportedPreviewSizes();
    // Same scheme as the picture sizes, applied to the supported preview sizes.
    Collections.sort(sizeValues, new CamUtil.SizeDescComparator());

    List<String> labels = makeLabels(sizeValues);

    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(App.getContext(),
        R.layout.spinner_item, labels);
    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(spinnerArrayAdapter);

    // select the current value
    spinner.setSelection(sizeValues.indexOf((App.getSettings().getPreviewSize(mCamId))));

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Size value = sizeValues.get(position);
        if(!value.equals(App.getSettings().getPreviewSize(mCamId)))
          App.getSettings().setPreviewSize(mCamId, value);

      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }


  private void setupFocusModeList(View view) {
    if(mCameraCapabilities == null)
      return;
    AppCompatSpinner spinner = view.findViewById(R.id.focus_modes);
    final TextView label = view.findViewById(R.id.focus_modes_label);

    // A camera without focus support hides the spinner and its label, and no list is built.
    if(!mCameraCapabilities.supportsFocus()){

      spinner.setVisibility(View.GONE);
      label.setVisibility(View.GONE);
      return;
    }

    // Arrays.asList returns fixed-size lists, so both are copied into LinkedLists before
    // unsupported entries are removed.
    List<String> labels = new LinkedList<>(Arrays.asList(getResources().getStringArray(R.array.focusModeLabels)));
    final List<String> values = new LinkedList<>(Arrays.asList(getResources().getStringArray(R.array.focusModeValues)));

    List<String> unsupportedValues = new ArrayList<>();

    // Resource values are integer codes held as strings; a code FocusMode.parse cannot map, or one
    // the camera does not support, is collected for removal. Example: if the camera supports only
    // the second of three listed modes, the first and third are dropped and position 0 then maps
    // to that mode.
    for(String v: values){
      CameraCapabilities.FocusMode focusMode = CameraCapabilities.FocusMode.parse(LangHelper.toInt(v));
      if(focusMode==null || !mCameraCapabilities.supports(focusMode))
        unsupportedValues.add(v);
    }
    // Labels and values are pruned together; a spinner position is later used as an index into
    // values, so the two lists must stay aligned.
    Util.RemoveItemsByValue(labels, values, unsupportedValues);

    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(App.getContext(),
        R.layout.spinner_item, labels);
    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(spinnerArrayAdapter);

    // select the current value
    spinner.setSelection(values.indexOf(""+App.getSettings().getFocusMode(mCamId).getValue()));

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position maps back to a code, which is parsed again into a FocusMode; every
        // selection is stored, with no comparison against the current mode.
        CameraCapabilities.FocusMode value = CameraCapabilities.FocusMode
            .parse(LangHelper.toInt(values.get(position)));
        App.getSettings().setFocusMode(mCamId, value);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }

  private void setupSceneModeList(View parent) {
    if(mCameraCapabilities == null)
      return;
    AppCompatSpinner spinner = parent.findViewById(R.id.scene_modes);
    final TextView label = parent.findViewById(R.id.scene_modes_label);

    // Hidden entirely when the camera reports no scene mode support.
    if(!mCameraCapabilities.supportsSceneMode()){

      spinner.setVisibility(View.GONE);
      label.setVisibility(View.GONE);

      return;
    }

    List<String> labels = new LinkedList<>(Arrays.asList(getResources().getStringArray(R.array.sceneModeLabels)));
    final List<String> values = new LinkedList<>(Arrays.asList(getResources().getStringArray(R.array.sceneModeValues)));


    List<String> unsupportedValues = new ArrayList<>();

    // Same filtering as the focus list: codes SceneMode.parse cannot map and modes the camera does
    // not support are dropped from both lists.
    for(String v: values){
      CameraCapabilities.SceneMode sceneMode = CameraCapabilities.SceneMode.parse(LangHelper.toInt(v));
      if(sceneMode==null || !mCameraCapabilities.supports(sceneMode))
        unsupportedValues.add(v);
    }
    Util.RemoveItemsByValue(labels, values, unsupportedValues);

    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(App.getContext(),
        R.layout.spinner_item, labels);
    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setAdapter(spinnerArrayAdapter);

    // select the current value
    spinner.setSelection(values.indexOf(""+App.getSettings().getSceneMode(mCamId).getValue()));

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Every selection, including a repeat of the stored mode, is parsed back and stored.
        CameraCapabilities.SceneMode value = CameraCapabilities.SceneMode
            .parse(LangHelper.toInt(values.get(position)));
        App.getSettings().setSceneMode(mCamId, value);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });


  }


  /**
   * Builds one label per size in input order, so label index i describes sizes[i].
   */
  private List<String> makeLabels(List<Size> sizes)
  {
    List<String> labels = new ArrayList<>();
    DecimalFormat df = new DecimalFormat("0.0");
    for(int i=0; i<sizes.size(); i++){
      Size sz = sizes.get(i);
      // Pixel count divided by 1,024,000 gives the megapixel figure shown. Example: 1920 x 1080 =
      // 2,073,600 pixels gives 2.025, formatted as '2.0M pixels (1920  x 1080)'.
      float mg =  (sz.width() * sz.height())/1024000.0f;
      // Above 4 megapixels the figure is rounded to a whole number before formatting. Example:
      // 4000 x 3000 gives 11.71875, rounded to 12 and shown as '12.0M pixels (4000  x 3000)'.
      if(mg > 4)
        mg = Math.round(mg);
      String num = df.format(mg);
      num += "M pixels";
      labels.add(num + " ("+sz.width()+"  x "+sz.height()+")");
    }
    return labels;
  }

}
