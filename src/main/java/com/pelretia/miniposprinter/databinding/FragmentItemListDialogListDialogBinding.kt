/*
 * Inflates the layout once and looks up its five views in the constructor, so callers get typed
 * fields. Only inflate can build one.
 */
package com.pelretia.miniposprinter.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelretia.miniposprinter.R

/**
 * What view binding would generate for fragment_item_list_dialog_list_dialog.xml, written by
 * hand since Maven has no generator for it.
 */
class FragmentItemListDialogListDialogBinding private constructor(val root: View) {
    /**
     * Each id must be in the layout; otherwise a null reaches a non-null field and construction
     * throws.
     */
    val status: TextView = root.findViewById(R.id.status)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val list: RecyclerView = root.findViewById(R.id.list)
    val iconButton: Button = root.findViewById(R.id.iconButton)
    val actionBtn: Button = root.findViewById(R.id.actionBtn)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentItemListDialogListDialogBinding {
            // Inflating with false returns the layout's own root, which is then added to the
            // parent by hand, so root is never the parent.
            val root = inflater.inflate(R.layout.fragment_item_list_dialog_list_dialog, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentItemListDialogListDialogBinding(root)
        }
    }
}
