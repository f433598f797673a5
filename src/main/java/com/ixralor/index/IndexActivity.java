/*
 * Drives the app's entry screens: a splash that loads home data, a terms screen, and the dashboard
 * built from that data. Each screen method is entered through triggerAction with the matching
 * name, and each hands off by triggering the next screen and finishing itself, passing the loaded
 * Record along. The dashboard combines a paged image slider with position dots, a header of
 * rotating top-10 and latest images, and a list of category cells whose heights are fixed after
 * the first layout pass. Category and header clicks load a movie list in the background before
 * opening it, and the slideshow is stopped whenever the activity pauses or stops.
 */
package com.ixralor.index;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.data.ViewHolder;
import com.dalmeria.studio.data.ViewPagerAdapter;
import com.ixralor.AppActivity;
import com.ixralor.OnClickListenerPleaseWait;
import com.ixralor.PairedRecordSetAdapter;
import com.ixralor.R;
import com.ixralor.UnauthroziedException;
import com.ixralor.User;
import com.ixralor.Util;
import com.ixralor.account.AccountActivity;
import com.ixralor.api.WebServices;
import com.ixralor.fonts.FuturaRegular;
import com.ixralor.helpers.IntentHelpter;
import com.ixralor.movies.MoviesActivity;
import com.ixralor.movies.MoviesOnClickListenerPleaseWait;
import com.ixralor.views.RotatingImages;

public class IndexActivity extends AppActivity {

    /**
     * Slider dots are shown only when there are at most this many slides; with more, the dot row
     * is hidden.
     */
    private static final int MAX_SLIDE_DOTS = 7;
    /**
     * Home data passed to __Dashboard; the slider code reads it, so it must be set before
     * handleSliderRotation runs.
     */
    private Record mData = null;
    RemoteAsyncTask<Record> mTask;

    private ListView mList;
    /**
     * One dot view per slide, indexed by page position.
     */
    private ImageView dots[] = null;

    private ViewPagerAdapter adapter;
    /**
     * Slider height in pixels, set in the first layout pass and handed to each slide fragment.
     */
    public int scrollerHeight = 0;
    private HorizontalScrollView mHorizontalDotContainer;

    /**
     * Header added to the phone list; the height of its top-10 image sets the phone cell height.
     */
    ViewGroup mHeaderWrapper;

    /**
     * Shows the splash layout and starts the home data request, which replaces this screen with
     * the dashboard on success.
     */
    public void __ShowSplash() {
        setContentLayout(R.layout.zz_wall, R.id.content);
        setContentView(R.layout.index__showsplash);

        preloadHomePage();
    }

    /**
     * Builds the dashboard from the home data, or sends the user to the Terms screen first.
     */
    public void __Dashboard(final Record data) {
        hideBackButton();
        this.isGooglePlayServicesAvailable(this);

        this.mData = data;

        // Until terms are accepted the dashboard is not built; the Terms screen receives the same
        // data so it can reopen the dashboard without fetching again.
        if (!User.hasAcceptedTermsAndConditions(this)) {
            triggerAction(IndexActivity.class, "Terms", data);
            finish();
        } else {
            requestExitConfirmation(R.string.tap_again_to_exit);

            if (Util.isTabletLandscape(this)) {
                setContentLayout(R.layout.zz_default_dashboard, R.id.content);
            }

            setContentView(R.layout.index__dashboard);

            mList = findViewById(R.id.list);
            /**
             * Setting up the image slider and its dots.
             */
            handleSliderRotation();

            // Runs before the list adapters are built, so on phones the header is already in mList
            // and mHeaderWrapper is set when the layout listener below reads it.
            handleTop10AndLatest(data.getRecordSet("top10"), data.getRecordSet("latest"));

            // Built-in cells, with drawable resource ids as icons; the server's categories from
            // the data are merged in.
            final RecordSet defaultCategories = new RecordSet(
                    new Record("id", "popular", "icon", R.drawable.btn_home_popular, "title", getString(R.string.Popular)),
                    new Record("id", "upcoming", "icon", R.drawable.btn_home_soon, "title", getString(R.string.Comming_soon)),
                    new Record("id", "favorites", "icon", R.drawable.btn_home_favorite, "title", getString(R.string.favorites)),
                    getGenreItem(),
                    new Record("id", "library", "icon", R.drawable.btn_home_video, "title", getString(R.string.Library))
            );


            final RecordSet categories = defaultCategories.merge(data.getRecordSet("categories"));

            // An icon that parses as an integer is a drawable resource id; any other text is
            // wrapped in an ImageForCell for the cell to load.
            for (Record category : categories) {
                try {
                    Integer.parseInt(category.get("icon"));
                } catch (NumberFormatException e) {
                    category.put("icon", new ImageForCell(this, category.get("icon")));
                }
            }

            final RecordSet homeCategories = new RecordSet();

            // Only categories with an icon become cells; the genres item from getGenreItem always
            // has one.
            for (Record category : categories) {
                if (!category.isEmpty("icon")) {
                    homeCategories.add(category);
                }

                category.put("title", category.get("title"));
            }

            // Tablet landscape shows one category per row; other layouts pair two categories per
            // row, each side getting its own listener from homeCellClick.
            if (Util.isTabletLandscape(this)) {
                new RecordSetAdapter(this, homeCategories, R.layout.z__single_item, mList) {
                    @Override
                    public Integer[] customItemViews(Record category, View view) {
                        return new Integer[]{R.id.txt_singleTitle};
                    }

                    @Override
                    public final View each(
                            final Record category, final Integer position, final View item, final View header
                    ) {
                        ((FuturaRegular) item.findViewById(R.id.txt_singleTitle)).setText(category.get("title"));

                        // maxItemHeight only grows here, so each cell drawn afterwards takes the
                        // tallest height measured so far.
                        int itemHeight = item.getMeasuredHeight();
                        if (maxItemHeight < itemHeight)
                            maxItemHeight = itemHeight;

                        AbsListView.LayoutParams lpItem = (AbsListView.LayoutParams) item.getLayoutParams();
                        if (lpItem != null) {
                            lpItem.height = maxItemHeight;

                            ViewHolder itemHolder = ViewHolder.getViewHolder(item);

                            ImageView icon = (ImageView) itemHolder.get("icon");
                            View txt = itemHolder.get(R.id.txt_singleTitle);

                            ViewGroup.LayoutParams lpIcon = icon.getLayoutParams();
                            // The icon gets a square edge from the height left after the title and
                            // vertical padding, e.g. 200 - 40 - 10 - 10 gives a 140 by 140 icon.
                            int dim = maxItemHeight - txt.getMeasuredHeight() - item.getPaddingTop() - item.getPaddingBottom();
                            lpIcon.width = dim;
                            lpIcon.height = dim;
                        }
                        return item;
                    }

                    @Override
                    public void onClick(final Record category, final Integer position, final View item, final View header) {
                        homeCellClick(category).onClick(item);
                    }
                };
            } else {
                new PairedRecordSetAdapter(this, homeCategories, R.layout.z__double_item, mList) {
                    @Override
                    public View.OnClickListener onClick(Record category, View item) {
                        return homeCellClick(category);
                    }
                };
            }

            // Cell height depends on measured sizes, so it is set after the first layout, and the
            // listener removes itself so later layouts do not resize again.
            mList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int listHeight = ((View) mList.getParent()).getMeasuredHeight();
                    int categoriesSize = homeCategories.size();

                    if (Util.isTabletLandscape(IndexActivity.this)) {
                        for (int i = 0; i < mList.getChildCount(); i++) {
                            int itemHeight = mList.getChildAt(i).getMeasuredHeight();
                            if (maxItemHeight < itemHeight)
                                maxItemHeight = itemHeight;
                        }

                        // On tablets spare list height is shared evenly: with a 1000 px list, 150
                        // px cells and 5 categories, 750 < 1000, so each cell becomes 150 + 250 /
                        // 5 = 200 px and the cells fill the list.
                        if (listHeight > maxItemHeight * homeCategories.size()) {
                            maxItemHeight = maxItemHeight + (listHeight - maxItemHeight * categoriesSize) / categoriesSize;
                        }
                    } else {
                        // On phones cells are 70% of the top-10 image height, and the value is
                        // also saved in SharedStorage under "maxItemHeight".
                        maxItemHeight = (int) (RotatingImages.getHeight(mHeaderWrapper.findViewById(R.id.img_top10), false) * 0.7);
                        SharedStorage.put(IndexActivity.this, "maxItemHeight", maxItemHeight);
                    }

                    // Applies the new height to the cells already on screen.
                    for (int i = 0; i < mList.getChildCount(); i++) {
                        View item = mList.getChildAt(i);

                        ViewHolder.getViewHolder(item);

                        changeItemHeight(item);
                    }
                }
            });
            Log.d("INTENT", "INTENT");


            // A pending intent held by IntentHelpter is handled after the dashboard is built. A
            // plain-text send does nothing; a view intent opens movie details when its type equals
            // the _base_url string or when it has no type, while a view intent with any other type
            // is ignored.
            if (IntentHelpter.mActionIntent != null) {
                Log.d("INTENT", "INTENT NIJE NULL");
                final String action = IntentHelpter.mActionIntent.getAction();
                final String type = IntentHelpter.mActionIntent.getType();


                Log.d("INTENT", "I: " + action);
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if (type.equals("text/plain"))
                    {
                    }
                } else if (Intent.ACTION_VIEW.equals(action) && type != null) {

                    if (type.equals(getString(R.string._base_url))) {

                        parseIncomingURL(IntentHelpter.mActionIntent);

                    }

                } else if (Intent.ACTION_VIEW.equals(action)){
                    parseIncomingURL(IntentHelpter.mActionIntent);
                }

            }

        }
    }

    /**
     * The movie id is the text after the last underscore of the intent data, e.g. data ending in
     * "_42" opens details for movie 42.
     */
    private void parseIncomingURL(Intent intent){
        String dataString = intent.getDataString();
        int pos = dataString.lastIndexOf("_");
        String id = dataString.substring(pos + 1);
        triggerAction(MoviesActivity.class, "Details", Integer.parseInt(id));
    }

    /**
     * Accept records the acceptance and reopens the dashboard with the same data; cancel only
     * closes the screen.
     */
    public void __Terms(final Record data) {
        setContentLayout(R.layout.zz_wall, R.id.content);

        setContentView(data, R.layout.index__terms);

        onClick(R.id.btn_accept, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User.acceptTermsAndConditions(context());
                IndexActivity.this.triggerAction(IndexActivity.class, "Dashboard", data);
                finish();
            }
        });

        onClick(R.id.btn_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs again on each retry tap, replacing mTask with a new request.
     */
    private void preloadHomePage() {
        mTask = new RemoteAsyncTask<Record>() {
            @Override
            protected void onPreExecute() {
                // Zero switches the splash to its loading state and clears any retry tap.
                showError(0);
            }

            @Override
            protected Record doInBackground() throws Exception {
                long started = System.currentTimeMillis();
                Record dataForDashboard = WebServices.home(IndexActivity.this.context());
                long diff = System.currentTimeMillis() - started;
                if (diff > 0) {
                    try {
                        Thread.sleep(diff);
                    } catch (InterruptedException e) {
                    }
                }
                return dataForDashboard;
            }

            @Override
            protected void onSuccess(Record result) {
                // The dashboard starts as a new screen with the loaded data and the splash
                // finishes, so back does not return to it.
                triggerAction(IndexActivity.class, "Dashboard", result);
                finish();
            }

            @Override
            protected void onCancelled() {
                finish();
            }

            @Override
            protected void onError_NoNetwork() {
                showError(R.string.network_connection_unavailable);
            }

            @Override
            protected void onError_NetworkTimeout() {
                showError(R.string.network_error_occured);
            }

            @Override
            protected void onError_Other(Exception exception) {
                // Unauthorized failures show no message and leave the loading state as it is.
                if (!(exception instanceof UnauthroziedException))
                    showError(R.string.network_error_occured);
            }
        };

        // The configured minimum splash duration is given in seconds, the unit execute takes.
        mTask.execute(context(), Config.getInt(R.string._min_splash_duration_in_seconds, this));
    }

    /**
     * Returns the listener for one category cell; a null category gets a listener that does
     * nothing.
     */
    private View.OnClickListener homeCellClick(final Record category) {
        if (category == null) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //NOOP
                }
            };
        } else {
            final String categoryId = category.get("id");
            final View.OnClickListener action;

            // Genres fetch the genre list and open the Genres screen, favorites need a logged-in
            // user, and every other id loads its list through getProperCategoryService.
            if (categoryId.equals("genres")) {
                action = getActionForGenres();
            } else if (categoryId.equals("favorites")) {
                action = new MoviesOnClickListenerPleaseWait(context(), new Record("id", "favorites"), 5) {
                    @Override
                    public RecordSet doInBackground() throws Exception {
                        // When logged out, the account screen opens and the same click is replayed
                        // after login; no list opens in that case.
                        if (User.isLoggedIn(context())) {
                            return WebServices.favorites(context(), 0, new RecordSet());
                        } else {
                            triggerAction(AccountActivity.class, "Index");
                            setLoginPostAction(new OnPostLoginActionListener() {
                                @Override
                                public void OnLoginComplete() {
                                    // Builds a fresh listener for the same category and fires it
                                    // with no view.
                                    homeCellClick(category).onClick(null);
                                }
                            });
                        }

                        return skipTrigger();
                    }
                };
            } else {
                action = new MoviesOnClickListenerPleaseWait(context(), category, 4) {
                    @Override
                    public RecordSet doInBackground() throws Exception {
                        return WebServices.getProperCategoryService(context(), category, 0, new RecordSet());
                    }
                };
            }

            return action;
        }
    }

    /**
     * message is a string resource id, or zero for the loading state.
     */
    @SuppressWarnings("deprecation")
    private void showError(int message) {
        View barProgress = findViewById(R.id.bar_progress);
        View txtPingPong = findViewById(R.id.txt_pingpong);
        TextView txtErrorMessage = ((TextView) findViewById(R.id.txt_error));

        if (message == 0) {
            barProgress.setVisibility(View.VISIBLE);
            txtPingPong.setVisibility(View.VISIBLE);
            txtErrorMessage.setVisibility(View.GONE);

            onClick(android.R.id.content, null);
        } else {
            barProgress.setVisibility(View.INVISIBLE);
            txtPingPong.setVisibility(View.INVISIBLE);
            txtErrorMessage.setVisibility(View.VISIBLE);

            // The error text is followed by a blank line and a grey italic hint to tap and retry.
            SpannableBuilder errorMessage = new SpannableBuilder(getString(message) + "\n\n");
            errorMessage.append(getString(R.string.tap_screen_to_try_again), new ForegroundColorSpan(Color.rgb(0x99, 0x99, 0x99)), new StyleSpan(android.graphics.Typeface.ITALIC));
            txtErrorMessage.setText(errorMessage.toSpannable());

            // The whole content area becomes the retry target.
            onClick(android.R.id.content, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preloadHomePage();
                }
            });
        }
    }

    /**
     * Needs mData set; the pager adapter is created only once the container is measured, since the
     * slider height comes from the container's parent.
     */
    public void handleSliderRotation() {
        RecordSet slides = mData.getRecordSet("slider");
        this.dots = new ImageView[slides.size()];
        mHorizontalDotContainer = findViewById(R.id.horizontal_dot_scroll);


        LinearLayout dotContainer = findViewById(R.id.dots_container);
        // Up to seven slides get one inflated dot each with the first marked active; with more,
        // the dot scroller is hidden.
        if (slides.size() <= MAX_SLIDE_DOTS) {
            for (int i = 0; i < slides.size(); i++) {
                getLayoutInflater().inflate(R.layout.z__dot, dotContainer);
                this.dots[i] = (ImageView) dotContainer.getChildAt(i);
                if (i == 0) {
                    this.dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dot_active));
                }
            }
        } else {
            mHorizontalDotContainer.setVisibility(View.GONE);
        }

        final View index__dashboard_slidinglist_container = findViewById(R.id.index__dashboard_slidinglist_container);
        index__dashboard_slidinglist_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removes itself so the sizing and setAdapter run once.
                if (index__dashboard_slidinglist_container.getViewTreeObserver().isAlive())
                    index__dashboard_slidinglist_container.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                if (Util.isTabletLandscape(IndexActivity.this)) {
                    // Tablet landscape uses half the parent's height and applies it to the header
                    // too; other layouts use width / 2.2, e.g. 1080 px wide gives 490 px.
                    scrollerHeight = (((View) index__dashboard_slidinglist_container.getParent()).getMeasuredHeight()) / 2;
                    findViewById(R.id.index__dashboard_header).getLayoutParams().height = scrollerHeight;
                } else {
                    scrollerHeight = (int) (((View) index__dashboard_slidinglist_container.getParent()).getMeasuredWidth() / 2.2);
                }
                index__dashboard_slidinglist_container.getLayoutParams().height = scrollerHeight;

                setAdapter();
            }
        });
    }

    /**
     * Creates the pager adapter over the slides and starts the slideshow; fragments get the height
     * computed in handleSliderRotation.
     */
    protected void setAdapter() {
        RecordSet slides = mData.getRecordSet("slider");
        adapter = new ViewPagerAdapter(this, R.id.pager_galery, slides, slides.size()) {
            // Page whose dot is active; starts at 0 to match the first dot set active in
            // handleSliderRotation.
            int lastPosition;
            boolean fragmentFlag = false;

            @Override
            public DalmeriaFragment<DalmeriaActivity> getFragment(final RecordSet data, final int position, ViewPager pager) {
                GaleryFragment currentFragment = (GaleryFragment) new GaleryFragment(IndexActivity.this).setData(data.get(position));
                currentFragment.setmHeight(scrollerHeight);


                // Only the first fragment sizes the pager, using its width and height.
                if (!fragmentFlag) {
                    pager.setLayoutParams(new RelativeLayout.LayoutParams(currentFragment.getmWidth(), currentFragment.getmHeight()));
                    fragmentFlag = true;
                }
                return currentFragment;
            }

            @Override
            public void onPageScrollStateChangedd(int state) {
                // A user drag stops the slideshow, and the next page change restarts it.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    stopSlideShow();
                    setSlidderStoped(true);
                }
            }

            @Override
            public void onPageChanged(int position) {
                // Restarts the slideshow that a drag stopped.
                if (isSlidderStoped()) {
                    slideShow(4);
                    setSlidderStoped(false);
                }

                // Dots exist only for seven or fewer slides.
                if (slides.size() <= MAX_SLIDE_DOTS) {

                    if (position == 0) {
                        dots[position].setImageDrawable(ContextCompat.getDrawable(IndexActivity.this, R.drawable.dot_active));

                        if (mHorizontalDotContainer != null) {
                            mHorizontalDotContainer.scrollTo(0, 0);
                        }
                    }

                    // Moves the active mark from the previous page's dot to the current one.
                    dots[lastPosition].setImageDrawable(ContextCompat.getDrawable(IndexActivity.this, R.drawable.dot_inactive));
                    dots[position].setImageDrawable(ContextCompat.getDrawable(IndexActivity.this, R.drawable.dot_active));
                    lastPosition = position;

                    if (mHorizontalDotContainer != null) {
                        final int[] locationBounds = new int[2];
                        final Rect scrollBounds = new Rect();

                        dots[position].getLocationOnScreen(locationBounds);
                        mHorizontalDotContainer.getHitRect(scrollBounds);

                        // When the active dot's screen x lies past the right edge of the dot
                        // scroller, scrolls right by that x to bring it into view; returning to
                        // page 0 scrolls back to the start above.
                        if (locationBounds[0] > scrollBounds.right) {
                            mHorizontalDotContainer.smoothScrollTo(mHorizontalDotContainer.getScrollX() + locationBounds[0], 0);
                        }
                    }
                }

            }
        };

        adapter.notifyDataSetChanged();
        adapter.slideShow(4);
    }

    /**
     * Builds the header with rotating top-10 and latest images; tapping either image's parent
     * loads the matching list before opening it.
     */
    private void handleTop10AndLatest(RecordSet top10, RecordSet latest) {
        final ViewGroup headerWrapper = (ViewGroup) inflate(R.layout.index__dashboard_header, null);

        RotatingImages imagesForTop10 = ((RotatingImages) headerWrapper.findViewById(R.id.img_top10));
        imagesForTop10.set(extractImages(top10), Util.isTabletLandscape(this));
        ((View) imagesForTop10.getParent()).setOnClickListener(new MoviesOnClickListenerPleaseWait(context()) {
            @Override
            public RecordSet doInBackground() throws Exception {
                return WebServices.getProperCategoryService(context(), new Record("id", "top10"), 0, new RecordSet());
            }
        });

        RotatingImages imagesForLatest = ((RotatingImages) headerWrapper.findViewById(R.id.img_latest));
        imagesForLatest.set(extractImages(latest), Global.isLandscape(getApplicationContext()));
        ((View) imagesForLatest.getParent()).setOnClickListener(new MoviesOnClickListenerPleaseWait(context(), (new Record("id", "latest")), 6) {
            @Override
            public RecordSet doInBackground() throws Exception {
                return WebServices.getProperCategoryService(context(), new Record("id", "latest"), 0, new RecordSet());
            }
        });

        //Make sure that empty header doesn't steal the click somehow
        headerWrapper.setOnClickListener(null);

        // On tablets the header fills its own container; otherwise it becomes the list's header
        // and is kept in mHeaderWrapper.
        if (Util.isTabletLandscape(this)) {
            ((ViewGroup) findViewById(R.id.index__dashboard_header_container)).addView(headerWrapper);
            headerWrapper.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            mList.addHeaderView(mHeaderWrapper = headerWrapper);
        }
    }

    /**
     * Returns each movie's landscape_image in list order; an empty set gives an empty array.
     */
    private String[] extractImages(RecordSet movies) {
        String[] images = new String[movies.size()];

        for (int i = 0; i < images.length; i++) {
            images[i] = movies.get(i).get("landscape_image");
        }

        return images;
    }

    private Record getGenreItem() {
        return new Record("id", "genres", "icon", R.drawable.btn_home_genres, "title", getString(R.string.Genres));
    }

    /**
     * Fetches the genre list in the background, then opens the Genres screen of MoviesActivity
     * with it.
     */
    private View.OnClickListener getActionForGenres() {
        return new OnClickListenerPleaseWait<RecordSet>(this) {
            @Override
            public RecordSet doInBackground() throws Exception {
                return WebServices.genres(context());
            }

            @Override
            public void onSuccess(RecordSet genres) {
                triggerAction(MoviesActivity.class, "Genres", genres);
            }
        };
    }

    @Override
    public void onResume() {

        if (mData != null) {

            ;
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the slideshow while off screen and drops the adapter, so an onStop that follows
        // onPause skips this.
        if (adapter != null) {
            adapter.stopSlideShow();
            adapter = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause runs before onStop, so the slideshow halts as soon as the screen loses focus.
        if (adapter != null) {
            adapter.stopSlideShow();
            adapter = null;
        }
    }
}
