/*
 * Checks with the server whether a mission's video may be opened, and then opens it or explains
 * why not. startMission stores the school and list positions in fields, then loadMission posts the
 * mission's subject to the rule-check endpoint. Status 1 leads to openVideo; any other reply, or a
 * failure, goes to handleError, which shows a toast or one of several dialogs leading to login,
 * the membership page, or opening the video anyway. The private getters read mission data from
 * whichever concrete MissionItem type is passed and fall back to 0. One request is held at a time,
 * and onDestroy cancels it.
 */
package com.norteno.dahai.activity;

import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.account.LoginActivity;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.fragment.dialog.BaseDialogFragment;
import com.norteno.dahai.fragment.dialog.LoginedDialogFragment;
import com.norteno.dahai.fragment.dialog.MembershipRenewDialogFragment;
import com.norteno.dahai.fragment.dialog.VisitorLoginDialogFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HistoryBean;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.MissionBean;
import com.norteno.dahai.model.MissionCache;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.model.question.MissionLastBean;
import com.norteno.dahai.tools.AppPreferences;
import com.norteno.dahai.wrongquestion.MissionHistoryActivity;
import com.norteno.dahai.wrongquestion.WrongQuestionActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descriptions:请求视频检查的基类
 */
public abstract class CheckMissionBaseActivity extends ToolbarActivity {
    /**
     * The one check request in flight; replaced on every loadMission and cancelled and cleared in
     * onDestroy.
     */
    private RequestTask request;
    /**
     * Like position, only copied into the MissionCache, so it matters only when school is
     * non-null.
     */
    private int maxPosition;
    private int position;
    /**
     * A null school makes openVideo take the download path; loadMission called on its own reuses
     * whatever startMission last stored here.
     */
    private SchoolBean school;

    /**
     * 开启请求视频的方法
     */
    public void startMission(MissionItem item, SchoolBean school, int position, int maxPosition) {
        // These fields are set before the request starts, so the success callback's openVideo
        // reads the values for this mission.
        this.school = school;
        this.position = position;
        this.maxPosition = maxPosition;
        loadMission(item);
    }

    /**
     * 开启请求
     *
     * @param item 关卡数据
     */
    public void loadMission(final MissionItem item) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        // Gives 0 when the item is none of the three known bean types, and 0 is then sent as the
        // subject.
        int subject = getSubject2(item);//关卡科目id
        params.put("subject", subject);
        // A check still on its way is cancelled first, so only the latest tap opens its mission
        // and onDestroy cancels the one left.
        if (request != null) {
            request.cancel();
        }
        request = HttpRequestManager.post(ApiUrls.URL_RULE_CHECK, params, new
                FinalTypeCaptureCallback<String>() {
                    @Override
                    public void onSuccess(RequestTask task, @Nullable String t) {
                        // A null body is treated like a network failure: code 500 leads
                        // handleError to show only a toast.
                        if (t == null) {
                            handleError(500, getString(R.string.network_error), item);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(t);
                                // optInt yields 0 for a missing key, so a reply without status
                                // goes to the error branch; if error_code is missing too,
                                // handleError gets 0 and shows nothing.
                                int status = jsonObject.optInt("status");
                                if (status == 1) {//码为1代表成功
                                    openVideo(item);
                                } else {
                                    int error_code = jsonObject.optInt("error_code");
                                    String message = jsonObject.optString("message");
                                    handleError(error_code, message, item);
                                }
                            } catch (JSONException e) {
                                // Malformed JSON takes the same 500 toast path as a null body.
                                e.printStackTrace();
                                handleError(500, getString(R.string.network_error), item);
                            }
                        }
                    }
                });
    }

    /**
     * Only a MissionBean carries a max id; every other item gives 0 for the cache's last mission
     * id.
     */
    private int getLastMissionId(MissionItem item) {
        int missionId = 0;
        if (item instanceof MissionBean) {
            missionId = ((MissionBean) item).getMaxId();
        }
        return missionId;
    }

    /**
     * Each getter below tests HistoryBean, then MissionLastBean, then MissionBean, and returns 0
     * for any other MissionItem.
     */
    private int getSubject2(MissionItem item) {
        int subjectId = 0;
        if (item instanceof HistoryBean) {
            subjectId = ((HistoryBean) item).getSubject();
        } else if (item instanceof MissionLastBean) {
            subjectId = ((MissionLastBean) item).getSubject();
        } else if (item instanceof MissionBean) {
            subjectId = ((MissionBean) item).getSubject();
        }
        return subjectId;
    }

    /**
     * A MissionBean supplies its id through getId, while the other two types have getMissionId.
     */
    private int getMissionId2(MissionItem item) {
        int missionId = 0;
        if (item instanceof HistoryBean) {
            missionId = ((HistoryBean) item).getMissionId();
        } else if (item instanceof MissionLastBean) {
            missionId = ((MissionLastBean) item).getMissionId();
        } else if (item instanceof MissionBean) {
            missionId = ((MissionBean) item).getId();
        }
        return missionId;
    }

    /**
     * The MissionLastBean branch is empty, so that type always gives a rate of 0.
     */
    private int getRate2(MissionItem item) {
        int rate = 0;
        if (item instanceof HistoryBean) {
            rate = ((HistoryBean) item).getRate();
        } else if (item instanceof MissionLastBean) {
        } else if (item instanceof MissionBean) {
            rate = ((MissionBean) item).getRate();
        }
        return rate;
    }

    /**
     * As with rate, a MissionLastBean leaves level at 0.
     */
    private int getLevel2(MissionItem item) {
        int level = 0;
        if (item instanceof HistoryBean) {
            level = ((HistoryBean) item).getLevel();
        } else if (item instanceof MissionLastBean) {
        } else if (item instanceof MissionBean) {
            level = ((MissionBean) item).getLevel();
        }
        return level;
    }

    private int getDoing2(MissionItem item) {
        int doing = 0;
        if (item instanceof HistoryBean) {
            doing = ((HistoryBean) item).getDoing();
        } else if (item instanceof MissionLastBean) {
            // A MissionLastBean always counts as doing = 1, where the other types report their own
            // value.
            doing = 1;
        } else if (item instanceof MissionBean) {
            doing = ((MissionBean) item).getDoing();
        }
        return doing;
    }

    /**
     * Codes 500 (also used locally for null or unparsable replies) and -4001 to -4005 are handled;
     * any other code, including 0, is dropped without feedback.
     */
    private void handleError(int error_code, String message, MissionItem item) {
        if (error_code == 500) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (error_code == -4001) {//未登录,请您登录
            showVisitorLoginDialog(message, item);
        } else if (error_code == -4002) {
            showVisitorLimitDialog(message, item);
        } else if (error_code == -4003) {//登录成功,试看
            showLoginedPayDialog(message, item);
        } else if (error_code == -4004) {//登录成功,试看结束
            showTrialOverDialog(message, item);
        } else if (error_code == -4005) {//vip过期了
            showMembershipRenewDialog(message);
        }
    }

    /**
     * With a school, the mission data plus the school's term, id and stage and the list positions
     * go into a MissionCache; a null item then does nothing. With no school, the values go
     * straight to startMissionWithDownload without any cache.
     */
    private void openVideo(MissionItem item) {
        if (school != null) {
            if (item != null) {
                int missionId = getMissionId2(item);
                int subject = getSubject2(item);
                int rate = getRate2(item);
                int level = getLevel2(item);
                int doing = getDoing2(item);
                // The analytics event is recorded before the video activity starts, on both paths.
                logVideoOpen(missionId, subject);

                MissionCache cache = new MissionCache();
                cache.setMissionId(missionId);
                // The cache's class id comes from the school's term id.
                cache.setClassId(school.getTermId());
                cache.setSchoolId(school.getId());
                cache.setSubject(subject);
                cache.setStage(school.getStage());
                cache.setLastMissionId(getLastMissionId(item));
                cache.setMaxPosition(maxPosition);
                cache.setPosition(position);
                VideoActivity.startWithCacheOptions(this, cache, subject, rate, level, doing);
            }
        } else {
            int subject = getSubject2(item);
            int missionId = getMissionId2(item);
            int rate = getRate2(item);
            int level = getLevel2(item);
            int doing = getDoing2(item);
            logVideoOpen(missionId, subject);
            VideoActivity.startMissionWithDownload(this, missionId, subject, rate, level, doing);
        }
    }

    /**
     * Reads the school saved in AppPreferences, not the school field, so it runs the same way on
     * the no-school path.
     */
    private void logVideoOpen(int missionId, int subject) {
        HashMap<String, String> parame = new HashMap<>();
        SchoolBean schoolBean = AppPreferences.getSchoolBean(CheckMissionBaseActivity.this);
        parame.put("gradeID", SchoolBean.getTermNameByTermId(schoolBean.getTermId()));//年级id
        UserDbManager dbManager = UserDbManager.getInstance(this);
        int serverId = dbManager.getCurrentUser().getUid();
        parame.put("userID", String.valueOf(serverId));//用户id
        parame.put("schoolID", String.valueOf(schoolBean.getId()));//学校ID
        parame.put("userID", String.valueOf(UserDbManager.getInstance(this).getCurrentUser().getUid()));//用户id
        parame.put("missionID", String.valueOf(missionId));//关卡id
        String subject1 = LogFilter.getSubjectNameById(subject);
        parame.put("subjects", subject1);//科目
        // Only these five activity types set "select"; any other subclass sends the event without
        // that key.
        if (this instanceof MissionHistoryActivity) {//关卡记录
            parame.put("select", "关卡记录");//选择和搜索
        } else if (this instanceof WrongQuestionActivity) {//错题记录
            parame.put("select", "错题记录");//选择和搜索
        } else if (this instanceof SearchActivity) {//搜索界面
            parame.put("select", "搜索");//选择和搜索
        } else if (this instanceof SearchMissionByClassActivity) {//搜索界面
            parame.put("select", "搜索");//选择和搜索
        } else if (this instanceof MainActivity) {//首页
            parame.put("select", "首页");//选择和搜索
        }
        Analytics.recordEventWithParams(CheckMissionBaseActivity.this, "dhvideo0084", parame);
    }

    /**
     * For -4001: the positive button logs the subject and opens login; cancel opens the video
     * anyway, as a visitor.
     */
    private void showVisitorLoginDialog(String message, final MissionItem item) {
        VisitorLoginDialogFragment fragment = VisitorLoginDialogFragment.newInstance(message);
        fragment.setOnButtonClickListener(new BaseDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveClick(View view) {
                HashMap<String, String> parame = new HashMap<>();
                int subject = getSubject2(item);
                String subject1 = LogFilter.getSubjectNameById(subject);
                parame.put("subjects", subject1);//科目
                Analytics.recordEventWithParams(CheckMissionBaseActivity.this, "dhlogin0002", parame);
                // The subclass's getTagName value is passed to login as its type, in both visitor
                // dialogs.
                LoginActivity.startWithType(CheckMissionBaseActivity.this, getTagName());
            }

            @Override
            public void onCancelClick(View view) {
                openVideo(item);
            }
        });
        fragment.show(getSupportFragmentManager(), "visiorDialog");
    }

    /**
     * Supplied by each subclass and passed as the type when LoginActivity starts from a visitor
     * dialog.
     */
    protected abstract String getTagName();

    /**
     * For -4002: the positive button logs under a separate event name and opens login; cancel only
     * closes the dialog.
     */
    private void showVisitorLimitDialog(String message, final MissionItem item) {
        VisitorLoginDialogFragment fragment = VisitorLoginDialogFragment.newInstance(message);
        fragment.setOnButtonClickListener(new BaseDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveClick(View view) {
                HashMap<String, String> parame = new HashMap<>();
                int subject = getSubject2(item);
                String subject1 = LogFilter.getSubjectNameById(subject);
                parame.put("subjects", subject1);//科目
                Analytics.recordEventWithParams(CheckMissionBaseActivity.this, "dhlogin0003", parame);

                LoginActivity.startWithType(CheckMissionBaseActivity.this, getTagName());
            }

            @Override
            public void onCancelClick(View view) {
            }
        });
        fragment.show(getSupportFragmentManager(), "fiveDialog");
    }

    /**
     * For -4003, a logged-in trial: the positive button logs a pay event and opens the membership
     * page; cancel opens the video.
     */
    private void showLoginedPayDialog(String message, final MissionItem item) {
        LoginedDialogFragment fragment = LoginedDialogFragment.newInstance(message);
        fragment.setOnButtonClickListener(new BaseDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveClick(View view) {
                SchoolBean schoolBean = AppPreferences.getSchoolBean(CheckMissionBaseActivity.this);

                HashMap<String, String> parame = new HashMap<>();
                int subject = getSubject2(item);
                String subject1 = LogFilter.getSubjectNameById(subject);
                parame.put("subjects", subject1);//科目
                // The trial-over dialog logs the same event with "11", so this field tells the two
                // dialogs apart.
                parame.put("number", "8");
                parame.put("schoolID", String.valueOf(schoolBean.getId()));//学校ID
                UserDbManager dbManager = UserDbManager.getInstance(CheckMissionBaseActivity.this);
                parame.put("userID", String.valueOf(dbManager.getCurrentUser().getUid()));//用户id
                parame.put("gradeID", SchoolBean.getTermNameByTermId(schoolBean.getTermId()));//年级id
                Analytics.recordEventWithParams(CheckMissionBaseActivity.this, "dhpay0021", parame);

                OpenMembershipActivity.start(CheckMissionBaseActivity.this);
            }

            @Override
            public void onCancelClick(View view) {
                openVideo(item);
            }
        });
        fragment.show(getSupportFragmentManager(), "eightDialog");
    }

    /**
     * For -4004: the same pay flow as the trial dialog, but cancel does not open the video.
     */
    private void showTrialOverDialog(String message, final MissionItem item) {
        LoginedDialogFragment fragment = LoginedDialogFragment.newInstance(message);
        fragment.setOnButtonClickListener(new BaseDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveClick(View view) {
                SchoolBean schoolBean = AppPreferences.getSchoolBean(CheckMissionBaseActivity.this);

                HashMap<String, String> parame = new HashMap<>();
                int subject = getSubject2(item);
                String subject1 = LogFilter.getSubjectNameById(subject);
                parame.put("subjects", subject1);//科目
                parame.put("number", "11");
                parame.put("schoolID", String.valueOf(schoolBean.getId()));//学校ID
                UserDbManager dbManager = UserDbManager.getInstance(CheckMissionBaseActivity.this);
                parame.put("userID", String.valueOf(dbManager.getCurrentUser().getUid()));//用户id
                parame.put("gradeID", SchoolBean.getTermNameByTermId(schoolBean.getTermId()));//年级id
                Analytics.recordEventWithParams(CheckMissionBaseActivity.this, "dhpay0021", parame);

                OpenMembershipActivity.start(CheckMissionBaseActivity.this);
            }

            @Override
            public void onCancelClick(View view) {
            }
        });
        fragment.show(getSupportFragmentManager(), "trialOverDialog");
    }

    /**
     * For -4005: takes no mission item, because its only action opens the membership page.
     */
    private void showMembershipRenewDialog(String message) {
        MembershipRenewDialogFragment fragment = MembershipRenewDialogFragment.newInstance(message);
        fragment.setOnButtonClickListener(new BaseDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveClick(View view) {
                OpenMembershipActivity.start(CheckMissionBaseActivity.this);
            }

            @Override
            public void onCancelClick(View view) {
            }
        });
        fragment.show(getSupportFragmentManager(), "vipOverDialog");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending check is cancelled and the field cleared when the activity is destroyed.
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    /**
     * A marker with no methods; the getters above cast it to HistoryBean, MissionLastBean or
     * MissionBean to read its data.
     */
    public interface MissionItem {

    }
}
