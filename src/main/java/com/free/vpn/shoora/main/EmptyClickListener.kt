/*
 * Click listener that does nothing, used to make views absorb taps.
 */
package com.free.vpn.shoora.main

import android.view.View

object EmptyClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
    }
}
