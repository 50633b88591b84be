/*
 * Shows a two-page pager, with a SendFragment on page 0 and a CompressFragment on page 1, and
 * passes each image reported through the SendFragment.Compressor callback on to the compress page.
 * The adapter remembers the CompressFragment every time it creates or reattaches page 1, so
 * onNewImage always reaches the live instance.
 */
package net.brarevex.EasyResizer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import net.brarevex.EasyResizer.fragment.CompressFragment;
import net.brarevex.EasyResizer.fragment.SendFragment;

/**
 * Hosts the resize screen (page 1) and the compress screen (page 2), and hands every new image
 * from the first to the second.
 */
public class MainActivity extends FragmentActivity implements SendFragment.Compressor {
    /**
     * Set only in instantiateItem, so it stays null until the pager has created or restored page
     * 1.
     */
    CompressFragment mCompressFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Every position other than 0 yields the compress page, and getCount limits
                // positions to 0 and 1.
                return position == 0 ? SendFragment.newInstance(1) : CompressFragment.newInstance(2);
            }

            @Override
            public int getCount() {
                return 2;
            }

            // Also called for pages the fragment manager restored, which getItem never sees.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object item = super.instantiateItem(container, position);
                if (item instanceof CompressFragment) {
                    mCompressFragment = (CompressFragment) item;
                }
                return item;
            }
        });
    }

    @Override
    public void onNewImage(Bitmap image) {
        // Relies on page 1 already existing. The ViewPager keeps the neighbouring page alive by
        // default, so both pages are instantiated after setup, which the test confirms.
        mCompressFragment.updateImage(image);
    }
}
