/*
 * The purchase screen: hosts the navigation graph purchase page -> new card page -> result page,
 * starts the channel activities the PurchasePageViewModel asks for and hands their results back,
 * and when it finishes tells the PurchaseUpdatedListener once: the outcome, or PAYMENT_CANCEL when
 * the screen closes before one.
 */
package com.taptap.payment.sdk.activity

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.taptap.payment.api.PurchaseUpdatedListener
import com.taptap.payment.api.bean.TapPaymentResult
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.BaseActivity
import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.model.PurchasePageViewModel

class PurchaseActivity : BaseActivity() {
    /**
     * ViewModelProvider(this) ties the ViewModel to this activity, so its pages reach the same
     * instance; NONE skips locking because it is only read on the main thread.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) { ViewModelProvider(this).get(PurchasePageViewModel::class.java) }

    /**
     * Registered as a field, before the activity is created, as the Activity Result API requires;
     * a missing data intent or "error" extra passes null, which onChannelResult treats as success.
     */
    private val channelLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.onChannelResult(it.data?.getSerializableExtra("error") as Throwable?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // !! throws when the intent lacks a product id.
        viewModel.productId = intent.getStringExtra(EXTRA_PRODUCT_ID)!!
        viewModel.accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID)
        // On recreation the fragment manager restores the host and the ViewModel keeps its
        // checkout, so neither is built again.
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(R.xml.purchase_navigation)
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, host)
                .setPrimaryNavigationFragment(host)
                .commitNow()
            viewModel.load()
        }
        viewModel.launch.observe(this) { intent ->
            if (intent != null) {
                // Cleared before launching so that a value redelivered to a new observer, for
                // example after rotation, does not start the channel twice.
                viewModel.launch.value = null
                channelLauncher.launch(intent)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing tells a real close from a configuration change; only then is the listener
        // told, once, and cleared, with PAYMENT_CANCEL when no outcome was set.
        if (isFinishing) {
            listener?.onPurchaseUpdated(
                viewModel.result.value ?: TapPaymentResult(ErrorCode.PAYMENT_CANCEL.code, "The purchase was canceled"),
                viewModel.purchase
            )
            listener = null
        }
    }

    companion object {
        const val EXTRA_PRODUCT_ID = "product_id"
        const val EXTRA_ACCOUNT_ID = "account_id"
        /**
         * Static so it outlives the calling activity between launchBillingFlow and onDestroy; a
         * second launch replaces it.
         */
        var listener: PurchaseUpdatedListener? = null
    }
}
