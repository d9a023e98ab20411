/*
 * Shows a full-screen, swipeable set of images whose paths or URIs arrive as a string array. Each
 * page is a showimage fragment built from one array entry. The pager opens at the position passed
 * in, and onPageSelected keeps selected_position current so that MakeGUI, rerun on a configuration
 * change, rebuilds the adapter at the same page. Screenshots are blocked with FLAG_SECURE when a
 * passcode is needed on Honeycomb or later, and slide animations are used when entering and when
 * going back.
 */
package app.diary;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class images_pager extends FragmentActivity implements ViewPager.OnPageChangeListener {
    public static final String EXT_Images = "images_uri";
    public static final String EXT_SelectedPosition = "image_position";
    private ImagesPagerAdapter mPagerAdapter;
    private ViewPager mImagesPagerView;
    /**
     * The array passed in EXT_Images; its length is the page count, and it is never changed after
     * onCreate.
     */
    private String[] imgages_;
    /**
     * Starts as the EXT_SelectedPosition extra (0 if absent) and follows the page the user lands
     * on.
     */
    private int selected_position;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * A fresh adapter is made on every call, so pages are rebuilt and the pager jumps back to
     * selected_position.
     */
    private void MakeGUI() {
        mPagerAdapter = new ImagesPagerAdapter(
                getSupportFragmentManager());
        mImagesPagerView.setAdapter(mPagerAdapter);
        mImagesPagerView.setCurrentItem(selected_position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MakeGUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail while a
        // passcode is needed.
        if (Funcs.isNeededPassCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.images_pager);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        Bundle extras = getIntent().getExtras();
        imgages_ = extras.getStringArray(EXT_Images);
        mImagesPagerView = (ViewPager) findViewById(R.id.imagespager);
        mImagesPagerView.setOnPageChangeListener(this);
        mImagesPagerView.setPageMargin(0);
        selected_position = extras.getInt(EXT_SelectedPosition);
        MakeGUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int n_position) {
        // Kept so a rebuild after a configuration change reopens on the page the user was viewing.
        selected_position = n_position;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Funcs.PassLockerOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Funcs.PassLockerOnResume(this);
    }

    /**
     * FragmentStatePagerAdapter keeps only saved state for off-screen pages, so large images are
     * not all held at once.
     */
    private class ImagesPagerAdapter extends FragmentStatePagerAdapter {
        public ImagesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imgages_.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new fragment for one array entry; position is always below
            // getCount().
            return showimage.newInstance(imgages_[position]);
        }
    }

    public void clickToBuyFullVersion(View view) {
        Uri uri = Uri.parse("market://details?id=" + Funcs.buyURL);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

}
