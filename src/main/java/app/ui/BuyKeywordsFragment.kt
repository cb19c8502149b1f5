/*
 * Displays the billing items loaded from the database through a BuyKeywordsAdapter, together with
 * three bulleted description lines. onCreateView reads the openSpecialDeal flag from the arguments
 * before onViewCreated builds the adapter that receives it. The dialog callbacks are only logged.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.billing.model.FileNameUtil
import app.billing.model.KeywordBillingData
import app.binding.BuyKeywordFragmentBinding
import app.db.DbHandler
import app.listeners.DialogClickListener
import logging.Logger
import com.zalneren.web.keywordsmsautoreply.R

class BuyKeywordsFragment : Fragment(), DialogClickListener {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: BuyKeywordFragmentBinding? = null
    private lateinit var dbHandler: DbHandler
    private lateinit var buyKeywordsAdapter: BuyKeywordsAdapter

    private var openSpecialDeal = false

    /**
     * Throws if called outside the window in which the view exists.
     */
    private fun getBinding(): BuyKeywordFragmentBinding {
        return binding!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val args = arguments
        // Without arguments, openSpecialDeal stays false.
        if (args != null) {
            this.openSpecialDeal = args.getBoolean("openSpecialDeal", false)
        }

        binding = BuyKeywordFragmentBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared because the fragment can outlive its view, and keeping the binding would hold on
        // to the destroyed views.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        this.dbHandler = DbHandler.getInstance(context)

        // Runs the DAO query on the calling thread before the adapter is created.
        val marketItemDbList: ArrayList<KeywordBillingData> =
            dbHandler.getSendingQueueDao().activeBillingList()

        buyKeywordsAdapter = BuyKeywordsAdapter(context, marketItemDbList, openSpecialDeal)
        getBinding().keywordsBillingList.adapter = buyKeywordsAdapter

        FileNameUtil.setBulletText(context, getBinding().bulletSubscrDesc1, R.string.subscr_desc_1)
        FileNameUtil.setBulletText(context, getBinding().bulletSubscrDesc2, R.string.subscr_desc_2)
        FileNameUtil.setBulletText(context, getBinding().bulletSubscrDesc3, R.string.subscr_desc_3)

        onViewsReady()
    }

    private fun onViewsReady() {}


    /**
     * The dialog callbacks only log the request id, and the checkbox state is ignored.
     */
    override fun doPositiveClick(id: Int, checked: Boolean) {
        Logger.debug(TAG, "doPositiveClick $id")
    }

    override fun doNegativeClick(id: Int) {
        Logger.debug(TAG, "doNegativeClick $id")
    }

    override fun doNeutralClick(id: Int, checked: Boolean) {
        Logger.debug(TAG, "doNeutraleClick $id")
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        private const val TAG: String = "BuyKeywordsFragment"
    }
}
