package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of activity_chanbrowser (ActivityChanbrowserBinding.pagertabstrip): a PagerTabStrip
 * decor of the channel browser's ViewPager.
 */
public class CustomPagerTabStrip extends PagerTabStrip {

    public CustomPagerTabStrip(Context context) {
        super(context);
    }

    public CustomPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
