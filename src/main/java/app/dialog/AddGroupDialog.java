/*
 * Shows a dialog where the user names a new group and picks the account it belongs to, then hands
 * both to the host activity. onCreateDialog fills a spinner from the accounts that ContactsHandler
 * returns and wires the Add button to read the spinner and the text field. The host must be a
 * GroupChooser, because the Add button casts getActivity() to it. show adds the fragment through
 * its own transaction.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.billing.model.AccountInfo;
import app.db.ContactsHandler;

import com.zalneren.callsautoresponder.screen.GroupChooser;
import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

import java.util.ArrayList;

public class AddGroupDialog extends DialogFragment {

	private static String TAG="AddGroupDialog";
	/**
	 * Kept as a field so the Add listener can map the spinner's selected position back to an
	 * AccountInfo; the spinner shows each item through the default ArrayAdapter text, which is its
	 * toString().
	 */
	private ArrayAdapter<AccountInfo> accountAdapter;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		if (Logger.DEBUG)
			Logger.e(TAG, "onCreateDialog");
		
		ContactsHandler contactsHandler=ContactsHandler.getInstance(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.add_group, null);
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.btn_add_group);
		builder.setView(dialoglayout);
		if (Logger.DEBUG)
			Logger.e(TAG, "dialoglayout");
		final Spinner accountSpinner=dialoglayout.findViewById(R.id.accounts);
			
		if (Logger.DEBUG)
			Logger.e(TAG, "AppCompatSpinner");;
		
		ArrayList<AccountInfo> accountsList=contactsHandler.getAccounts();
		
		
		accountAdapter=new ArrayAdapter<AccountInfo>(getActivity(), android.R.layout.simple_spinner_item, accountsList);
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (Logger.DEBUG)
			Logger.e(TAG, "setAdapter");
			
		accountSpinner.setAdapter(accountAdapter);
		final EditText nameInput=dialoglayout.findViewById(R.id.new_account_name);
		
		builder.setPositiveButton(R.string.btn_add, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) 
			{
				// With no accounts the spinner is empty, so the click adds nothing, since a group
				// cannot be created without an account to attach it to.
				if(accountSpinner.getCount()>0)
				{
					int selectedAccount=accountSpinner.getSelectedItemPosition();
					AccountInfo accountInfo=accountAdapter.getItem(selectedAccount);
					
					String groupName=nameInput.getText().toString();
					((GroupChooser)getActivity()).addGroup(groupName, accountInfo.getAccountName(), accountInfo.getAccountType());
					AddGroupDialog.this.dismiss();
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) 
			{
				AddGroupDialog.this.dismiss();	
			}
		});
		return builder.create();
	}

	@Override
	public void show(FragmentManager manager, String tag) 
	{
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(this, tag);
		// commitAllowingStateLoss lets the dialog be shown even after the activity has saved its
		// state, at the cost that the dialog may not come back if the activity is recreated.
		trans.commitAllowingStateLoss();
	}
	
}
