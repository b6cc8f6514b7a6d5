/*
 * Lists the media files in the app's folder under the public Movies directory and lets the user
 * open or delete them. getFileList scans the folder with an extension filter, and updateFileList
 * copies the result into mFileList, which the adapter displays. updateButtonState shows the delete
 * button for any selection and the play button only for exactly one. Tapping a row toggles its
 * selection; the play dialog opens the selected file with an ACTION_VIEW intent, and the delete
 * dialog removes all selected files and rescans.
 */
package kw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kw.common.R;
import kw.device.CommonData;
import kw.ui.adapter.AdapterFile;
import kw.ui.adapter.AdapterFile.FileItem;
import kw.utils.LogManager;

public class ActivityFileList extends Activity {
	
	private static final String LOG_TAG = ActivityFileList.class.getSimpleName();
	
	private Context mContext = null;
	
	/**
	 * Passed to the adapter when it is created; updateFileList refills this same instance instead
	 * of assigning a new list.
	 */
	private List<FileItem> mFileList = new ArrayList<FileItem>();
	private ImageButton mPlayImageButton = null;
	private ImageButton mDeleteImageButton = null;
	private AdapterFile mFileListAdapter = null;

	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_file_list); 

		// initView runs before mContext is assigned, but mContext is only read inside the play
		// dialog's button handler, which cannot run until after onCreate returns.
		initView();
		mContext = getApplicationContext();
	}	

	private void initView ()
	{
		mPlayImageButton = (ImageButton)findViewById(R.id.ibtPlayFile);
		mPlayImageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder aBuilder = new AlertDialog.Builder (ActivityFileList.this);
				
				// The play button is visible only when exactly one row is selected, so the first
				// selected item is the one the dialog names and later opens.
				for (FileItem aItem : mFileList)
				{
					if (aItem.isSelected)
					{
						aBuilder.setTitle(CommonData.APP_NAME);
						aBuilder.setMessage(String.format(getString(R.string.file_list_open_file), aItem.szFileName));
						break;
					}
				}
				
				aBuilder.setCancelable(false);

				aBuilder.setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface d, int w)
					{
						String aSelectedItemFullPathName = "";
						for (FileItem aItem : mFileList)
						{
							if (aItem.isSelected)
							{
								aSelectedItemFullPathName = aItem.szFilePathName;
								break;
							}
						}
						
						Intent aIntent = new Intent(Intent.ACTION_VIEW);
						Uri aUriToFile = null;
						// From Android N on, file URIs may not be handed to other apps, so a
						// content URI from the FileProvider is used together with a read grant;
						// older versions use the plain file URI.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							File file = new File(aSelectedItemFullPathName);
							mContext.getPackageName();
							aUriToFile = FileProvider.getUriForFile(mContext, "com.lormetor.vivacap.fileprovider", file);
							aIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						else
						{
							aUriToFile = Uri.fromFile(new File(aSelectedItemFullPathName));
						}
						
						// Each test checks that the extension sits at the very end: for
						// "/x/clip.mp4" (length 11), lastIndexOf(".mp4") is 7 and 7 + 4 == 11. If
						// no extension matches, the intent carries no data or type.
						if (aSelectedItemFullPathName.lastIndexOf(".avi") + 4 == aSelectedItemFullPathName.length())
						{
							aIntent.setDataAndType(aUriToFile, "video/avi");
						}
						else if (aSelectedItemFullPathName.lastIndexOf(".mp4") + 4 == aSelectedItemFullPathName.length())
						{
							aIntent.setDataAndType(aUriToFile, "video/mp4");
						}
						else if (aSelectedItemFullPathName.lastIndexOf(".m2ts") + 5 == aSelectedItemFullPathName.length())
						{
							aIntent.setDataAndType(aUriToFile, "video/m2ts");
						}
						else if (aSelectedItemFullPathName.lastIndexOf(".mp3") + 4 == aSelectedItemFullPathName.length())
						{
							aIntent.setDataAndType(aUriToFile, "audio/mp3");
						}
						else if (aSelectedItemFullPathName.lastIndexOf(".png") + 4 == aSelectedItemFullPathName.length())
						{
							aIntent.setDataAndType(aUriToFile, "image/png");
						}
						else if (aSelectedItemFullPathName.lastIndexOf(".jpg") + 4 == aSelectedItemFullPathName.length())
						{
							aIntent.setDataAndType(aUriToFile, "image/jpg");
						}
						
						startActivity(aIntent);
						d.dismiss();
					}
				});

				aBuilder.setNegativeButton(getString(R.string.common_no), new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface d, int w)
					{
						d.dismiss();
					}
				});

				aBuilder.show();
			}  
		});
		
		mDeleteImageButton = (ImageButton)findViewById(R.id.ibtDeleteFile);
		mDeleteImageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder aBuilder = new AlertDialog.Builder (ActivityFileList.this);
				
				aBuilder.setTitle(getString(R.string.common_warning));

				// The message lists every selected file name on its own indented line under the
				// prompt.
				String aMessage = getString(R.string.file_list_delete_files);
				for (FileItem aItem : mFileList)
				{
					if (aItem.isSelected)
					{
						aMessage = aMessage + "\n  " + aItem.szFileName;
					}
				}
				aBuilder.setMessage(aMessage);
				
				aBuilder.setCancelable(false);

				aBuilder.setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface d, int w)
					{
						// Delete results are ignored. The folder is rescanned afterwards, so the
						// list shows the files that actually remain, with nothing selected, and
						// the buttons hide.
						for (FileItem aItem : mFileList)
						{
							if (!aItem.isSelected) {continue;}
							
							File aFile = new File(aItem.szFilePathName);
							aFile.delete();
						}
						
						updateFileList();
						updateButtonState();
						
						d.dismiss();
					}
				});

				aBuilder.setNegativeButton(getString(R.string.common_no), new DialogInterface.OnClickListener ()
				{
					public void onClick (DialogInterface d, int w)
					{
						d.dismiss();
					}
				});

				aBuilder.show();
			}  
		});
		
		// The adapter must exist before updateFileList runs below, because updateFileList calls
		// notifyDataSetChanged on it.
		mFileListAdapter = new AdapterFile(this, mFileList);

		ListView aListView = (ListView) findViewById(R.id.lvFileList);
		aListView.setAdapter(mFileListAdapter);
		aListView.setDividerHeight(1);
		aListView.setOnItemClickListener(new OnItemClickListener ()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// XOR with true flips the flag, so a second tap on the same row deselects it.
				mFileList.get(position).isSelected ^= true;
				mFileListAdapter.notifyDataSetChanged();
				
				updateButtonState();
			}
		});

		updateFileList();
		updateButtonState();

		// With no matching files, an informational dialog is shown once at start-up and the list
		// stays empty.
		if (mFileList.size() <= 0)
		{
			AlertDialog.Builder aBuilder = new AlertDialog.Builder (ActivityFileList.this);
			aBuilder.setTitle(getString(R.string.common_info));
			aBuilder.setMessage(getString(R.string.file_list_no_file));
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
	}
	
	private void updateFileList ()
	{
		// Items come fresh from getFileList with isSelected false, so every refresh also clears
		// all selections.
		mFileList.clear();
		
		List<FileItem> aItemList = getFileList();
		for (FileItem aItem : aItemList)
		{
			mFileList.add(aItem);
		}
		aItemList.clear();
		
		mFileListAdapter.notifyDataSetChanged();
	}
	
	private void updateButtonState ()
	{
		int aSelectCount = 0;
		for (FileItem aItem : mFileList)
		{
			if (aItem.isSelected)
			{
				aSelectCount ++;
			}
		}
		
		// Both buttons are hidden first and then shown as the count allows: 0 selected hides both,
		// 1 shows both, 2 or more shows only delete.
		mDeleteImageButton.setVisibility(View.GONE);
		mPlayImageButton.setVisibility(View.GONE);
		
		if (aSelectCount > 0)
		{
			mDeleteImageButton.setVisibility(View.VISIBLE);
		}
		
		if (aSelectCount == 1)
		{
			mPlayImageButton.setVisibility(View.VISIBLE);
		}
	}
	
	private List<FileItem> getFileList ()
	{
		List<FileItem> aList = new ArrayList<FileItem>();
		
		FilenameFilter fFilter = new FilenameFilter()
		{
			private final String []mFilters = 
			{
				".avi", 
				".mp3", ".mp4", ".m2ts",
				".png", ".jpg"
			};
			
			// A name passes when it ends with a listed extension.
			public boolean accept(File dir, String name) 
			{
				// The test is lastIndexOf plus an exact tail comparison: for "a.mp4.jpg", ".mp4"
				// is found but its tail ".mp4.jpg" differs, while ".jpg" matches. String.equals is
				// case-sensitive, so "CLIP.MP4" is rejected.
				for (String aFilter : mFilters)
				{
					int aIndex = name.lastIndexOf(aFilter);
					if (aIndex != -1)
					{
						String aSub = name.substring(aIndex, name.length());
						if (aSub.equals(aFilter))
						{
							return true;
						}
					}
				}
				
				return false;
			}
		};
		
		String aStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath(); 
		String aFolderPath = aStoragePath + "/" + CommonData.APP_NAME;
		
		File aFolder = new File(aFolderPath);
		File [] aFileList = aFolder.listFiles(fFilter);
		// listFiles returns null when the path is not a directory or an I/O error occurs, which
		// leaves the returned list empty; an existing empty folder gives an empty array and also
		// an empty list.
		if (aFileList == null)
		{
			LogManager.DumpInfo(LOG_TAG, "No file in VivaCAP folder...");
		}
		else
		{
			// File comparison is by path name, so rows appear in name order within the folder.
			Arrays.sort(aFileList);
			
			for (File aFile : aFileList)
			{
				FileItem aItem = new FileItem();
				aItem.szFileName = aFile.getName();
				aItem.szFilePathName = aFile.getAbsolutePath();
				aItem.isSelected = false;
				aList.add(aItem);
			}
		}
		
		return aList;
	}
}
