/*
 * Builds the premium offer screen into one LinearLayout from the arguments that newInstance packs.
 * showPage clears the layout and then adds either one entry with its description, or the list of
 * entries followed by a table comparing the free and premium versions. Tapping a listed entry
 * calls showPage again with that entry's index, and page records which entry is open.
 */
package app.promo

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.example.commoncodelibrary.model.IntroPojo
import com.example.commoncodelibrary.model.SubscriptionPojo
import evtavik.com.pctomobiletransfer.R

/**
 * The premium offer. Page 0 lists the offer entries and compares what the free and the premium
 * version give; page n shows entry n on its own, with its description. Entry 0 stands for page 0,
 * so the list starts at entry 1.
 */
class OffersFragment : Fragment(R.layout.fragment_offers) {

    /**
     * Set only by showPage; read through getOpenPage.
     */
    private var page = 0

    /** The entry page that is open; 0 while the list is shown. */
    fun getOpenPage(): Int = page

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first page shown is the one passed to newInstance.
        showPage(requireArguments().getInt(ARG_PAGE))
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun showPage(page: Int) {
        val args = requireArguments()
        val items = args.getSerializable(ARG_ITEMS) as ArrayList<SubscriptionPojo>
        val features = args.getSerializable(ARG_FEATURES) as ArrayList<IntroPojo>
        // Stored before the rows are built so getOpenPage already matches while they are added.
        this.page = page

        val list: LinearLayout = requireView().findViewById(R.id.offersList)
        // Every page starts from an empty layout, so switching pages never stacks rows.
        list.removeAllViews()
        if (this.page > 0) {
            addItem(list, items[this.page], withDescription = true)
            return
        }
        // With four items this adds rows for entries 1, 2 and 3, and tapping the second row calls
        // showPage(2).
        for (i in 1 until items.size) {
            addItem(list, items[i], withDescription = false).setOnClickListener { showPage(i) }
        }
        // The header row uses the column titles, followed by one row per feature.
        addFeature(list, getString(R.string.offer_feature), getString(R.string.offer_free), getString(R.string.offer_premium))
        for (feature in features) {
            addFeature(
                list,
                feature.title,
                mark(feature.isFree == "free"),
                mark(feature.isPremium == "premium")
            )
        }
    }

    private fun addItem(list: LinearLayout, item: SubscriptionPojo, withDescription: Boolean): View {
        val row = layoutInflater.inflate(R.layout.item_offer, list, false)
        row.findViewById<ImageView>(R.id.offerIcon).setImageResource(item.iconRes)
        row.findViewById<TextView>(R.id.offerTitle).text = item.title
        val description = row.findViewById<TextView>(R.id.offerDescription)
        description.text = item.description
        // The description is shown only on a single-entry page.
        description.visibility = if (withDescription) View.VISIBLE else View.GONE
        row.findViewById<TextView>(R.id.offerBadge).visibility = if (item.isPremium) View.VISIBLE else View.GONE
        list.addView(row)
        return row
    }

    private fun addFeature(list: LinearLayout, title: String, free: String, premium: String) {
        val row = layoutInflater.inflate(R.layout.item_offer_feature, list, false)
        row.findViewById<TextView>(R.id.featureTitle).text = title
        row.findViewById<TextView>(R.id.featureFree).text = free
        row.findViewById<TextView>(R.id.featurePremium).text = premium
        list.addView(row)
    }

    private fun mark(included: Boolean) = getString(if (included) R.string.offer_included else R.string.offer_not_included)

    companion object {
        private const val ARG_ITEMS = "items"
        private const val ARG_FEATURES = "free_features"
        private const val ARG_PAGE = "page"

        fun newInstance(items: ArrayList<SubscriptionPojo>, freeFeatures: ArrayList<IntroPojo>, page: Int) =
            OffersFragment().apply {
                arguments = bundleOf(ARG_ITEMS to items, ARG_FEATURES to freeFeatures, ARG_PAGE to page)
            }
    }
}
