/*
 * Supplies three fixed pages to a FragmentPagerAdapter. All three fragments are built once in the
 * constructor, and getItem returns those same instances. As a result, the click listener passed in
 * reaches pages two and three, and the public fields give callers direct access to each page.
 */
package com.alderex.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class CameraViewPagerAdapter extends FragmentPagerAdapter {

    Context context;
    LayoutInflater inflater;

    public CameraViewLayoutOne layoutOne;
    public CameraViewLayoutTwo layoutTwo;
    public CameraViewLayoutThree layoutThree;

    public CameraViewPagerAdapter(Context _context, FragmentManager fragmentManager, View.OnClickListener listener) {
        super(fragmentManager);
        context = _context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutOne = (CameraViewLayoutOne) CameraViewLayoutOne.newInstance(context);
        layoutTwo = (CameraViewLayoutTwo) CameraViewLayoutTwo.newInstance(context, listener);
        layoutThree = (CameraViewLayoutThree) CameraViewLayoutThree.newInstance(context, listener);

    }

    @Override
    public Fragment getItem(int position) {

        // A position outside 0 to 2 falls through the switch and returns this empty Fragment.
        // getCount keeps the pager from asking for such a position.
        Fragment fragment = new Fragment();
        switch (position) {
            case 0:
                fragment = layoutOne;
                break;

            case 1:
                fragment = layoutTwo;
                break;

            case 2:
                fragment = layoutThree;
                break;
        }

        return  fragment;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases handled in getItem.
        return 3;
    }
}
