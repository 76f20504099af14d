/*
 * Shows the rate prompt and hands each choice to AskRateDialogPresenter, which is built from the
 * application context and the trigger given to newInstance. Rating and contacting support each
 * dismiss the dialog after the presenter acts, while close only dismisses it.
 */
package com.melrolin.ratings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.melrolin.databinding.AskRateDialogFragmentBinding

/**
 * The pre-prompt before the Play review: rate, write to support, or close.
 */
class AskRateDialogFragment : DialogFragment() {

    companion object {
        private const val ARG_TRIGGER = "ARG_TRIGGER"

        @JvmStatic
        fun newInstance(trigger: String): AskRateDialogFragment = AskRateDialogFragment().apply {
            // Stored in arguments so the trigger is still there after the fragment is recreated; a
            // missing value reaches the presenter as null.
            arguments = Bundle().apply { putString(ARG_TRIGGER, trigger) }
        }
    }

    private lateinit var presenter: AskRateDialogPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A fresh presenter is built every time the view is created, holding the application
        // context rather than the activity.
        presenter = AskRateDialogPresenter(requireContext().applicationContext, arguments?.getString(ARG_TRIGGER))
        val binding = AskRateDialogFragmentBinding.inflate(inflater, container, false)

        binding.closeButton.setOnClickListener { dismiss() }
        binding.rateButton.setOnClickListener {
            // The activity is passed in only for this call, because the presenter itself keeps no
            // activity.
            presenter.rateTheApp(requireActivity())
            dismiss()
        }
        binding.contactSupportButton.setOnClickListener {
            presenter.contactSupport()
            dismiss()
        }

        // Counted once per prompt, not again when the dialog is recreated.
        if (savedInstanceState == null) {
            presenter.rateDisplayed()
        }
        return binding.root
    }
}
