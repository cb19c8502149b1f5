/*
 * Offers the ways to add contacts to one group of one account (pick from existing contacts, enter
 * one by hand, or import a file) and starts the matching activity for the choice. The account
 * name, type and group id come from the four-argument constructor, which also stores them in the
 * fragment arguments so that a recreated instance can read them back in onCreateDialog. Each
 * choice starts its activity from the host activity with its own request code (1 manual, 2 pick, 3
 * import), so the results go to the host's onActivityResult, not to this fragment.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalneren.callsautoresponder.screen.AddContactActivity;
import com.zalneren.callsautoresponder.screen.ContactsPickerActivity;
import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

public class ChooseAddContactTypeDialog extends DialogFragment {
	private static String TAG="ChooseAddContactTypeDialog";
	
	/**
	 * Item texts shown in the list; null means the instance came through the no-argument
	 * constructor, so its fields still need loading from the arguments.
	 */
	private String[] contactTypes;
	private String pickTypeLabel;
	private String manualTypeLabel;
	private String importTypeLabel;
	private String accountName;
	private String accountType;
	private long groupId;
	
	/**
	 * For the system, which recreates the dialog with this constructor; onCreateDialog then restores
	 * the account and group from the arguments the other constructor stored.
	 */
	public ChooseAddContactTypeDialog() {
	}

	public  ChooseAddContactTypeDialog(Context context, String accountName, String accountType, long groupId)
	{
		super();
		this.accountName=accountName;
		this.accountType=accountType;
		this.groupId=groupId;
		// Labels are read here as well because onCreateDialog skips loading them when contactTypes
		// is already set.
		contactTypes=context.getResources().getStringArray(R.array.add_contacts_types);
		pickTypeLabel=context.getResources().getString(R.string.add_type_pick);
		manualTypeLabel=context.getResources().getString(R.string.add_type_manual);
		importTypeLabel=context.getResources().getString(R.string.add_type_import);
		Bundle args=new Bundle();
		args.putString("accountName", accountName);
		args.putString("accountType", accountType);
		args.putLong("groupId", groupId);
		setArguments(args);
	}
	
	protected void startAddContact()
	{
		if (Logger.DEBUG)
			Logger.e(TAG, "addContact accountType="+accountType+" accountName="+accountName);
		Intent i=new Intent(getActivity(), AddContactActivity.class);
		i.putExtra("groupId", groupId);
		i.putExtra("accountName", accountName);
		i.putExtra("accountType", accountType);
		getActivity().startActivityForResult(i, 1);
	}
	
	protected void importContacts()
	{
		if (Logger.DEBUG)
			Logger.e(TAG, "importContacts");
    	Intent target = new Intent(Intent.ACTION_GET_CONTENT);
    	target.addCategory(Intent.CATEGORY_OPENABLE);
    	
    	// Any MIME type is accepted, so the picker does not limit the user to CSV files despite
    	// the chooser title.
    	target.setType("*/*");

    	Intent intent = Intent.createChooser(target, "Open CSV");
    			
		getActivity().startActivityForResult(intent, 3);
	}
	
	
	protected void pickFromContacts()
	{
		if (Logger.DEBUG)
			Logger.e(TAG, "pickFromContacts");
		Intent intent=new Intent(getActivity(), ContactsPickerActivity.class);
		intent.putExtra("accountName", accountName);
		intent.putExtra("accountType", accountType);
		getActivity().startActivityForResult(intent, 2);
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		if (Logger.DEBUG)
			Logger.e(TAG, "onCreateDialog");
		if (contactTypes==null) {
			Bundle args=getArguments();
			accountName=args.getString("accountName");
			accountType=args.getString("accountType");
			groupId=args.getLong("groupId");
			contactTypes=getResources().getStringArray(R.array.add_contacts_types);
			pickTypeLabel=getString(R.string.add_type_pick);
			manualTypeLabel=getString(R.string.add_type_manual);
			importTypeLabel=getString(R.string.add_type_import);
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setItems(contactTypes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The choice is matched by text, not by position. Each entry in add_contacts_types
				// must equal one of the three labels exactly, and an entry that matches none does
				// nothing when tapped.
				String label=contactTypes[which];
				if(label.equals(pickTypeLabel))
				{
					pickFromContacts();
				}
				else if(label.equals(manualTypeLabel))
				{
					startAddContact();
				}
				else if(label.equals(importTypeLabel))
				{
					importContacts();
				}
			}
		});
		return builder.create();
	}

	@Override
	public void show(FragmentManager manager, String tag) 
	{
		// create transaction
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(this, tag);
		trans.commitAllowingStateLoss();
	}
	
	
}
