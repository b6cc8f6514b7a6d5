package kw.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import kw.common.R;

/**
 * Rows of the recorded file list: each shows a file name and a check mark when it is selected.
 * The row holds no focusable child, so taps reach the ListView's item click listener. The adapter
 * shows the list object it was given, so the owner refills that list and calls
 * notifyDataSetChanged.
 */
public class AdapterFile extends BaseAdapter
{
	private LayoutInflater mInflater = null;
	private List<FileItem> mFileList = null;

	public static class FileItem
	{
		public String szFileName = null;
		public String szFilePathName = null;
		public boolean isSelected = false;
	}

	public AdapterFile (Context aContext, List<FileItem> aFileList)
	{
		mInflater = LayoutInflater.from(aContext);
		mFileList = aFileList;
	}

	@Override
	public int getCount ()
	{
		return mFileList.size();
	}

	@Override
	public Object getItem (int aPosition)
	{
		return mFileList.get(aPosition);
	}

	@Override
	public long getItemId (int aPosition)
	{
		return aPosition;
	}

	@Override
	public View getView (int aPosition, View aConvertView, ViewGroup aParent)
	{
		if (aConvertView == null)
		{
			aConvertView = mInflater.inflate(R.layout.item_file, aParent, false);
		}

		FileItem aItem = mFileList.get(aPosition);

		CheckedTextView aFileNameView = (CheckedTextView) aConvertView.findViewById(R.id.ctvFileName);
		aFileNameView.setText(aItem.szFileName);
		aFileNameView.setChecked(aItem.isSelected);

		return aConvertView;
	}
}
