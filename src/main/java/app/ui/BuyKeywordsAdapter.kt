/*
 * Turns a list of KeywordBillingData entries into purchase rows. onCreateViewHolder inflates one
 * layout per row into a BuyKeywordViewHolder, and onBindViewHolder fills it by position. Each row
 * shows the price description, the bracketed price and an upper-cased period label. Tapping the
 * parent layout expands or collapses the row, and the continue button starts a billing intent
 * built from the item's sku.
 */
package app.ui

import android.content.Context
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalneren.marketlib.SkuDetails
import com.zalneren.web.keywordsmsautoreply.R
import app.billing.model.FileNameUtil
import app.billing.model.KeywordBillingData
import logging.Logger
import app.util.ScheduleUtils
import java.util.ArrayList
import java.util.Locale

class BuyKeywordsAdapter(private val context: Context, private val data: ArrayList<KeywordBillingData>, private val showDescription: Boolean):
        RecyclerView.Adapter<BuyKeywordViewHolder>() {

    companion object {
        private const val TAG = "BuyKeywordsAdapter"
    }

    /**
     * Looks up a localized label by resource name. Periods 1, 3 and 12 get their own labels,
     * Int.MAX_VALUE stands for a lifetime purchase, and any other value returns an empty string,
     * which upper-casing leaves empty.
     */
    private fun getDurationLabel(period: Int): String {
        var time = ""
        when (period) {
            1 -> time = ScheduleUtils.getStringResourceByName(context, "one_month")
            3 -> time = ScheduleUtils.getStringResourceByName(context, "three_month")
            12 -> time = ScheduleUtils.getStringResourceByName(context, "one_year")
            Int.MAX_VALUE -> time = ScheduleUtils.getStringResourceByName(context, "life_time_price_desc")
        }

        return time
    }

    override fun onBindViewHolder(holder: BuyKeywordViewHolder, position: Int) {
        val item = data[position]
        val SkuDetails = SkuDetails(item.sku, item.price, "subs")
        Logger.debug(TAG, "onBindViewHolder SkuDetails " + SkuDetails.sku)
        val priceText = "( ${item.price} )"
        holder.priceText.text = item.priceDesc
        holder.priceText.visibility = View.VISIBLE
        holder.monthPriceText.text = priceText
        holder.monthPriceText.visibility = View.VISIBLE
        // Each bind sets both price texts visible and hides the gauge, so a recycled row never
        // keeps a state from an earlier bind.
        holder.priceSearchGauge.visibility = View.GONE
        holder.periodText.text = getDurationLabel(item.period).uppercase(Locale.getDefault())

        if (holder.parentLayout != null) {
            holder.parentLayout.setOnClickListener(View.OnClickListener {
                // Each tap flips expanded and shows or hides expandInfo to match, then turns the
                // arrow 180 degrees when open and 0 when closed.
                holder.expandInfo.visibility = if (holder.expanded) View.GONE else View.VISIBLE
                holder.expanded = !holder.expanded
                if (holder.expandView != null) holder.expandView!!.rotation = if (holder.expanded) 180f else 0f
                // The cast requires the inflated row's root view to be a ViewGroup.
                TransitionManager.beginDelayedTransition(holder.rootView as ViewGroup)
            })
        }

        holder.continueButton.setOnClickListener {
            // The name is built from the sku and lower-cased; for example, sku "Year_Plan" becomes
            // "billing_url_year_plan". FileNameUtil turns it into the Intent that is started.
            val sku = "billing_url_${item.sku}".lowercase(Locale.getDefault())
            val url = FileNameUtil.createBillingIntent(context, sku)
            context.startActivity(url)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuyKeywordViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.buy_keyword_item,parent,false)

        return BuyKeywordViewHolder(view)
    }

    override fun getItemCount() = data.size

}
