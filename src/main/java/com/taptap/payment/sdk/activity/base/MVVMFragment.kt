/*
 * A fragment that inflates its layout and reaches the ViewModels its arguments name: a
 * ViewModelArgumentForActivity's ViewModel belongs to the activity, so the fragments of one screen
 * share it.
 */
package com.taptap.payment.sdk.activity.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class ViewModelArgumentForActivity(val id: Int, val clazz: Class<out ViewModel>)

abstract class MVVMFragment(
    private val layoutId: Int,
    vararg val viewModelArguments: ViewModelArgumentForActivity
) : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId, container, false)
}

operator fun <T : ViewModel> MVVMFragment.get(clazz: KClass<T>): T {
    return ViewModelProvider(requireActivity()).get(clazz.java)
}
