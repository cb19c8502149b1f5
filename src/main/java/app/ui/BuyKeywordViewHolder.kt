/*
 * Caches the views of one purchase-option row, found once in init, so the adapter can bind price,
 * period and expand state without repeated lookups.
 */
package app.ui

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalneren.web.keywordsmsautoreply.R

class BuyKeywordViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

    /**
     * Open state of the row, kept on the holder, so it stays with a recycled view rather than with
     * the item bound to it.
     */
    var expanded: Boolean = false

    /**
     * Only these two lookups may yield null; every other view uses !! and construction throws when
     * it is absent from the layout.
     */
    val parentLayout: View?

    val expandView: ImageView?
    val priceText: TextView
    val monthPriceText: TextView
    val priceSearchGauge: ProgressBar
    val periodText: TextView
    val expandInfo: View
    val continueButton: Button

    init {
        parentLayout = rootView.findViewById(R.id.parent_layout)
        expandView = rootView.findViewById(R.id.expand_view)
        priceText = rootView.findViewById(R.id.price_text)!!
        monthPriceText = rootView.findViewById(R.id.month_price_text)!!
        priceSearchGauge = rootView.findViewById(R.id.priceSearchGauge)!!
        periodText = rootView.findViewById(R.id.period)!!
        expandInfo = rootView.findViewById(R.id.expand_info)!!
        continueButton = rootView.findViewById(R.id.btn_continue)!!
    }
}
