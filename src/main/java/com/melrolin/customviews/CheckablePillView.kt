package com.melrolin.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Checkable
import android.widget.FrameLayout
import com.melrolin.databinding.CheckablePillViewBinding

/**
 * A topic pill of the onboarding that is checked or not.
 */
class CheckablePillView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), Checkable {

    private val binding = CheckablePillViewBinding.inflate(LayoutInflater.from(context), this, true)
    private var checked = false

    var text: CharSequence?
        get() = binding.title.text
        set(value) {
            binding.title.text = value
        }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        binding.root.isSelected = checked
        binding.title.isSelected = checked
    }

    override fun isChecked(): Boolean = checked

    override fun toggle() {
        isChecked = !checked
    }
}
