package kw.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import kw.common.R;
import kw.device.DeviceBasic;

/**
 * App settings screen for the three fields of DeviceBasic.sCommonSetting. Each change is stored
 * at once with DeviceBasic.SaveCommonSetting. mEnableAllDevices is the value handed to the device
 * search as its reset delay; the check box maps it to 1 (checked) or 0.
 */
public class ActivitySettings extends Activity
{
	private CheckBox mEnableAllDevicesCheckBox = null;
	private CheckBox mHardwareDecodingCheckBox = null;
	private CheckBox mForcedSwEncodingVideoCheckBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		initView();
	}

	private void initView ()
	{
		mEnableAllDevicesCheckBox = (CheckBox) findViewById(R.id.cbEnableAllDevices);
		mHardwareDecodingCheckBox = (CheckBox) findViewById(R.id.cbHardwareDecoding);
		mForcedSwEncodingVideoCheckBox = (CheckBox) findViewById(R.id.cbForcedSwEncodingVideo);

		// The boxes take the stored values before the listener is attached, so showing them
		// saves nothing.
		mEnableAllDevicesCheckBox.setChecked(DeviceBasic.sCommonSetting.mEnableAllDevices != 0);
		mHardwareDecodingCheckBox.setChecked(DeviceBasic.sCommonSetting.mIsHardwareDecoding);
		mForcedSwEncodingVideoCheckBox.setChecked(DeviceBasic.sCommonSetting.mIsForcedSwEncodingVideo);

		OnCheckedChangeListener aListener = new OnCheckedChangeListener()
		{
			public void onCheckedChanged (CompoundButton aButton, boolean aIsChecked)
			{
				if (aButton == mEnableAllDevicesCheckBox)
				{
					DeviceBasic.sCommonSetting.mEnableAllDevices = aIsChecked ? 1 : 0;
				}
				else if (aButton == mHardwareDecodingCheckBox)
				{
					DeviceBasic.sCommonSetting.mIsHardwareDecoding = aIsChecked;
				}
				else if (aButton == mForcedSwEncodingVideoCheckBox)
				{
					DeviceBasic.sCommonSetting.mIsForcedSwEncodingVideo = aIsChecked;
				}

				DeviceBasic.SaveCommonSetting(ActivitySettings.this);
			}
		};

		mEnableAllDevicesCheckBox.setOnCheckedChangeListener(aListener);
		mHardwareDecodingCheckBox.setOnCheckedChangeListener(aListener);
		mForcedSwEncodingVideoCheckBox.setOnCheckedChangeListener(aListener);
	}
}
