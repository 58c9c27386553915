/*
 * Runs a three-page swipeable introduction. A ViewPager backed by IntroPagerAdapter shows one
 * SectionFragment per page, and each fragment picks its title, description and icon from arrays
 * using a 1-based section number passed in its arguments. A page-change listener keeps
 * currentPage, the indicator dots, the background colour and the visibility of the Next and Finish
 * buttons in step with the pager. The Next button advances by incrementing currentPage. Skip and
 * Finish both end in closeIntro, which calls the static finishListener if one is set and then
 * finishes the activity; only Finish also stores a preference flag marking the intro as done.
 */
package com.lorbetix.mobilecarriers;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorbetix.mobilecarrierspro.R;

public class ActivityIntro extends AppCompatActivity {

    /**
     * Callback that closeIntro runs just before the activity finishes.
     */
    interface OnIntroFinishedListener {
        void onFinished();
    }

    /**
     * Static, so a listener set through the one-argument constructor is shared by every instance,
     * including one built with the no-argument constructor.
     */
    private static OnIntroFinishedListener finishListener;
    public ActivityIntro(OnIntroFinishedListener listener) {
        finishListener=listener;
    }

    public ActivityIntro() {
    }

    /**
     * Gives the indicator at index page the selected drawable and every other one the unselected
     * drawable; indicators must already be filled, which onCreate does before the first call.
     */
    void updateIndicators(int page){
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(i==page ? R.drawable.indicator_selected_intro : R.drawable.indicator_unselected_intro);

        }
    }

    /**
     * Index of the page on screen; onPageSelected overwrites it after swipes and the Next button
     * increments it.
     */
    int currentPage = 0;
    /**
     * Page count used by the adapter, the last-page checks and the colour blending; it must match
     * the three indicators and the three entries in colors.
     */
    int pageCount = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Draw the layout behind the status bar
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Semi-transparent black status bar
            getWindow().setStatusBarColor(ContextCompat.getColor(getActivityContext(), R.color.black_trans80));
        }

        setContentView(R.layout.activity_pager);


        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        nextButton = findViewById(R.id.intro_btn_next);
        // On API levels up to and including Lollipop the chevron is tinted white in code through
        // tintDrawable.
        if (android.os.Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP) nextButton.setImageDrawable(tintDrawable(ContextCompat.getDrawable(this,R.drawable.ic_chevron_right_24dp),Color.WHITE));
        skipButton = findViewById(R.id.intro_btn_skip);
        finishButton = findViewById(R.id.intro_btn_finish);
        indicatorFirst = findViewById(R.id.intro_indicator_0);
        indicatorSecond = findViewById(R.id.intro_indicator_1);
        indicatorThird = findViewById(R.id.intro_indicator_2);
        mainContent = findViewById(R.id.main_content);
        // Array order matches page indices 0 to 2, which updateIndicators relies on.
        indicators = new ImageView[]{indicatorFirst,indicatorSecond,indicatorThird};
        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        // The first page and its indicator are set directly here, because the page-change listener
        // is only attached below.
        viewPager.setCurrentItem(currentPage);
        updateIndicators(currentPage);

        // All three backgrounds currently resolve to the same colour, so the blend between pages
        // shows no change until they differ; colors is indexed by page.
        final int currentPageBg1 = ContextCompat.getColor(this,R.color.cyan);
        final int currentPageBg2 = ContextCompat.getColor(this,R.color.cyan);
        final int currentPageBg3 = ContextCompat.getColor(this,R.color.cyan);
        final int[] colors = new int[]{currentPageBg1,currentPageBg2,currentPageBg3};

        final ArgbEvaluator evaluator = new ArgbEvaluator();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int positionOffsetPixels) {
                // Blends from page i toward the next page, but on the last page there is no next,
                // so it blends toward itself and stays inside colors. For example, i=0 and v=0.25
                // give a colour a quarter of the way from colors[0] to colors[1].
                int toPos = (i==pageCount-1 ? i : i+1);
                int newColor = (int) evaluator.evaluate(v, colors[i], colors[toPos]);
                viewPager.setBackgroundColor(newColor);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // Records the settled page so that Next continues from it after a manual swipe.
                currentPage = i;
                updateIndicators(i);
                switch (i) {
                    case 0:
                        viewPager.setBackgroundColor(currentPageBg1);
                        break;
                    case 1:
                        viewPager.setBackgroundColor(currentPageBg2);
                        break;
                    case 2:
                        viewPager.setBackgroundColor(currentPageBg3);
                        break;
                }
                // On the last page Next is hidden and Finish shown; with pageCount 3, i=2 hides
                // Next and i=0 or 1 shows it.
                nextButton.setVisibility((i==pageCount-1 ? View.GONE : View.VISIBLE));
                finishButton.setVisibility((i==pageCount-1 ? View.VISIBLE : View.GONE));
            }
        });



        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Increments first and then scrolls with animation; onPageSelected then stores the
                // same index again.
                currentPage++;
                viewPager.setCurrentItem(currentPage,true);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip closes without writing the completion flag.
                closeIntro();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Remember that the intro has been completed
                SharedPreferences pref = getActivityContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("FIRST_TIME_USING", false);
                // apply writes to disk in the background, so closeIntro runs without waiting for
                // the write.
                editor.apply();

                closeIntro();
            }
        });

    }

    /**
     * Returns the activity itself as a Context, used for the colour lookup and for the
     * preferences.
     */
    private Context getActivityContext() {
        return this;
    }

    public void closeIntro() {
        // The listener runs before finish, while the activity is still open.
        if (finishListener!=null) finishListener.onFinished();
        finish();
    }

    CoordinatorLayout mainContent;

    private ViewPager viewPager;
    IntroPagerAdapter pagerAdapter;
    Button skipButton;
    Button finishButton;
    ImageButton nextButton;
    ImageView indicatorFirst;
    ImageView indicatorSecond;
    ImageView indicatorThird;
    ImageView[] indicators;

    /**
     * Wraps the drawable with DrawableCompat so tinting also works on older API levels. It then
     * tints with SRC_IN, which keeps the icon's alpha shape and replaces its colours with the
     * given one. Callers must use the returned wrapper rather than the original drawable.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN);
        return wrappedDrawable;
    }

    /**
     * Inner, not static, so getCount can read the activity's pageCount; FragmentPagerAdapter calls
     * getItem only when a page's fragment does not exist yet in the FragmentManager.
     */
    public class IntroPagerAdapter extends FragmentPagerAdapter {

        IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pages are 0-based but sections are 1-based, so position 0 becomes section 1.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return SectionFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist only for positions 0 to 2; any other position gets null.
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return null;
        }
    }

    /**
     * Static, with a public no-argument constructor, so the system can recreate it; all of its
     * data comes from the arguments Bundle set in newInstance.
     */
    public static class SectionFragment extends Fragment {

        ImageView sectionImage;

        public SectionFragment() {
        }

        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Icons in section order, indexed by section number minus one.
         */
        int sectionImageIds[] = {R.drawable.ic_phone_in_talk_24dp,R.drawable.ic_equalizer_24dp,R.drawable.ic_verified_user_24dp};

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_pager, container, false);
            TextView sectionText = rootView.findViewById(R.id.section_label);
            String[] titles = {getString(R.string.where_are_u_calling),getString(R.string.menu_statistic),getString(R.string.blocker_of_calls)};
            // section_number is 1-based, so subtracting one maps section 1 to index 0; a value
            // outside 1 to 3 would throw ArrayIndexOutOfBoundsException.
            sectionText.setText(titles[getArguments().getInt("section_number")-1]);
            String[] descriptions = {
                    getString(R.string.where_are_u_calling_description),
                    getString(R.string.statictic_description),
                    getString(R.string.blocker_of_calls_description)
            };
            TextView sectionDescription = rootView.findViewById(R.id.section_description);
            sectionDescription.setText(descriptions[getArguments().getInt("section_number")-1]);




            // Hyperlinks (created but not attached to any view)
            SpannableString acceptText = new SpannableString(getString(R.string.press_next_and_accept_hivex));
            // Opens the terms page in whichever app handles ACTION_VIEW for that address;
            // updateDrawState draws the span yellow and without an underline.
            ClickableSpan termsAndConditions = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String url = "https://legal.example/static/en/terms.html";
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.YELLOW);
                    ds.setUnderlineText(false);
                }
            };


            // Same behaviour as termsAndConditions, but it opens the privacy page.
            ClickableSpan privacyPolicy = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String url = "https://legal.example/static/en/privacy.html";
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.YELLOW);
                    ds.setUnderlineText(false);
                }
            };

            sectionImage = rootView.findViewById(R.id.section_img);
            // The icon is set as the view's background, not as its image source.
            sectionImage.setBackgroundResource(sectionImageIds[getArguments().getInt("section_number")-1]);
            return rootView;
        }
    }
}
