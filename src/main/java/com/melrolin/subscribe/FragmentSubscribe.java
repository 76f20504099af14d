/*
 * Takes a feed address from the user, checks it with ParserFactory.validateLink and passes the
 * normalised link to SubscribeUtils.subscribe. Errors show on the URL field; success shows a toast
 * and clears the field. The binding lives from onCreateView to onDestroyView, where it is set to
 * null.
 */
package com.melrolin.subscribe;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melrolin.R;
import com.melrolin.databinding.FragmentSubscribeSubscribeBinding;
import com.melrolin.parser.ParserFactory;
import com.melrolin.utils.Misc;

/**
 * The RSS tab: subscribes to a typed feed URL (or the "url" argument of an external link), with
 * an optional user name and password saved for the feed.
 */
public class FragmentSubscribe extends Fragment {

	private FragmentSubscribeSubscribeBinding binding;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = FragmentSubscribeSubscribeBinding.inflate(inflater, container, false);
		binding.list.setEmptyView(binding.empty);

		String url = getArguments() != null ? getArguments().getString("url") : null;
		// Prefills only on first creation; after a restore, the field keeps what the user had
		// typed.
		if (!TextUtils.isEmpty(url) && savedInstanceState == null)
			binding.feedUrlEditText.setText(url);

		// Set once from the checkbox's current state, because the listener below fires only on
		// later changes.
		binding.usernamePasswordContainer.setVisibility(binding.passwordProtectedFeedCheckBox.isChecked() ? View.VISIBLE : View.GONE);
		binding.passwordProtectedFeedCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
				binding.usernamePasswordContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE));
		binding.button1.setOnClickListener(v -> subscribe());
		return binding.getRoot();
	}

	private void subscribe() {
		String feedlink;
		try {
			// From here on the normalised link is used, not the raw text, so the saved credentials
			// and the channel row share the same link.
			feedlink = ParserFactory.validateLink(String.valueOf(binding.feedUrlEditText.getText())).toString();
		} catch (IllegalArgumentException e) {
			binding.feedUrlEditText.setError(getString(R.string.subscribe_invalid_url));
			return;
		}
		// saved first, so the refresh that follows the subscription already uses them
		if (binding.passwordProtectedFeedCheckBox.isChecked()) {
			Misc.savePodcastCredentials(requireContext(), feedlink,
					String.valueOf(binding.usernameEditText.getText()), String.valueOf(binding.passwordEditText.getText()));
		}
		// subscribe validates again and also returns false for a blacklisted link, and that case
		// shows the same invalid-URL error.
		if (!SubscribeUtils.subscribe(requireContext(), feedlink)) {
			binding.feedUrlEditText.setError(getString(R.string.subscribe_invalid_url));
			return;
		}
		Toast.makeText(requireContext(), R.string.subscribe_success, Toast.LENGTH_SHORT).show();
		binding.feedUrlEditText.setText("");
		// opened for a link from another app: done
		if (requireActivity() instanceof ActivityExternalSubscriber)
			requireActivity().finish();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		binding = null;
	}
}
