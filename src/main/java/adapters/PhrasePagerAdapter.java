/*
 * Supplies the three tabs of a ViewPager, one fragment type per position, with titles taken from
 * the list given to the constructor. Each fragment is created on first request and then kept in a
 * field, so later calls for the same position return the same object.
 */
package adapters;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import tabs.FirstTabFragment;
import tabs.SecondTabFragment;
import tabs.ThirdTabFragment;

public class PhrasePagerAdapter extends FragmentPagerAdapter {

    ArrayList titles;
    ArrayList tabTags;

    final SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();
    FirstTabFragment firstFragment = null;
    SecondTabFragment secondFragment = null;
    ThirdTabFragment thirdFragment = null;

    public PhrasePagerAdapter(FragmentManager fm, ArrayList tabsTitle, ArrayList tabTags) {
        // Behavior 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
        // visible tab's fragment is resumed.
        super(fm, 1);
        this.tabTags = tabTags;
        this.titles = tabsTitle;
    }


    @Override
    public int getCount() {
        // Fixed at three to match the cases handled in getItem.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Positions beyond the titles list get a null title instead of an index exception.
        if (position < titles.size()) {
            return (CharSequence) titles.get(position);
        }
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                if (firstFragment == null)
                    firstFragment = FirstTabFragment.newInstance();
                return firstFragment;
            case 1:
                if (secondFragment == null)
                    secondFragment = SecondTabFragment.newInstance();
                return secondFragment;
            case 2:
                if (thirdFragment == null)
                    thirdFragment = ThirdTabFragment.newInstance();
                return thirdFragment;

        }
        return null;
    }
}
