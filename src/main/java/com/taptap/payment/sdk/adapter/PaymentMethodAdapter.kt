/*
 * Shows a payment page as a RecyclerView list where each PaymentItem in dataList becomes one row:
 * product detail, region picker, payment channel, view-all entry or offer note. getItemViewType
 * maps each item's class to a type constant, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder fills it from the item at the same position. Region, channel and view-all rows
 * pass clicks to the OnItemClickListener along with the entity the holder last bound. setList
 * replaces the whole list, while notifyPrice, notifyRegion and notifyPaymentChannelCheck refresh
 * single rows through payload updates.
 */
package com.taptap.payment.sdk.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.net.bean.PRICE
import com.taptap.payment.sdk.net.bean.REGION
import com.taptap.payment.sdk.net.entity.OfferEntity
import com.taptap.payment.sdk.net.entity.PaymentChannelEntity
import com.taptap.payment.sdk.net.entity.PaymentItem
import com.taptap.payment.sdk.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.sdk.net.entity.ProductEntity
import com.taptap.payment.sdk.net.entity.RegionEntity
import com.taptap.payment.track.TapPaymentBusinessTrack

/**
 * dataList is public and every adapter method reads it directly, so each change to it needs a
 * matching notify call to keep the rows in step.
 */
class PaymentMethodAdapter(
    val dataList: MutableList<PaymentItem> = arrayListOf(),
    private val itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each callback receives the clicked row view and the entity bound to it. The channel and
     * view-all callbacks also receive the adapter position recorded when the row was bound.
     */
    interface OnItemClickListener {
        fun onChooseRegionClick(view: View, regionEntity: RegionEntity)

        fun onPaymentChannelClick(view: View, paymentChannelEntity: PaymentChannelEntity, position: Int)

        fun onViewAllPaymentChannelClick(
            view: View,
            paymentViewAllChannelEntity: PaymentViewAllChannelEntity,
            position: Int
        )
    }

    /**
     * getItemViewType returns these values and onCreateViewHolder switches on them, so a new row
     * kind needs an entry in both.
     */
    companion object {
        const val TYPE_PRODUCT_DETAIL = 0
        const val TYPE_REGION = 1
        const val TYPE_PAYMENT_CHANNEL = 2
        const val TYPE_PAYMENT_VIEW_ALL_CHANNEL = 4
        const val TYPE_PAYMENT_OFFER = 5
    }

    /**
     * Refills the existing list object instead of replacing it, then redraws every row. Because
     * the list is cleared first, passing the adapter's own dataList leaves it empty.
     */
    fun setList(dataList: List<PaymentItem>) {
        this.dataList.clear()
        this.dataList.addAll(dataList)
        notifyDataSetChanged()
    }

    /**
     * Copies the prices into the first ProductEntity only, then stops. The item goes in as a
     * payload, so the partial bind path calls updatePrice on that row. If there is no
     * ProductEntity, nothing is notified.
     */
    fun notifyPrice(price: PRICE) {
        for ((index, item) in dataList.withIndex()) {
            if (item is ProductEntity) {
                item.formatPrice = price.formatPrice
                item.originPrice = price.originalPrice
                notifyItemChanged(index, item)
                return
            }
        }
    }

    /**
     * Sets the region on the first RegionEntity and refreshes its row. The payload bind has no
     * region branch, but its super call runs the full bind, so RegionViewHolder.setData redraws
     * the name and icon. With no RegionEntity, the call does nothing.
     */
    fun notifyRegion(region: REGION) {
        val regionItem = dataList.firstOrNull { it is RegionEntity }
        if (regionItem != null && regionItem is RegionEntity) {
            regionItem.region = region
            notifyItemChanged(dataList.indexOf(regionItem), regionItem)
        }
    }

    /**
     * Only triggers a redraw. The payload bind reads the entity from dataList at this position, so
     * its selected flag must already hold the new state.
     */
    fun notifyPaymentChannelCheck(position: Int, paymentChannelEntity: PaymentChannelEntity) {
        notifyItemChanged(position, paymentChannelEntity)
    }

    /**
     * Layouts are inflated with attachToRoot false, so rootView is the inflated view itself. The
     * product row is a view built in code. Any other type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_REGION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.payment_choose_region_item, parent, false)
                RegionViewHolder(view.rootView)
            }

            TYPE_PRODUCT_DETAIL -> {
                val view = PaymentProductDetailView(parent.context)
                PaymentProductDetailViewHolder(view)
            }

            TYPE_PAYMENT_CHANNEL -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.payment_channel_item, parent, false)
                PaymentMethodViewHolder(view.rootView)
            }

            TYPE_PAYMENT_VIEW_ALL_CHANNEL -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.payment_view_all_channel, parent, false)
                PaymentViewAllChannelViewHolder(view.rootView)
            }

            TYPE_PAYMENT_OFFER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.payment_offer_detail_item, parent, false)
                PaymentOfferViewHolder(view.rootView)
            }

            else -> throw IllegalArgumentException("viewType is not supported")
        }
    }

    /**
     * The type follows the item's runtime class. Other classes map to INVALID_TYPE, which
     * onCreateViewHolder does not accept.
     */
    override fun getItemViewType(position: Int): Int {
        return when (dataList[position]) {
            is ProductEntity -> {
                TYPE_PRODUCT_DETAIL
            }

            is RegionEntity -> {
                TYPE_REGION
            }

            is PaymentChannelEntity -> {
                TYPE_PAYMENT_CHANNEL
            }

            is PaymentViewAllChannelEntity -> {
                TYPE_PAYMENT_VIEW_ALL_CHANNEL
            }

            is OfferEntity -> {
                TYPE_PAYMENT_OFFER
            }

            else -> {
                RecyclerView.INVALID_TYPE
            }
        }

    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Each branch casts with as? and skips binding when the item's class does not match the
     * holder, so a mismatch leaves the holder's previous content in place.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PaymentProductDetailViewHolder) {
            val data = dataList[position] as? ProductEntity
            if (data != null) {
                holder.setData(data)
            }
        } else if (holder is RegionViewHolder) {
            val data = dataList[position] as? RegionEntity
            if (data != null) {
                holder.setData(data)
            }
        } else if (holder is PaymentMethodViewHolder) {
            val data = dataList[position] as? PaymentChannelEntity
            if (data != null) {
                holder.setData(data, position)
            }
        } else if (holder is PaymentViewAllChannelViewHolder) {
            val data = dataList[position] as? PaymentViewAllChannelEntity
            if (data != null) {
                holder.setData(data, position)
            }
        } else if (holder is PaymentOfferViewHolder) {
            val data = dataList[position] as? OfferEntity
            if (data != null) {
                holder.setData(data)
            }
        }
    }

    /**
     * The default super implementation runs the two-argument full bind, so every payload update
     * rebinds the whole row first. The extra calls then refresh the price or the selection. Only
     * the holder type is checked, not the payload contents.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        if (holder is PaymentProductDetailViewHolder) {
            val data = dataList[position] as? ProductEntity
            if (data != null) {
                holder.updatePrice(data)
            }
        } else if (holder is PaymentMethodViewHolder) {
            val data = dataList[position] as? PaymentChannelEntity
            if (data != null) {
                holder.setSelected(data)
            }
        }
    }

    inner class RegionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val regionName: TextView = itemView.findViewById(R.id.region_name)
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        /**
         * The click listener reads this at click time, so clicks before the first bind are
         * ignored.
         */
        private var data: RegionEntity? = null

        init {
            itemView.setOnClickListener {
                data?.let { it1 -> itemClickListener.onChooseRegionClick(it, it1) }
            }
        }

        /**
         * Logs a view event on every bind, payload rebinds included. When enableRegionEditor is
         * false, text and icon stay untouched, so a recycled holder keeps what it last showed. A
         * null region shows the choose-country prompt and hides the icon. Otherwise the name is
         * shown and the icon is loaded through Coil.
         */
        fun setData(regionEntity: RegionEntity) {
            data = regionEntity
            TapPaymentBusinessTrack.PurchasePage.viewPaymentMethod("choose_region")
            if (regionEntity.enableRegionEditor) {
                if (regionEntity.region == null) {
                    regionName.text = itemView.context.getString(R.string.page_payment_choose_your_country)
                    icon.visibility = View.GONE
                } else {
                    regionName.text = regionEntity.region?.name
                    icon.visibility = View.VISIBLE
                    icon.let {
                        // Coil runs the request asynchronously and writes the result into this
                        // ImageView as its target.
                        Coil.imageLoader(it.context).enqueue(
                            ImageRequest.Builder(it.context)
                                .data(regionEntity.region?.icon)
                                .target(it)
                                .build()
                        )
                    }

                }
            }
        }

    }

    inner class PaymentMethodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val channelName: TextView = itemView.findViewById(R.id.channel_name)
        private val channelIcon: ImageView = itemView.findViewById(R.id.channel_icon)
        private val channelHint: TextView = itemView.findViewById(R.id.channel_hint)
        private val over: View = itemView.findViewById(R.id.over)
        private val checkChannel: View = itemView.findViewById(R.id.check_channel)
        private var data: PaymentChannelEntity? = null
        /**
         * This is the adapter position captured at bind time and passed to onPaymentChannelClick.
         * It is NO_POSITION until setData runs and only changes on a rebind.
         */
        private var position: Int = RecyclerView.NO_POSITION

        init {
            itemView.setOnClickListener {
                data?.let { it1 -> itemClickListener.onPaymentChannelClick(it, it1, position) }
            }
        }

        fun setData(paymentChannelEntity: PaymentChannelEntity, position: Int) {
            this.data = paymentChannelEntity
            this.position = position
            channelName.text = paymentChannelEntity.name
            channelIcon.let {
                Coil.imageLoader(it.context).enqueue(
                    ImageRequest.Builder(it.context)
                        .data(paymentChannelEntity.icon)
                        .target(it)
                        .build()
                )
            }

            // Selection is applied before the availability styling. Both touch check_channel: the
            // first sets its selected state, the second its background drawable.
            setSelected(paymentChannelEntity)
            if (paymentChannelEntity.isAvailable) {
                setAvailableChannel()
            } else {
                setUnavailableChannel()
            }
            // Tracking uses the channel's method value and fires on every bind.
            TapPaymentBusinessTrack.PurchasePage.viewPaymentMethod(paymentChannelEntity.method)
        }

        fun setSelected(paymentChannelEntity: PaymentChannelEntity) {
            itemView.findViewById<View>(R.id.check_channel).isSelected = paymentChannelEntity.selected
        }

        /**
         * Reverses every change made by setUnavailableChannel. This matters because holders are
         * recycled between available and unavailable channels.
         */
        private fun setAvailableChannel() {
            channelName.setTextColor(ContextCompat.getColor(itemView.context, R.color.TapInternational_Color_PrimaryWhite))
            channelHint.visibility = View.GONE
            over.visibility = View.GONE
            itemView.isEnabled = true
            checkChannel.background = ContextCompat.getDrawable(itemView.context, R.drawable.payment_channel_checkbox_bg)
        }

        private fun setUnavailableChannel() {
            channelName.setTextColor(ContextCompat.getColor(itemView.context, R.color.TapInternational_Color_Black50))
            channelHint.visibility = View.VISIBLE
            over.visibility = View.VISIBLE
            // A disabled view does not deliver clicks to its listener, so onPaymentChannelClick is
            // not raised for unavailable channels.
            itemView.isEnabled = false
            checkChannel.background = ContextCompat.getDrawable(itemView.context, R.drawable.payment_channel_checkbox_gray)
        }
    }

    /**
     * Holds no child views. It records the entity and position for the click callback and logs a
     * view event on each bind.
     */
    inner class PaymentViewAllChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var data: PaymentViewAllChannelEntity? = null
        private var position: Int = RecyclerView.NO_POSITION

        init {
            itemView.setOnClickListener {
                data?.let { it1 -> itemClickListener.onViewAllPaymentChannelClick(it, it1, position) }
            }
        }

        fun setData(paymentViewAllChannelEntity: PaymentViewAllChannelEntity, position: Int) {
            this.data = paymentViewAllChannelEntity
            this.position = position
            TapPaymentBusinessTrack.PurchasePage.viewPaymentMethod("view_all_payment_methods")
        }
    }

    inner class PaymentOfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Formats the localized offer template with offerEntity.offer as its argument. offer_text
         * is looked up again on every bind.
         */
        fun setData(offerEntity: OfferEntity) {
            val offerText: TextView = itemView.findViewById(R.id.offer_text)
            val offerDetail = itemView.context.getString(R.string.page_payment_offer_detail)
            offerText.text = String.format(offerDetail, offerEntity.offer)
        }
    }

    /**
     * Wraps a PaymentProductDetailView built in code. setData performs a full update, while
     * updatePrice passes only the formatted and original prices and is what the payload bind path
     * uses.
     */
    inner class PaymentProductDetailViewHolder(private val v: PaymentProductDetailView) :
        RecyclerView.ViewHolder(v) {

        fun setData(productEntity: ProductEntity) {
            v.update(productEntity)
        }

        fun updatePrice(productEntity: ProductEntity) {
            v.updatePrice(productEntity.formatPrice, productEntity.originPrice)
        }
    }
}
