/*
 * Wraps an indeterminate ProgressDialog in a fragment so that its settings survive recreation.
 * newInstance stores the style, title, message and cancelability in the arguments, onCreate reads
 * them back, and onCreateDialog builds the dialog from them. Cancelling the dialog also finishes
 * the activity that shows it.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalneren.callsautoresponder.screen.BaseActivity;

import logging.Logger;

public class ProgressDialogFragment extends DialogFragment {
	
	private static String TAG="ProgressDialogFragment";
	private ProgressDialog progressDialog;
	private int progressType;
	private int titleRes;
	private int messageRes;
	private boolean cancelable;
	
	
	/**
	 * progressType is passed to setProgressStyle. A titleRes or messageRes of -1 leaves that part
	 * out; for example, newInstance(style, -1, msg, false) gives a non-cancelable dialog with a
	 * message and no title.
	 */
	public static ProgressDialogFragment newInstance(int progressType, int titleRes, int messageRes, boolean cancelable)
	{
		if (Logger.DEBUG)
			Logger.e(TAG, "ProgressDialogFragment type="+progressType);
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args=new Bundle();
		args.putInt("ProgressDialogFragment.type", progressType);
		args.putInt("ProgressDialogFragment.titleRes", titleRes);
		args.putInt("ProgressDialogFragment.messageRes", messageRes);
		args.putBoolean("ProgressDialogFragment.cancelable", cancelable);
		fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		Activity activity=getActivity();
		// The fragment may already be detached when the cancel arrives, and then there is no
		// activity to finish.
		if(activity!=null)
			activity.finish();
		super.onCancel(dialog);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args=getArguments();
		if(args!=null)
		{
			progressType=args.getInt("ProgressDialogFragment.type");
			titleRes=args.getInt("ProgressDialogFragment.titleRes");
			messageRes=args.getInt("ProgressDialogFragment.messageRes");
			cancelable=args.getBoolean("ProgressDialogFragment.cancelable");
		}
		// Without arguments, cancelable stays false, so the dialog cannot be dismissed with back
		// or a touch outside it.
		setCancelable(cancelable);
		BaseActivity activity=(BaseActivity) getActivity();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		if (Logger.DEBUG)
			Logger.e(TAG, "onCreateDialog");
		progressDialog = new ProgressDialog(getActivity(), getTheme()); 
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(progressType);
		// A negative id skips the title; the check below does the same for the message.
		if(titleRes>-1)
			progressDialog.setTitle(titleRes);
		if(messageRes>-1)
		{
			Resources resources=getResources();
			String progressMessage=resources.getString(messageRes);
		progressDialog.setMessage(progressMessage);
		}
		return progressDialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) 
	{
		// create transaction
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(this, tag);
		trans.commitAllowingStateLoss();
	}
	
	public void setProgress(int persent)
	{
		if (Logger.DEBUG)
			Logger.e(TAG, "setProgress persent="+persent);
	}
	

}
