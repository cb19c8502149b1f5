/*
 * Shows, for one status id, a sorted list of contacts and lets the user add entries through a
 * contact picker or a group chooser, or select and delete them. onCreate reads the status id,
 * builds the view model through its factory, loads its contacts into the adapter and observes its
 * itemUpdates, which handleState routes to adapter calls. Adding runs from the add button to the
 * type dialog, then setShowState launching a picker, then a result handler calling the view model
 * and resetting to NUMBER. Delete mode is shared state: long press enters it, the adapter holds
 * the selection, and leaving it clears the selection.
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
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

import app.binding.EmergencyListBinding
import app.binding.EmergencyListItemBinding
import app.util.CardFlipAnimator
import logging.Logger

import com.zalneren.callsautoresponder.data.ContactData
import com.zalneren.callsautoresponder.viewmodel.EmergencyListViewModel
import com.zalneren.callsautoresponder.viewmodel.ItemState
import com.zalneren.web.keywordsmsautoreply.R

import viewmodel.EmergencyListViewModelFactory
import model.ItemUpdate

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class EmergencyList : AppCompatActivity(), CoroutineScope {
    companion object {
        /**
         * NUMBER is the resting state, while CONTACT and CONTACT_GROUP make setShowState launch
         * the contact picker or the group chooser.
         */
        private const val NUMBER = 1
        private const val CONTACT = 2
        private const val CONTACT_GROUP = 3
    }

    /**
     * Assigned in onCreate, so coroutineContext, which joins it with the main dispatcher, must not
     * be read before then.
     */
    private lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var binding: EmergencyListBinding

    /**
     * Filled in onCreate with a default of 0; both result handlers dereference it with !!, relying
     * on onCreate having run.
     */
    private var statusId: Int? = null
    /**
     * Both launchers are registered while the activity is being constructed, which
     * registerForActivityResult requires before the activity starts.
     */
    private val contactPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onContactsPicked(it)
    }

    private val groupChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onGroupChosen(it)
    }

    private lateinit var emergencyListViewModel: EmergencyListViewModel
    private var deleteMode = false
    private var adapter: ContactAdapter? = null

    private var showState = NUMBER

    /**
     * The delete and mark-all buttons start hidden; only updateDeleteMode shows them again.
     */
    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar.toolbar)
        supportActionBar?.title = resources.getString(R.string.emergency_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        binding.toolbar.toolbar.navigationIcon?.setTint(resources.getColor(R.color.white))

        binding.toolbar.deleteButton.visibility = View.GONE
        binding.toolbar.markAllButton.visibility = View.GONE

        binding.toolbar.deleteButton.setOnClickListener { onDeleteClicked(it) }
        binding.toolbar.markAllButton.setOnClickListener { onMarkAllClicked(it) }
    }

    private fun onDeleteClicked(view: View) {
        Logger.debug("EmergencyList", "delete marked items")
        deleteMarked()
    }

    private fun onMarkAllClicked(view: View) {
        Logger.debug("EmergencyList", "mark all items for delete")
        adapter?.selectAll()
    }

    /**
     * Leaving delete mode first clears the selection before the type dialog opens.
     */
    private fun onAddClicked(view: View) {
        if (deleteMode) {
            updateDeleteMode(false)
        }
        showTypeDialog()
    }

    private fun onStateChanged(event: ItemUpdate?) = handleState(event)

    /**
     * A null event or unlisted state does nothing, and ADD_ITEM with a null contact is dropped;
     * all calls go through the nullable adapter, so events after onDestroy are ignored.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun handleState(event: ItemUpdate?) {
        when (event?.state) {
            ItemState.ADD_ITEM     -> event.contact?.let { adapter?.addItem(it) }
            ItemState.REMOVE_ITEM  -> adapter?.removeItemById(event.itemId)
            ItemState.UPDATE_ITEM  -> adapter?.updateItem(event.contact)
            ItemState.REFRESH_ALL  -> adapter?.notifyDataSetChanged()
            ItemState.FINISH_DELETE -> adapter?.finishDeleteMode()
            else                   -> {}
        }
    }


    /**
     * The state is recorded after the launch starts; for example, dialog index 1 maps to
     * CONTACT_GROUP, which opens the group chooser, and the result handler later sets NUMBER.
     */
    private fun setShowState(k: Int) {
        Logger.info("BlockList", "setShowState : $k")
        when (k) {
            CONTACT -> pickFromContacts()
            CONTACT_GROUP -> openGroupChooser()
        }
        showState = k
    }

    private fun openGroupChooser() {
        val intent = Intent(this, GroupChooser::class.java)
        intent.putExtra("status_id", statusId)
        groupChooserLauncher.launch(intent)
    }

    /**
     * Item 0 is pre-checked, so pressing OK without touching the list picks the first type; the
     * choice is read only when OK is pressed, which is why onTypeSelected has no body.
     */
    private fun showTypeDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.choose_emergency_type)
        builder.setSingleChoiceItems(R.array.emergency_types, 0) { dialog, which ->
            onTypeSelected(dialog, which)
        }
        builder.setPositiveButton(R.string.btn_ok) { dialog, which ->
            onTypeConfirmed(dialog, which)
        }
        builder.setNegativeButton(R.string.btn_cancel) { dialog, which ->
            onTypeCancelled(dialog, which)
        }
        builder.create().show()
    }

    private fun onTypeSelected(dialog: DialogInterface, which: Int) {

    }

    private fun onTypeCancelled(dialog: DialogInterface, which: Int) {
        setShowState(NUMBER)
    }

    // Maps the position in the emergency type list to a show state
    private fun mapTypeIndex(index: Int): Int = when (index) {
        0 -> CONTACT
        1 -> CONTACT_GROUP
        else -> NUMBER
    }

    /**
     * The checked row is read from the dialog's list view; index 0 gives CONTACT and opens the
     * picker, and any other index than 0 or 1, such as -1 when nothing is checked, gives NUMBER
     * and launches nothing.
     */
    private fun onTypeConfirmed(dialog: DialogInterface, which: Int) {
        val listView = (dialog as AlertDialog).listView
        val selected = listView.checkedItemPosition
        val type = mapTypeIndex(selected)
        setShowState(type)
    }

    /**
     * On exit the selection is cleared and every row rebound, so onBindViewHolder finds marked
     * items no longer selected and flips them back to their pictures.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun updateDeleteMode(set: Boolean) {
        Logger.debug("EmergencyList", "turnDeleteMode $set")
        deleteMode = set
        binding.toolbar.deleteButton.visibility = if (set) View.VISIBLE else View.GONE
        binding.toolbar.markAllButton.visibility = if (set) View.VISIBLE else View.GONE
        if (!deleteMode) {
            adapter?.clearSelected()
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Only RESULT_OK is handled; a missing GroupId extra is passed on as -1, and a cancelled
     * chooser leaves showState at CONTACT_GROUP.
     */
    private fun onGroupChosen(result:  ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {

            val contactGroup = result.data?.getLongExtra("GroupId", -1L) ?: -1L
            Logger.info("EmergencyList", "addContactGroupLauncher contactGroup=$contactGroup")
            emergencyListViewModel.addEmergencyNumberOfGroup(statusId!!, contactGroup)
            setShowState(NUMBER)
        }
    }

    private fun pickFromContacts() {
        Logger.info("EmergencyList", "pickFromContacts")
        val intent = Intent(this, ContactsPickerActivity::class.java)
        contactPickerLauncher.launch(intent)
    }

    /**
     * The two arrays are read as parallel lists of lookups and names and passed through even when
     * null; the view model decides how to handle them.
     */
    private fun onContactsPicked(result:  ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val lookupsOfContacts = result.data?.getStringArrayExtra("contactsIds")
            val namesOfContacts = result.data?.getStringArrayExtra("contactDisplayNames")
            Logger.info("EmergencyList", "onActivityResult lookupOfContacts=$lookupsOfContacts")
            emergencyListViewModel.addEmergencyNumberByLookups(statusId!!, lookupsOfContacts, namesOfContacts)
            setShowState(NUMBER)
        }
    }

    /**
     * Back first leaves delete mode, and only a second press closes the screen.
     */
    override fun onBackPressed() {
        if (deleteMode) {
            updateDeleteMode(false)
        } else super.onBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()

        Logger.debug("EmergencyList", "onCreate")

        // Without the extra the id becomes 0, and that value reaches the factory and both
        // launchers.
        statusId = intent.getIntExtra("status_id", 0)

        binding = EmergencyListBinding.inflate(layoutInflater).apply { setContentView(root) }
        setupToolbar()

        deleteMode = false

        val factory = EmergencyListViewModelFactory(application, statusId)
        emergencyListViewModel = ViewModelProvider(this, factory).get(EmergencyListViewModel::class.java)

        // The observer is tied to this activity's lifecycle, so updates arrive on the main thread
        // only while it is active.
        emergencyListViewModel.itemUpdates.observe(this) { onStateChanged(it) }

        // Stable ids come from getItemId, which returns each ContactData id; setItems loads the
        // view model's contacts in one batch.
        adapter = ContactAdapter(this).apply {
            setHasStableIds(true)
            setItems(emergencyListViewModel.contacts)
        }
        binding.emergencyList.adapter = adapter

        binding.addBtn.setOnClickListener { onAddClicked(it) }
    }

    /**
     * Clearing the adapter turns later handleState and toolbar calls into no-ops through the safe
     * calls.
     */
    override fun onDestroy() {
        adapter = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow closes the activity, and the call still falls through to the superclass.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    private fun deleteMarked() {
        adapter?.deleteSelected()
    }

    /**
     * Caches the row views that the adapter binds and animates.
     */
    class ItemViewHolder(itemBinding: EmergencyListItemBinding): RecyclerView.ViewHolder(itemBinding.root) {
        val itemLayout  = itemBinding.layout
        val picView     = itemBinding.userpic
        val markView    = itemBinding.userMarked
        val nameView    = itemBinding.userName
        private val phoneView   = itemBinding.phoneNumber
    }

    /**
     * Inner so it can read deleteMode, call updateDeleteMode and reach the view model. Rows live
     * in a SortedList, while selectedItems records the selection; each item's isMarked flag is
     * kept in step with that list during binding.
     */
    inner class ContactAdapter(private val context: Context) : RecyclerView.Adapter<ItemViewHolder>() {

        /**
         * Turns SortedList insert, remove and move callbacks into the matching RecyclerView
         * notifications.
         */
        private val callback = object : SortedListAdapterCallback<ContactData>(this) {
            override fun onInserted(position: Int, count: Int) =
                notifyItemRangeInserted(position, count)

            override fun onRemoved(position: Int, count: Int) =
                notifyItemRangeRemoved(position, count)

            override fun onMoved(fromPosition: Int, toPosition: Int) =
                notifyItemMoved(fromPosition, toPosition)

            // Orders by displayName, so "Ann" sorts before "Bob"; if either name is null or empty
            // the pair compares as equal, and those rows keep no defined order.
            override fun compare(lhs: ContactData, rhs: ContactData): Int {
                return if (!lhs.displayName.isNullOrEmpty() && !rhs.displayName.isNullOrEmpty()) {
                    lhs.displayName.compareTo(rhs.displayName)
                } else {
                    0
                }
            }

            // Two entries count as one contact when their ids match, whatever their names.
            override fun areItemsTheSame(item1: ContactData, item2: ContactData): Boolean {
                return item1.id == item2.id
            }

            // A null or empty name on either side always counts as changed, so such rows are
            // redrawn on every update.
            override fun areContentsTheSame(
                oldItem: ContactData,
                newItem: ContactData
            ): Boolean {
                return !oldItem.displayName.isNullOrEmpty() && !newItem.displayName.isNullOrEmpty() &&
                        oldItem.displayName == newItem.displayName
            }
        }

        private val items = SortedList(ContactData::class.java, callback)
        /**
         * Membership checks use indexOf, so they rely on ContactData equality.
         */
        private val selectedItems = ArrayList<ContactData>()

        /**
         * Only a GradientDrawable background is recoloured; other backgrounds are left unchanged.
         */
        private fun tintBackground(view: ImageView) {
            val bg = view.background
            if (bg is GradientDrawable)
                bg.setColor(Color.parseColor("#cfe9fc"))
        }

        /**
         * Linear scan over the sorted list; a null id or one not in the list gives -1.
         */
        private fun findPositionById(itemId: Long?): Int {
            if (itemId != null) {
                val count = items.size()
                for (i in 0 until count) {
                    if (items[i].id == itemId) {
                        return i
                    }
                }
            }
            return -1
        }

        private fun isSelected(item: ContactData): Boolean =
            selectedItems.indexOf(item) >= 0

        private fun exitDeleteMode() = updateDeleteMode(false)

        /**
         * Called for FINISH_DELETE; it clears the selection and rebinds all rows, which
         * updateDeleteMode(false) already does before it.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun finishDeleteMode() {
            updateDeleteMode(false)
            clearSelected()
            notifyDataSetChanged()
        }

        /**
         * Adds or removes the item without duplicates, mirrors the result into its isMarked flag,
         * resets the mark view's rotation and alpha, then flips between picture and mark. Removing
         * the last selected item while in delete mode posts an exit from delete mode.
         */
        private fun toggleSelection(
            item: ContactData,
            picView: View?,
            markView: View?,
            toSelect: Boolean) {
            if (toSelect) {
                if (!isSelected(item)) selectedItems.add(item)
            } else {
                if (isSelected(item)) selectedItems.remove(item)
                if (selectedItems.size == 0 && deleteMode) runOnUiThread { exitDeleteMode() }
            }
            item.setMarked(toSelect)

            resetRotation(markView)
            markView?.setAlpha(1f)

            CardFlipAnimator().flip(context, markView, picView, toSelect)
        }

        /**
         * Returning true consumes the long press so the click listener does not also toggle the
         * same row.
         */
        private fun onItemLongClick(item: ContactData, holder: ItemViewHolder): Boolean {
            updateDeleteMode(true)
            toggleSelection(item, holder.picView, holder.markView, !item.isMarked)
            return true
        }

        /**
         * Outside delete mode a tap does nothing.
         */
        private fun onItemClick(item: ContactData, holder: ItemViewHolder) {
            if (deleteMode) {
                toggleSelection(item, holder.picView, holder.markView, !item.isMarked)
            }
        }

        /**
         * Batching lets SortedList deliver grouped notifications for the whole load instead of one
         * per item.
         */
        fun setItems(c: List<ContactData>) {
            items.beginBatchedUpdates()
            c.forEach { items.add(it) }
            items.endBatchedUpdates()
        }

        /**
         * Only fills the selection list; the range rebind then finds each row unmarked but
         * selected and flips it in onBindViewHolder.
         */
        fun selectAll() {
            val count = items.size()
            for (i in 0 until count) {
                items[i].also { if (!isSelected(it)) selectedItems.add(it) }
            }
            notifyItemRangeChanged(0, items.size())
        }

        override fun getItemCount(): Int =
            items.size()

        override fun getItemId(position: Int): Long =
            items[position].id
            
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val binding = EmergencyListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ItemViewHolder(binding)
        }

        /**
         * Holders are recycled, so alpha is reset before the marked state is applied. For example,
         * after selectAll an item with isMarked false is now selected, so toggleSelection marks it
         * and plays the flip.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

            val item = items[position]

            bindText(holder.nameView, item.displayName)

            tintBackground(holder.picView)

            holder.picView.setAlpha(1f)
            holder.markView.setAlpha(0f)

            // Bring the marked state in line with the selection list
            if (item.isMarked != isSelected(item)) {
                // The row is brought to its state in the selection list.
                toggleSelection(item, holder.picView, holder.markView, isSelected(item))
            } else {
                if (item.isMarked) {
                    holder.picView.setAlpha(0f)
                    holder.markView.setAlpha(1f)
                }
            }

            // Listeners are reset on each bind so they capture this position's item rather than
            // one from a recycled row.
            holder.itemLayout.setOnLongClickListener { onItemLongClick(item, holder) }
            holder.itemLayout.setOnClickListener { onItemClick(item, holder) }
        }

        fun addItem(item: ContactData) {
            items.add(item)
        }

        /**
         * An id that is not found leaves the list untouched.
         */
        fun removeItemById(itemId: Long?) {
            val position = findPositionById(itemId)
            if (position >= 0) items.removeItemAt(position)
        }

        /**
         * Null or empty text hides the view rather than showing a blank line.
         */
        fun bindText(view: TextView, value: String?) {
            if (value.isNullOrEmpty()) {
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
                view.text = value
            }
        }

        /**
         * A flip can leave rotationY nonzero, and a recycled view must start unrotated.
         */
        private fun resetRotation(view: View?) {
            if (view?.rotationY != 0f) view?.rotationY = 0f
        }

        fun clearSelected() = selectedItems.clear()

        /**
         * Finds the entry through the sorted list's own lookup and replaces it, which may move the
         * row if its name changed.
         */
        fun updateItem(newData: ContactData?) {
            val index = items.indexOf(newData)
            items.updateItemAt(index, newData)
        }

        /**
         * Hands the selection to the view model; rows disappear only when its REMOVE_ITEM or
         * FINISH_DELETE events come back through handleState.
         */
        fun deleteSelected() {
            emergencyListViewModel.deleteItemsById(selectedItems)
        }
    }

}
