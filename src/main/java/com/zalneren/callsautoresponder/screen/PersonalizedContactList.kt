/*
 * Shows the personalized messages for one status as a list of contacts sorted by name, and lets
 * the user add, edit and delete them. To add one, the add button opens a type dialog, which
 * launches a contact or group picker. The picker's result stores a pending target and slides in a
 * MotionLayout input panel, and submitting that panel hands the message to
 * PersonalizedListViewModel. The view model answers through LiveData with ItemEvents, which
 * onListStateChanged applies to the inner ContactAdapter's SortedList. The activity and adapter
 * share the pending-target fields, currentState and selectionMode: tapping a row edits it, and
 * long-pressing starts multi-selection for deletion.
 */
package com.zalneren.callsautoresponder.screen

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.IBinder
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.binding.PersonalizedListBinding
import app.binding.PersonalizedListItemBinding
import app.util.CardFlipAnimator
import com.zalneren.callsautoresponder.data.ContactData
import com.zalneren.callsautoresponder.viewmodel.ItemState
import com.zalneren.callsautoresponder.viewmodel.PersonalizedListViewModel
import com.zalneren.web.keywordsmsautoreply.R
import event.ItemEvent
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class PersonalizedContactList : AppCompatActivity(), CoroutineScope {

    companion object {
        private const val LOG_TAG = "PersonalizedContactList"

        // States of the add-message input panel
        private const val HIDE_ITEMS = 1
        private const val ADD_PERSONALISED_ITEM = 2
        private const val ADD_SELECT_ITEM = 3
        private const val ADD_ASSIGN_ITEM = 4
    }

    /**
     * Holds the row's views once per holder, so binding a row does not look them up again.
     */
    class ContactViewHolder(binding: PersonalizedListItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val itemLayout: ConstraintLayout = binding.itemLayout
        val userPic: ImageView = binding.userPic
        val userMarked: ImageView = binding.userMarked
        val userName: TextView = binding.userName
        val message: TextView = binding.personalizedMessage
    }

    private lateinit var job: Job
    /**
     * The job is only created in onCreate, so reading this context earlier throws on the
     * uninitialized lateinit property.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main


    /**
     * Both ids come from the launching Intent (0 when the extra is absent). They are forwarded to
     * the view model and to GroupChooser.
     */
    private var statusId: Int = 0
    private var listType: Int = 0

    /**
     * Together with groupId and selectedContact, these hold the pending target of the input panel.
     * submitInput checks them in this order, and resetInputField clears all four.
     */
    private var contactIds: Array<String>? = null
    private var contactDisplayNames: Array<String>? = null
    private var groupId: Long? = null
    private var selectedContact: ContactData? = null

    private var currentState: Int = HIDE_ITEMS

    private lateinit var personalizedListViewModel: PersonalizedListViewModel
    /**
     * Read by the adapter as well. Taps toggle marks while it is true and open a row for editing
     * while it is false.
     */
    private var selectionMode = false

    private var adapter: ContactAdapter? = null
    private lateinit var binding: PersonalizedListBinding
    private var inputMethodManager: InputMethodManager? = null

    private fun launchContactPicker() {
        val intent = Intent(this, ContactsPickerActivity::class.java)
        contactPickerLauncher.launch(intent)
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity is started, as the result API requires.
     */
    private val contactPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                contactIds = result.data?.getStringArrayExtra("contactsIds")
                contactDisplayNames =
                    result.data?.getStringArrayExtra("contactDisplayNames")
                // A cancelled picker leaves the panel state alone. A result that is missing either
                // array, or has an empty one, closes the panel instead of opening it with no
                // recipients.
                if (contactIds == null
                    || contactDisplayNames == null
                    || contactIds == null
                    || contactIds?.isEmpty() == true
                    || contactDisplayNames == null
                    || contactDisplayNames?.isEmpty() == true
                ) {
                    showInputState(HIDE_ITEMS)
                } else {
                    // With several picked contacts the title uses a generic label; with exactly
                    // one it uses that contact's name.
                    if (contactIds?.size!! > 1) {
                        showTitleWithName(
                            R.string.assign_message_dialog_title,
                            resources.getString(R.string.all_choosed_contacts)
                        )
                    } else {
                        showTitleWithName(
                            R.string.assign_message_dialog_title,
                            contactDisplayNames?.get(0)
                        )
                    }
                    showInputState(ADD_PERSONALISED_ITEM)
                }
            }
        }


    private fun launchGroupPicker() {
        val intent = Intent(this, GroupChooser::class.java)
        intent.putExtra("status_id", statusId)
        intent.putExtra("list_type", listType)
        groupPickerLauncher.launch(intent)
    }


    private val groupPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // getLongExtra yields -1 when the extra is absent, so groupId is null only when
                // the result carries no Intent.
                groupId = result.data?.getLongExtra("GroupId", -1)
                if (groupId != null) {
                    val groupName = result.data?.getStringExtra("GroupName") ?: ""
                    Logger.info(
                        LOG_TAG,
                        "addGroupOfContactsLauncher groupName=$groupName"
                    )
                    showTitleWithName(R.string.assign_message_dialog_title, groupName)
                    showInputState(ADD_PERSONALISED_ITEM)
                } else {
                    showInputState(HIDE_ITEMS)
                }
            }
        }

    /**
     * Called before each new add or edit and on cancel, so a target left over from an earlier
     * picker can't take over the next submit.
     */
    private fun resetInputField() {
        selectedContact = null
        contactIds = null
        contactDisplayNames = null
        groupId = null
        binding.addPersonalizedMessage.errorMessage.visibility = View.GONE
        binding.addPersonalizedMessage.personalizedMessage.setText("")
    }

    /**
     * Tapping a row outside selection mode comes here. selectedContact is set after the reset, so
     * showInputState picks up that row's name and current text for editing.
     */
    private fun onContactSelected(data: ContactData?) {
        if (null != data) {
            resetInputField()
            selectedContact = data
            showInputState(ADD_PERSONALISED_ITEM)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar.toolbar)
        supportActionBar?.title = resources.getString(R.string.personalized_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Only the navigation icon is tinted; the delete and mark-all buttons stay hidden until
        // selection mode turns them on.
        binding.toolbar.toolbar.navigationIcon?.setTint(getResources().getColor(R.color.white))
        binding.toolbar.deleteButton.visibility = View.GONE
        binding.toolbar.markAllButton.visibility = View.GONE
        binding.toolbar.deleteButton.setOnClickListener {
            confirmSelection()
        }
        binding.toolbar.markAllButton.setOnClickListener {
            adapter?.selectAll()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun onListStateChanged(itemEvent: ItemEvent?) {
        when (itemEvent?.iState) {
            ItemState.ADD_ITEM -> {
                val item = itemEvent.item
                if (null != item) {
                    adapter?.addItem(item)
                }
            }

            ItemState.REMOVE_ITEM -> adapter?.removeItem(itemEvent.item)
            ItemState.UPDATE_ITEM -> adapter?.updateItem(itemEvent.item)

            ItemState.REFRESH_ALL -> adapter?.notifyDataSetChanged()
            ItemState.FINISH_DELETE -> adapter?.onDeleteFinished()
            else -> {}
        }
    }

    /**
     * Returns false and shows the error label when the text is empty, leaving the panel open. The
     * field is cleared before dispatching, so the text survives only in the message value.
     */
    private fun submitInput(): Boolean {
        val message = binding.addPersonalizedMessage.personalizedMessage.text.toString()
        if (TextUtils.isEmpty(message)) {
            binding.addPersonalizedMessage.errorMessage.visibility = View.VISIBLE
            return false
        }
        binding.addPersonalizedMessage.personalizedMessage.setText("")

        // Copied into locals so the checks below smart-cast. Contact arrays win over a group, and
        // a group wins over an edited contact; only the branch that ran has its field cleared.
        val contactIds = contactIds
        val contactDisplayNames = contactDisplayNames
        val groupId = groupId
        val contactData = selectedContact
        if (contactIds != null && contactDisplayNames != null) {
            personalizedListViewModel.addPersonalizedMessage(statusId, contactIds, contactDisplayNames, message)
            this.contactIds = null
            this.contactDisplayNames = null
        } else if (groupId != null) {
            personalizedListViewModel.addPersonalizedMessage(statusId, groupId, message)
            this.groupId = null
        } else if (contactData != null) {
            personalizedListViewModel.editPersonalizedMessage(contactData, message)
            selectedContact = null
        }
        // The assign button's listener also calls showInputState(HIDE_ITEMS) after a successful
        // submit. By then currentState is already HIDE_ITEMS, so that second call starts no
        // transition.
        showInputState(HIDE_ITEMS)
        hideKeyboard(binding.addPersonalizedMessage.personalizedMessage.windowToken)
        return true
    }

    /**
     * Records the requested state even for the picker states. A cancel after a picker thus still
     * runs transitionToStart, because currentState is no longer HIDE_ITEMS.
     */
    private fun showInputState(state: Int) {
        when (state) {
            HIDE_ITEMS -> if (currentState != HIDE_ITEMS) {
                binding.motionLayout.transitionToStart()
            }

            // An add has already had its title set by the picker callback. Only an edit, where
            // selectedContact is set, overrides it with the edit title and prefills the existing
            // text.
            ADD_PERSONALISED_ITEM -> {
                val contactData = selectedContact
                if (null != contactData) {
                    showTitleWithName(
                        R.string.edit_message_dialog_title,
                        contactData.displayName
                    )
                    binding.addPersonalizedMessage.personalizedMessage.setText(contactData.messageText)
                }
                binding.motionLayout.setTransition(R.id.addPersonilizedMessageTransition)
                binding.motionLayout.transitionToEnd()
            }

            ADD_ASSIGN_ITEM -> launchGroupPicker()
            ADD_SELECT_ITEM -> launchContactPicker()
        }
        currentState = state
    }

    /**
     * The single-choice listener is empty; the choice is read from the list's checked position
     * only when OK is pressed. Position 0 is preselected.
     */
    private fun showTypeDialog() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.choose_personalized_type)
        alertDialog.setSingleChoiceItems(
            R.array.personalized_types, 0
        ) { dialogInterface: DialogInterface?, i: Int -> }
        alertDialog.setPositiveButton(R.string.btn_ok) { dialogInterface: DialogInterface, _: Int ->
            val selectedPosition =
                (dialogInterface as AlertDialog).listView.checkedItemPosition
            showInputState(mapTypeToState(selectedPosition))
        }
        alertDialog.setNegativeButton(
            R.string.btn_cancel
        ) { _: DialogInterface?, _: Int ->
            showInputState(HIDE_ITEMS)
        }
        val dialog = alertDialog.create()
        dialog.show()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun setSelectionMode(state: Boolean) {
        selectionMode = state
        val btnVisibility = if (state) View.VISIBLE else View.GONE
        binding.toolbar.deleteButton.visibility = btnVisibility
        binding.toolbar.markAllButton.visibility = btnVisibility
        if (!selectionMode) {
            adapter?.clearSelectedItems()
            adapter?.notifyDataSetChanged()
        }
        if (selectionMode && currentState == ADD_PERSONALISED_ITEM) {
            showInputState(HIDE_ITEMS)
        }
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was explicitly opened with SHOW_FORCED.
     */
    private fun hideKeyboard(binder : IBinder?) {
        inputMethodManager?.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Sends the whole selection for deletion. The list updates later, when the view model emits
     * REMOVE_ITEM or FINISH_DELETE events.
     */
    private fun confirmSelection() {
        adapter?.saveSelection()
    }

    /**
     * Dialog position 0 opens the contact picker and 1 opens the group picker. Any other value,
     * including the -1 a list reports with nothing checked, closes the panel.
     */
    private fun mapTypeToState(selectedType: Int) =
        when (selectedType) {
            0 -> ADD_SELECT_ITEM
            1 -> ADD_ASSIGN_ITEM
            else -> HIDE_ITEMS
        }

    /**
     * Replaces the literal %s rather than using format arguments. For example, a title "Message
     * for %s" with name "Ann" becomes "Message for Ann". A null name leaves the previous title in
     * place.
     */
    private fun showTitleWithName(resourceId: Int, name: String?) {
        if (name != null) {
            var titleText = resources.getString(resourceId)
            titleText = titleText.replace("%s", name)
            binding.addPersonalizedMessage.personalizedMessageTitle.text = titleText
        }
    }

    /**
     * While selecting, back only leaves selection mode and keeps the activity open.
     */
    override fun onBackPressed() {
        if (selectionMode) {
            setSelectionMode(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
        Logger.debug(LOG_TAG, "onCreate")

        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        statusId = intent.getIntExtra("status_id", 0)
        listType = intent.getIntExtra("list_type", 0)

        binding = PersonalizedListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()

        selectionMode = false
        // Stable ids come from ContactData.id through getItemId.
        adapter = ContactAdapter(this).apply { setHasStableIds(true) }
        binding.personalizedList.adapter = adapter

        personalizedListViewModel = ViewModelProvider(this).get(PersonalizedListViewModel::class.java)
        // The observer is attached before initialization, so events produced while loading reach
        // the adapter.
        personalizedListViewModel.items.observe(this) { this.onListStateChanged(it) }
        personalizedListViewModel.initialization(statusId, listType)
        binding.addButton.setOnClickListener {
            resetInputField()
            if (selectionMode) {
                setSelectionMode(false)
            }
            showTypeDialog()
        }
        binding.addPersonalizedMessage.cancelAddButton
            .setOnClickListener {
                resetInputField()
                showInputState(HIDE_ITEMS)
            }
        binding.addPersonalizedMessage.assignMessageNumber
            .setOnClickListener {
                if (submitInput()) {
                    showInputState(HIDE_ITEMS)
                }
            }
        binding.addPersonalizedMessage.personalizedMessage.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Hides the empty-message error once the user types. Clearing the field does not bring
            // it back; only a failed submit does.
            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(s.toString())) {
                    binding.addPersonalizedMessage.errorMessage.visibility = View.GONE
                }
            }
        })
    }

    override fun onDestroy() {
        // After this, every adapter?. call in pending callbacks becomes a no-op.
        adapter = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes the activity and still falls through to the superclass handler.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    inner class ContactAdapter(
        private val context: Context
    ) : RecyclerView.Adapter<ContactViewHolder>() {

        /**
         * Rows are ordered by displayName, and identity is the id. Contents are compared by
         * display name only, so messageText does not take part in the change check that
         * updateItemAt makes.
         */
        private val sortedList = SortedList(
            ContactData::class.java,
            object : SortedListAdapterCallback<ContactData>(this) {
                override fun onInserted(position: Int, count: Int) {
                    notifyItemRangeInserted(position, count)
                }

                override fun onRemoved(position: Int, count: Int) {
                    notifyItemRangeRemoved(position, count)
                }

                override fun onMoved(fromPosition: Int, toPosition: Int) {
                    notifyItemMoved(fromPosition, toPosition)
                }

                override fun areItemsTheSame(item1: ContactData, item2: ContactData) =
                    item1.id == item2.id

                override fun areContentsTheSame(oldItem: ContactData, newItem: ContactData) =
                    (oldItem.displayName == newItem.displayName)

                override fun compare(o1: ContactData, o2: ContactData) =
                    o1.displayName.compareTo(o2.displayName)

            })

        /**
         * Membership goes through indexOf, so it depends on ContactData equality. It is the source
         * of truth for marks; each row's isMarked is synced to it on bind.
         */
        private val selectedItems: ArrayList<ContactData> = ArrayList()

        /**
         * Only GradientDrawable backgrounds are recoloured; any other background type is left
         * unchanged.
         */
        private fun tintBackground(image: ImageView) {
            val background = image.background
            if (background is GradientDrawable) {
                background.setColor(Color.parseColor("#cfe9fc"))
            }
        }

        /**
         * Adds or removes the item without duplicating it, then sets isMarked and runs the flip
         * between the avatar and the check mark. Removing the last selected item while selecting
         * ends selection mode, which clears the selection and rebinds all rows.
         */
        private fun setItemSelected(
            item: ContactData, userPic: View?, userMarked: View?,
            selected: Boolean
        ) {
            if (selected) {
                if (!isItemSelected(item)) {
                    selectedItems.add(item)
                }
            } else {
                if (isItemSelected(item)) {
                    selectedItems.remove(item)
                }
                if (selectedItems.size == 0 && selectionMode) {
                    runOnUiThread { setSelectionMode(false) }
                }
            }
            item.isMarked = selected
            // A flip can leave rotationY at a nonzero angle, so a recycled view is reset before it
            // is animated again.
            resetRotation(userMarked)
            userMarked?.alpha = 1f
            CardFlipAnimator().flip(context, userMarked, userPic, selected)
        }

        private fun resetRotation(view: View?) {
            if (null != view) {
                if (view.rotationY != 0f) {
                    view.rotationY = 0f
                }
            }
        }

        private fun isItemSelected(data: ContactData) = selectedItems.indexOf(data) >= 0

        @SuppressLint("NotifyDataSetChanged")
        fun onDeleteFinished() {
            setSelectionMode(false)
            clearSelectedItems()
            notifyDataSetChanged()
        }

        /**
         * Adds every row not yet in the selection, then rebinds all rows. During the rebind,
         * onBindViewHolder sees marked differ from the selection and flips each newly added row.
         */
        fun selectAll() {
            for (i in 0 until sortedList.size())
                sortedList[i].takeIf { !isItemSelected(it) }?.let { selectedItems.add(it) }
            notifyItemRangeChanged(0, sortedList.size())
        }

        override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
            val data = sortedList[position]
            holder.userName.text = data.displayName
            holder.message.text = data.messageText
            tintBackground(holder.userPic)
            // Holders are recycled, so both alphas are reset to show the avatar before the marked
            // state is applied.
            holder.userPic.alpha = 1f
            holder.userMarked.alpha = 0f
            // When the marked flag and the selection disagree, the row is brought to its state in
            // the selection. A stray mark outside selection mode is therefore cleared.
            if (data.isMarked != isItemSelected(data)) {
                setItemSelected(
                    data,
                    holder.userPic,
                    holder.userMarked,
                    isItemSelected(data)
                )
            } else {
                // Already in sync and marked: the check mark is shown at once, without animation.
                if (data.isMarked) {
                    holder.userPic.alpha = 0f
                    holder.userMarked.alpha = 1f
                }
            }
            // A long press enters selection mode and toggles this row. The returned true consumes
            // the event, so no click follows.
            holder.itemLayout.setOnLongClickListener {
                setSelectionMode(true)
                setItemSelected(data, holder.userPic, holder.userMarked, !data.isMarked)
                true
            }
            holder.itemLayout.setOnClickListener {
                if (selectionMode) {
                    setItemSelected(data, holder.userPic, holder.userMarked, !data.isMarked)
                } else {
                    onContactSelected(data)
                }
            }
        }

        /**
         * Relies on ContactData ids being unique within the list, because stable ids are enabled.
         */
        override fun getItemId(position: Int): Long {
            return sortedList[position].id
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
            val binding = PersonalizedListItemBinding
                .inflate(LayoutInflater.from(parent.context), parent, false)
            return ContactViewHolder(binding)
        }

        override fun getItemCount() = sortedList.size()

        fun addItem(dataItem: ContactData) {
            sortedList.add(dataItem)
        }

        /**
         * Returns whether SortedList found and removed the item; a null item returns false without
         * touching the list.
         */
        fun removeItem(dataItem: ContactData?) = if (dataItem != null) {
            sortedList.remove(dataItem)
        } else false

        /**
         * Looks up the position through the SortedList callback, which matches on id, and replaces
         * the item there; its sorted position is then recomputed by displayName.
         */
        fun updateItem(dataItem: ContactData?) {
            val index = sortedList.indexOf(dataItem)
            sortedList.updateItemAt(index, dataItem)
        }

        fun clearSelectedItems() {
            selectedItems.clear()
        }

        /**
         * Passes the selection list itself, not a copy. The selection is cleared only when
         * onDeleteFinished runs.
         */
        fun saveSelection() {
            personalizedListViewModel.deleteItemsById(selectedItems)
        }
    }
}
