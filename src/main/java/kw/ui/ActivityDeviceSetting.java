/*
 * Lets the user edit the capture settings of the device held in CommonData.sTargetDevice and write
 * them back to it. Three spinners are chained. Choosing an input source enables the colour sliders
 * that input supports and rebuilds the output-size list, and choosing an output size rebuilds the
 * video-quality list; each list comes from the device for the current choices. Each spinner
 * position indexes a parallel list of device codes, which saveSetting reads to push values into
 * the device and persist them. The stream section shows fields for RTMP, Twitch or Ustream,
 * fetches channels or keys on worker threads, and then asks the device to enable streaming, with
 * progress and errors shown through dialogs posted to the UI thread.
 */
package kw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kw.common.R;
import kw.device.CommonData;
import kw.device.DeviceBasic;
import kw.device.DeviceBasic.DeviceType;
import kw.device.DeviceHS602;
import kw.utils.RTMPHelper;
import kw.utils.twitch.TwitchApi;
import kw.utils.twitch.TwitchWebView;

public class ActivityDeviceSetting extends Activity
{
	private final static String LOG_TAG = "ActivityDeviceSetting";

	/**
	 * Labels for output sizes that have no string resource; the original size uses a localized
	 * string instead.
	 */
	private final static String VIDEO_OUTPUT_SIZE_4_3     = "4:3";
	private final static String VIDEO_OUTPUT_SIZE_16_9    = "16:9";
	private final static String VIDEO_OUTPUT_SIZE_480or576 = "480p/576p";
	private final static String VIDEO_OUTPUT_SIZE_720     = "720p";
	private final static String VIDEO_OUTPUT_SIZE_1080    = "1080p";

	/**
	 * Bitrate labels for the quality spinner; the low, medium and high presets use localized
	 * strings instead.
	 */
	private final static String VIDEO_QUALITY_1M          = "1M";
	private final static String VIDEO_QUALITY_2M          = "2M";
	private final static String VIDEO_QUALITY_3M          = "3M";
	private final static String VIDEO_QUALITY_5M          = "5M";
	private final static String VIDEO_QUALITY_8M          = "8M";

	/**
	 * Only offered when updateVideoQuality sees an HS602 whose version date is above the threshold
	 * used there.
	 */
	private final static String VIDEO_QUALITY_12M         = "12M";


	/**
	 * Website labels. updateStreamSetting and setupStreamChannel branch by comparing the selected
	 * spinner item with these strings, so they must match the labels put into the adapter.
	 */
	private final static String STREAM_RTMP    = "RTMP";
	private final static String STREAM_TWITCH  = "Twitch";
	private final static String STREAM_USTREAM = "Ustream";

	/**
	 * The device being edited, taken from CommonData in onCreate; every read and write of settings
	 * goes through it.
	 */
	private DeviceBasic           mDevice                = null;
	/**
	 * Input codes in the same order as the input spinner's labels, so a spinner position is an
	 * index into this list; replaced by updateInputSource.
	 */
	private List<Integer>         mDeviceInputTypeList   = null;
	/**
	 * Position-to-code list for the output spinner, replaced each time updateOutputSize runs.
	 */
	private List<Integer>         mDeviceOutputTypeList  = null;
	/**
	 * Position-to-code list for the quality spinner, replaced each time updateVideoQuality runs.
	 */
	private List<Integer>         mDeviceVideoQualityTypeList  = null;
	/**
	 * Filled together from one Twitch channel-list reply; the name and the URL at the same index
	 * belong together.
	 */
	private List<String>          mTwitchServerNameList  = new ArrayList<String>();
	private List<String>          mTwitchServerUrlList   = new ArrayList<String>();

	private Spinner               mInputSourceSpinner    = null;
	private Spinner               mOutputSizeSpinner     = null;
	private Spinner               mVideoQualitySpinner   = null;
	private TextView              mBrightnessTextView    = null;
	private TextView              mContrastTextView      = null;
	private TextView              mHueTextView           = null;
	private TextView              mSaturationTextView    = null;
	private SeekBar               mBrightnessSeekBar     = null;
	private SeekBar               mContrastSeekBar       = null;
	private SeekBar               mHueSeekBar            = null;
	private SeekBar               mSaturationSeekBar     = null;

	private LinearLayout          mStreamUploadLayout           = null;
	private LinearLayout          mStreamUploadAccountLayout    = null;
	private LinearLayout          mStreamUploadPasswordLayout   = null;
	private LinearLayout          mStreamUploadWebsiteURLLayout = null;
	private LinearLayout          mStreamUploadKeyLayout        = null;
	private LinearLayout          mStreamUploadChannelLayout    = null;
	private Spinner               mStreamUploadWebsiteSpinner   = null;
	private EditText              mStreamUploadAccountEditText  = null;
	private EditText              mStreamUploadPasswordEditText = null;
	private EditText              mStreamUploadURLEditText      = null;
	private EditText              mStreamUploadKeyEditText      = null;
	private EditText              mStreamUploadChannelEditText  = null;

	/**
	 * Created by showProgressDialog and set back to null by hideProgressDialog.
	 */
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs full screen and lets the screen turn off while this page is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_device_settings);

		// initView and initDeviceSetting both dereference mDevice, so it must be set before they
		// run.
		mDevice = CommonData.sTargetDevice;

		// initView builds the spinner adapters and listeners first; initDeviceSetting then selects
		// entries in those adapters and fills the sliders and text fields from the device's stored
		// values.
		initView();
		initDeviceSetting();
	}

	/**
	 * Finds every widget, fills the three spinners from the device's current input and output, and
	 * wires the listeners. It runs updateStreamSetting once so the stream fields match the first
	 * website entry.
	 */
	private void initView()
	{
		mInputSourceSpinner = (Spinner)findViewById(R.id.spInputSource);
		updateInputSource();
		mInputSourceSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		    {
		    	// Maps the spinner position back to a device input code through the list built in
		    	// updateInputSource.
		    	int inputType = mDeviceInputTypeList.get(pos);

		    	// color index: 0 brightness, 1 contrast, 2 hue, 3 saturation
		    	boolean bSupport = mDevice.isSupportedColorsSetting(inputType, DeviceBasic.DEVICE_COLORS_TYPE_BRIGHTNESS);
		    	mBrightnessTextView.setEnabled(bSupport);
		    	mBrightnessSeekBar.setEnabled(bSupport);
		    	
		    	bSupport = mDevice.isSupportedColorsSetting(inputType, DeviceBasic.DEVICE_COLORS_TYPE_CONTRAST);
		    	mContrastTextView.setEnabled(bSupport);
		    	mContrastSeekBar.setEnabled(bSupport);
		    	
		    	bSupport = mDevice.isSupportedColorsSetting(inputType, DeviceBasic.DEVICE_COLORS_TYPE_HUE);
		    	mHueTextView.setEnabled(bSupport);
		    	mHueSeekBar.setEnabled(bSupport);

		    	bSupport = mDevice.isSupportedColorsSetting(inputType, DeviceBasic.DEVICE_COLORS_TYPE_SATURATION);
		    	mSaturationTextView.setEnabled(bSupport);
		    	mSaturationSeekBar.setEnabled(bSupport);
		    	
		    	// The output spinner's own listener rebuilds the quality list when its selection
		    	// changes, so the input choice governs both dependent lists.
		    	updateOutputSize(inputType);
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {}
		});

		mOutputSizeSpinner = (Spinner)findViewById(R.id.spOutputSize);
		// Seeded from the device's stored input rather than from the spinner, because the user has
		// not chosen an input yet.
		updateOutputSize(mDevice.getInputType());
		mOutputSizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		    {
		    	// Quality depends on both input and output, so the current input position is read
		    	// back; -1 means no input is selected, and nothing is rebuilt.
		    	int posInput = mInputSourceSpinner.getSelectedItemPosition();
		    	if(posInput == -1) return;

				int inputType = mDeviceInputTypeList.get(posInput);
		    	int outputType = mDeviceOutputTypeList.get(pos);
				
				updateVideoQuality(inputType, outputType);
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {}
		});

		mVideoQualitySpinner = (Spinner)findViewById(R.id.spVideoQuality);
		// The initial quality list uses the stored input type and output size.
		updateVideoQuality(mDevice.getInputType(), mDevice.getOutputSize());

		// One listener serves all four sliders. Each slider's tag holds its value TextView, so the
		// label follows the progress both while dragging and after release.
		OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				((TextView)seekBar.getTag()).setText(String.valueOf(seekBar.getProgress()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				((TextView)seekBar.getTag()).setText(String.valueOf(seekBar.getProgress()));
			}	
		};

		mBrightnessTextView = (TextView)findViewById(R.id.tvBrightnessValue);
		mBrightnessSeekBar  = (SeekBar)findViewById(R.id.sbBrightness);
		// The tag links this slider to its value label for the shared listener.
		mBrightnessSeekBar.setTag(mBrightnessTextView);
		mBrightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);

		mContrastTextView = (TextView)findViewById(R.id.tvContrastValue);
		mContrastSeekBar  = (SeekBar)findViewById(R.id.sbContrast);
		mContrastSeekBar.setTag(mContrastTextView);
		mContrastSeekBar.setOnSeekBarChangeListener(seekBarListener);

		mHueTextView = (TextView)findViewById(R.id.tvHueValue);
		mHueSeekBar  = (SeekBar)findViewById(R.id.sbHue);
		mHueSeekBar.setTag(mHueTextView);
		mHueSeekBar.setOnSeekBarChangeListener(seekBarListener);

		mSaturationTextView = (TextView)findViewById(R.id.tvSaturationValue);
		mSaturationSeekBar  = (SeekBar)findViewById(R.id.sbSaturation);
		mSaturationSeekBar.setTag(mSaturationTextView);
		mSaturationSeekBar.setOnSeekBarChangeListener(seekBarListener);

		mStreamUploadLayout           = (LinearLayout)findViewById(R.id.llStream);
		mStreamUploadAccountLayout    = (LinearLayout)findViewById(R.id.llStreamAccount);
		mStreamUploadPasswordLayout   = (LinearLayout)findViewById(R.id.llStreamPassword);
		mStreamUploadWebsiteURLLayout = (LinearLayout)findViewById(R.id.llStreamWebsiteURL);
		mStreamUploadKeyLayout        = (LinearLayout)findViewById(R.id.llStreamUploadKey);
		mStreamUploadChannelLayout    = (LinearLayout)findViewById(R.id.llStreamUploadChannel);
		mStreamUploadWebsiteSpinner   = (Spinner)findViewById(R.id.spWebsite);

		// Website labels are built only for devices with stream upload; otherwise
		// updateStreamSetting hides the whole stream section.
		if(mDevice.isSupportStreamUpload())
		{
			List<Integer> supportedStream = mDevice.getSupportStreamType();
			
			// stream type: 0 RTMP, 1 Twitch, 2 Ustream
			List<String> arSource = new ArrayList<String>();
			for(Integer stream : supportedStream)
			{
				// Labels keep the order of getSupportStreamType, so a spinner position indexes
				// that list in saveSetting and setupStreamUploadToDevice.
				if(stream == DeviceBasic.DEVICE_STREAM_TYPE_RTMP) arSource.add(STREAM_RTMP);
				else if(stream == DeviceBasic.DEVICE_STREAM_TYPE_TWITCH) arSource.add(STREAM_TWITCH);
				else if(stream == DeviceBasic.DEVICE_STREAM_TYPE_USTREAM) arSource.add(STREAM_USTREAM);
			}
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ActivityDeviceSetting.this, R.layout.spinner_item_device_setting, arSource);
			mStreamUploadWebsiteSpinner.setAdapter(arrayAdapter);
		}

		mStreamUploadWebsiteSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { updateStreamSetting(); }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Re-evaluates which stream fields show and whether Setup is enabled on each key event in
		// the text fields. Returning false leaves the key to the EditText, so typing still works.
		OnKeyListener onKeyListener = new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				updateStreamSetting();
				return false;
			}
		};

		mStreamUploadAccountEditText = (EditText)findViewById(R.id.etAccount);
		mStreamUploadAccountEditText.setOnKeyListener(onKeyListener);

		mStreamUploadPasswordEditText = (EditText)findViewById(R.id.etPassword);
		mStreamUploadPasswordEditText.setOnKeyListener(onKeyListener);
		
		mStreamUploadURLEditText = (EditText)findViewById(R.id.etWebsiteURL);
		mStreamUploadURLEditText.setOnKeyListener(onKeyListener);

		mStreamUploadKeyEditText = (EditText)findViewById(R.id.etUploadKey);
		mStreamUploadKeyEditText.setOnKeyListener(onKeyListener);

		mStreamUploadChannelEditText = (EditText)findViewById(R.id.etChannelName);
		mStreamUploadChannelEditText.setOnKeyListener(onKeyListener);
		
		// This initial pass makes visibility and the Setup button match the first website entry
		// before the user edits anything.
		updateStreamSetting();

		// set Default button.
	    findViewById(R.id.btDefault).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { resetSetting(); }
		});

	    // set Save button.
	    findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The save check may talk to the device, so it runs on a worker thread behind a
				// progress dialog.
				showProgressDialog(CommonData.APP_NAME, getString(R.string.common_preparing));
				new Thread(){
				    public void run()
					{
				    	// Only some device types need the 720p input check; the HS602 needs it
				    	// only when it reports exactly one client.
				    	boolean isNeedCheckInputResolution = false;
				    	switch(mDevice.getDeviceType())
				    	{
				    	case DEVICE_TYPE_HU319AE:
				    	case DEVICE_TYPE_HU319E613:
				    		break;

				    	case DEVICE_TYPE_HU369:
				    	case DEVICE_TYPE_HU378D:
				    	case DEVICE_TYPE_HU378F:
				    		isNeedCheckInputResolution = true;
				    		break;

				    	case DEVICE_TYPE_HS602:
				    		// The HS602 is connected only to ask how many clients its controller
				    		// has. When connect fails, the flag stays false and the save goes
				    		// ahead without the check.
				    		DeviceHS602 hs602 = (DeviceHS602)mDevice;
				    		if(hs602.connect())
				    		{
				    			int clientNumber = hs602.getController().getClientNumber(hs602.getControllerDeviceID());
					    		if(clientNumber == 1) isNeedCheckInputResolution = true;
				    			hs602.disconnect();
				    		}
				    		break;

				    	default:
				    		// Device types outside these cases leave the thread without saving or
				    		// closing the page.
				    		return;
				    	}

				    	if(isNeedCheckInputResolution)
				    	{
				    		// Positions are read from the spinners and mapped through the parallel
				    		// code lists, as saveSetting does.
				    		int posInput  = mInputSourceSpinner.getSelectedItemPosition();
				    		int inputType = mDeviceInputTypeList.get(posInput);
				    		int posOutput = mOutputSizeSpinner.getSelectedItemPosition();
				    		int outputType = mDeviceOutputTypeList.get(posOutput);
				    		// output size 4 is 720p
				    		if(outputType == DeviceBasic.DEVICE_OUTPUT_SIZE_720)
				    		{
				    			// The resolution code comes from the device for the chosen input.
				    			int videoType = mDevice.getResolutionType(inputType);
				    			 
				    			// input resolutions that the 720p output does not support here
				    			if(videoType == DeviceBasic.DEVICE_RESOLUTION_480i_60Hz ||
				    			   videoType == DeviceBasic.DEVICE_RESOLUTION_480p_60Hz ||
				    			   videoType == DeviceBasic.DEVICE_RESOLUTION_576i_50Hz ||
				    			   videoType == DeviceBasic.DEVICE_RESOLUTION_576p_50Hz ||
				    			   videoType == DeviceBasic.DEVICE_RESOLUTION_640x480_60Hz)
				    			{
				    				// Example: an input reporting 480p with 720p chosen ends here.
				    				// The output spinner is reset to its first entry, and pressing
				    				// OK saves that changed choice and closes the page.
				    				hideProgressDialog();
				    				runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											// The selection is changed before the dialog appears,
											// so saveSetting in the OK handler stores the first
											// output entry instead of 720p.
											mOutputSizeSpinner.setSelection(0);
											AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDeviceSetting.this);
											builder.setTitle(getString(R.string.common_warning));
											builder.setMessage(getString(R.string.device_setting_output_not_support));
											builder.setCancelable(false);
											builder.setNegativeButton(getString(R.string.common_ok), new DialogInterface.OnClickListener(){
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
													saveSetting();
													ActivityDeviceSetting.this.finish();
												}
												
											});
											builder.show();
										}
									});
				    				return;
				    			}
				    		}				    		
				    	}

		    			// Normal path: hide the progress dialog, then save and finish on the UI
		    			// thread, since saveSetting reads widget state.
		    			hideProgressDialog();

		    			runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
				    			saveSetting();
				    			ActivityDeviceSetting.this.finish();
							}
						});
					}
				}.start();
			}
		});

	    // set Setup button.
	    findViewById(R.id.btSetStream).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { setupStreamChannel(); }
		});
	}

	/**
	 * Copies the device's stored values into the widgets. indexOf turns each stored code into a
	 * spinner position, so these calls rely on the lists built in initView.
	 */
	private void initDeviceSetting()
	{
		mInputSourceSpinner.setSelection(mDeviceInputTypeList.indexOf(mDevice.getInputType()));
		mOutputSizeSpinner.setSelection(mDeviceOutputTypeList.indexOf(mDevice.getOutputSize()));
		mVideoQualitySpinner.setSelection(mDeviceVideoQualityTypeList.indexOf(mDevice.getVideoQuality()));

		// Enablement uses the stored input type, matching what the input listener does for a newly
		// chosen one.
		mBrightnessSeekBar.setEnabled(mDevice.isSupportedColorsSetting(mDevice.getInputType(), DeviceBasic.DEVICE_COLORS_TYPE_BRIGHTNESS));
		mBrightnessSeekBar.setProgress(mDevice.getColorsSetting(DeviceBasic.DEVICE_COLORS_TYPE_BRIGHTNESS));

		mContrastSeekBar.setEnabled(mDevice.isSupportedColorsSetting(mDevice.getInputType(), DeviceBasic.DEVICE_COLORS_TYPE_CONTRAST));
		mContrastSeekBar.setProgress(mDevice.getColorsSetting(DeviceBasic.DEVICE_COLORS_TYPE_CONTRAST));

		mHueSeekBar.setEnabled(mDevice.isSupportedColorsSetting(mDevice.getInputType(), DeviceBasic.DEVICE_COLORS_TYPE_HUE));
		mHueSeekBar.setProgress(mDevice.getColorsSetting(DeviceBasic.DEVICE_COLORS_TYPE_HUE));

		mSaturationSeekBar.setEnabled(mDevice.isSupportedColorsSetting(mDevice.getInputType(), DeviceBasic.DEVICE_COLORS_TYPE_SATURATION));
		mSaturationSeekBar.setProgress(mDevice.getColorsSetting(DeviceBasic.DEVICE_COLORS_TYPE_SATURATION));

		// Stream fields are filled only when the device supports upload, mirroring the adapter
		// setup in initView.
		if (mDevice.isSupportStreamUpload())
		{
			List<Integer> supportedStream = mDevice.getSupportStreamType();
			// The stored stream type is turned into a position in the same list the website labels
			// were built from.
			mStreamUploadWebsiteSpinner.setSelection(supportedStream.indexOf(mDevice.getStreamType()));
			mStreamUploadAccountEditText.setText(mDevice.getStreamUploadAccount());
			mStreamUploadPasswordEditText.setText(mDevice.getStreamUploadPassword());
			mStreamUploadURLEditText.setText(mDevice.getStreamUploadURL());
			mStreamUploadKeyEditText.setText(mDevice.getStreamUploadKey());
			mStreamUploadChannelEditText.setText(mDevice.getStreamUploadChannel());
		}
	}

	/**
	 * Fetches the supported input codes and builds one label per code in the same order. The
	 * spinner is disabled when there is at most one label, since there is nothing to choose.
	 */
	private void updateInputSource()
	{
    	mDeviceInputTypeList = mDevice.getSupportedInputType();

    	// update Input source 
    	List<String> arSource = new ArrayList<String>();
    	for(Integer inputType : mDeviceInputTypeList)
    	{
    		if(inputType == DeviceBasic.DEVICE_INPUT_TYPE_AV) arSource.add(getString(R.string.common_video_source_av_connector));
    		else if(inputType == DeviceBasic.DEVICE_INPUT_TYPE_S_VIDEO) arSource.add(getString(R.string.common_video_source_svideo_connector));
    		else if(inputType == DeviceBasic.DEVICE_INPUT_TYPE_YCbCr) arSource.add(getString(R.string.common_video_source_component_connector));
    		else if(inputType == DeviceBasic.DEVICE_INPUT_TYPE_HDMI) arSource.add(getString(R.string.common_video_source_hdmi_connector));
    	}
    	ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ActivityDeviceSetting.this, R.layout.spinner_item_device_setting, arSource);
    	mInputSourceSpinner.setAdapter(arrayAdapter);
    	mInputSourceSpinner.setEnabled(arSource.size() > 1);
	}

	// Rebuild the output size list for the input type,
	// keeping the current selection while it is still in range, else selecting the last entry.
	private void updateOutputSize(int inputType)
	{
    	// The position is captured before setAdapter replaces the items. Example: position 3 with
    	// a new list of 2 codes selects index 1, while position 0 stays 0.
    	int currentSelectedPosition = mOutputSizeSpinner.getSelectedItemPosition();

		mDeviceOutputTypeList = mDevice.getSupportedOutputSize(inputType);
		
    	// update Output Size.
    	List<String> arSize = new ArrayList<String>();
    	for(Integer outputSize : mDeviceOutputTypeList)
    	{
    		if(outputSize == DeviceBasic.DEVICE_OUTPUT_SIZE_ORIGINAL) arSize.add(getString(R.string.common_video_size_original));
    		else if(outputSize == DeviceBasic.DEVICE_OUTPUT_SIZE_4to3) arSize.add(VIDEO_OUTPUT_SIZE_4_3);
    		else if(outputSize == DeviceBasic.DEVICE_OUTPUT_SIZE_16to9) arSize.add(VIDEO_OUTPUT_SIZE_16_9);
    		else if(outputSize == DeviceBasic.DEVICE_OUTPUT_SIZE_480or576) arSize.add(VIDEO_OUTPUT_SIZE_480or576);
    		else if(outputSize == DeviceBasic.DEVICE_OUTPUT_SIZE_720) arSize.add(VIDEO_OUTPUT_SIZE_720);
    		else if(mDevice.getDeviceType() == DeviceType.DEVICE_TYPE_HS602 && 
    				mDevice.getDeviceVersionDate() > 20170101 &&
    				outputSize == DeviceBasic.DEVICE_OUTPUT_SIZE_1080)
    		{
    			arSize.add(VIDEO_OUTPUT_SIZE_1080);
    		}
    	}
    	ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ActivityDeviceSetting.this, R.layout.spinner_item_device_setting, arSize);
    	mOutputSizeSpinner.setAdapter(arrayAdapter);
    	mOutputSizeSpinner.setEnabled(arSize.size() > 1);

    	if(currentSelectedPosition == -1 || currentSelectedPosition >= mDeviceOutputTypeList.size())
    	{
    		mOutputSizeSpinner.setSelection(mDeviceOutputTypeList.size() - 1);
    	}
    	else
    	{
    		mOutputSizeSpinner.setSelection(currentSelectedPosition);
    	}
	}

	/**
	 * Rebuilds the quality list for an input and output pair, with the same keep-or-last selection
	 * rule as updateOutputSize. A kept position 2 stays when the new list has at least 3 codes;
	 * otherwise the last code is selected.
	 */
	private void updateVideoQuality(int inputType, int outputType)
	{
    	int currentSelectedPosition = mVideoQualitySpinner.getSelectedItemPosition();
		
		mDeviceVideoQualityTypeList = mDevice.getSupportedVideoQuality(inputType, outputType);

    	// 0..2 are the low/medium/high presets, larger values are bitrates in kbps
    	List<String> arQuality = new ArrayList<String>();
    	for(Integer videoQuality : mDeviceVideoQualityTypeList)
    	{
    		if(videoQuality == DeviceBasic.DEVICE_VIDEO_QUALITY_LOW) arQuality.add(getString(R.string.common_video_low));
    		else if(videoQuality == DeviceBasic.DEVICE_VIDEO_QUALITY_MEDIUM) arQuality.add(getString(R.string.common_video_medium));
    		else if(videoQuality == DeviceBasic.DEVICE_VIDEO_QUALITY_HIGH) arQuality.add(getString(R.string.common_video_high));
    		else if(videoQuality == DeviceBasic.DEVICE_VIDEO_QUALITY_1M) arQuality.add(VIDEO_QUALITY_1M);
    		else if(videoQuality == DeviceBasic.DEVICE_VIDEO_QUALITY_2M) arQuality.add(VIDEO_QUALITY_2M);
    		else if(videoQuality == DeviceBasic.DEVICE_VIDEO_QUALITY_3M) arQuality.add(VIDEO_QUALITY_3M);
    		else if(videoQuality == DeviceBasic.DEVICE_VIDEO_QUALITY_5M) arQuality.add(VIDEO_QUALITY_5M);
    		else if(videoQuality == DeviceBasic.DEVICE_VIDEO_QUALITY_8M) arQuality.add(VIDEO_QUALITY_8M);
    		else if(mDevice.getDeviceType() == DeviceType.DEVICE_TYPE_HS602 && 
    				mDevice.getDeviceVersionDate() > 20170101 &&
    				videoQuality == DeviceBasic.DEVICE_VIDEO_QUALITY_12M) 
    		{
    			arQuality.add(VIDEO_QUALITY_12M);
    		}
    	}

    	ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ActivityDeviceSetting.this, R.layout.spinner_item_device_setting, arQuality);
    	mVideoQualitySpinner.setAdapter(arrayAdapter);
    	mVideoQualitySpinner.setEnabled(arQuality.size() > 1);

    	if(currentSelectedPosition == -1 || currentSelectedPosition >= mDeviceVideoQualityTypeList.size())
    	{
    		mVideoQualitySpinner.setSelection(mDeviceVideoQualityTypeList.size() - 1);
    	}
    	else
    	{
    		mVideoQualitySpinner.setSelection(currentSelectedPosition);
    	}
	}

	/**
	 * Shows or hides the stream section and its rows for the selected website. It enables the
	 * Setup button only when the fields that website needs are filled.
	 */
	private void updateStreamSetting()
	{
		if(!mDevice.isSupportStreamUpload())
		{
			mStreamUploadLayout.setVisibility(View.GONE);
		}
		else
		{
			mStreamUploadLayout.setVisibility(View.VISIBLE);
			
			// These branches compare the label of the selected item, so they depend on
			// STREAM_TWITCH and STREAM_USTREAM matching the adapter labels.
			if(mStreamUploadWebsiteSpinner.getSelectedItem().equals(STREAM_TWITCH))
			{
				// Twitch needs only the channel row, because the URL and key come from
				// setupStreamChannel; Setup is therefore always enabled.
				mStreamUploadAccountLayout.setVisibility(View.GONE);
				mStreamUploadPasswordLayout.setVisibility(View.GONE);
				mStreamUploadWebsiteURLLayout.setVisibility(View.GONE);
				mStreamUploadKeyLayout.setVisibility(View.GONE);
				mStreamUploadChannelLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.btSetStream).setEnabled(true);
			}
			else if(mStreamUploadWebsiteSpinner.getSelectedItem().equals(STREAM_USTREAM))
			{
				mStreamUploadAccountLayout.setVisibility(View.VISIBLE);
				mStreamUploadPasswordLayout.setVisibility(View.VISIBLE);
				mStreamUploadWebsiteURLLayout.setVisibility(View.GONE);
				mStreamUploadKeyLayout.setVisibility(View.GONE);
				mStreamUploadChannelLayout.setVisibility(View.VISIBLE);
				
				// Ustream needs the account and password to list channels, so Setup stays disabled
				// until both are non-empty.
				if(TextUtils.isEmpty(mStreamUploadAccountEditText.getText().toString()) || TextUtils.isEmpty(mStreamUploadPasswordEditText.getText().toString()))
				{
					findViewById(R.id.btSetStream).setEnabled(false);
				}
				else
				{
					findViewById(R.id.btSetStream).setEnabled(true);
				}
			}
			else // RTMP
			{
				// Any other label is handled as RTMP, which needs a URL and a stream key before
				// Setup is enabled.
				mStreamUploadAccountLayout.setVisibility(View.GONE);
				mStreamUploadPasswordLayout.setVisibility(View.GONE);
				mStreamUploadWebsiteURLLayout.setVisibility(View.VISIBLE);
				mStreamUploadKeyLayout.setVisibility(View.VISIBLE);
				mStreamUploadChannelLayout.setVisibility(View.GONE);
				
				if(TextUtils.isEmpty(mStreamUploadURLEditText.getText().toString()) || TextUtils.isEmpty(mStreamUploadKeyEditText.getText().toString()))
				{
					findViewById(R.id.btSetStream).setEnabled(false);
				}
				else
				{
					findViewById(R.id.btSetStream).setEnabled(true);
				}
			}
			// This check uses the type code at the selected position rather than the label. For
			// RTMP the channel field is cleared, while Twitch and Ustream get the device's stored
			// channel back.
			if(mDevice.getSupportStreamType().get(mStreamUploadWebsiteSpinner.getSelectedItemPosition()) != DeviceBasic.DEVICE_STREAM_TYPE_TWITCH &&
			   mDevice.getSupportStreamType().get(mStreamUploadWebsiteSpinner.getSelectedItemPosition()) != DeviceBasic.DEVICE_STREAM_TYPE_USTREAM)
			{
				mStreamUploadChannelEditText.setText("");
			}
			else
			{
				mStreamUploadChannelEditText.setText(mDevice.getStreamUploadChannel());
			}
		}
	}

	/**
	 * Resets only the four colour sliders to 128. Spinners and stream fields keep their values,
	 * and nothing is saved until Save is pressed.
	 */
	private void resetSetting()
	{
		mBrightnessSeekBar.setProgress(128);
		mContrastSeekBar.setProgress(128);
		mHueSeekBar.setProgress(128);
		mSaturationSeekBar.setProgress(128);
	}

	/**
	 * Reads each spinner position through its code list and each slider's progress, writes them
	 * into mDevice, then has the device persist them with this context. Every caller here invokes
	 * it on the UI thread, since it reads widget state.
	 */
	private void saveSetting()
	{
		int inputType = mDeviceInputTypeList.get(mInputSourceSpinner.getSelectedItemPosition());
		mDevice.setInputType(inputType);

		int outputType = mDeviceOutputTypeList.get(mOutputSizeSpinner.getSelectedItemPosition());
		mDevice.setOutputSize(outputType);
		
		int videoQuality = mDeviceVideoQualityTypeList.get(mVideoQualitySpinner.getSelectedItemPosition());
		mDevice.setVideoQuality(videoQuality);

		mDevice.setColorsSetting(DeviceBasic.DEVICE_COLORS_TYPE_BRIGHTNESS, mBrightnessSeekBar.getProgress());
		mDevice.setColorsSetting(DeviceBasic.DEVICE_COLORS_TYPE_CONTRAST, mContrastSeekBar.getProgress());
		mDevice.setColorsSetting(DeviceBasic.DEVICE_COLORS_TYPE_HUE, mHueSeekBar.getProgress());
		mDevice.setColorsSetting(DeviceBasic.DEVICE_COLORS_TYPE_SATURATION, mSaturationSeekBar.getProgress());

		if(mDevice.isSupportStreamUpload())
		{
			// The stream type is the code at the website spinner's position, not its label; all
			// five text fields are stored whatever the type.
			int type = mDevice.getSupportStreamType().get(mStreamUploadWebsiteSpinner.getSelectedItemPosition());

			mDevice.setStreamSetting(type, 
					mStreamUploadAccountEditText.getText().toString(),
					mStreamUploadPasswordEditText.getText().toString(),
					mStreamUploadChannelEditText.getText().toString(),
					mStreamUploadURLEditText.getText().toString(),
					mStreamUploadKeyEditText.getText().toString());
		}

		// Persisting comes last, so the stored copy includes every value set above.
		mDevice.saveDeviceSetting(this);
	}

	/**
	 * Starts the channel or key lookup for the selected website. Twitch: list servers, pick one,
	 * sign in through a web view for an access token, fetch the stream key, then ask to apply.
	 * Ustream: list the account's channels, then ask to apply after a pick. RTMP: ask at once,
	 * since the URL and key are typed in.
	 */
	private void setupStreamChannel()
	{
		if(mStreamUploadWebsiteSpinner.getSelectedItem().equals(STREAM_TWITCH))
		{
			showProgressDialog(CommonData.APP_NAME, getString(R.string.common_preparing));
			TwitchApi.getChannelList(new TwitchApi.IChannelListCallback()
			{
				@Override
				public void OnResult(boolean bSuccess, List<String> arChannelName, List<String> arURL)
				{
					// The progress dialog is hidden before any check, so it does not stay up after
					// a failed reply.
					hideProgressDialog();
					// Names and URLs are paired by index later, so a reply with empty or unequal
					// lists is treated as a failure.
					if(!bSuccess || arChannelName.size() <= 0 || arURL.size() <= 0 || arChannelName.size() != arURL.size())
					{
						showConnectFailMessage();
						return;
					}

					// Copied into member lists so the dialog's click handler can look up the pair
					// by the clicked index.
					mTwitchServerNameList.clear();
					mTwitchServerUrlList.clear();
					for(String name : arChannelName) mTwitchServerNameList.add(name);
					for(String url : arURL)  mTwitchServerUrlList.add(url);

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDeviceSetting.this);
							builder.setTitle(getString(R.string.device_setting_stream_get_channel));

							String[] items = new String[mTwitchServerNameList.size()];
							mTwitchServerNameList.toArray(items);

							builder.setCancelable(true);
							builder.setItems(items, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											String serverName = mTwitchServerNameList.get(which);
											mStreamUploadChannelEditText.setText(serverName);
											// The chosen server URL fills the URL field that
											// setupStreamUploadToDevice later sends to the device.
											mStreamUploadURLEditText.setText(mTwitchServerUrlList.get(which));
											
											// Cookies from earlier sessions are cleared before the
											// sign-in web view is created.
											TwitchWebView.clearCookies(ActivityDeviceSetting.this);
											TwitchWebView twitchView = new TwitchWebView(ActivityDeviceSetting.this);
											final AlertDialog.Builder newBuilder = new AlertDialog.Builder(ActivityDeviceSetting.this);
											newBuilder.setTitle("Twitch");
											newBuilder.setView(twitchView);
											newBuilder.setCancelable(true);

											final AlertDialog newDialog = newBuilder.create();
											// Resize mode lets the dialog shrink when the keyboard
											// opens over the login page.
											newDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
											newDialog.show();

											TwitchApi.getAccessToken(twitchView, new TwitchApi.IAccessTokenCallback()
											{
												@Override
												public void OnResult(boolean bSuccess, final String accessToken)
												{
													// The login dialog closes on both success and
													// failure.
													newDialog.dismiss();

													if(!bSuccess)
													{
														showConnectFailMessage();
														return;
													}

													// The stream key request runs on its own thread; its
													// result is moved back to the UI thread before the
													// key field is touched.
													new Thread(){

														@Override
														public void run()
														{
															TwitchApi.getStreamKeyWithAccessToken(accessToken, new TwitchApi.IStreamKeyCallback()
															{
																@Override
																public void OnResult(boolean bSuccess, final String streamKey)
																{
																	if(!bSuccess)
																	{
																		showConnectFailMessage();
																		return;
																	}
				
																	runOnUiThread(new Runnable()
																	{
																		@Override
																		public void run()
																		{
																			// The key lands in the key field, which
																			// setupStreamUploadToDevice sends together with the
																			// URL.
																			mStreamUploadKeyEditText.setText(streamKey);
																			askSetupStreamUploadToDevice();
																		}
																	});
																}
															});
														}
													}.start();
												}
												
											});
										}
									});
							builder.show();
						}
					});
				}
			});
		}
		else if(mStreamUploadWebsiteSpinner.getSelectedItem().equals(STREAM_USTREAM))
		{
			showProgressDialog(CommonData.APP_NAME, getString(R.string.common_preparing));
			new Thread(){
				@Override
				public void run()
				{
					// The channel lookup uses the typed account and password and runs off the UI
					// thread; an empty list is shown as a setup failure.
					final List<String> channelList = RTMPHelper.getUStreamChannels(mStreamUploadAccountEditText.getText().toString(), 
																				  mStreamUploadPasswordEditText.getText().toString());
					hideProgressDialog();
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(channelList.size() <= 0)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDeviceSetting.this);
								builder.setTitle(getString(R.string.common_error));
								builder.setMessage(getString(R.string.device_setting_stream_setup_failed));
								builder.setCancelable(false);
								builder.setNegativeButton(getString(R.string.common_ok), new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});
								builder.show();
							}
							else
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDeviceSetting.this);
								builder.setTitle(getString(R.string.device_setting_stream_get_channel));

								String[] channels = new String[channelList.size()];
								channelList.toArray(channels);
								builder.setItems(channels, new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										// Only the channel name is stored here; the URL and key
										// are resolved from it later in setupStreamUploadToDevice.
										String selectedChannel = channelList.get(which);
										mStreamUploadChannelEditText.setText(selectedChannel);
										askSetupStreamUploadToDevice();
									}
								});
								builder.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
								});
								builder.create().show();
							}
						}
					});
				}
			}.start();
		}
		else if(mStreamUploadWebsiteSpinner.getSelectedItem().equals(STREAM_RTMP))
		{
			// RTMP needs no lookup, because the URL and key are already typed in.
			askSetupStreamUploadToDevice();
		}
	}

	/**
	 * Posts a generic connect-failure alert to the UI thread, so the Twitch callbacks can call it
	 * from any thread.
	 */
	private void showConnectFailMessage()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDeviceSetting.this);
				builder.setTitle(getString(R.string.common_error));
				builder.setMessage(getString(R.string.play_connect_failed_to_connect_to_device));
				builder.setCancelable(false);
				builder.setNegativeButton(getString(R.string.common_ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
				});
				builder.show();
			}
		});
	}

	/**
	 * Asks before applying. Yes saves all settings first, so the device holds the current stream
	 * fields, then starts the upload setup only for an HS602; other device types stop after
	 * saving.
	 */
	private void askSetupStreamUploadToDevice()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(CommonData.APP_NAME);
		builder.setMessage(getString(R.string.device_setting_stream_verify_and_apply));
		builder.setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				saveSetting();
				if(mDevice.getDeviceType() == DeviceType.DEVICE_TYPE_HS602)
				{
					// For an HS602 below the version number here with component input, an extra
					// notice is shown and setup starts only after OK; the return skips the direct
					// path below.
					if(mDevice.getDeviceVersion() < 66591 && mDevice.getInputType() == DeviceBasic.DEVICE_INPUT_TYPE_YCbCr)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDeviceSetting.this);
						builder.setTitle(CommonData.APP_NAME);
						builder.setMessage(getString(R.string.device_setting_stream_remove_hdmi));
						builder.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								showProgressDialog(CommonData.APP_NAME, getString(R.string.common_preparing));
								setupStreamUploadToDevice();
							}
						});
						builder.create().show();
						return;
					}

					showProgressDialog(CommonData.APP_NAME, getString(R.string.common_preparing));
					setupStreamUploadToDevice();
				}
			}
		});
		builder.setNegativeButton(getString(R.string.common_no), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Runs on a worker thread because it may query Ustream and the device. It resolves a URL and
	 * key for the selected stream type, asks the device to enable streaming, then turns the
	 * returned code into an error dialog.
	 */
	private void setupStreamUploadToDevice()
	{
		new Thread()
		{
			@Override
			public void run()
			{ 
				String streamURL = null;
				String streamKey = null;
				
				int type = mDevice.getSupportStreamType().get(mStreamUploadWebsiteSpinner.getSelectedItemPosition());
				if(type == DeviceBasic.DEVICE_STREAM_TYPE_RTMP || type == DeviceBasic.DEVICE_STREAM_TYPE_TWITCH)
				{
					streamURL = mStreamUploadURLEditText.getText().toString();
					streamKey = mStreamUploadKeyEditText.getText().toString();
				}
				else if(type == DeviceBasic.DEVICE_STREAM_TYPE_USTREAM)
				{
					// Ustream resolves the URL and key from account, password and channel; element
					// 0 is the URL and element 1 the key. On null both stay null and are passed on
					// as such.
					String[] urlKey = RTMPHelper.getUStreamUrlKey(mStreamUploadAccountEditText.getText().toString(),
																  mStreamUploadPasswordEditText.getText().toString(),
																  mStreamUploadChannelEditText.getText().toString());
					if(urlKey != null)
					{
						streamURL = urlKey[0];
						streamKey = urlKey[1];	
					}
				}

				// The return value is compared against the error codes below; any other value
				// shows no dialog.
				int result = mDevice.setStreamEnabled(true, streamURL, streamKey);

				// Hidden before the error check, so the progress dialog goes away whether or not
				// an error follows.
				hideProgressDialog();

				final String errMsg;
				if     (result == DeviceBasic.ERROR_SETUP_STREAM_UPLOAD_CONNECT_FAILED) errMsg = getString(R.string.play_connect_failed_to_connect_to_device);
				else if(result == DeviceBasic.ERROR_SETUP_STREAM_UPLOAD_AUTH_FAILED) errMsg = getString(R.string.device_setting_stream_setup_failed);
				else if(result == DeviceBasic.ERROR_SETUP_STREAM_UPLOAD_HDCP_PROTECTED) errMsg = getString(R.string.device_setting_stream_hdcp_protected);
				else if(result == DeviceBasic.ERROR_SETUP_STREAM_UPLOAD_NOT_FIRST) errMsg = getString(R.string.device_setting_stream_not_first);
				else if(result == DeviceBasic.ERROR_SETUP_STREAM_UPLOAD_CHECK_INPUT) errMsg = getString(R.string.play_connect_check_input_source);
				else errMsg = null;

				if(errMsg != null) {
					runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDeviceSetting.this);
							builder.setTitle(getString(R.string.common_error));
							builder.setMessage(errMsg);
							builder.setCancelable(false);
							builder.setNegativeButton(getString(R.string.common_ok), new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
							builder.show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Any existing dialog is dismissed first. Both steps go through runOnUiThread, so the
	 * dismissal runs or is queued before the show runnable, which then builds the dialog when the
	 * field is null and sets its texts.
	 */
	private void showProgressDialog(final String szTitle,
									final String szMessage)
	{
		hideProgressDialog();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if( mProgressDialog == null )
				{
					mProgressDialog = new ProgressDialog( ActivityDeviceSetting.this );
					mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
					mProgressDialog.setIndeterminate( false );
					mProgressDialog.setCancelable( false );
				}

				mProgressDialog.setTitle( szTitle );
				mProgressDialog.setMessage( szMessage );
				mProgressDialog.setProgress( 50 );
				mProgressDialog.setMax( 100 );
				mProgressDialog.show();
			}
		});
	}

	/**
	 * Returns early when no dialog exists. The second null check inside the runnable covers a
	 * dialog already dismissed and cleared by an earlier queued hide.
	 */
	private void hideProgressDialog()
	{
		if( mProgressDialog == null )
			return;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if( mProgressDialog != null )
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});
	}
}
