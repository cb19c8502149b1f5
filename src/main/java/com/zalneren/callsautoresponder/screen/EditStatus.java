/*
 * Edits the response statuses of one status type, chosen by the concrete subclass. A spinner lists
 * the statuses of that type, and the form below edits the selected one's name, reply message,
 * keywords and reply channels. The message box mixes plain text with attachment placeholders
 * carried by AttachmentImageSpan. Loading rebuilds those spans from stored attachment rows, and
 * saving splits the text back into text files and attachment rows. statusId, currentStatus and
 * statusAdapter are the shared state: initStatuses rebuilds the adapter, getSelectedStatus
 * resolves the id to a row and initSelectedData fills the form from it. Saves run in
 * SaveStatusTask off the UI thread, and sub-screens report back through onActivityResult by
 * request code.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.ui.AttachmentImageSpan;
import com.zalneren.web.keywordsmsautoreply.R;

import app.billing.model.AppConfig;
import app.billing.model.MessageInfo;
import app.billing.model.PlaceholderReplacer;
import app.billing.model.SubscriptionData;
import app.dialog.AlertDialogFragment;
import logging.Logger;
import app.util.FileUtils;
import util.MessageSpannableBuilder;
import app.util.ScheduleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Abstract base: concrete screens supply getStatusType and the extra-setup hook. The class also
 * receives spinner selections through its OnItemSelectedListener implementation. The channel
 * toggles are protected and so are reachable from subclasses.
 */
public abstract class EditStatus extends BaseActivity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Set to this in onCreateContent and cleared in onDestroy. SaveStatusTask.onPostExecute checks
	 * it, so after destruction a finishing task neither dismisses the dialog nor closes the
	 * screen.
	 */
	protected EditStatus currentInstance;
	
	private Spinner statusSpinner;
	
	/**
	 * Id of the selected status, or -1 for none. It is read from the 'status_id' extra, adopted by
	 * getSelectedStatus when exactly one status exists, and reset to -1 after a delete. Every list
	 * screen, counter, save and test send is keyed by it.
	 */
	private int statusId;
	/**
	 * Replaced by each initStatuses call with the statuses of getStatusType(), and nulled in
	 * onDestroy.
	 */
	private ArrayAdapter<Status> statusAdapter;
	/**
	 * Created only when the subscription feature is on (initListAdapter) and null otherwise, so
	 * its readers sit behind the same AppConfig.hasSubscription check.
	 */
	private ArrayAdapter<MessageInfo> listAdapter;

	private View emergencyButton;
	private View personalizedButton;
	private View blockButton;
	private ImageView addStatusButton;
	private ImageView deleteStatusButton;
	private ImageView importButton;
	private EditText nameEdit;
	private EditText messageEdit;
	private EditText keywordsEdit;
	private CheckBox canBePartCheckBox;
	private Button saveButton;
	private Button setTimeButton;
	private Button sendTestButton;
	
	protected ToggleButton callToggle;
	protected ToggleButton smsToggle;
	protected ToggleButton whatsAppToggle;
	protected ToggleButton whatsAppBusinessToggle;
	protected ToggleButton facebookToggle;
	protected ToggleButton googleVoiceToggle;
	protected ToggleButton hangoutsToggle;
	protected ToggleButton instagramToggle;
	protected ToggleButton telegramToggle;
	protected ToggleButton linkedinToggle;
	protected ToggleButton viberToggle;
	protected ToggleButton skypeToggle;
	protected ToggleButton lineToggle;
	protected ToggleButton kakaoTalkToggle;
	protected ToggleButton signalToggle;
	protected ToggleButton discordToggle;
	protected ToggleButton msTeamsToggle;
	
	private ImageView addAttachmentButton;
	private ImageView addTagButton;

	private View senderListLayout;
	private ImageView senderTooltip;
	private ImageView senderEditButton;
	private TextView senderCountView;

	private View responderListLayout;
	private View personalizedLayout;
	private ImageView emergencyTooltip;
	private ImageView personalizedTooltip; 
	private ImageView blockTooltip;
	private TextView emergencyCountView;
	private TextView personalizedCountView;
	private TextView blockCountView;
	
	protected Handler handler3;	
	/**
	 * True from onCreateContent until the first onPause, and nothing sets it back to true. As a
	 * result, onResume's refresh block runs on every resume after the first pause.
	 */
	private boolean active;
	
	private View keywordsLayout;	
	private ImageView keywordTooltip;
	private ImageView keywordInSentenceTooltip;
	
	/**
	 * Number typed in the send-test dialog. It is kept so that sendTest can run again from the
	 * permission callback for request 18 and from onPermissionsReady.
	 */
	private String testPhoneNumber;
	
	private View includingSocialView;
	private View includingSecondLineView;
	private View includingSecondLineTextView;
	
	/**
	 * Replaced by each SaveStatusTask constructor; it is shown only for saves that refresh the
	 * statuses.
	 */
	private ProgressDialog saveProgressDialog;
	
	/**
	 * Subscription messages, loaded only with subscriptions on; onResume looks up message types 4
	 * and 7 in it.
	 */
	private ArrayList<SubscriptionData> listItems;
	/**
	 * Status row shown in the form. While it is null, saveData does nothing and addAttachment
	 * refuses every file.
	 */
	private Status currentStatus;
	/**
	 * True when the screen was opened with 'open_add'. While set, cancelling the add dialog closes
	 * the screen; it is cleared once a status is created.
	 */
	private boolean openAddDialog;
	
	/**
	 * Status type this screen edits (the code handles 1, 2 and 3). It filters the spinner, sets
	 * the type of new statuses and drives the layout in updateVisibility and
	 * updateVisibilityByType.
	 */
	protected abstract int getStatusType();
	/**
	 * When true, onCreateContent calls onExtraSetup after all views are found and before
	 * updateVisibility and initData.
	 */
	protected abstract boolean needsExtraSetup();
	
	protected void onExtraSetup() { 
	}

	/**
	 * With subscriptions on and a positive subscription id, looks up the listAdapter position
	 * whose status id matches. It must run after initListAdapter, because listAdapter is null
	 * before that.
	 */
	private void selectCurrentStatusItem() {
		if (AppConfig.hasSubscription(appContext)) {
			if (currentStatus != null && currentStatus.getSubscriptionId() > 0) {
				findListPosition(currentStatus.getSubscriptionId());
			}
		}
	}

	/**
	 * Returns RESULT_OK with the 'status_id' extra when a status is loaded, otherwise
	 * RESULT_CANCELED with an empty intent, and then closes the screen.
	 */
	private void finishWithStatusResult() {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "setStatusResultAndClose");
		}
		Intent intent = new Intent();
		if (currentStatus != null) {
			intent.putExtra("status_id", currentStatus.getId());
			this.setResult(Activity.RESULT_OK, intent);
		} else {
			this.setResult(Activity.RESULT_CANCELED, intent);
		}
		finish();
	}

	/***
	 * Add new status.
	 */
	private void showAddStatusDialog() {
		// Builds the add-status dialog. Save validates the name, Cancel or back may close the
		// screen through closeIfEmpty, and Import appears only with the CSV import feature.
		LayoutInflater li = getLayoutInflater();
		View view = li.inflate(R.layout.add_status, null);
		final EditText nameInput = view.findViewById(R.id.new_status_name);
        nameInput.setHint(R.string.status_name);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_status_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String newName = nameInput.getText().toString();
				int type = getStatusType();
				if (Logger.DEBUG) {
					Logger.e("EditStatus", "Enter new status: " + newName);
				}
				// An empty name shows a warning whose OK reopens this dialog, because the button
				// press has already dismissed it.
				if (TextUtils.isEmpty(newName)) {
					AlertDialog.Builder warningBuilder = new AlertDialog.Builder(activity);
					warningBuilder.setTitle(R.string.warning);
					warningBuilder.setMessage(R.string.edit_status_no_empty_name);
					warningBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showAddStatusDialog();
						}
					});
					warningBuilder.create().show();
					return;
				} else {
					// A name that already exists in the table stops here with a message, and the
					// add dialog is not reopened.
					if (appGlobals.getStatusDao().hasStatusName(newName)) {
                        showOkDialog(5, R.string.edit_status_duplicate_name, R.string.btn_cancel);
						return;
					}
					// The new row id becomes the selection, so initData's spinner rebuild lands on
					// the new status and loads it into the form.
					statusId = (int) appGlobals.getStatusDao().createNamedStatus(newName, type);
					initData();
					// Cleared so that cancelling a later add dialog no longer closes the screen on
					// its own.
					openAddDialog = false;
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Go back to screen, cancel performed.
				closeIfEmpty();
			}
		});
		// Import starts ImportCSVProfiles with request 9. onActivityResult then reloads the
		// statuses and closes the screen if none exist afterwards.
		if (AppConfig.hasCsvProfileImport(appContext)) {
			builder.setNeutralButton(R.string.btn_import, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							openImportScreen();
						}
					});
		}
		
		// Back or an outside touch cancels the dialog without any button, so it needs the same
		// closeIfEmpty check as Cancel.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (Logger.DEBUG) {
					Logger.e("EditStatus", "onCancel dialog");
				}
				// Go back to screen, cancel performed.
				closeIfEmpty();
			}
		});
		
		
		builder.create().show();
	}

	/**
	 * Lists the placeholder tags; picking entry n inserts PlaceholderReplacer.getPlaceholder(n) at
	 * the message cursor. The click listener reaches this only with READ_CONTACTS granted, either
	 * directly or through request 15.
	 */
	private void showChooseTagsDialog() {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "showChooseTagsDialog");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_tag_title);
		builder.setItems(
				PlaceholderReplacer.getTags(appContext),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						insertTagAtCursor(which);
					}
				});

		builder.setNegativeButton(R.string.btn_close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shown instead of the delete confirmation when an active profile still uses the status; OK
	 * only closes it.
	 */
	private void showActiveStatusDeleteWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(R.string.delete_active_status);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Confirms deleting the selected status, and shows nothing when getSelectedStatus finds no
	 * status.
	 */
	private void showDeleteStatusConfirm() {
		final Status statusRec = getSelectedStatus();
		if (statusRec == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setTitle(R.string.delete_title);
		builder.setMessage(getString(R.string.delete_status_message).replace("%s",
				statusRec.getName()));
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes by statusId, which getSelectedStatus has just matched to
						// statusRec, then removes the profiles that reference that status.
						appGlobals.getStatusDao()
								.deleteStatus(statusId);
						appGlobals.getProfileDao()
								.deleteProfilesByStatus(statusId);
						// With the id cleared, the rebuild in initData selects the only remaining
						// status when exactly one is left; otherwise currentStatus becomes null
						// and the form stays unloaded.
						statusId = -1;
						initData();
						SetProfile.refreshProfilesStatic();
					}
				});
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Adds a chosen file to the message. It checks the inputs and refuses the file when the size
	 * or count limit would be exceeded. Otherwise it copies the file into the app folder for this
	 * message and inserts a placeholder span that points at the copy.
	 */
	private void addAttachment(int type, String displayPath, Uri attachmentUri) {
		if (attachmentUri == null || currentStatus == null || displayPath == null) {
			showSnackbar(R.string.toast_attachment_error);
			return;
		}
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "addAttachment type " + type + " uri " + attachmentUri.toString());
		}
		// Limits are checked against the original uri before copying, so a refused file is never
		// copied.
		if (isAttachmentLimitReached(type, attachmentUri)) {
			showOkDialog(8, R.string.toast_attachment_max_count_reached, R.string.btn_cancel);
			return;
		}
		int messageRecordId = currentStatus.getMessageId();
		// The orientation read from the source is passed both to the copy and, through
		// createAttachmentSpan, to the thumbnail.
		int imageRotation = FileUtils.getImageOrientation(this, attachmentUri);
		// The span keeps the uri of the copy, and saving later stores that uri string on the
		// attachment row.
		Uri attachmentFileUri = FileUtils.copyAndResizeToAppFolder(this, messageRecordId, type, attachmentUri, imageRotation);
		AttachmentImageSpan attachmentImageSpan = createAttachmentSpan(type, displayPath, attachmentFileUri, imageRotation);
		if (attachmentImageSpan == null) {
			showSnackbar(R.string.toast_attachment_error);
		} else {
			insertAttachmentSpan(attachmentImageSpan);
		}
	}

	/**
	 * Checks access before opening the attachment chooser, and mobile data must be on first. From
	 * Android 11, all-files access is requested in Settings and answered through request 26. Below
	 * that, WRITE_EXTERNAL_STORAGE is requested at runtime and answered through request 17. The
	 * chooser opens here only when access is already in place.
	 */
	private void requestAttachmentPermissions() {
		if (!ScheduleUtils.isMobileDataEnabled(appContext)) {
			showNoDataDialog();
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (!Environment.isExternalStorageManager()) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
				startActivityForResult(intent, 26);
				return;
			}
		}
		else if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(
					activity,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 17);
			return;
		}
		openAttachmentChooser();
	}

	/**
	 * Inserts an attachment placeholder as its own line. The placeholder is one replacement
	 * character carrying the span plus a following newline, with a newline added before it when
	 * the preceding character is not one.
	 */
	private void insertAttachmentSpan(AttachmentImageSpan attachmentImageSpan) {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "--addAttachmentToUi");
		}
		CharSequence text = null;
		if (messageEdit != null) {
			text = messageEdit.getText();
		}
		SpannableStringBuilder spannableText = new MessageSpannableBuilder(text);

		// without attachments yet the new one goes to the start of the text
		int insertPos = 0;
		// With attachments already present, the new one goes at the cursor. getSelectionEnd gives
		// -1 when the text has no selection, which falls back to the end of the text.
		AttachmentImageSpan[] spans = spannableText.getSpans(0, spannableText.length(), AttachmentImageSpan.class);
		if (spans != null && spans.length != 0) {
			insertPos = Selection.getSelectionEnd(text);
		}
		if (insertPos < 0) {
			insertPos = text.length();
		}

		// Example: an attachment line (placeholder at 0, newline at 1) followed by 'Hi', with the
		// cursor at 4. Character 3 is 'i', so a newline goes in at 4 and insertPos becomes 5. The
		// placeholder goes at 5 and a newline at 6, so the span covers [5,6).
		if (insertPos > 0 && spannableText.charAt(insertPos - 1) != AppConfig.NEWLINE_CHAR) {
			spannableText.insert(insertPos, AppConfig.NEWLINE);
			insertPos++;
		}
		
		spannableText.insert(insertPos, AppConfig.REPLACEMENT_CHAR);
		int spanEnd = insertPos + 1;
		spannableText.insert(spanEnd, AppConfig.NEWLINE);
		
		// Exclusive at both ends, so text typed directly next to the placeholder does not become
		// part of the span.
		spannableText.setSpan(attachmentImageSpan, insertPos, spanEnd,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (Logger.DEBUG) {
			Logger.e("EditStatus",
					"--addAttachmentToUi _assign_msg setText "
							+ spannableText);
		}
		messageEdit.setText(spannableText);
		messageEdit.invalidate();
		// The cursor lands right after the placeholder, before the newline that follows it.
		Selection.setSelection(messageEdit.getEditableText(), spanEnd);
	}

	/**
	 * Offers the wireless settings screen when mobile data is off. requestAttachmentPermissions
	 * stops there, and the user has to press the attachment button again afterwards.
	 */
	private void showNoDataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(R.string.no_data_enabled);
		builder.setPositiveButton(R.string.btn_set_data,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				});
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the list rows that fit a status type. Type 1 shows the responder lists, without the
	 * personalized row on type-3 screens. Type 2 swaps them for the sender list and refreshes its
	 * count. Any other type shows the responder lists without the personalized row or button. The
	 * attachment button follows the MMS feature flag.
	 */
	private void updateVisibilityByType(int type) {
		if (type == 1) {
			if (getStatusType() == 3) {
				responderListLayout.setVisibility(View.VISIBLE);
				personalizedLayout.setVisibility(View.GONE);
			} else {
				responderListLayout.setVisibility(View.VISIBLE);
			}
			senderListLayout.setVisibility(View.GONE);
		} else if (type == 2) {
			senderListLayout.setVisibility(View.VISIBLE);
			responderListLayout.setVisibility(View.GONE);
			// The sender count reads list id 3, alongside lists 1 and 2 counted in
			// initListsCounters.
			initListCounter(3, senderCountView);
		} else {
			senderListLayout.setVisibility(View.GONE);
			responderListLayout.setVisibility(View.VISIBLE);
			personalizedLayout.setVisibility(View.GONE);
			personalizedButton.setVisibility(View.GONE);
		}
		if (AppConfig.hasMms(appContext)) {
			addAttachmentButton.setVisibility(View.VISIBLE);
		} else {
			addAttachmentButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Closes the screen when it was opened only to add a status, or when nothing is selected and
	 * no status of this type exists. This way the user is not left on an empty form.
	 */
	private void closeIfEmpty() {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "closeEmptyEditStatusScreen openAddDialog=" + openAddDialog + " _status_id=" + statusId);
		}
		if (openAddDialog || (statusId < 0 && statusAdapter.isEmpty())) {
			finish();
		}
	}
	
	/**
	 * Video and audio attachments show a fixed icon instead of a thumbnail. setPosition stores the
	 * attachment type, which saving writes as the type of the attachment row.
	 */
	private AttachmentImageSpan createMediaSpan(int drawableResId, int type, Uri uri) {
		AttachmentImageSpan attachmentImageSpan = new AttachmentImageSpan(this, drawableResId);
		attachmentImageSpan.setPosition(type);
		attachmentImageSpan.setUri(uri);
		return attachmentImageSpan;
	}

	/**
	 * True when none of WhatsApp, WhatsApp Business, Facebook and Google Voice is checked. The
	 * attachment button proceeds only then and otherwise shows the MMS warning.
	 */
	private boolean isNoResponseTypeSelected() {
		return !whatsAppToggle.isChecked() && !whatsAppBusinessToggle.isChecked() 
				&& !facebookToggle.isChecked() && !googleVoiceToggle.isChecked();
	}

	/**
	 * Builds an image placeholder from a thumbnail of the file, falling back to the bundled image
	 * drawable when no thumbnail can be made.
	 */
	private AttachmentImageSpan createImageSpan(String displayPath, Uri attachmentUri, int imageRotation) {
		Bitmap bitmap;
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "createAttachmentImageSpan imageUri: " + attachmentUri.toString());
		}
		bitmap = FileUtils.createThumbnail(this, attachmentUri, imageRotation);

		if (bitmap == null) {
			if (Logger.DEBUG) {
				Logger.e("EditStatus", "create default attachment image span bitmap");
			}
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.attachments_image);
		}
		AttachmentImageSpan attachmentImageSpan = new AttachmentImageSpan(this, bitmap);
		// Type 2 marks an image. This span also keeps the display name, which saving stores in the
		// attachment's name field and initSpannableMessage passes back in as displayPath.
		attachmentImageSpan.setPosition(2);
		attachmentImageSpan.setPath(displayPath);
		attachmentImageSpan.setUri(attachmentUri);
		return attachmentImageSpan;
	}
	
	/**
	 * Maps the attachment type to a span: 2 is an image, 3 audio and 1 video. Any other type, such
	 * as 4 (text), and a null uri give null. addAttachment reports null as an error, and
	 * initSpannableMessage skips the row.
	 */
	private AttachmentImageSpan createAttachmentSpan(int type, String displayPath, Uri attachmentUri, int imageRotation) {
		if (attachmentUri == null) {
			return null;
		}
		AttachmentImageSpan attachmentImageSpan = null;
		switch (type) {
		case 2:
			attachmentImageSpan = createImageSpan(displayPath, attachmentUri, imageRotation);
			break;
		case 3:
			attachmentImageSpan = createMediaSpan(R.drawable.attachments_audio, 3, attachmentUri);
			break;
		case 1:
			attachmentImageSpan = createMediaSpan(R.drawable.attachments_video, 1, attachmentUri);
			break;
		}
		return attachmentImageSpan;
	}
	
	/**
	 * Size used for the limit check. Images report their original size but count for at most
	 * 120832 bytes each. Types 3 and 1 use the content size and type 4 the file size; any other
	 * type counts as 0.
	 */
	private long getAttachmentSize(int type, Uri attachmentUri) {
		long size = 0L;
		switch (type) {
		case 2:
			size = FileUtils.getOriginalImageSize(this, attachmentUri);
			// Example: a 300000-byte photo counts as 120832 bytes.
			if (size > 120832L) {
				return 120832L;
			}
			break;
		case 3:
			size = FileUtils.getContentSize(this, attachmentUri);
			break;
		case 1:
			size = FileUtils.getContentSize(this, attachmentUri);
			break;
		case 4:
			size = FileUtils.getFileSize(attachmentUri);
			if (Logger.DEBUG) {
				Logger.e("EditStatus", "Cannot get size from unknown type");
			}
			break;
		default:
			if (Logger.DEBUG) {
				Logger.e("EditStatus", "Cannot get size from unknown type");
			}
			break;
		}
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "AttachmentSize " + attachmentUri.getPath() + " is " + size);
		}
		return size;
	}

	/**
	 * Label for the analytics event; types other than 1, 2 and 3 give an empty string.
	 */
	private String getAttachmentTypeName(int type) {
		String typeName = "";
		switch(type) {
			case 3:
				typeName = "MEDIA";
				break;
			case 2:
				typeName = "IMAGE";
				break;
			case 1:
				typeName = "VIDEO";
				break;
		}
		return typeName;
	}

	/**
	 * Returns 2 when the message box holds any attachment span, otherwise 1. ToggleClickListener
	 * uses it to keep channels without attachment support switched off.
	 */
	private int getCurrentMessageType() {
		SpannableStringBuilder spannableText = new MessageSpannableBuilder(messageEdit.getEditableText());
		AttachmentImageSpan[] spans =  spannableText.getSpans(0, spannableText.length(), AttachmentImageSpan.class);
		int type = getMessageType(spans);
		Logger.e("EditStatus", "getCurrentMessageType type=" + type);
		return type;
	}

	/**
	 * Resolves statusId to an adapter row and moves the spinner to it, returning null when the id
	 * is not found.
	 */
	private Status getSelectedStatus() {
		// With no id and exactly one status, that status is adopted, so a single-entry list always
		// has a selection.
		if (statusId < 0 && statusAdapter.getCount() == 1) {
			statusId = statusAdapter.getItem(0).getId();
		}
		if (statusId >= 0) {
			int position = findStatusPosition(statusId);
			if (position >= 0) {
				// statusId already matches this row, so when the spinner reports the selection,
				// onItemSelected sees equal ids and neither saves nor reloads.
				statusSpinner.setSelection(position);
				return statusAdapter.getItem(position);
			}
		}
		return null;
	}

	/**
	 * Linear search by id; returns -1 when the id is not in the adapter, for example after a
	 * delete.
	 */
	private int findStatusPosition(int statusRecId) {
		for (int i = 0; i < statusAdapter.getCount(); i++) {
			Status status = statusAdapter.getItem(i);
			if (status.getId() == statusRecId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Matches MessageInfo.getStatusId against the given subscription id and returns -1 when
	 * nothing matches.
	 */
	private int findListPosition(int listItemId) {
		for (int i = 0; i < listAdapter.getCount(); i++) {
			MessageInfo listItem = listAdapter.getItem(i);
			if (listItem.getStatusId() == listItemId) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Block list count for the current statusId; an id of -1 is passed to the DAO unchanged.
	 */
	private void initBlockCounter() {
		int blockCount = appGlobals.getBlockDao().getCount(statusId);
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "initBlockCounter");
		}
		blockCountView.setText(String.valueOf(blockCount));
	}
	
	/**
	 * Wires the form buttons. The import and send-test buttons may be absent from the layout and
	 * are null-checked. The attachment button is wired only with the MMS feature.
	 */
	private void setClickListeners() {
		if (importButton != null) {
			importButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openImportScreen();
				}
			});
		}

		// The contacts permission (request 15) comes first. When requestPermissions returns false,
		// the dialog opens later from onRequestPermissionsResult once the permission is granted.
		addTagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (requestPermissions(15,
						new String[] { Manifest.permission.READ_CONTACTS }, true)) {
					showChooseTagsDialog();
				}
			}
		});

		addStatusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddStatusDialog();
			}
		});

		deleteStatusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Logger.DEBUG) {
					Logger.e("EditStatus", "_delete_button.onClick");
				}
				Status status = getSelectedStatus();
				if (status != null && status.getId() != -1) {
					// A status used by an active profile cannot be deleted, so only the warning is
					// shown.
					if (appGlobals.getProfileDao()
							.hasActiveProfilesByStatus(appContext, status.getId())) {
						showActiveStatusDeleteWarning();
					} else {
						showDeleteStatusConfirm();
					}
				}
			}
		});

		// Save refreshes the spinner and closes the screen with the status result, without opening
		// the time screen.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveData(true, true, false);
			}
		});

		if (addAttachmentButton != null && AppConfig.hasMms(appContext)) {
			addAttachmentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The attachment path is offered only while none of the four channels tested
					// by isNoResponseTypeSelected is on.
					if (!isNoResponseTypeSelected()) {
						showWarningDialog(R.string.mms_not_available_for_types_message);
					} else {
						requestAttachmentPermissions();
					}
				}
			});
		}

		emergencyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEmergencyList();
			}
		});

		personalizedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPersonalizedList();
			}
		});

		blockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBlockList();
			}
		});

		// The sender row's edit icon opens the lists hub (request 6, "Lists edited.").
		senderEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(appContext, ReplayStatusListsEditor.class);
				intent.putExtra("status_id", statusId);
				startActivityForResult(intent, 6);
			}
		});

		// Saves without a refresh or close; onPostExecute then opens the time screen, which
		// finishes this one.
		setTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveData(false, false, true);
			}
		});

		if (sendTestButton != null) {
			sendTestButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// True only means that validation passed and the save task started. The test
					// dialog can therefore appear while the save is still running.
					if (saveData(false, false, false)) {
						showSendTestDialog();
					}
				}
			});
		}		
	}
	
	/**
	 * Reloads the spinner and form first, then the list counters. The order matters because
	 * initStatuses may change statusId, and the counters must read the final id.
	 */
	private void initData() {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "initData ");
		}
		
		initStatuses();
		initListsCounters();
	}
	

	/**
	 * Shows the contact count of one list for the current statusId.
	 */
	private void initListCounter(int listId, TextView listCountView) {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "initListCounters " + listId);
		}
		int count = appGlobals.getContactDao().getContactsCount(statusId, listId);
		listCountView.setText(String.valueOf(count));
	}
	
	/**
	 * Fills the whole form from the selected status. The spinner listener is attached on every
	 * call, and onItemSelected ignores a selection whose id equals statusId.
	 */
	private void initSelectedData() {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "--initSelectedData");
		}
		currentStatus = getSelectedStatus();
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "--initSelectedData _currentStatus : "
					+ (currentStatus == null ? "null" : currentStatus.describe()));
		}
		statusSpinner.setOnItemSelectedListener(this);
		
		if (currentStatus != null) {			
			nameEdit.setText(currentStatus.getName());
			// The layout follows the stored status's own type, not the screen's type.
			updateVisibilityByType(currentStatus.getType());

			callToggle.setChecked(currentStatus.isRespondToCalls());
			smsToggle.setChecked(currentStatus.isRespondToSms());
			whatsAppToggle.setChecked(currentStatus.isRespondToWhatsapp());
			whatsAppBusinessToggle.setChecked(currentStatus.isRespondToWhatsappBusiness());
			facebookToggle.setChecked(currentStatus.isRespondToFacebook());
			googleVoiceToggle.setChecked(currentStatus.isRespondToGoogleVoice());
			hangoutsToggle.setChecked(currentStatus.isRespondToHangouts());
			instagramToggle.setChecked(currentStatus.isRespondToInstagram());
			telegramToggle.setChecked(currentStatus.isRespondToTelegram());
			linkedinToggle.setChecked(currentStatus.isRespondToLinkedin());
			viberToggle.setChecked(currentStatus.isRespondToViber());
			skypeToggle.setChecked(currentStatus.isRespondToSkype());
			lineToggle.setChecked(currentStatus.isRespondToLine());
			kakaoTalkToggle.setChecked(currentStatus.isRespondToKakaoTalk());
			signalToggle.setChecked(currentStatus.isRespondToSignal());
			discordToggle.setChecked(currentStatus.isRespondToDiscord());
			msTeamsToggle.setChecked(currentStatus.isRespondToMsTeams());
			
			// Plain messages (type 1) load their text directly, while other types are rebuilt from
			// their attachment rows as spans. A missing message row clears the box.
			Message message = appGlobals.getMessageDao().getMessage(currentStatus.getMessageId());
			if (message != null) {
				if (message.getType() == 1) {
					messageEdit.setText(message.getText());
				} else {
					initSpannableMessage(currentStatus.getMessageId());
				}
			} else {
				if (Logger.DEBUG) {
					Logger.e("EditStatus", "--initSelectedData clear _assign_msg text");
				}
				messageEdit.setText("");
			}
			// Keyword fields are filled only on screens of type 1 or 3, and only for statuses of
			// type 3. Other statuses get them cleared, so saving writes empty keywords.
			if (getStatusType() == 1 || getStatusType() == 3) {
				if (currentStatus.getType() == 3) {
					keywordsEdit.setText(currentStatus.getKeywords());
					canBePartCheckBox.setChecked(currentStatus.isKeywordPartOfSentence());
					keywordsLayout.setVisibility(View.VISIBLE);
				} else {
					keywordsEdit.setText("");
					canBePartCheckBox.setChecked(false);
					keywordsLayout.setVisibility(View.GONE);
				}
			} 
		} else {
			// Without a status, the layout follows the screen type. Only the two WhatsApp toggles
			// are reset; the other toggles keep their state.
			updateVisibilityByType(getStatusType());
			whatsAppToggle.setChecked(false);
			whatsAppBusinessToggle.setChecked(false);
		}
	}
	
	/**
	 * Rebuilds the message from its attachment rows in the order the DAO returns them. Type 4 rows
	 * are text files whose content is appended, and every other row becomes a placeholder carrying
	 * its span. Rows whose span cannot be built are left out.
	 */
	private void initSpannableMessage(int messageRecId) {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "initSpannableMessage msgId=" + messageRecId);
		}
		ArrayList<Attachment> attachments = appGlobals.getAttachmentDb().getByMessageId(messageRecId);
		SpannableStringBuilder spannableText = new MessageSpannableBuilder();
		if (attachments != null) {
			for (Attachment attachment : attachments ) {
				if (attachment.getType() == 4) {
					String attachmentText = FileUtils.readFileToString(attachment.getFilePath());
					if (Logger.DEBUG) {
						Logger.e("EditStatus", "append text =" + attachmentText);
					}
					if (!TextUtils.isEmpty(attachmentText)) {
						spannableText.append(attachmentText);
					}
				} else {
					if (Logger.DEBUG) {
						Logger.e("EditStatus", "append image attachment: " + attachment.toString());
					}
					// Rotation -1 is passed for stored files, and the stored uri string is parsed
					// back into the uri the span held when it was saved.
					AttachmentImageSpan attachmentImageSpan = createAttachmentSpan(attachment.getType(), attachment.getFileName(),
							Uri.parse(attachment.getFilePath()), -1);
					if (attachmentImageSpan != null) {
						int len = spannableText.length();
						// A single space stands in for the placeholder here, whereas
						// insertAttachmentSpan uses AppConfig.REPLACEMENT_CHAR with newlines
						// around it.
						spannableText.insert(len, " ");
						spannableText.setSpan(attachmentImageSpan, len, len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		messageEdit.setText(spannableText);
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "initSpannableMessage assign spannable message text=" + messageEdit.getText());
		}
	}

	/**
	 * Reloads the statuses of this screen's type into a new adapter and fills the form. It returns
	 * false when the activity is finishing or no status of this type exists; import (request 9)
	 * closes the screen on false.
	 */
	private boolean initStatuses() {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "initStatuses _status_id " + statusId + " type=" + getStatusType());
		}
		if (isFinishing()) {
			return false;
		} else {
			ArrayList<Status> statuses = appGlobals.getStatusDao().getStatusesByType(
					getStatusType());
			// With no statuses, the form is cleared and locked until one is added.
			if (statuses == null || statuses.isEmpty()) {
				setEditEnabled(false);
			} else {
				setEditEnabled(true);
			}

			statusAdapter = new ArrayAdapter<Status>(this,
					android.R.layout.simple_spinner_item, statuses);
			statusAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			statusSpinner.setAdapter(statusAdapter);
			initSelectedData();
			return !statuses.isEmpty();
		}
	}

	/**
	 * Runs only with subscriptions on, otherwise listAdapter stays null. Request 8 in
	 * onActivityResult calls it again to reload the list.
	 */
	private void initListAdapter() {
		if (AppConfig.hasSubscription(appContext)) {
			ArrayList<MessageInfo> emptyItem = appGlobals.getMessageInfoDao()
					.getAll();
			listAdapter = new ArrayAdapter<MessageInfo>(appContext,
					android.R.layout.simple_spinner_item, emptyItem);
			listAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}
	
	/**
	 * Each tooltip icon shows its description anchored to the rlc view. The two keyword tooltips
	 * are wired only when the keyword feature is on.
	 */
	private void setTooltipClickListeners() {
		emergencyTooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(emergencyTooltip, R.string.emergency_desc, findViewById(R.id.rlc));
			}
		});
		
		personalizedTooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(personalizedTooltip, R.string.personalized_desc, findViewById(R.id.rlc));
			}
		});
		
		blockTooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(blockTooltip, R.string.blocklist_desc, findViewById(R.id.rlc));
			}
		});
		
		if (AppConfig.hasKeywords(appContext)) {
			keywordTooltip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTooltip(keywordTooltip, R.string.keyword_desc, findViewById(R.id.rlc));
				}
			});
			
			keywordInSentenceTooltip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTooltip(keywordInSentenceTooltip, R.string.keyword_can_be_part_desc, findViewById(R.id.rlc));
				}
			});
		}
	}
	
	/**
	 * Inserts the chosen placeholder at the cursor, or at the end when the text has no selection,
	 * and then moves the cursor past it.
	 */
	private void insertTagAtCursor(int tagPos) {
        CharSequence currentText = null;
        if (messageEdit != null) {
        	currentText = messageEdit.getText();
        }
		SpannableStringBuilder spannableText = new MessageSpannableBuilder(currentText);
		int insertPos = Selection.getSelectionEnd(currentText);
		if (insertPos < 0) {
			insertPos = currentText.length();
		}
		String tag = PlaceholderReplacer.getPlaceholder(tagPos);
		spannableText.insert(insertPos, tag);
		messageEdit.setText(spannableText);
		messageEdit.invalidate();
		
		// Example: with the cursor at 5 and a 7-character tag, the tag occupies 5 to 11 and the
		// cursor moves to 12.
		insertPos += tag.length();
		Selection.setSelection(messageEdit.getEditableText(), insertPos);
	}

	/**
	 * Adds the counted sizes of the existing attachments to that of the new one and compares the
	 * total with 604160. Example: three images counted at 120832 each make 362496, and a
	 * 250000-byte video brings the total to 612496, which exceeds the limit.
	 */
	private boolean isAttachmentSizeExceeded(AttachmentImageSpan[] spans, int newAttachmentType, Uri attachmentUri) {
		int totalSize = 0;
		for (AttachmentImageSpan span: spans) {
			totalSize = (int) (totalSize + getAttachmentSize(span.getPosition(), span.getUri()));
		}
		//add size of new attachment
		totalSize = (int) (totalSize + getAttachmentSize(newAttachmentType, attachmentUri));

		boolean exceeded = totalSize > 604160;
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "isAttachmentsSizeExceeded " + exceeded + " totalSize:" + totalSize
					+ " max size:604160");
		}
		return exceeded;
	}

	/**
	 * Either limit refuses the new attachment; the spans are read from the live message box.
	 */
	private boolean isAttachmentLimitReached(int newAttachmentType, Uri attachmentUri) {
		SpannableStringBuilder spannableText = new MessageSpannableBuilder(messageEdit.getEditableText());
		AttachmentImageSpan[] spans =  spannableText.getSpans(0, spannableText.length(), AttachmentImageSpan.class);

		return isAttachmentSizeExceeded(spans, newAttachmentType, attachmentUri)
				|| isAttachmentCountExceeded(spans);
	}

	private boolean isAttachmentCountExceeded(AttachmentImageSpan[] spans) {
		int count = spans != null ? spans.length : 0;
		// Five attachments already present refuse a sixth, so at most five fit into one message.
		boolean exceeded = count >= 5;
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "attachment count : " + count + " is exceeded " + exceeded);
		}
		return exceeded;
	}

	/**
	 * The chooser returns the file through request 5, with its type in the 'ExtraType' extra.
	 */
	private void openAttachmentChooser() {
		startActivityForResult(new Intent(appContext, AttachmentsChooser.class),
				5);
	}
	
	/**
	 * Each list screen receives the status id. Results for requests 2, 3 and 4 fall into the
	 * default branch of onActivityResult, which refreshes the counters.
	 */
	private void openBlockList() {
		Intent intent = new Intent(appContext, BlockList.class);
		intent.putExtra("status_id", statusId);
		startActivityForResult(intent, 4);
	}

	private void openEmergencyList() {
		Intent intent = new Intent(appContext, EmergencyList.class);
		intent.putExtra("status_id", statusId);
		startActivityForResult(intent, 2);
	}

	private void openPersonalizedList() {
		Intent intent = new Intent(appContext, PersonalizedContactList.class);
		intent.putExtra("status_id", statusId);
		// List type 2 is the same list id that initListsCounters counts into the personalized
		// counter.
		intent.putExtra("list_type", 2);
		startActivityForResult(intent, 3);
	}

	/**
	 * Reapplies the saved spans to the plain saved text by index, because the saved message string
	 * carries no spans. The positions fit because they were read from that same string.
	 */
	private void restoreAttachments(Bundle savedInstanceState, String assignText) {
		int attCount = savedInstanceState.getInt("saved_att_length");
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "restoreAttachments attCount=" + attCount);
		}
		// With zero spans nothing happens, and the plain text set by restoreState stays.
		if (attCount > 0) {
			int spanStart;
			int spanEnd;
			SpannableStringBuilder spannableText = new MessageSpannableBuilder(assignText);
			for (int i = 0; i < attCount; i++) {
				String intKey = "saved_att_span_start" + i;
				spanStart = savedInstanceState.getInt(intKey);
				intKey = "saved_att_span_end" + i;
				spanEnd = savedInstanceState.getInt(intKey);
				AttachmentImageSpan span = (AttachmentImageSpan) savedInstanceState
						.getParcelable("saved_attachment" + i);
				spannableText.setSpan(span, spanStart, spanEnd,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			messageEdit.setText(spannableText);
			messageEdit.invalidate();
		}
	}

	/**
	 * Writes the span count, then each span's start, end and parcelable span under keys suffixed
	 * with its index. restoreAttachments reads them back with the same keys.
	 */
	private void saveAttachmentsToBundle(Bundle outState, SpannableStringBuilder spannableText) {

		if (spannableText == null) {
			return;
		}
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "save spannableText="
					+ spannableText.toString() + " length "
					+ spannableText.length());
		}
		AttachmentImageSpan[] spans = spannableText.getSpans(0,
				spannableText.length(), AttachmentImageSpan.class);
		if (spans == null || spans.length == 0) {
			if (Logger.DEBUG) {
				Logger.e("EditStatus", "Span list is empty");
			}
			outState.putInt("saved_att_length", 0);
		} else {
			outState.putInt("saved_att_length", spans.length);
			int i = 0;
			for (AttachmentImageSpan span : spans) {
				if (Logger.DEBUG) {
					Logger.e("EditStatus", "next span " + span);
				}
				if (span != null) {
					int spanStart = spannableText.getSpanStart(span);
					int spanEnd = spannableText.getSpanEnd(span);
					String intKey = "saved_att_span_start" + i;
					outState.putInt(intKey, spanStart);
					intKey = "saved_att_span_end" + i;
					outState.putInt(intKey, spanEnd);
					String objKey = "saved_attachment" + i;
					outState.putParcelable(objKey, span);
					if (Logger.DEBUG) {
						Logger.e(
								"EditStatus",
								"saveAttachmentsToBundle spanStart="
										+ spanStart + " spanEnd=" + spanEnd
										+ " span=" + span);
					}
					i++;
				}
			}
		}
	}

	/**
	 * Reads the whole form, validates it and starts SaveStatusTask with the values. It returns
	 * true once the task is started, and false when no status is loaded or validation fails. The
	 * flags choose a spinner refresh with a progress dialog, closing with a result, and opening
	 * the time screen afterwards.
	 */
	private boolean saveData(boolean refresh, boolean closeEditScreenAfterSave, boolean openSetTimeAfterSave) {
		Logger.e("EditStatus", "saveData refresh=" + refresh + " closeAfterFinish=" + closeEditScreenAfterSave);
		if (currentStatus != null) {
			int statusRecordId = currentStatus.getId();
			int messageRecordId = currentStatus.getMessageId();
			String statusName = nameEdit.getText().toString();
			String messageText = messageEdit.getText().toString();
			MessageSpannableBuilder messageBuilder = new MessageSpannableBuilder(messageEdit.getEditableText());
			String keywords = keywordsEdit.getText().toString();
			boolean keywordCanBePart = canBePartCheckBox.isChecked();
			currentStatus.getSubscriptionId();
			boolean callSelected = callToggle.isChecked();
			boolean smsSelected = smsToggle.isChecked();
			boolean whatsAppSelected = whatsAppToggle.isChecked();
			boolean whatsAppBusinessSelected = whatsAppBusinessToggle.isChecked();
			boolean facebookSelected = facebookToggle.isChecked();
			boolean googleVoiceSelected = googleVoiceToggle.isChecked();
			boolean hangoutsSelected = hangoutsToggle.isChecked();
			boolean instagramSelected = instagramToggle.isChecked();
			boolean telegramSelected = telegramToggle.isChecked();
			boolean linkedinSelected = linkedinToggle.isChecked();
			boolean viberSelected = viberToggle.isChecked();
			boolean skypeSelected = skypeToggle.isChecked();
			boolean lineSelected = lineToggle.isChecked();
			boolean kakaoTalkSelected = kakaoTalkToggle.isChecked();
			boolean signalSelected = signalToggle.isChecked();
			boolean discordSelected = discordToggle.isChecked();
			boolean msTeamsSelected = msTeamsToggle.isChecked();
			
			// At least one channel must be on, and validateInput checks this before anything else.
			boolean responseSelected = callSelected || smsSelected || whatsAppSelected 
				|| whatsAppBusinessSelected || facebookSelected || googleVoiceSelected
				|| hangoutsSelected || instagramSelected || telegramSelected || linkedinSelected ||
				viberSelected || skypeSelected || lineSelected || kakaoTalkSelected || signalSelected ||
					discordSelected || msTeamsSelected;
			
			if (!validateInput(statusName, messageText, keywords, responseSelected)) {
				return false;
			}
			// Strings and flags are passed as values, so later edits in the form do not change
			// what the task writes for them.
			new SaveStatusTask(this, refresh, statusRecordId, messageRecordId,
					statusName, messageText, messageBuilder, keywords, keywordCanBePart,
					closeEditScreenAfterSave, openSetTimeAfterSave,
					callSelected, smsSelected, 
					whatsAppSelected, whatsAppBusinessSelected, facebookSelected, googleVoiceSelected,
					hangoutsSelected, instagramSelected, telegramSelected, 
					linkedinSelected, viberSelected, skypeSelected, lineSelected, kakaoTalkSelected,
					signalSelected, discordSelected, msTeamsSelected).execute();
			return true;
		}
		return false;
	}

	/**
	 * Saves a status off the UI thread. The message row and its attachments are written first, so
	 * the status row can point at the message id, and then the status row itself. The UI follow-up
	 * runs in onPostExecute.
	 */
	class SaveStatusTask extends AsyncTask<Void, Void, Boolean> {

		private boolean refreshStatuses;
		private int statusId;
        private int messageRecordId;
		private String statusName;
		private String messageText;
		private String keywords;
		private boolean keywordCanBePart;
		private WeakReference<SpannableStringBuilder> messageBuilder;
		private SpannableStringBuilder heldMessageBuilder;
		private String waitMessage;
		private boolean closeAfterSave;
		private boolean openSetTimeAfter;
		
		private boolean callSelected;
		private boolean smsSelected;
		private boolean whatsAppSelected;
		private boolean whatsAppBusinessSelected;
		private boolean facebookSelected;
		private boolean googleVoiceSelected;
		private boolean hangoutsSelected;
		private boolean instagramSelected;
		private boolean telegramSelected;
		private boolean linkedinSelected;
		private boolean viberSelected;
		private boolean skypeSelected;
		private boolean lineSelected;
		private boolean kakaoTalkSelected;
		private boolean signalSelected;
		private boolean discordSelected;
		private boolean msTeamsSelected;
		
		public SaveStatusTask(Context context, boolean refresh, int id, int recId,
				String name, String text, SpannableStringBuilder builder, String keywords, boolean keywordCanBePart,
				boolean closeAfterSave, boolean openSetTimeAfter, boolean callSelected, boolean smsSelected, 
				boolean whatsAppSelected, boolean whatsAppBusinessSelected, boolean facebookSelected, boolean googleVoiceSelected,
				boolean hangoutsSelected, boolean instagramSelected, boolean telegramSelected, 
				boolean linkedinSelected, boolean viberSelected, boolean skypeSelected, boolean lineSelected, boolean kakaoTalkSelected,
				boolean signalSelected, boolean discordSelected, boolean msTeamsSelected
				) {
			if (Logger.DEBUG) {
				Logger.e("EditStatus", "SaveAsyncTask id=" + id + " keywords=" + keywords);
			}
			this.refreshStatuses = refresh;
			this.statusId = id;
            this.messageRecordId = recId;
			this.statusName = name;
			this.messageText = text;
			this.messageBuilder = new WeakReference<>(builder);
			this.heldMessageBuilder = builder;
            this.keywords = keywords;
            this.keywordCanBePart = keywordCanBePart;
			// Each task replaces the activity's saveProgressDialog, so onDestroy can only reach the
			// dialog of the latest task.
			EditStatus.this.saveProgressDialog = new ProgressDialog(context);
			this.waitMessage = context.getResources().getString(R.string.wait);
			this.closeAfterSave = closeAfterSave;
			this.openSetTimeAfter = openSetTimeAfter;
			this.callSelected = callSelected;
			this.smsSelected = smsSelected;
			this.whatsAppSelected = whatsAppSelected;
			this.whatsAppBusinessSelected = whatsAppBusinessSelected;
			this.facebookSelected = facebookSelected;
			this.googleVoiceSelected = googleVoiceSelected;
			this.hangoutsSelected = hangoutsSelected;
			this.instagramSelected = instagramSelected;
			this.telegramSelected = telegramSelected;
			this.linkedinSelected = linkedinSelected;
			this.viberSelected = viberSelected;
			this.skypeSelected = skypeSelected;
			this.lineSelected = lineSelected;
			this.kakaoTalkSelected = kakaoTalkSelected;
			this.signalSelected = signalSelected;
			this.discordSelected = discordSelected;
			this.msTeamsSelected = msTeamsSelected;
		}
		
		/**
		 * The dialog is shown only for refreshing saves and is made non-cancellable.
		 */
		@Override
		protected void onPreExecute() {
			if (refreshStatuses) {
				saveProgressDialog.setMessage(waitMessage);
				saveProgressDialog.setCancelable(false);
				saveProgressDialog.show();
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Logger.e("EditStatus", "SaveAsyncTask.doInBackground message=" + messageText + " keywords=" + keywords + " keywordCanBePart=" + keywordCanBePart);
			
			// An empty message removes the message row and leaves the status without one (-1).
			if (!TextUtils.isEmpty(messageText)) {
				// Old attachment rows are removed first, and getMessageStringAndSaveAttachments
				// writes the rows for the current content again.
				appGlobals.getAttachmentDb().deleteByMessageId(messageRecordId);
				// The task also keeps a strong reference to the builder, so it stays reachable
				// here. Without a builder the task stops and the status row is not updated.
				if (messageBuilder == null) {
					return false;
				}
				SpannableStringBuilder spannableText = messageBuilder.get();
				if (spannableText == null) {
					return false;
				}
				if (Logger.DEBUG) {
					Logger.e("EditStatus", "spannableText=" + spannableText.toString() + " length " + spannableText.length());
				}
				AttachmentImageSpan[] spans = spannableText.getSpans(0, spannableText.length(), AttachmentImageSpan.class);
				// Type 2 when the text holds attachment spans, 1 otherwise. It is stored on the
				// message row and reported to analytics as 'mms' or 'sms'.
				int type = getMessageType(spans);

				// A message id of 0 or less gets a new row linked to the status. The new id is
				// needed before attachments can be named and stored.
				if (messageRecordId <= 0) {
					messageRecordId = (int) appGlobals.getMessageDao().insertMessageFields(type, messageText, statusId);
				} else if (messageRecordId > 0) {
					appGlobals.getMessageDao().updateMessage(messageRecordId, type, messageText);
				}
				// Attachments are written after the insert or update, because they are named and
				// keyed by the final message id.
				messageText = getMessageStringAndSaveAttachments(messageRecordId, spannableText, spans);
				String typeString = type == 1 ? "sms" : "mms";
				Logger.e("EditStatus", "SaveAsyncTask.doInBackground typeString=" + typeString);
				sendEvent("ui_action", "save_status", typeString);
			} else {
				appGlobals.getMessageDao().deleteMessage(messageRecordId);
				messageRecordId = -1;
			}
			// Writes the status row with the message id from above, which is -1 when the message
			// was emptied.
			appGlobals.getStatusDao().updateStatus(statusId, statusName, messageRecordId, 
					keywords, keywordCanBePart, 
					callSelected, smsSelected, whatsAppSelected, 
					whatsAppBusinessSelected, facebookSelected, googleVoiceSelected, hangoutsSelected, 
					instagramSelected, telegramSelected, linkedinSelected, 
					viberSelected, skypeSelected, lineSelected, kakaoTalkSelected,
					signalSelected, discordSelected, msTeamsSelected);

			StatusHandlerUtils.updateStatusForCurrentProfile(false, appContext, statusId);
			return true;
		}
			
		@Override
		protected void onPostExecute(Boolean success) {
			// A cancelled task or a finishing activity skips all UI follow-up.
			if (isCancelled() || isFinishing()) {            	
            	return;
            }

			// The spinner is reloaded from the DAO for refreshing saves, when no status was
			// loaded, or when the saved name differs from the loaded one.
			if (refreshStatuses || currentStatus == null
					|| !statusName.equals(currentStatus.getName())) {
				initStatuses();
			}

			// Dismissed only while this activity instance is alive; onDestroy dismisses it
			// otherwise.
			if (saveProgressDialog != null && saveProgressDialog.isShowing() && currentInstance != null && !currentInstance.isFinishing()) {
				saveProgressDialog.dismiss();
			}
			// When both flags are set, as from onBackPressed, the time screen starts and this
			// screen finishes. Only then is the result set and finish called again.
			if (openSetTimeAfter) {
				openSetTimeScreen();
			}
			if (closeAfterSave && currentInstance != null) {
				finishWithStatusResult();
			}
		}
	}

	private void showSnackbar(int message) {
		Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * Returns 1 for plain text and 2 when at least one attachment span exists.
	 */
	private int getMessageType(AttachmentImageSpan[] spans) {
		return spans != null && spans.length > 0 ? 2 : 1;
	}
	
	/**
	 * Stores the message content as ordered attachment rows. Each stretch of text before a span
	 * becomes a type 4 text file, and each span becomes a row with its own type, display name and
	 * uri. Text after the last span becomes another text file. With no spans, it returns the box's
	 * text and writes nothing.
	 */
	private synchronized String getMessageStringAndSaveAttachments(int messageRecordId,
			SpannableStringBuilder spannableText, AttachmentImageSpan[] spans) {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "getMessageStringAndSaveAttachments spannableText=" + spannableText.toString() + " spans count=" + spans.length);
		}
		StringBuilder messageBuilder = new StringBuilder();
		if (spans.length == 0) {
			return messageEdit.getText().toString();
		}
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "Save attachments for message " + messageRecordId);
		}
		ArrayList<String> expectedAttachments = new ArrayList<>();
		int lastSpanEnd = 0;
		int attachmentId = 0;
		// Spans are walked in the order getSpans returns them. Example: 'Hi' plus a newline, a
		// placeholder at 3..4, then a newline and 'Bye'. Text file 0 gets 'Hi' and the newline,
		// the span gets its row, and the trailing text goes to text file 1.
		for (AttachmentImageSpan span : spans) {
			if (Logger.DEBUG) {
				Logger.e("EditStatus", "next span " + span);
			}
			if (span != null) {
				int spanStartPos = spannableText.getSpanStart(span);
				int spanEndPos = spannableText.getSpanEnd(span);
				// Text counts only when it starts after the previous span ends, so adjacent spans
				// produce no empty text file.
				if (spanStartPos > lastSpanEnd) {
					String text = spannableText.subSequence(lastSpanEnd, spanStartPos).toString();
					if (Logger.DEBUG) {
						Logger.e("EditStatus", "span " + attachmentId + " text : " + text);
					}
					// File names come from the message id and a running index, and only text parts
					// advance that index.
					String attachmentName = FileUtils.createAttachmentFileName(messageRecordId, attachmentId);
					String attachmentPath = FileUtils.writeStringToFile(FileUtils.getAppStorageDir("attachments", -1), attachmentName, text);
					appGlobals.getAttachmentDb().addAttachment(messageRecordId, 4, attachmentName, attachmentPath);
					expectedAttachments.add(attachmentName);
					attachmentId++;
				}

				String uriString = span.getUri().toString();
				appGlobals.getAttachmentDb().addAttachment(messageRecordId, span.getPosition(),
						span.getPath(), uriString);
				// The span's file name joins the kept list, so deleteOldAttachments leaves that
				// file in place.
				expectedAttachments.add(FileUtils.getFileName(span.getUri()));
				lastSpanEnd = spanEndPos;
			}
		}
		// Trailing text uses the current index, which no earlier text file has taken.
		if (lastSpanEnd < spannableText.length()) {
			String text = spannableText.subSequence(lastSpanEnd, spannableText.length()).toString();
			String attachmentName = FileUtils.createAttachmentFileName(messageRecordId, attachmentId);
			String attachmentPath = FileUtils.writeStringToFile(FileUtils.getAppStorageDir("attachments", -1), attachmentName, text);
			appGlobals.getAttachmentDb().addAttachment(messageRecordId, 4, attachmentName, attachmentPath);
			expectedAttachments.add(attachmentName);
		}

		// delete attachment files that are no longer part of the message
		FileUtils.deleteOldAttachments(messageRecordId, expectedAttachments);
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "getMessageStringAndSaveAttachments return message: " + messageBuilder.toString());
		}
		return messageBuilder.toString();
	}

	/**
	 * Sends a test reply for the selected status to testPhoneNumber. Messages with attachments ask
	 * for storage permissions and plain ones for SMS permissions, under request 18. When these are
	 * missing, the send continues from onRequestPermissionsResult once they are granted.
	 */
	private void sendTest() {
		if (!TextUtils.isEmpty(testPhoneNumber)) {
			SpannableStringBuilder spannableText = new MessageSpannableBuilder(messageEdit.getEditableText());
			if (Logger.DEBUG) {
				Logger.e("EditStatus", "spannableText=" + spannableText.toString() + " length " + spannableText.length());
			}
			AttachmentImageSpan[] spans = spannableText.getSpans(0, spannableText.length(), AttachmentImageSpan.class);
			int type = getMessageType(spans);
			if (requestPermissions(18,
					(type == 1) ? BaseActivity.PERMISSIONS_SEND_SMS : BaseActivity.PERMISSIONS_STORAGE, true)) {
				if (Logger.DEBUG) {
					Logger.e("EditStatus", "sendTest");
				}
				StatusHandlerUtils.sentTest(false, this.appContext, statusId, testPhoneNumber);
				sendEvent("ui_action", "send_test", "");
			}
		} else {
			// Without a number, the user is asked for one instead.
			showOkDialog(17, R.string.enter_test_number_title, R.string.btn_ok);
		}
	}
	
	/**
	 * When disabling, clears the name, message and keywords; enabling only re-enables the fields.
	 * Name, message and save follow the flag.
	 */
	private void setEditEnabled(boolean enabled) {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "-- setEditEnabled enable=" + enabled);
		}
		if (!enabled) {
			nameEdit.setText("");
			messageEdit.setText("");
			keywordsEdit.setText("");
		}
		nameEdit.setEnabled(enabled);
		messageEdit.setEnabled(enabled);
		saveButton.setEnabled(enabled);
	}

	/**
	 * Sets feature-dependent visibility once at creation. Screens of type 1 and 2 hide the
	 * keywords row. Type 3 shows it along with the block list, and hides the emergency and
	 * personalized rows. Tags, attachments, add/delete and each channel toggle then follow
	 * AppConfig flags, and only enabled toggles get click listeners.
	 */
	protected void updateVisibility() {
		Logger.e("EditStatus", "setVisibility");
		if (getStatusType() == 2) {
			keywordsLayout.setVisibility(View.GONE);
		} else if (getStatusType() == 1 && (!AppConfig.hasKeywords(appContext)
				|| getStatusType() != 3)) {
			keywordsLayout.setVisibility(View.GONE);
		}
		if (!AppConfig.hasSubscription(appContext) && getStatusType() != 3) {
			keywordsLayout.setVisibility(View.GONE);
		} else {
			if (getStatusType() == 2) {
				keywordsLayout.setVisibility(View.GONE);
			} else if (getStatusType() == 1) {
				keywordsLayout.setVisibility(View.GONE);
			} else if (getStatusType() == 3) {
				keywordsLayout.setVisibility(View.VISIBLE);
				blockButton.setVisibility(View.VISIBLE);
				findViewById(R.id.block_data).setVisibility(View.VISIBLE);
				emergencyButton.setVisibility(View.GONE);
				findViewById(R.id.emergency2).setVisibility(View.GONE);
				personalizedButton.setVisibility(View.GONE);
				findViewById(R.id.personalizedView).setVisibility(View.GONE);
				findViewById(R.id.emergency_devider).setVisibility(View.GONE);
			}
		}
		
		if (AppConfig.hasTags(appContext)) {
			addTagButton.setVisibility(View.VISIBLE);
		} else {
			addTagButton.setVisibility(View.GONE);
		}
		if (AppConfig.hasMms(appContext)) {
			addAttachmentButton.setVisibility(View.VISIBLE);
		} else {
			if (addAttachmentButton != null) {
				addAttachmentButton.setVisibility(View.GONE);
			}
		}
		if (!AppConfig.canAddDeleteStatuses(appContext)) {
			View addDeleteView = findViewById(R.id.add_delete_view);
			if (addDeleteView != null) {
				addDeleteView.setVisibility(View.GONE);
			}
		}
		includingSocialView.setVisibility(View.VISIBLE);
		callToggle.setVisibility(AppConfig.isCallResponderEnabled(appContext) ? View.VISIBLE : View.GONE);
		smsToggle.setVisibility(AppConfig.isSmsResponderEnabled(appContext) ? View.VISIBLE : View.GONE);
		whatsAppToggle.setVisibility(AppConfig.isWhatsappResponderEnabled(appContext) ? View.VISIBLE : View.GONE);
		whatsAppBusinessToggle.setVisibility(AppConfig.isWhatsappBusinessResponderEnabled(appContext) ? View.VISIBLE : View.GONE);
		facebookToggle.setVisibility(AppConfig.isFacebookResponderEnabled(appContext) ? View.VISIBLE : View.GONE);
		googleVoiceToggle.setVisibility(AppConfig.isGoogleVoiceEnabled(appContext) ? View.VISIBLE : View.GONE);
		hangoutsToggle.setVisibility(AppConfig.isHangoutsEnabled(appContext) ? View.VISIBLE : View.GONE);
		instagramToggle.setVisibility(AppConfig.isInstagramEnabled(appContext) ? View.VISIBLE : View.GONE);
		telegramToggle.setVisibility(AppConfig.isTelegramEnabled(appContext) ? View.VISIBLE : View.GONE);
		linkedinToggle.setVisibility(AppConfig.isLinkedinEnabled(appContext) ? View.VISIBLE : View.GONE);
		viberToggle.setVisibility(AppConfig.isViberEnabled(appContext) ? View.VISIBLE : View.GONE);
		skypeToggle.setVisibility(AppConfig.isSkypeEnabled(appContext) ? View.VISIBLE : View.GONE);
		lineToggle.setVisibility(AppConfig.isLineEnabled(appContext) ? View.VISIBLE : View.GONE);
		kakaoTalkToggle.setVisibility(AppConfig.isKakaoTalkEnabled(appContext) ? View.VISIBLE : View.GONE);
		signalToggle.setVisibility(AppConfig.isSignalEnabled(appContext) ? View.VISIBLE : View.GONE);
		discordToggle.setVisibility(AppConfig.isDiscordEnabled(appContext) ? View.VISIBLE : View.GONE);
		msTeamsToggle.setVisibility(AppConfig.isMsTeamsEnabled(appContext) ? View.VISIBLE : View.GONE);
		
		// The second-line row and its label appear only with Google Voice enabled.
		boolean showSecondLine = AppConfig.isGoogleVoiceEnabled(appContext);
		includingSecondLineView.setVisibility(showSecondLine ? View.VISIBLE : View.GONE);
		includingSecondLineTextView.setVisibility(showSecondLine ? View.VISIBLE : View.GONE);
		
		// Only the call and SMS toggles are flagged as supporting attachments. Any other channel
		// is switched back off when turned on while the message has attachments.
		if (AppConfig.isCallResponderEnabled(appContext)) {
			callToggle.setOnClickListener(new ToggleClickListener(callToggle,
					R.string.activate_call_desc, 
					R.string.deactivate_call_desc, true));
		}
		
		if (AppConfig.isSmsResponderEnabled(appContext)) {
			smsToggle.setOnClickListener(new ToggleClickListener(smsToggle, 
					R.string.activate_sms_desc, 
					R.string.deactivate_sms_desc, true));
		}
		
		// The remaining channels pass 0 as their deactivate message, so switching them off shows
		// nothing.
		if (AppConfig.isWhatsappResponderEnabled(appContext)) {
			whatsAppToggle.setOnClickListener(new ToggleClickListener(whatsAppToggle, 
					R.string.activate_whatsapp_desc, 0, false));
		}
		
		if (AppConfig.isWhatsappBusinessResponderEnabled(appContext)) {
			whatsAppBusinessToggle.setOnClickListener(new ToggleClickListener(whatsAppBusinessToggle, 
					R.string.activate_whatsapp_business_desc, 0, false));
		}
		
		if (AppConfig.isFacebookResponderEnabled(appContext)) {
			facebookToggle.setOnClickListener(new ToggleClickListener(facebookToggle,
					R.string.activate_facebook_desc, 0, false));
		}
		
		if (AppConfig.isGoogleVoiceEnabled(appContext)) {
			googleVoiceToggle.setOnClickListener(new ToggleClickListener(googleVoiceToggle,
					R.string.activate_google_voice_desc, 0, false));
		}
		
		if (AppConfig.isHangoutsEnabled(appContext)) {
			hangoutsToggle.setOnClickListener(new ToggleClickListener(hangoutsToggle,
					R.string.activate_hangouts_desc, 0, false));
		}
		
		if (AppConfig.isInstagramEnabled(appContext)) {
			instagramToggle.setOnClickListener(new ToggleClickListener(instagramToggle,
					R.string.activate_instagram_desc, 0, false));
		}
		
		if (AppConfig.isTelegramEnabled(appContext)) {
			telegramToggle.setOnClickListener(new ToggleClickListener(telegramToggle,
					R.string.activate_telegram_desc, 0, false));
		}
		
		if (AppConfig.isLinkedinEnabled(appContext)) {
			linkedinToggle.setOnClickListener(new ToggleClickListener(linkedinToggle,
					R.string.activate_linkedin_desc, 0, false));
		}
		
		if (AppConfig.isViberEnabled(appContext)) {
			viberToggle.setOnClickListener(new ToggleClickListener(viberToggle,
					R.string.activate_viber_desc, 0, false));
		}
		
		if (AppConfig.isSkypeEnabled(appContext)) {
			skypeToggle.setOnClickListener(new ToggleClickListener(skypeToggle,
					R.string.activate_skype_desc, 0, false));
		}
		
		if (AppConfig.isLineEnabled(appContext)) {
			lineToggle.setOnClickListener(new ToggleClickListener(lineToggle,
					R.string.activate_line_desc, 0, false));
		}
		
		if (AppConfig.isKakaoTalkEnabled(appContext)) {
			kakaoTalkToggle.setOnClickListener(new ToggleClickListener(kakaoTalkToggle,
					R.string.activate_kakao_talk_desc, 0, false));
		}
		
		if (AppConfig.isSignalEnabled(appContext)) {
			signalToggle.setOnClickListener(new ToggleClickListener(signalToggle,
					R.string.activate_signal_desc, 0, false));
		}
		
		if (AppConfig.isDiscordEnabled(appContext)) {
			discordToggle.setOnClickListener(new ToggleClickListener(discordToggle,
					R.string.activate_discord_desc, 0, false));
		}
		
		if (AppConfig.isMsTeamsEnabled(appContext)) {
			msTeamsToggle.setOnClickListener(new ToggleClickListener(msTeamsToggle,
					R.string.activate_ms_teams_desc, 0, false));
		}
		
		if (importButton != null) {				
			importButton.setVisibility(AppConfig.hasCsvProfileImport(appContext) ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Click handler for a channel toggle. The button has already flipped when onClick runs, so
	 * isChecked reports the new state.
	 */
	private class ToggleClickListener implements View.OnClickListener {
		
		private ToggleButton toggle;
		private int activateMessageId;
		private int deactivateMessageId;
		boolean mmsSupported;

		ToggleClickListener(ToggleButton toggle, int activateMessageId, int deactivateMessageId, boolean mmsSupported) {
			this.toggle = toggle;
			this.activateMessageId = activateMessageId;
			this.deactivateMessageId = deactivateMessageId;
			this.mmsSupported = mmsSupported;
		}
		
		@Override
		public void onClick(View v) {
			Logger.e("EditStatus", "ToggleButtonOnClickListener.onClick");
			// Switching on a channel without attachment support while the message holds
			// attachments (type 2) is undone, and the user is warned.
			if (toggle.isChecked() && !mmsSupported && (getCurrentMessageType() == 2)) {
				toggle.setChecked(false);
				showWarningDialog(R.string.devicetype_not_available_for_mms_message);
			} else {
				// A message id of 0 means that no snackbar is shown for that direction.
				if (toggle.isChecked() && activateMessageId > 0) {
					Snackbar.make(findViewById(android.R.id.content),
							activateMessageId, Snackbar.LENGTH_LONG).show();
				} else if (!toggle.isChecked() && deactivateMessageId > 0) {
					Snackbar.make(findViewById(android.R.id.content), 
							deactivateMessageId, Snackbar.LENGTH_LONG).show();
				}
			}
		}
	};
	
	protected void showWarningDialog(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning_title);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.btn_close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Checks in a fixed order and stops at the first failure, showing a single dialog. The order
	 * is: a channel on, a name, a message, then keywords on type-3 screens with the keyword
	 * feature. Returns true only when every check passes.
	 */
	protected boolean validateInput(
            String statusName,
            String messageText,
            String keywords,
			boolean responseSelected) {

		if (!responseSelected) {
			showOkDialog(
					92,
					R.string.edit_status_no_response_type, 
					R.string.btn_ok);
			return false;
		}

		if (TextUtils.isEmpty(statusName)) {
            showOkDialog(
					4, 
					R.string.edit_status_no_empty_name, 
					R.string.btn_ok);
			return false;
		}
		
		if (TextUtils.isEmpty(messageText)) {
			AlertDialogFragment.Companion.newInstanceWithPositive(
					64,
					R.string.warning,
					R.string.set_status_empty_message,
					R.string.btn_close
			).setListener(this).show(getSupportFragmentManager(), "alertdialog");
			return false;
		}
		
		if (AppConfig.hasKeywords(appContext) && getStatusType() == 3 && (TextUtils.isEmpty(keywords))) {
			AlertDialogFragment.Companion.newInstanceWithPositive(
					72,
					R.string.warning,
					R.string.keywords_empty_message,
					R.string.btn_close
			).setListener(this).show(getSupportFragmentManager(), "alertdialog");
			return false;
		}
		
        return true;
    }

	/**
	 * Asks for a digits-only number and stores it in testPhoneNumber before sendTest reads it. The
	 * dialog is not shown while the activity is finishing.
	 */
	protected void showSendTestDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.send_test_title);
		builder.setMessage(R.string.enter_test_number_title);
		final EditText numberInput = new EditText(appContext);
		numberInput.setLayoutParams(
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		numberInput.setHint(R.string.enter_test_number_default_text);
		numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setView(numberInput);
		builder.setPositiveButton(R.string.btn_send,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						testPhoneNumber = numberInput.getText().toString();
						sendTest();
						dialog.dismiss();
					}
				});
		if (!isFinishing()) {
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Finds all views, then runs the setup in a fixed order. Visibility comes before data, the
	 * list adapter before selectCurrentStatusItem, and saved state after the data so unsaved edits
	 * overwrite the loaded values. The add dialog comes last, when it was requested or no status
	 * exists.
	 */
	@Override
	protected boolean onCreateContent(Bundle savedInstanceState) {
		Logger.e("EditStatus", "initialization");
		currentInstance = this;
		handler3 = new Handler();
		active = true;
		setContentView(R.layout.edit_status);
		initToolBarDefault(R.string.edit_status, R.drawable.ic_home_white, false);
		
		Intent intent = getIntent();
		openAddDialog = intent.getBooleanExtra("open_add", false);
		// -1 means no status was chosen; getSelectedStatus may replace it when only one status
		// exists.
		statusId = intent.getIntExtra("status_id", -1);

		statusSpinner = findViewById(R.id.statuses);
		addStatusButton = findViewById(R.id.add_status);
		deleteStatusButton = findViewById(R.id.delete_status);

		/*
		 * Name text
		 */
		nameEdit = findViewById(R.id.set_name);
		messageEdit = findViewById(R.id.assign_msg);
		saveButton = findViewById(R.id.btn_save);
		setTimeButton = findViewById(R.id.btn_set_time);
		sendTestButton = findViewById(R.id.btn_send_test);
		
		senderListLayout = findViewById(R.id.sender_list_data);		
		senderTooltip = findViewById(R.id.sender_tooltip);
		senderEditButton = findViewById(R.id.sender_edit);
		senderCountView = findViewById(R.id.sender_count);
		addAttachmentButton = findViewById(R.id.add_attachment);
		addTagButton = findViewById(R.id.add_tag);
		importButton = findViewById(R.id.import_statuses);

		responderListLayout = findViewById(R.id.responder_list_data);
		personalizedLayout = findViewById(R.id.personalizedView);
		emergencyButton = findViewById(R.id.emergency);
		personalizedButton = findViewById(R.id.personalized);
		blockButton = findViewById(R.id.block);
		emergencyTooltip = findViewById(R.id.emergency_tooltip);
		personalizedTooltip = findViewById(R.id.personalized_tooltip);
		blockTooltip = findViewById(R.id.block_tooltip);
		emergencyCountView = findViewById(R.id.emergency_count);
		personalizedCountView = findViewById(R.id.personilized_count);
		blockCountView = findViewById(R.id.block_count);

		keywordsLayout = findViewById(R.id.keywords_layout);
		keywordTooltip = findViewById(R.id.keyword_tooltip);
		keywordsEdit = findViewById(R.id.keywords);
		canBePartCheckBox = findViewById(R.id.can_be_part);
		keywordInSentenceTooltip = findViewById(R.id.keyword_in_sentence_tooltip);
		
		includingSocialView = findViewById(R.id.including_social);
		includingSecondLineView = findViewById(R.id.including_secondline);
		includingSecondLineTextView = findViewById(R.id.including_secondline_txt);
		callToggle = findViewById(R.id.call_resp);
		smsToggle = findViewById(R.id.sms_resp);
		whatsAppToggle = findViewById(R.id.whatsapp_resp);
		whatsAppBusinessToggle = findViewById(R.id.whatsapp_business_resp);
		facebookToggle = findViewById(R.id.facebook_resp);
		googleVoiceToggle = findViewById(R.id.google_voice_resp);
		hangoutsToggle = findViewById(R.id.hangouts_resp);
		instagramToggle = findViewById(R.id.instagram_resp);
		telegramToggle = findViewById(R.id.telegram_resp);
		linkedinToggle = findViewById(R.id.linkedin_resp);
		viberToggle = findViewById(R.id.viber_resp);
		skypeToggle = findViewById(R.id.skype_resp);
		lineToggle = findViewById(R.id.line_resp);
		kakaoTalkToggle = findViewById(R.id.kakao_talk_resp);
		signalToggle = findViewById(R.id.signal_resp);
		discordToggle = findViewById(R.id.discord_resp);
		msTeamsToggle = findViewById(R.id.ms_teams_resp);

		ScrollView scrollView = findViewById(R.id.scrl);
		// ACTION_UP hands touch interception back to the scroll view. Returning false lets the
		// message box still handle every touch itself.
		messageEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Disallow the touch request for parent scroll on touch of child
				// view
				if (v.getId() == R.id.assign_msg) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});
		
		if (needsExtraSetup()) {
			onExtraSetup();
		}
		updateVisibility();
		initData();
		setTooltipClickListeners();
		setClickListeners();
		initListAdapter();
		// Needs the listAdapter created on the line above.
		selectCurrentStatusItem();

		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
		
		// Uses the same condition as closeIfEmpty, so cancelling this dialog closes the screen.
		if (openAddDialog || (statusId < 0 && statusAdapter.isEmpty())) {
			showAddStatusDialog();
		}
		
		if (AppConfig.hasSubscription(appContext)) {
			listItems = appGlobals.getSubscriptionsTable().getSubscriptions(-1);
		}
		return true;
	}
	
	/**
	 * Lists 1 and 2 are counted from the contact table into the emergency and personalized
	 * counters, and the block list from its own table.
	 */
	protected void initListsCounters() {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "initListsCounters");
		}
		initListCounter(1, emergencyCountView);
		initListCounter(2, personalizedCountView);
		initBlockCounter();
	}

	/**
	 * Dispatches sub-screen results by request code. Only request 5 is dropped on a non-OK result;
	 * other codes are handled whatever the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
		}
		if (resultCode != Activity.RESULT_OK && requestCode == 5) {
			if (Logger.DEBUG) {
				Logger.e("EditStatus", "No attachment return.");
			}
			return;
		}
		switch (requestCode) {
		// Request 7 reloads the selection and its layout, and request 8 rebuilds the subscription
		// list adapter.
		case 7:
			currentStatus = getSelectedStatus();
			if (currentStatus != null) {
				updateVisibilityByType(currentStatus.getType());
			}
			break;
		case 8:
			initListAdapter();
			break;
		// After an import, the screen closes if there is still no status of this type.
		case 9:
			if (!initStatuses()) {
				finish();
			}
			break;
		case 5:
			// The display name is resolved here, and addAttachment rejects a null name or uri with
			// an error snackbar.
			if (resultCode == Activity.RESULT_OK && data != null) {
				int type = data.getIntExtra("ExtraType", 0);
				sendEvent("ui_action", "add_attachment", getAttachmentTypeName(type));
				Uri fileUri = data.getData();
				String displayPath = FileUtils.getDisplayName(appContext, fileUri);

				addAttachment(type, displayPath, fileUri);
			} else {
				showSnackbar(R.string.toast_attachment_error);
			}
			break;
		case 6:
			if (Logger.DEBUG) {
				Logger.e("EditStatus", "Lists edited.");
			}
			break;
		// Back from the all-files settings screen, access is checked again, and the chooser opens
		// only when access was granted.
		case 26:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Environment.isExternalStorageManager()) {
					openAttachmentChooser();
				} else {
					Snackbar.make(findViewById(android.R.id.content), R.string.no_send_test_permissions,
							Snackbar.LENGTH_LONG).show();
				}
			}
			break;
		// List screens (2, 3, 4) and any other unlisted code refresh the counters for the current
		// status.
		default:
			initListsCounters();
			break;
		}
	}

	/**
	 * Back asks before leaving. The button labelled cancel leaves without saving. The button
	 * labelled save saves, then opens the time screen and closes. A failed validation keeps the
	 * screen open with its message.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.leave_without_saving);
		builder.setPositiveButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setNegativeButton(R.string.btn_save,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveData(true, true, true);
					}
				});
		builder.create().show();
	}

	@Override
	protected void onDestroy() {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "onDestroy");
		}
		// A dialog still showing is dismissed here, before the window goes away.
		if (saveProgressDialog != null && saveProgressDialog.isShowing()) {
			saveProgressDialog.dismiss();
			saveProgressDialog = null;
		}
		statusAdapter = null;
		listAdapter = null;
		listItems = null;
		// Cleared so that a pending SaveStatusTask skips dismissing the dialog and closing.
		currentInstance = null;
		super.onDestroy();
	}

	/**
	 * Switching statuses first saves the outgoing one, while currentStatus and the form still hold
	 * it, and then loads the new one. The save is not awaited. If validation fails, the outgoing
	 * edits are not saved, but the switch still happens.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "EditStatus.onItemSelected " + position + " " + id);
		}
		Status status = statusAdapter.getItem(position);
		if (statusId != status.getId()) {
			saveData(false, false, false);
			statusId = status.getId();
			initSelectedData();
			initListsCounters();
			selectCurrentStatusItem();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}
	
	/**
	 * Request 15 needs only its first result granted, while 17 and 18 need every result granted.
	 * Other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "onRequestPermissionsResult requestCode="
					+ requestCode);
		}
		switch (requestCode) {
			case 15: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showChooseTagsDialog();
				}
				break;
			}

			case 17: {
				if (isAllPermissionsGranted(grantResults)) {
					openAttachmentChooser();
				} else {
					Snackbar.make(findViewById(android.R.id.content), R.string.no_send_test_permissions,
							Snackbar.LENGTH_LONG).show();
				}
				break;
			}
			case 18: {
				if (isAllPermissionsGranted(grantResults)) {
					sendTest();
				} else {
					Snackbar.make(findViewById(android.R.id.content), R.string.send_test_denied,
							Snackbar.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	/**
	 * Returns false at the first denied entry and true otherwise, including for an empty array.
	 */
	@Override
	protected boolean isAllPermissionsGranted(int[] grantResults) {
    	for (int permission : grantResults) {
    		if (permission != PackageManager.PERMISSION_GRANTED) {    			
    			return false;
    		}
    	}
		return true;
	}

	@Override
	protected void showPermissionDeniedDialog() {
		Snackbar.make(findViewById(android.R.id.content), R.string.send_test_denied, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * Sends the test for the current status to the number last entered.
	 */
	@Override
	protected void onPermissionsReady() {
		StatusHandlerUtils.sentTest(false, appContext, statusId, testPhoneNumber);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "onRestoreInstanceState");
		}
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);

	}

	/**
	 * After the first pause, with subscriptions on and a status loaded, clears flags on
	 * currentStatus in memory whose backing subscription data is missing.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "onResume");
		}
		if (!active && AppConfig.hasSubscription(appContext)
				&& currentStatus != null) {
			// Opt-in is dropped when the subscription list adapter has no entries.
			if (currentStatus.isSendOptIn() && listAdapter.isEmpty()) {
				currentStatus.setSendOptIn(false);
			}
			if (AppConfig.hasSubscription(appContext)) {
				listItems = appGlobals.getSubscriptionsTable().getSubscriptions(-1);
			}
			// Legal text needs a type-4 message in the subscription list. The privacy policy needs
			// both a message and keywords of type 7.
			if (currentStatus.isAddLegalText() && TextUtils.isEmpty(SubscriptionData.findMessageByType(listItems, 4))) {
				currentStatus.setAddLegalText(false);
			}
			if (currentStatus.isAddPrivacyPolicy()) {
				String image = SubscriptionData.findMessageByType(listItems, 7);
				String keywords = SubscriptionData.findKeywordsByType(listItems, 7);
				if (TextUtils.isEmpty(image) || TextUtils.isEmpty(keywords)) {
					currentStatus.setAddPrivacyPolicy(false);
				}
			}
		}
	}

	/**
	 * Saves the form as plain values plus the attachment spans with their positions, because the
	 * message string alone loses the spans.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "onSaveInstanceState");
		}
		super.onSaveInstanceState(outState);
		String name = nameEdit.getText().toString();
		String assignText = messageEdit.getText().toString();
        String keywords = keywordsEdit.getText().toString();
        boolean keywordCanBePart = canBePartCheckBox.isChecked();
		MessageSpannableBuilder spannableText = new MessageSpannableBuilder(messageEdit.getEditableText());

		outState.putString("saved_name", name);
		outState.putString("saved_message", assignText);
        outState.putString("saved_keyword", keywords);
        outState.putBoolean("saved_keyword_can_be_part", keywordCanBePart);

		saveAttachmentsToBundle(outState, spannableText);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}
	
	/**
	 * Opens the time screen for this status when the application provides its class, passing the
	 * status id and type, and then finishes. If the activity cannot be found, the error is logged
	 * and this screen stays open.
	 */
	protected void openSetTimeScreen() {
		Class<?> sst = CallsAutoresponderApplication.getSetTimeActivityClass(appContext);
		if (sst != null) {
			try {
				Intent setStatusTimeIntent = new Intent(appContext, sst);
				setStatusTimeIntent.putExtra("status_id", statusId);
				setStatusTimeIntent.putExtra("status_type", getStatusType());
				currentInstance.startActivity(setStatusTimeIntent);
				finish();
			} catch (ActivityNotFoundException e) {
				Logger.e("EditStatus", "openSetTimeScreen ActivityNotFoundException " + e.getMessage());
			}
		}
	}
	
	/**
	 * The result arrives as request 9 and reloads the statuses.
	 */
	protected void openImportScreen() {
		startActivityForResult(new Intent(appContext, ImportCSVProfiles.class), 
				9);
	}
	
	/**
	 * Puts the saved form values back, then reattaches the attachment spans onto the restored
	 * message text. It is called from onCreateContent after initData, and from
	 * onRestoreInstanceState.
	 */
	protected void restoreState(Bundle savedInstanceState) {
		if (Logger.DEBUG) {
			Logger.e("EditStatus", "restoreState");
		}

		String name = savedInstanceState.getString("saved_name");
		String message = savedInstanceState.getString("saved_message");
        String keyword = savedInstanceState.getString("saved_keyword");
        boolean keywordCanBePart = savedInstanceState.getBoolean("saved_keyword_can_be_part");

		nameEdit.setText(name);
		messageEdit.setText(message);
        keywordsEdit.setText(keyword);
        canBePartCheckBox.setChecked(keywordCanBePart);

		restoreAttachments(savedInstanceState, message);
	}

}
