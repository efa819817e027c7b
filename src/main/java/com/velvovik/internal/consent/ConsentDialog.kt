/*
 * The consent dialog used when Material's BottomSheetDialog is absent: a dialog at the bottom of
 * the screen, across its width, with a behavior like the bottom sheet's.
 */
package com.velvovik.internal.consent

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup

class ConsentDialog(context: Context) : Dialog(context) {

    /** Slides the dialog out when it is dismissed. */
    var dismissWithAnimation = false

    val behavior = Behavior()

    override fun onStart() {
        super.onStart()
        window?.apply {
            setGravity(Gravity.BOTTOM)
            if (dismissWithAnimation) setWindowAnimations(android.R.style.Animation_InputMethod)
        }
    }

    inner class Behavior {

        /** A sheet that can't be dragged can't be dismissed by a touch outside either. */
        fun setDraggable(draggable: Boolean) {
            setCanceledOnTouchOutside(draggable)
        }

        /** 3 expanded: across the whole width; 5 hidden: dismissed; else as laid out. */
        fun setState(state: Int) {
            when (state) {
                3 -> window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                5 -> dismiss()
            }
        }
    }
}
