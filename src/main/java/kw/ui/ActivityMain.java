/*
 * Main screen that shows the devices found on the network and leads to playback, device settings,
 * the file list and app settings. The device list lives in the shared CommonData.sDeviceList,
 * which the adapter displays; ScanDevice refills it from DeviceBasic.SearchDevice on a worker
 * thread, and onResume starts a scan when CommonData.sScanDevice is set. Enabling or disabling a
 * live stream resolves an upload URL and key on a worker thread, calls the device, and maps the
 * result code to an error dialog. The progress dialog is shown and hidden through runOnUiThread,
 * so worker threads can drive it.
 */
package kw.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.List;

import kw.common.R;
import kw.device.CommonData;
import kw.device.DeviceBasic;
import kw.ui.adapter.AdapterDevice;
import kw.ui.adapter.AdapterDevice.DeviceAdapterEventListener;
import kw.utils.CommonUtils;
import kw.utils.RTMPHelper;

public class ActivityMain extends Activity {	
	private static final String LOG_TAG = ActivityMain.class.getSimpleName();

	private AdapterDevice mDeviceListAdapter = null;
	/**
	 * Held for a whole scan, so two scans started close together run one after the other instead
	 * of interleaving.
	 */
	private Object mDeviceScanLock = new Object();
	private ProgressDialog mProgressDialog = null;

	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{  
		// Each missing permission ORs in 1, so any missing one makes the value non-zero and all
		// three are then requested together.
		int is_permission_denied = 0;
		is_permission_denied |= (ActivityCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ? 1 : 0;
		is_permission_denied |= (ActivityCompat.checkSelfPermission (this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ? 1 : 0;
		is_permission_denied |= (ActivityCompat.checkSelfPermission (this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) ? 1 : 0;
		
		if (is_permission_denied != 0)
		{
			ActivityCompat.requestPermissions (this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 100);
			ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_main);

		initView();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The flag asks for one scan on the next resume and is cleared once that scan has started;
		// the adapter is refreshed on every resume so it reflects the current contents of the
		// shared list.
		if (CommonData.sScanDevice)
		{
			ScanDevice ();
			CommonData.sScanDevice = false;
		}
		if (mDeviceListAdapter != null)
		{
			mDeviceListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		switch(keyCode)  
		{
		// Back is consumed and replaced by a confirmation: Yes ends the whole process with
		// System.exit, No only closes the dialog.
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder aDialog = new AlertDialog.Builder (this);
			aDialog.setTitle(CommonData.APP_NAME);
			aDialog.setMessage(R.string.main_exit_app_or_not);
			aDialog.setCancelable(false);

			aDialog.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface d, int w)
				{
					System.exit(0);
				}
			});

			aDialog.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface d, int w)
				{
				}
			});

			aDialog.show();
			return true;
		}  

		return super.onKeyDown(keyCode, event);
	}

	private void initView ()
	{	
		mDeviceListAdapter = new AdapterDevice(this, CommonData.sDeviceList);
		mDeviceListAdapter.setEventListener(new DeviceAdapterEventListener ()
		{
			public void onDeviceClick (int aPosition)
			{				
				Intent aIntent = new Intent(ActivityMain.this, ActivityPlay.class);
				// The chosen device is stored in the shared CommonData.sTargetDevice before the
				// next screen starts; the intent itself carries no extras.
				CommonData.sTargetDevice = CommonData.sDeviceList.get(aPosition);
				startActivity(aIntent);
			}

			public void onDeviceSettingClick	(int aPosition)
			{
				Intent aIntent = new Intent (ActivityMain.this, ActivityDeviceSetting.class);
				CommonData.sTargetDevice = CommonData.sDeviceList.get(aPosition);
				startActivity(aIntent);
			}

			public void onDeviceEnableLiveStream	(int aPosition, final boolean aIsEnable)
			{
				final DeviceBasic device = CommonData.sDeviceList.get(aPosition);
				
				// Only HS602 devices react to the stream switch; other types do nothing. The HDMI
				// notice appears only when enabling, and its OK button continues with the same
				// device call.
				if (device.getDeviceType() == DeviceBasic.DeviceType.DEVICE_TYPE_HS602)
				{
					// Older HS602 firmware with HDMI input asks to remove HDMI before streaming
					if ((device.getDeviceVersion() < 66591) && (device.getInputType() == DeviceBasic.DEVICE_INPUT_TYPE_YCbCr) && aIsEnable)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
						builder.setTitle(CommonData.APP_NAME);
						builder.setMessage(ActivityMain.this.getString(R.string.device_setting_stream_remove_hdmi));
						builder.setPositiveButton(ActivityMain.this.getString(R.string.common_ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int w) 
							{
								d.dismiss();
								// showProgressDialog is also called inside
								// setupStreamUploadToDevice; each call hides the previous dialog
								// first, so only one spinner remains.
								showProgressDialog(CommonData.APP_NAME, getString(R.string.common_preparing));
								setupStreamUploadToDevice(device, aIsEnable);
							}
						});
						builder.create().show();
					}
					else
					{
						showProgressDialog(CommonData.APP_NAME, getString(R.string.common_preparing));
						setupStreamUploadToDevice(device, aIsEnable);
					}

				}
			}
		});

		ListView aListView = (ListView) findViewById(R.id.lvDeviceList);
		aListView.setAdapter(mDeviceListAdapter);
		aListView.setDividerHeight(1);

		findViewById(R.id.ibtScan).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ScanDevice ();
			}  
		});

		findViewById(R.id.btPlayback).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent aIntent = new Intent(ActivityMain.this, ActivityFileList.class);
				startActivity(aIntent);
			}  
		});

		findViewById(R.id.btSettings).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent aIntent = new Intent(ActivityMain.this, ActivitySettings.class);
				startActivity(aIntent);
			}  
		});
	}

	private void ScanDevice ()
	{
		// The list is emptied and redrawn before scanning, so old entries disappear even when the
		// network check stops the scan.
		CommonData.sDeviceList.clear();
		mDeviceListAdapter.notifyDataSetChanged();
		
		// The connectivity check applies only when CommonData.sEnableNetworkCheck is set;
		// otherwise the scan runs regardless of network state.
		if ((CommonData.sEnableNetworkCheck) && (!CommonUtils.isNetworkConnected(this)))
		{
			AlertDialog.Builder aBuilder = new AlertDialog.Builder (this);
			aBuilder.setTitle(getString(R.string.common_warning));
			aBuilder.setMessage(getString(R.string.main_no_network));
			aBuilder.setCancelable(false);
			aBuilder.setNegativeButton(getString(R.string.common_ok), new DialogInterface.OnClickListener ()
			{
				public void onClick (DialogInterface d, int w)
				{
					d.dismiss();
				}
			});
			aBuilder.show();
		}
		else
		{
			showProgressDialog(CommonData.APP_NAME, getString(R.string.common_scanning));
			
			new Thread ()
			{
				public void run ()
				{
					synchronized (mDeviceScanLock)
					{
						try 
						{
							// Waits 500 ms before searching; an interrupt is printed and the
							// search still runs.
							Thread.sleep(500);
						} catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
						
						final List<DeviceBasic> deviceList = DeviceBasic.SearchDevice(ActivityMain.this, DeviceBasic.sCommonSetting.mEnableAllDevices);
						// The shared list is refilled on the UI thread, where the adapter reads
						// it; the worker thread only builds the new list.
						runOnUiThread(new Runnable ()
						{
							public void run ()
							{
								CommonData.sDeviceList.clear();
								for (DeviceBasic aDevice : deviceList)
								{
									CommonData.sDeviceList.add(aDevice);
								}
								
								mDeviceListAdapter.notifyDataSetChanged();
							}
						});
						
						// Called from the worker thread; hideProgressDialog moves the dismissal
						// onto the UI thread itself.
						hideProgressDialog();
					}
				}
			}.start();
		}
	}
	
	private void setupStreamUploadToDevice (final DeviceBasic aDevice, final boolean aEnable)
	{
		showProgressDialog(CommonData.APP_NAME, getString(R.string.common_preparing));
		
		new Thread ()
		{
			public void run ()
			{
				// When disabling, URL and key stay null and only the flag is sent to the device.
				String rtmpURL = null;
				String rtmpKey = null;
				if (aEnable)
				{
					final int stream_type = aDevice.getStreamType();
					// Twitch and generic RTMP use the URL and key stored on the device. UStream
					// derives both from account, password and channel through RTMPHelper, with
					// index 0 as the URL and 1 as the key. A null result or any other stream type
					// leaves both null.
					if ((stream_type == DeviceBasic.DEVICE_STREAM_TYPE_TWITCH) || (stream_type == DeviceBasic.DEVICE_STREAM_TYPE_RTMP))
					{
						rtmpURL = aDevice.getStreamUploadURL();
						rtmpKey = aDevice.getStreamUploadKey();
					}
					else if (stream_type == DeviceBasic.DEVICE_STREAM_TYPE_USTREAM)
					{
						String[] url_key = RTMPHelper.getUStreamUrlKey(aDevice.getStreamUploadAccount(),
								aDevice.getStreamUploadPassword(),
								aDevice.getStreamUploadChannel());
						if (url_key != null)
						{
							rtmpURL = url_key[0];
							rtmpKey = url_key[1];
						}
						else
						{
							rtmpURL = null;
							rtmpKey = null;
						}
					}
					else
					{
						rtmpURL = null;
						rtmpKey = null;
					}
				}
				
				// Blocking device call, run on the worker thread; its return code is matched
				// below.
				int aResult = aDevice.setStreamEnabled(aEnable, rtmpURL, rtmpKey);
				
				hideProgressDialog();
				
				// Only the five listed codes produce a message; any other result shows no dialog
				// and only refreshes the list.
				String aErrorMessage = null;
				if (aResult == DeviceBasic.ERROR_SETUP_STREAM_UPLOAD_CONNECT_FAILED)
				{
					aErrorMessage = getString(R.string.play_connect_failed_to_connect_to_device);
				}
				else if (aResult == DeviceBasic.ERROR_SETUP_STREAM_UPLOAD_AUTH_FAILED)
				{
					aErrorMessage = getString(R.string.device_setting_stream_setup_failed);
				}
				else if (aResult == DeviceBasic.ERROR_SETUP_STREAM_UPLOAD_HDCP_PROTECTED)
				{
					aErrorMessage = getString(R.string.device_setting_stream_hdcp_protected);
				}
				else if (aResult == DeviceBasic.ERROR_SETUP_STREAM_UPLOAD_NOT_FIRST)
				{
					aErrorMessage = getString(R.string.device_setting_stream_not_first);
				}
				else if (aResult == DeviceBasic.ERROR_SETUP_STREAM_UPLOAD_CHECK_INPUT)
				{
					aErrorMessage = getString(R.string.play_connect_check_input_source);
				}
				
				final String message = aErrorMessage;
				
				runOnUiThread(new Runnable ()
				{
					public void run ()
					{
						if (message != null)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
							builder.setTitle(getString(R.string.common_error));
							builder.setMessage(message);
							builder.setCancelable(false);
							builder.setNegativeButton(getString(R.string.common_ok), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface d, int w) 
								{
									d.dismiss();
								}
							});
							
							builder.show();
						}
						
						mDeviceListAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	private void showProgressDialog(final String szTitle, final String szMessage) 
	{
		// Hiding first queues the dismissal ahead of the show, so calling this while a dialog is
		// up replaces it with a new one carrying the new title and message.
		hideProgressDialog();
		
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				if (mProgressDialog == null)
				{
					mProgressDialog = new ProgressDialog(ActivityMain.this);
					mProgressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setCancelable(false);
				}
				
				mProgressDialog.setTitle(szTitle);
				mProgressDialog.setMessage(szMessage);
				
				mProgressDialog.setProgress(50);
				mProgressDialog.setMax(100);
				mProgressDialog.show();
			}
		});		
	}
	
	private void hideProgressDialog() 
	{
		// This early test runs on the calling thread and only avoids posting needlessly; the
		// runnable tests again on the UI thread, where the field is set, before dismissing.
		if (mProgressDialog == null) {return;}

		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});
	}
}
