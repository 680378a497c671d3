/*
 * Shows the outcome of a finished mission: the stars before and after, a badge, the correct-answer
 * ratio, and a pager with one page per question plus a strip of indicators. The start helpers pack
 * the mission id, name, unique key, cache and a redirect flag into the intent. onCreate reads them
 * back, builds the views, wires the listeners and posts the mission-result request. When a
 * response arrives, bindResult fills the summary, the indicator list and the pager are built from
 * the response's answer log and question content, the cache is saved and an analytics event is
 * recorded. The level and badgeState that bindResult sets are read later by navigation and
 * analytics.
 */
package com.norteno.dahai.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.adapter.OptionIndicatorAdapter;
import com.norteno.dahai.adapter.SimpleFragmentPagerAdapter;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.download.DownloadOverActivity;
import com.norteno.dahai.fragment.FeedbackOptionsFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.HttpResultCallback;
import com.norteno.dahai.model.MissionCache;
import com.norteno.dahai.model.MissionResult;
import com.norteno.dahai.model.question.QuestionContent;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.tools.SpanUtils;
import com.norteno.dahai.ui.view.NestedViewPager;
import com.norteno.dahai.ui.widget.QuestionIndicatorDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuestionFeedbackActivity extends ToolbarActivity {

    public static final  String EXTRA_MISSION_LEVEL  = "MissionLevelExtra";
    private static final String EXTRA_MISSION_ID     = "MissionIdExtra";
    private static final String EXTRA_MISSION_NAME   = "MissionNameExtra";
    private static final String EXTRA_MISSION_UNIQUE = "MissionUniqueExtra";
    private static final String EXTRA_IS_TO_MAIN_ACTIVITY = "IsToMainActivityExtra";
    public static final  String EXTRA_MISSION_CACHE = "mission_cache";

    private static final String TAG = QuestionFeedbackActivity.class.getSimpleName();

    private int    missionId;
    /**
     * Holds the current star level from the response. It stays 0 until a response has been bound
     * and is passed on when leaving the screen.
     */
    private int    level;
    private String missionName;
    private String missionUnique;
    /**
     * Set by updateBadge to 0 for a first attempt or unchanged level, 1 for a better level and -1
     * for a worse one. It is sent as "results" in the analytics event.
     */
    private int    badgeState;

    private NestedScrollView  scrollView;
    private View              indicatorLayout;
    private NestedViewPager   pager;
    private Button            goHomeButton;
    private TextView          feedbackLabel;
    private TextView          correctRatioText;
    private ImageView         badgeImage;
    private RatingBar         lastRating;
    private TextView          lastStarLabel;
    private RatingBar         currentRating;
    private TextView          currentStarLabel;
    private TextView          indicatorLabel;
    private RecyclerView      indicatorList;
    private OptionIndicatorAdapter indicatorAdapter;

    private MissionCache missionCache;

    /**
     * Same as startWithRedirect with the redirect flag set to true, so leaving this screen goes to
     * the main screen.
     */
    public static void start(Context from, int missionId, String missionName, String missionUnique, MissionCache missionCache) {
        startWithRedirect(from, missionId, missionName, missionUnique, missionCache, true);
    }
    public static void startWithRedirect(Context from, int missionId, String missionName, String missionUnique, MissionCache missionCache, boolean isToMainActivity) {
        Intent intent = new Intent(from, QuestionFeedbackActivity.class);
        intent.putExtra(EXTRA_MISSION_ID, missionId);
        intent.putExtra(EXTRA_MISSION_NAME, missionName);
        intent.putExtra(EXTRA_MISSION_UNIQUE, missionUnique);
        intent.putExtra(EXTRA_MISSION_CACHE, missionCache);
        intent.putExtra(EXTRA_IS_TO_MAIN_ACTIVITY, isToMainActivity);
        // With FORWARD_RESULT, any result this screen sets goes to whoever started the calling
        // activity, not to the calling activity itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_feedback);

        // The order matters: the extras must be read before initViews uses missionName for the
        // title, and the views must exist before the listeners are attached. The request goes last
        // because its callback writes into those views.
        readExtras();
        initViews();
        setListeners();

        loadMissionData();
    }

    private void readExtras() {
        missionId = getIntent().getIntExtra(EXTRA_MISSION_ID, 0);
        missionName = getIntent().getStringExtra(EXTRA_MISSION_NAME);
        missionUnique = getIntent().getStringExtra(EXTRA_MISSION_UNIQUE);
        // This may be null. In that case saveMissionCache skips saving, and null is passed on to
        // the main screen.
        missionCache = getIntent().getParcelableExtra(EXTRA_MISSION_CACHE);
    }

    private void initViews() {
        setNavigationIcon(R.drawable.icon_back);
        setTitleText(missionName);

        scrollView = (NestedScrollView) findViewById(R.id.scroll_feedback);
        indicatorLayout = findViewById(R.id.layout_indicator);

        pager = (NestedViewPager) findViewById(R.id.pager_feedback);
        goHomeButton = (Button) findViewById(R.id.btn_go_home);
        feedbackLabel = (TextView) findViewById(R.id.label_feedback);
        badgeImage = (ImageView) findViewById(R.id.img_badge);
        correctRatioText = (TextView) findViewById(R.id.tv_correct_ratio);
        lastRating = (RatingBar) findViewById(R.id.rating_last);
        lastStarLabel = (TextView) findViewById(R.id.label_last_star);
        currentRating = (RatingBar) findViewById(R.id.rating_current);
        currentStarLabel = (TextView) findViewById(R.id.label_current_star);
        indicatorLabel = (TextView) findViewById(R.id.label_indicator);

        indicatorList = (RecyclerView) findViewById(R.id.recycler_indicator_question);
        // Indicators run horizontally, one per question, and are decorated with
        // QuestionIndicatorDecoration.
        indicatorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        indicatorList.addItemDecoration(new QuestionIndicatorDecoration(this));
    }

    private void setListeners() {
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        goHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToMain();
            }
        });

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // getTop is the layout position, and setY only adds a translation, so getTop stays
                // the resting position. For example, with a top of 400: a scrollY of 250 leaves
                // the indicator at 400, and a scrollY of 600 moves it to 600, which pins it to the
                // top of the visible area.
                float indicatorViewTop = indicatorLayout.getTop();
                //当指示器滚动至顶部时，一直固定
                indicatorLayout.setY(indicatorViewTop > scrollY ? indicatorViewTop : scrollY);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator strip in step with swiping. The selected indicator is marked
                // and scrolled into view, the pager's height is reset for the new page, and the
                // list is redrawn.
                indicatorAdapter.selectPosition(position);
                indicatorList.smoothScrollToPosition(position);
                pager.resetHeight();
                indicatorAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void loadMissionData() {
        // These are the request parameters for the result endpoint: the mission id and the unique
        // key taken from the intent.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("mission_id", missionId);
        params.put("mission_unique", missionUnique);
        Logger.debug(TAG, new Object[]{"mission_id: " +missionId+"mission_unique: "+missionUnique});
        HttpRequestManager.post(ApiUrls.URL_MISSION_RESULT,
                        params,
                        new HttpResultCallback<MissionResult>() {
                            @Override
                            public void onHttpResult(RequestTask requestTask, @Nullable MissionResult response) {
                                // On a null response nothing is bound, and the screen keeps its
                                // layout defaults.
                                if(response != null) {
                                    Logger.debug(TAG, new Object[]{new Gson().toJson(response)});
                                    bindResult(response);
                                    indicatorLabel.setText("视频中共出现了" + response.getQuestionTotal() + "道题（也可在我的错题记录查看错题）");
                                    indicatorAdapter = new OptionIndicatorAdapter(QuestionFeedbackActivity.this, response.getLog());
                                    indicatorAdapter.setOnIndicatorClickListener(new OptionIndicatorAdapter.OnIndicatorClickListener() {
                                        @Override
                                        public void onIndicatorClick(int position) {
                                            // Tapping an indicator moves the pager, which in turn
                                            // fires onPageSelected to update the strip.
                                            pager.setCurrentItem(position);
                                        }
                                    });
                                    indicatorList.setAdapter(indicatorAdapter);
                                    List<Fragment> fragments = createFragments(response.getLog(), response.getContent());
                                    SimpleFragmentPagerAdapter adapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments);
                                    pager.setAdapter(adapter);
                                    // The limit counts pages kept alive on each side of the
                                    // current one, so using the question total keeps every
                                    // question page in memory.
                                    pager.setOffscreenPageLimit(response.getQuestionTotal());

                                    // The cache is saved before the empty-content check, so it is
                                    // saved for every non-null response.
                                    saveMissionCache();

                                    // The event needs the first question's subject name, so it is
                                    // skipped when there is no content.
                                    if (response.getContent() == null || response.getContent().isEmpty()) {
                                        return;
                                    }

                                    Map<String, String> eventMap = new ArrayMap<String, String>();
                                    eventMap.put("userID", String.valueOf(UserDbManager.getInstance(QuestionFeedbackActivity.this).getCurrentUser().getUid()));
                                    eventMap.put("missionID", String.valueOf(missionId));
                                    eventMap.put("subjects", response.getContent().get(0).getSubjectName());
                                    eventMap.put("results", String.valueOf(badgeState));
                                    // A beforeLevel of -1 means there was no earlier attempt, so
                                    // repetition is 0; otherwise it is 1.
                                    eventMap.put("repetition", String.valueOf(response.getBeforeLevel() == -1 ? 0 : 1));
                                    Logger.debug(TAG, new Object[]{"eventMap: " + eventMap.toString()});

                                    Analytics.recordEventWithParams(QuestionFeedbackActivity.this, "dhvideo0090", eventMap);

                                }
                            }
                        }
        );
    }

    /**
     * A beforeLevel of -1 marks a first attempt. For example, before -1 and current 2: the
     * previous rating and its label are hidden, the previous rating is set to 0, the label reads
     * "共获得", and the badge is normal with state 0.
     */
    private void bindResult(MissionResult response) {
        int beforeLevel = response.getBeforeLevel();
        int currentLevel = response.getLevel();
        this.level = currentLevel;

        updateStarLabels(beforeLevel != -1);
        lastRating.setRating(beforeLevel == -1 ? 0 : beforeLevel);
        currentRating.setRating(currentLevel);
        updateBadge(beforeLevel, currentLevel);
        updateCorrectRatio(response.getQuestionTotal(), response.getQuestionCorrect(), response.getRate());
    }
    private void updateStarLabels(boolean hasBeforeStar) {
        lastRating.setVisibility(hasBeforeStar ? View.VISIBLE : View.GONE);
        lastStarLabel.setVisibility(!hasBeforeStar ? View.GONE : View.VISIBLE);
        currentStarLabel.setText(hasBeforeStar ? "本次获得" : "共获得");
    }
    /**
     * The three branches cover every pair of levels. For example, before 3 and current 1 selects
     * the strive badge and sets badgeState to -1.
     */
    private void updateBadge(int beforeLevel, int currentLevel) {
        if (beforeLevel == -1 || beforeLevel == currentLevel) {
            badgeImage.setImageResource(R.drawable.ic_badge);
            feedbackLabel.setText(getString(R.string.feedback_badge_normal));
            badgeState = 0;
        } else if (beforeLevel < currentLevel) {
            badgeImage.setImageResource(R.drawable.ic_badge_better);
            feedbackLabel.setText(getString(R.string.feedback_badge_better));
            badgeState = 1;
        } else if (beforeLevel > currentLevel) {
            badgeImage.setImageResource(R.drawable.ic_badge_strive);
            feedbackLabel.setText(getString(R.string.feedback_badge_strive));
            badgeState = -1;
        }
    }
    /**
     * The label text is used only where the resources are not available.
     */
    private void updateCorrectRatio(int questionTotal, int correct, String ratio) {
        int blackColor = Color.BLACK;
        if (getResources() != null) {
            blackColor = getResources().getColor(R.color.colorLabelText);
        }

        StringBuilder builder = new StringBuilder();
        builder.append("做了 ").append(questionTotal).append(" 道题，答对 ").append(correct).append(" 道，正确率 ").append(ratio);
        // For total 5 and correct 3, the text begins "做了 5 道题，答对 3 道". questionStart is 2 and
        // questionEnd is 5, so the span covers " 5 ". correctStart is 10, and the search for the
        // second 道 starts after index 5 and finds 13. The ratio range runs from just after 率 to
        // the end of the text.
        int questionStart = builder.indexOf("了")+1;
        int questionEnd = builder.indexOf("道");
        int correctStart = builder.indexOf("对")+1;
        int correctEnd = builder.indexOf("道", questionEnd+1);
        int rateStart = builder.indexOf("率")+1;
        int rateEnd = builder.length();
        // The three ranges are applied in turn, innermost call first: question count, then correct
        // count, then ratio.
        SpannableString ratioText = SpanUtils.setForegroundAndStyle(SpanUtils.setForegroundAndStyle(SpanUtils.setForegroundAndStyle(builder, blackColor, questionStart, questionEnd, Typeface.NORMAL), blackColor, correctStart, correctEnd, Typeface.NORMAL), blackColor, rateStart, rateEnd, Typeface.NORMAL);
        correctRatioText.setText(ratioText);
    }

    /**
     * Builds one page per content item, in order, and passes its index as the position. Each page
     * gets the submitted answer looked up by question id, which is null when the log has no entry
     * for that id. Null content yields an empty list.
     */
    private List<Fragment> createFragments(Map<Integer, MissionResult.SubmitAnswer> submitAnswerMap, List<QuestionContent> contents) {
        List<Fragment> fragments = new ArrayList<>();
        for (int i = 0; contents != null && i < contents.size(); i++) {
            QuestionContent content = contents.get(i);
            fragments.add(FeedbackOptionsFragment.newAnswerInstance(submitAnswerMap.get(content.getQuestionId()), content, i));
        }
        return fragments;
    }

    private void saveMissionCache() {
        if (missionCache != null) {
            AppPreferences.saveMissionCache(this, missionCache);
        }
    }

    public NestedViewPager getViewPager() {
        return pager;
    }

    @Override
    public void onBackPressed() {
        // A missing flag defaults to true. super is not called, so back never simply closes this
        // screen: it opens the main screen, or the download-over screen with the mission id as a
        // string and the current level.
        boolean isToMainActivity = getIntent().getBooleanExtra(EXTRA_IS_TO_MAIN_ACTIVITY, true);
        if(isToMainActivity) {
            navigateToMain();
        }else {
            DownloadOverActivity.start(this, String.valueOf(missionId), level);
        }
    }

    private void navigateToMain() {
        // Passes the level bound from the response, or 0 if none arrived, together with the cache
        // from the intent.
        MainActivity.startWithMission(QuestionFeedbackActivity.this, level, missionCache);
    }
}
