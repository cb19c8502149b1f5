package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalneren.web.keywordsmsautoreply.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Multi-choice list of the paired Bluetooth device names. The devices named in the comma-separated
 * selection start checked. The host activity is the Listener and gets the names and the checked
 * indexes on OK.
 */
public class BluetoothDevicesDialog extends DialogFragment {

	public interface Listener {
		void onDialogPositiveClick(CharSequence[] bluetoothDeviceList, ArrayList<Integer> selectedItems);

		void onDialogNegativeClick();
	}

	private Listener listener;

	public static BluetoothDevicesDialog newInstance(CharSequence[] devices, String selectedDevices) {
		BluetoothDevicesDialog dialog = new BluetoothDevicesDialog();
		Bundle args = new Bundle();
		args.putCharSequenceArray("devices", devices);
		args.putString("selected", selectedDevices);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		listener = (Listener) context;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CharSequence[] devices = requireArguments().getCharSequenceArray("devices");
		String selected = requireArguments().getString("selected");
		List<String> selectedNames = TextUtils.isEmpty(selected)
				? new ArrayList<String>() : Arrays.asList(selected.split(","));
		final boolean[] checked = new boolean[devices.length];
		for (int i = 0; i < devices.length; i++) {
			checked[i] = devices[i] != null && selectedNames.contains(devices[i].toString());
		}
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.set_status_choose_devices)
				.setMultiChoiceItems(devices, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
				.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
					ArrayList<Integer> selectedItems = new ArrayList<>();
					for (int i = 0; i < checked.length; i++) {
						if (checked[i]) {
							selectedItems.add(i);
						}
					}
					listener.onDialogPositiveClick(devices, selectedItems);
				})
				.setNegativeButton(R.string.btn_cancel, (dialog, which) -> listener.onDialogNegativeClick())
				.create();
	}
}
