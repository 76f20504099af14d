/*
 * Hosts the two onboarding pages in a ViewPager and shares one OnboardingPresenter with them. The
 * fragment factory and lifecycle callbacks are installed before super.onCreate, so fragments
 * restored there are built with the presenter and attached to it once their views exist. The
 * buttons follow the current page and the presenter's checked topics, and moving to the
 * suggestions page also sends an event for that page.
 */
package com.melrolin.onboarding

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.melrolin.BaseActivity
import com.melrolin.databinding.ActivityOnboardingBinding
import com.melrolin.premium.PremiumHelper
import com.melrolin.utils.Events
import org.greenrobot.eventbus.EventBus

/**
 * First-run onboarding: page 0 picks topics (TopicsFragment), page 1 picks series among the
 * directory's suggestions for them (SeriesSuggestionsFragment); continue on page 1 subscribes the
 * chosen series, refreshes them and closes.
 */
class ActivityOnboarding : BaseActivity() {

    private lateinit var binding: ActivityOnboardingBinding
    private lateinit var presenter: OnboardingPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        presenter = OnboardingPresenter(this)
        // Both pages get the presenter from here, also when the fragment manager rebuilds them
        // after a restore (TopicsFragment has no empty constructor).
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                when (className) {
                    TopicsFragment::class.java.name -> TopicsFragment(presenter)
                    SeriesSuggestionsFragment::class.java.name -> SeriesSuggestionsFragment().also { it.presenter = presenter }
                    else -> super.instantiate(classLoader, className)
                }
        }
        // With false, only this manager's own fragments are watched, not nested ones.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                // Attaching and detaching follow each page's view, so the presenter only calls
                // pages whose views exist and replays loaded state to a recreated view.
                if (f is IOnboardingView) presenter.attachView(f)
            }

            override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is IOnboardingView) presenter.detachView(f)
            }
        }, false)
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.viewPager.adapter = object :
            FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = 2

            // Pages come from the same factory as restored ones, so both kinds receive the
            // presenter.
            override fun getItem(position: Int): Fragment =
                supportFragmentManager.fragmentFactory.instantiate(
                    classLoader,
                    (if (position == 0) TopicsFragment::class.java else SeriesSuggestionsFragment::class.java).name
                )
        }
        binding.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateButtons()
                if (position == PAGE_SUGGESTIONS) {
                    // The suggestions page listens on the EventBus 3 bus while it is resumed.
                    binding.viewPager.post {
                        EventBus.getDefault().post(Events.OnboardingPageSelectedSeriesSuggestions())
                    }
                }
            }
        })
        // Re-evaluates the buttons whenever the checked topics change.
        presenter.selectionChangedListener = { updateButtons() }
        binding.continueButton.setOnClickListener { onContinue() }
        binding.navigateBackButton.setOnClickListener { binding.viewPager.currentItem = PAGE_TOPICS }
        updateButtons()
        presenter.loadChannels()
    }

    private fun onContinue() {
        // With no topic checked, continue does nothing on the first page, and updateButtons has
        // disabled it as well.
        if (binding.viewPager.currentItem == PAGE_TOPICS) {
            if (presenter.channelsSelectedChannelsIDs.isNotEmpty()) {
                binding.viewPager.currentItem = PAGE_SUGGESTIONS
            }
        } else {
            // Subscribing runs first; then the upgrade screen is opened from this activity before
            // it finishes.
            presenter.subscribeChosenSeries()
            PremiumHelper.showUpgradeScreenAfterOnboarding(this)
            finish()
        }
    }

    private fun updateButtons() {
        val onTopics = binding.viewPager.currentItem == PAGE_TOPICS
        binding.navigateBackButton.visibility = if (onTopics) View.INVISIBLE else View.VISIBLE
        val canContinue = !onTopics || presenter.channelsSelectedChannelsIDs.isNotEmpty()
        binding.continueButton.isEnabled = canContinue
        // The button is always selected, and only the alpha shows the disabled state, for example
        // 0.5 with no topic checked.
        binding.continueButton.isSelected = true
        binding.continueButton.alpha = if (canContinue) 1f else 0.5f
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back on the suggestions page returns to the topics page instead of leaving onboarding.
        if (binding.viewPager.currentItem == PAGE_SUGGESTIONS) {
            binding.viewPager.currentItem = PAGE_TOPICS
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    companion object {
        private const val PAGE_TOPICS = 0
        private const val PAGE_SUGGESTIONS = 1
    }
}
