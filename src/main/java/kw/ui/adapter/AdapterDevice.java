package kw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import kw.common.R;
import kw.device.DeviceBasic;

/**
 * Rows of the device list. The adapter shows the list object it was given, so the owner refills
 * that list and calls notifyDataSetChanged. Taps on a row, its settings button and its live-stream
 * switch go to the event listener with the row's position.
 */
public class AdapterDevice extends BaseAdapter
{
	private LayoutInflater mInflater = null;
	private List<DeviceBasic> mDeviceList = null;
	private DeviceAdapterEventListener mEventListener = null;

	public interface DeviceAdapterEventListener
	{
		public void onDeviceClick (int aPosition);
		public void onDeviceSettingClick (int aPosition);
		public void onDeviceEnableLiveStream (int aPosition, boolean aIsEnable);
	}

	public AdapterDevice (Context aContext, List<DeviceBasic> aDeviceList)
	{
		mInflater = LayoutInflater.from(aContext);
		mDeviceList = aDeviceList;
	}

	public void setEventListener (DeviceAdapterEventListener aListener)
	{
		mEventListener = aListener;
	}

	@Override
	public int getCount ()
	{
		return mDeviceList.size();
	}

	@Override
	public Object getItem (int aPosition)
	{
		return mDeviceList.get(aPosition);
	}

	@Override
	public long getItemId (int aPosition)
	{
		return aPosition;
	}

	@Override
	public View getView (final int aPosition, View aConvertView, ViewGroup aParent)
	{
		if (aConvertView == null)
		{
			aConvertView = mInflater.inflate(R.layout.item_device, aParent, false);
		}

		DeviceBasic aDevice = mDeviceList.get(aPosition);

		((TextView) aConvertView.findViewById(R.id.tvDeviceName)).setText(aDevice.getDisplayName());
		((TextView) aConvertView.findViewById(R.id.tvDeviceInformation)).setText(aDevice.getDisplayInformation());

		aConvertView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View v)
			{
				if (mEventListener != null)
				{
					mEventListener.onDeviceClick(aPosition);
				}
			}
		});

		aConvertView.findViewById(R.id.btDeviceSetting).setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View v)
			{
				if (mEventListener != null)
				{
					mEventListener.onDeviceSettingClick(aPosition);
				}
			}
		});

		Switch aLiveStreamSwitch = (Switch) aConvertView.findViewById(R.id.swLiveStream);
		if (aDevice.isSupportStreamUpload())
		{
			// The listener is detached while the switch takes the device's state, so only a
			// change made by the user reaches onDeviceEnableLiveStream.
			aLiveStreamSwitch.setOnCheckedChangeListener(null);
			aLiveStreamSwitch.setChecked(aDevice.isStreamUploadEnabled(false));
			aLiveStreamSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				public void onCheckedChanged (CompoundButton aButton, boolean aIsChecked)
				{
					if (mEventListener != null)
					{
						mEventListener.onDeviceEnableLiveStream(aPosition, aIsChecked);
					}
				}
			});
			aLiveStreamSwitch.setVisibility(View.VISIBLE);
		}
		else
		{
			aLiveStreamSwitch.setOnCheckedChangeListener(null);
			aLiveStreamSwitch.setVisibility(View.GONE);
		}

		return aConvertView;
	}
}
