package app.outlink.gol;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerTabStrip;

/**
 * The tab strip of the app's ViewPagers (declared in the layouts inside the ViewPager): the page
 * titles as tabs, a tap on a title moves to its page.
 */
public class GOLPagerTabStrip extends PagerTabStrip {

	public GOLPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
