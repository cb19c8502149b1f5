/*
 * Shows the block list for one status id, taken from the "status_id" intent extra, and lets the
 * user add entries or delete marked ones. An entry can be a single number, a range of numbers,
 * picked contacts or a contact group. Each change goes through BlockListViewModel, whose updates
 * LiveData emits BlockListUiEvent values. handleUiEvent turns those events into calls on the inner
 * BlockListAdapter, which keeps the rows in a SortedList. The two add forms are MotionLayout
 * transitions chosen by showState, while contact and group picking launch other activities and
 * return to the list on a result. Delete mode is shared by activity and adapter: a long press
 * turns it on, marks live in the adapter's selectedItems, and a FINISH_DELETE event turns it off.
 */
package com.zalneren.callsautoresponder.screen

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import app.util.CardFlipAnimator
import com.zalneren.callsautoresponder.data.BlockData
import com.zalneren.callsautoresponder.viewmodel.BlockListViewModel
import com.zalneren.callsautoresponder.viewmodel.ItemState
import com.zalneren.web.keywordsmsautoreply.R
import app.binding.BlockListBinding
import app.binding.BlockListItemBinding
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import logging.Logger
import model.BlockListUiEvent
import model.BlockListViewModelFactory
import app.db.ContactsHandler

/**
 * The activity is its own CoroutineScope on the main dispatcher. The job is only created in
 * onCreate, so coroutineContext must not be read before then.
 */
class BlockList : AppCompatActivity(), CoroutineScope {

    companion object

    private lateinit var job: Job
    /**
     * Each read joins the current job with Dispatchers.Main. Reading it before onCreate assigns
     * the lateinit job throws UninitializedPropertyAccessException.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var binding: BlockListBinding
    private var adapter: BlockListAdapter? = null
    /**
     * Set from the intent in onCreate, with 0 when the extra is missing. The add paths unwrap it
     * with !!, which holds once onCreate has run.
     */
    private var statusId: Int? = null
    // 1 list, 2 single number, 3 range of numbers, 4 from contacts, 5 from groups
    private var showState = 1
    /**
     * True while the toolbar shows the delete and mark-all buttons. The adapter's click handlers
     * read it through the inner class.
     */
    private var deleteMode = false
    private var inputMethodManager: InputMethodManager? = null

    private lateinit var blockListViewModel: BlockListViewModel

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API needs. On RESULT_OK the "contactsIds" array, which may be null, goes
     * to the model with the status id, and the screen returns to the list. On any other result
     * nothing changes and showState stays 4.
     */
    private val contactsPickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                val lookupOfContacts : Array<String>? = data?.getStringArrayExtra(
                    "contactsIds"
                )
                Logger.info("BlockList", "onActivityResult lookupOfContacts=$lookupOfContacts")
                blockListViewModel.addBlockNumberByLookups(statusId!!,lookupOfContacts)
                setShowState(1)
            }
        }

    /**
     * On RESULT_OK it reads "GroupId", which is -1 when the extra or the whole data intent is
     * missing. The group's contacts are read through ContactsHandler on the main thread and handed
     * to the model, and the screen then returns to the list.
     */
    private val groupChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                val groupId : Long = data?.getLongExtra(
                    "GroupId",-1
                ) ?: -1
                Logger.info("BlockList", "onActivityResult contactGroup=$groupId")
                val contactsHandler: ContactsHandler = ContactsHandler.getInstance(this)
                val contacts = contactsHandler.getGroupContactDetails(groupId,null)
                blockListViewModel.addBlockNumberOfGroup(statusId!!,contacts)
                setShowState(1)
            }
        }



    /**
     * Order matters here: statusId is read before the factory that takes it, and the binding
     * exists before setupToolbar. The view model is built before the adapter is seeded from its
     * items. LiveData delivers only once the activity is started, so the adapter is already
     * assigned when the first event reaches handleUiEvent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
        Logger.debug("BlockList", "onCreate")
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        statusId = intent.getIntExtra("status_id", 0)
        binding = BlockListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        deleteMode = false

        // Asks for READ_CONTACTS under request code 21 when it is not granted. The rest of
        // onCreate goes on without waiting, and onRequestPermissionsResult refreshes the model
        // once the permission is granted.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_CONTACTS),
                21
            )
        }

        val factory = BlockListViewModelFactory(application, statusId)
        blockListViewModel = ViewModelProvider(this, factory)[BlockListViewModel::class.java]

        blockListViewModel.updates.observe(this) { uiEvent ->
            handleUiEvent(uiEvent)
        }

        // Stable ids must be enabled before the adapter is attached to the RecyclerView; getItemId
        // supplies BlockData.id. The adapter is seeded once from the model's items, and later
        // changes arrive only as events.
        adapter = BlockListAdapter(this).apply {
            setHasStableIds(true)
            setItems(blockListViewModel.items)
        }
        binding.blockList.adapter = adapter

        // Leaving delete mode first clears any marks before an add form opens.
        binding.addBtn.setOnClickListener {
            if (deleteMode) {
                turnDeleteMode(false)
            }
            showRangeTypeDialog()
        }

        binding.addSingleNumber.addBlockNumber.setOnClickListener {
            addSingleNumber()
        }

        binding.addSingleNumber.cancelAddBtn.setOnClickListener {
            setShowState(1)
        }

        // addRangeNumbers already calls setShowState(1), so this second call finds showState at 1
        // and does nothing.
        binding.addRangeOfNumbers.addRangeOfNumbers.setOnClickListener {
            addRangeNumbers()
            setShowState(1)
        }

        binding.addRangeOfNumbers.cancelRangeOfNumbers.setOnClickListener {
            setShowState(1)
        }
    }

    /**
     * Back first leaves delete mode and only leaves the screen on a second press.
     */
    override fun onBackPressed() {
        if (deleteMode) {
            turnDeleteMode(false)
        } else {
            super.onBackPressed()
        }
    }


    /**
     * With the adapter cleared, each later adapter?. call does nothing.
     */
    override fun onDestroy() {
        adapter = null
        super.onDestroy()
    }

    /**
     * Up finishes the activity, and the item is still passed on to super, whose result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only request code 21, the READ_CONTACTS request made in onCreate, is handled. A refused or
     * cancelled request leaves the list as loaded.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logger.info("BlockList", "onRequestPermissionsResult requestCode=$requestCode")
        if (requestCode == 21) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                blockListViewModel.refresh(statusId)
            }
        }
    }

    /**
     * The typed text goes to the model as is. Unlike the range form, the field keeps its text
     * after adding.
     */
    private fun addSingleNumber() {
        val number = binding.addSingleNumber.blockNumber.text.toString()
        blockListViewModel.addBlockNumber(statusId!!,number)
        setShowState(1)
        hideKeyboard(binding.addSingleNumber.blockNumber.windowToken)
    }

    /**
     * Both values are read before the fields are cleared, and the model gets the two strings
     * exactly as typed.
     */
    private fun addRangeNumbers() {
        val from = binding.addRangeOfNumbers.startBlockRange.text.toString()
        val to = binding.addRangeOfNumbers.endBlockRange.text.toString()
        binding.addRangeOfNumbers.startBlockRange.setText("")
        binding.addRangeOfNumbers.endBlockRange.setText("")
        blockListViewModel.addRangeOfNumbers(statusId!!,from,to)
        setShowState(1)
        hideKeyboard(binding.addRangeOfNumbers.endBlockRange.windowToken)
    }

    private fun pickFromContacts() {
        Logger.info("BlockList", "pickFromContacts")
        val intent = Intent(this, ContactsPickerActivity::class.java)
        contactsPickerLauncher.launch(intent)
    }

    /**
     * The status id is passed on to GroupChooser under the same "status_id" key that this activity
     * reads.
     */
    private fun openGroupChooser() {
        val intent = Intent(this, GroupChooser::class.java)
        intent.putExtra("status_id", statusId)
        groupChooserLauncher.launch(intent)
    }

    /**
     * The delete and mark-all buttons start hidden; turnDeleteMode shows them while delete mode is
     * on.
     */
    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar.toolbar)
        supportActionBar?.title = resources.getString(R.string.block_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        binding.toolbar.toolbar.navigationIcon?.setTint(
            resources.getColor(R.color.white)
        )
        binding.toolbar.deleteButton.visibility = View.GONE
        binding.toolbar.markAllButton.visibility = View.GONE

        binding.toolbar.deleteButton.setOnClickListener {
            Logger.debug("BlockList", "delete marked items")
            deleteMarkedItems()
        }
        binding.toolbar.markAllButton.setOnClickListener {
            Logger.debug("BlockList", "mark all items for delete")
            adapter?.selectAll()
        }

    }

    /**
     * Maps model events onto the adapter. ADD_ITEM with a null item is ignored, and REMOVE_ITEM
     * with an unknown id finds no row. REFRESH_ALL only rebinds rows and leaves the sorted list
     * untouched. States not listed do nothing.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun handleUiEvent(event: BlockListUiEvent?) {
        if (event == null) return
        when (event.state) {
            ItemState.ADD_ITEM -> {
                event.item?.let {
                    adapter?.addItem(it)
                }
            }

            ItemState.REMOVE_ITEM -> {
                adapter?.removeItem(event.itemId)
            }

            ItemState.UPDATE_ITEM -> {
                adapter?.updateItem(event.item)
            }

            ItemState.REFRESH_ALL -> {
                adapter?.notifyDataSetChanged()
            }
            ItemState.FINISH_DELETE -> {
                adapter?.exitDeleteMode()
            }
            else -> { }
        }
    }

    /**
     * States 2 and 3 pick a transition and run it to its end, and states 4 and 5 launch the
     * contact picker or the group chooser. State 1 runs back to the start only if another state
     * was active, so repeated calls are harmless. showState is stored last, so case 1 compares
     * against the previous state; any other number changes only showState.
     */
    private fun setShowState(state: Int) {
        Logger.info("BlockList", "setShowState : $state")
        when (state) {
            2 -> {
                // The also block ignores its receiver and only sets the transition.
                binding.addSingleNumber.also {
                    binding.motionLayout.setTransition(R.id.addSingleNumberTransition)
                }
                binding.motionLayout.transitionToEnd()
            }
            3 -> {
                binding.motionLayout.setTransition(R.id.addRangeOfNumbersTransition)
                binding.motionLayout.transitionToEnd()
            }
            4 -> {
                pickFromContacts()
            }
            5 -> {
                openGroupChooser()
            }
            1 -> {
                if (showState != 1)
                    binding.motionLayout.transitionToStart()
            }
        }
        showState = state
    }

    /**
     * The dialog preselects position 0, and its choice listener does nothing. OK reads the checked
     * position from the list view when pressed. For example, choosing position 2 gives
     * rangeTypeOf(2) = 4, which launches the contact picker. Cancel returns to the list.
     */
    private fun showRangeTypeDialog() {
        val builder= AlertDialog.Builder(this)
        builder.setTitle(R.string.choose_range_type)
        builder.setSingleChoiceItems(R.array.range_types, 0) { _, _->

        }
        builder.setPositiveButton(R.string.btn_ok) { dialog, _ ->
            val list = (dialog as AlertDialog).listView
            val checked = rangeTypeOf(list.checkedItemPosition)
            setShowState(checked)
        }
        builder.setNegativeButton(R.string.btn_cancel) { _, _ ->
            setShowState(1)
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Turns a dialog position into a showState value. Positions 0–3 map to states 2–5, and any
     * other position, including -1 when nothing is checked, gives 1.
     */
    private fun rangeTypeOf(position: Int) = when (position) {
        0 -> 2
        1 -> 3
        2 -> 4
        3 -> 5
        else -> 1
    }

    /**
     * Leaving delete mode clears the marks and rebinds every row, so the checkmarks go away.
     * Entering it closes any open add form by returning to state 1.
     */
    private fun turnDeleteMode(on : Boolean) {
        Logger.debug("BlockList", "turnDeleteMode $on")
        deleteMode = on
        binding.toolbar.deleteButton.visibility = if (deleteMode) View.VISIBLE else View.GONE
        binding.toolbar.markAllButton.visibility = if (deleteMode) View.VISIBLE else View.GONE
        if (!deleteMode) {
            adapter?.let {
                it.clearSelected()
                it.notifyDataSetChanged()
            }
        }
        if (deleteMode && showState != 1) {
            setShowState(1)
        }
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard only if the user did not explicitly force it open.
     */
    private fun hideKeyboard(windowToken: IBinder?) {
        inputMethodManager?.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * The adapter removes nothing itself. Rows go only when the model emits REMOVE_ITEM events,
     * and delete mode ends on FINISH_DELETE.
     */
    private fun deleteMarkedItems() {
        adapter?.deleteSelectedItems()
    }

    class BlockItemViewHolder(
        binding: BlockListItemBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        val layout = binding.layout
        val userpic = binding.userpic
        val userMarked = binding.userMarked
        val userName = binding.userName
        val phoneNumber = binding.phoneNumber
        val rangeOfNumbers = binding.rangeOfNumbers
    }

    /**
     * Being an inner class, the adapter reads the activity's deleteMode, turnDeleteMode and
     * blockListViewModel. Row order comes from the SortedList callback. Selection lives in
     * selectedItems and is mirrored in each BlockData's selected flag.
     */
    inner class BlockListAdapter(private val context : Context) : RecyclerView.Adapter<BlockItemViewHolder>() {

        private val callback: SortedListAdapterCallback<BlockData> =
            object : SortedListAdapterCallback<BlockData>(this@BlockListAdapter) {

                // Two named entries sort by name. A named entry against an entry with a start
                // range sorts after it: "Bob" against start range "555" gives 1, so the range row
                // comes first. Two start ranges compare as strings, so "100" sorts before "20".
                // Any other pair gives 0.
                override fun compare(o1: BlockData, o2: BlockData): Int {
                    return when {
                        !o1.contactName.isNullOrEmpty() && !o2.contactName.isNullOrEmpty() -> // both are name
                            o1.contactName.compareTo(o2.contactName)


                        !o1.contactName.isNullOrEmpty() && !o2.startRange.isNullOrEmpty() -> // name goes after phone number
                            1


                        !o2.contactName.isNullOrEmpty() && !o1.startRange.isNullOrEmpty() -> // phone number goes before name
                            -1

                        !o1.startRange.isNullOrEmpty() && !o2.startRange.isNullOrEmpty() -> // both are phone numbers
                            o1.startRange.compareTo(o2.startRange)

                        else -> 0
                    }
                }

                override fun onInserted(position: Int, count: Int) {
                    notifyItemRangeInserted(position, count)
                }

                override fun onRemoved(position: Int, count: Int) {
                    notifyItemRangeRemoved(position, count)
                }

                override fun onMoved(fromPosition: Int, toPosition: Int) {
                    notifyItemMoved(fromPosition, toPosition)
                }

                // Only the names are compared, or else the start ranges. Mixed pairs, or pairs
                // with neither, give false, so those rows always rebind on update.
                override fun areContentsTheSame(oldItem: BlockData, newItem: BlockData): Boolean {
                    return  when {
                        !oldItem.contactName.isNullOrEmpty() && !newItem.contactName.isNullOrEmpty() -> // both are name
                            oldItem.contactName == newItem.contactName
                        !oldItem.startRange.isNullOrEmpty() && !newItem.startRange.isNullOrEmpty() -> // both are phone numbers
                            oldItem.startRange == newItem.startRange
                        else -> false
                    }
                }

                // Rows are matched by database id, so an update with the same id replaces the row
                // instead of adding one.
                override fun areItemsTheSame(item1: BlockData, item2: BlockData): Boolean {
                    return item1.id == item2.id
                }

            }

        private val sortedItems = SortedList(BlockData::class.java, callback)
        /**
         * Looked up through equals via indexOf and remove. It holds the same objects that sit in
         * sortedItems.
         */
        private val selectedItems = ArrayList<BlockData>()

        /**
         * Only a GradientDrawable background gets the fixed fill colour; any other background is
         * left as it is.
         */
        private fun tintBackground(view: ImageView) {
            val background = view.background
            if (background is GradientDrawable) {
                background.setColor(Color.parseColor("#cfe9fc"))
            }
        }

        /**
         * A linear scan is needed because SortedList indexes by sort order, not by id. A null or
         * missing id gives -1.
         */
        private fun positionOfId(id: Long?): Int {
            if (id != null) {
                for (i in 0 until sortedItems.size()) {
                    if (sortedItems[i].id == id) {
                        Logger.debug("BlockList", "#### getPositionById $id - $i")
                        return i
                    }
                }
            }
            return -1
        }

        private fun isSelected(item: BlockData): Boolean {
            return selectedItems.indexOf(item) >= 0
        }


        /**
         * Deselecting the last marked item while in delete mode turns delete mode off.
         * runOnUiThread runs at once when already on the UI thread. The flag is set to match, and
         * the rotation and alpha are reset so the flip animation starts from a flat, visible view.
         */
        private fun toggleItemSelection(item : BlockData, text: ImageView, image: ImageView?, select : Boolean) {
            if (select) {
                if (!isSelected(item)) selectedItems.add(item)
            } else {
                if (isSelected(item)) selectedItems.remove(item)
                if (selectedItems.size == 0 && deleteMode)
                    runOnUiThread{ turnDeleteMode(false) }
            }
            item.setSelected(select)
            image.resetRotation()
            image?.alpha = 1f
            val anim = CardFlipAnimator()
            anim.flip(context, image, text, select)
        }

        /**
         * Does nothing for a null view or one already at zero rotation.
         */
        private fun View?.resetRotation()  {
            when {
                this == null || rotationY == 0f -> { }
                else -> this.rotationY = 0f

            }
        }

        /**
         * Batching makes SortedList send one combined notification instead of one per add.
         */
        fun setItems(newItems: List<BlockData>) {
            sortedItems.beginBatchedUpdates()
            newItems.forEach {
                sortedItems.add(it)
            }
            sortedItems.endBatchedUpdates()
        }

        /**
         * SortedList finds the row's place from compare and notifies the adapter through the
         * callback.
         */
        fun addItem(dataItem: BlockData) {
            Logger.debug("BlockList", "#### addItem ${dataItem.contactName}")
            sortedItems.add(dataItem)
        }

        /**
         * Called on FINISH_DELETE after the model has deleted items. It hides the toolbar buttons,
         * empties the selection and rebinds all rows.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun exitDeleteMode() {
            turnDeleteMode(false)
            clearSelected()
            notifyDataSetChanged()
        }

        /**
         * Each bind resets the avatar to shown and the mark to hidden before applying selection,
         * because holders are recycled. The click listeners are rebound every time and capture
         * this row's item. A long press enters delete mode and toggles the row, while a plain
         * click toggles only in delete mode.
         */
        override fun onBindViewHolder(holder: BlockItemViewHolder, position: Int) {
            val item = sortedItems[position]
            Logger.debug("BlockList", "#### onBindViewHolder position=$position ${item.contactName}")
            holder.userName.setTextOrHide(item.contactName)
            holder.phoneNumber.setTextOrHide(item.phoneNumber)
            // A row with a start range shows both ends, for example "100 - 199". A null start
            // range hides the field.
            val range: String ? =
                if (item.startRange != null)
                    "${item.startRange} - ${item.endRange}"
                else null
            holder.rangeOfNumbers.setTextOrHide(range)

            tintBackground(holder.userpic)
            holder.userpic.alpha = 1f
            holder.userMarked.alpha = 0f

            val selected = item.isSelected
            // The item flag and the selected list disagree after selectAll, which adds items to
            // the list without setting their flags. The toggle then brings the row to the
            // state held in the selected list and syncs the flag with the list.
            if (selected != isSelected(item)) { // item flag and selected list disagree
                toggleItemSelection(item, holder.userpic, holder.userMarked, isSelected(item))
            } else if (item.isSelected){
                holder.userpic.alpha = 0f
                holder.userMarked.alpha = 1f
            }

            holder.layout.setOnLongClickListener {
                turnDeleteMode(true)
                toggleItemSelection(item, holder.userpic, holder.userMarked, !item.isSelected)
                true
            }

            holder.layout.setOnClickListener {
                if (deleteMode) {
                    toggleItemSelection(item, holder.userpic, holder.userMarked, !item.isSelected)
                }
            }

        }

        /**
         * Inflating with the parent gives correct layout params without attaching the row;
         * RecyclerView attaches it later.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockItemViewHolder {
            val binding = BlockListItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent, false
            )
            return BlockItemViewHolder(binding)
        }

        /**
         * A missing or null id finds no row and nothing is removed.
         */
        fun removeItem(dataId: Long?) {
            Logger.debug("BlockList", "#### removeItem dataId=$dataId")
            val i = positionOfId(dataId)
            if (i >= 0) {
                sortedItems.removeItemAt(i)
            }
        }

        /**
         * A null or empty value hides the view and leaves its old text. Otherwise the view is made
         * visible again, which recycled rows need.
         */
        fun TextView.setTextOrHide(value: String?) {
            if (value.isNullOrEmpty())
                visibility = View.GONE
            else {
                visibility = View.VISIBLE
                text = value
            }
        }

        override fun getItemCount(): Int {
            return sortedItems.size()
        }

        /**
         * Returns the stable id enabled in onCreate, taken from BlockData.id.
         */
        override fun getItemId(position: Int): Long {
            return sortedItems[position].id
        }

        fun updateItem(dataItem: BlockData?) {
            // The row is found by id. updateItemAt then moves the row if its sort position
            // changed.
            val i = positionOfId(dataItem?.id)
            if (i >= 0 && dataItem != null) sortedItems.updateItemAt(i, dataItem)
        }

        /**
         * Adds every row to the selection without changing any row. The range notification then
         * rebinds each visible row so it picks up its mark.
         */
        fun selectAll() {
            for (i in 0 until sortedItems.size()) {
                val item = sortedItems[i]
                if (!isSelected(item)) selectedItems.add(item)
            }
            notifyItemRangeChanged(0, sortedItems.size())
        }

        /**
         * Only the list is emptied, and the item flags stay set. On the next bind the mismatch
         * turns those rows back to unmarked.
         */
        fun clearSelected() {
            selectedItems.clear()
        }

        /**
         * The model receives selectedItems itself, not a copy. The list stays filled until delete
         * mode ends.
         */
        fun deleteSelectedItems() {
            blockListViewModel.deleteItemsById(selectedItems)
        }


    }




}
