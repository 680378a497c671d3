/*
 * Singleton that builds the log of one mission attempt in memory, keeps it as JSON in
 * SharedPreferences and uploads it. The log is a Log holding the mission fields and one VideoLog,
 * which in turn holds a list of player actions and a list of per-question answers. checkEmpty
 * loads the saved JSON, or an empty Log, the first time it runs; after that, setters and add
 * methods change only memory until apply writes the whole log back. uploadLog sends the same JSON
 * that getLog returns, and clearLog empties both lists and removes the saved copy.
 */
package com.norteno.dahai.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.logging.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.question.QuestionContent;
import com.norteno.dahai.tools.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class MissionLog
{
    /**
     * Used both as the preferences file name and as the key the JSON is stored under.
     */
    private static final String PREF_MISSION_LOG = "com.norteno.dahai.model.MissionLog";
    private static final String TAG              = MissionLog.class.getSimpleName();

    public static final int ACTION_TYPE_START      = 1;
    public static final int ACTION_TYPE_PAUSE      = 2;
    public static final int ACTION_TYPE_ANSWER     = 3;

    public static final int JUDGE_CORRECT = 1;
    public static final int JUDGE_ERROR   = 0;

    public static final int DO_QUESTION     = 1;
    public static final int NOT_DO_QUESTION = 0;

    //开始为中途退出 状态
    public static final int STATUS_MIDWAY_EXIT    = 0;
    //完成并关闭 状态
    public static final int STATUS_COMPLETED_EXIT = 1;


    @Expose
    private                     Gson       gson;
    /**
     * Holds the one shared instance, which keeps the application context, so it does not hold an
     * Activity alive.
     */
    @Expose
    private static              MissionLog missionLog;
    @Expose
    private                     Context   context;
    /**
     * Null only until the constructor's checkEmpty; from then on it is the single in-memory copy
     * that every method reads and changes.
     */
    private                     Log       log;
    /**
     * Kept outside Log, so apply does not save it, it is not uploaded, and it starts at 0 again in
     * a new process.
     */
    @Expose
    private int isDoQuestion;


    private MissionLog(Context context)
    {
        this.context = context;
        checkEmpty();
        gson = new GsonBuilder().create();
    }

    /**
     * Only the first call's context is used; later callers get the same instance whatever context
     * they pass.
     */
    public static MissionLog getInstance(Context context)
    {
        if(missionLog == null)
        {
            missionLog = new MissionLog(context.getApplicationContext());
        }
        return missionLog;
    }

    public int getIsDoQuestion()
    {
        return isDoQuestion;
    }

    public void setIsDoQuestion(int isDoQuestion)
    {
        this.isDoQuestion = isDoQuestion;
    }

    public int getMissionId()
    {
        checkEmpty();
        return log.missionId;
    }

    public String getMissionUnique()
    {
        checkEmpty();
        return log.missionUnique;
    }

    public List<QuestionLog> getQuestionLogList()
    {
        checkEmpty();
        return log.videoLog.questionLog;
    }

    /**
     * Like every setter here, this changes only memory; apply is what persists it.
     */
    public void setMissionId(int id)
    {
        checkEmpty();
        log.missionId = id;
    }

    public void setPid(int pid)
    {
        checkEmpty();
        log.pid = pid;
    }

    public void setMissionUnique(String unique)
    {
        checkEmpty();
        log.missionUnique = unique;
    }

    public void setMissionBeginTime(String time)
    {
        checkEmpty();
        log.beginTime = time;
    }

    public void setMissionEndTime(String time)
    {
        checkEmpty();
        log.endTime = time;
    }

    public void setDoneStatus(int status)
    {
        checkEmpty();
        log.doneStatus = status;

    }

    public void setVideoId(int videoId)
    {
        checkEmpty();
        log.videoLog.videoId = videoId;
    }

    public void setVideoBeginTime(String time)
    {
        checkEmpty();
        log.videoLog.beginTime = time;
    }

    public void setVideoEndTime(String time)
    {
        checkEmpty();
        log.videoLog.endTime = time;
    }

    /**
     * Appends without checking for duplicates, so actions stay in call order; nothing is saved
     * until apply.
     */
    public void addOpLog(int type , int videoTime , String createdAt)
    {
        checkEmpty();
        OpLog opLog = new OpLog();
        opLog.type = type;
        opLog.videoTime = videoTime;
        opLog.createdAt = createdAt;
        log.videoLog.opLog.add(opLog);
    }

    //初始化默认的QuestionLog
    public void initDefaultQuestionLogs(int setId , List<QuestionContent> questionContents)
    {
        // A null list does nothing. Each question starts out judged wrong, with an empty answer
        // and begin and end both set to now. A later addQuestionLog for the same id replaces it.
        // A question without a body gets no default log; the others are still added and saved.
        if(questionContents != null)
        {
            checkEmpty();
            for(int i = 0 ; i < questionContents.size() ; i++)
            {
                QuestionContent qc = questionContents.get(i);
                int questionId = qc.getQuestionId();
                String[] submitAnswer = new String[0];
                int judge = MissionLog.JUDGE_ERROR;
                String beginTime = DateUtils.getCurrentDateTime();
                String endTime = DateUtils.getCurrentDateTime();
                if(qc.getQuestion() == null)
                {
                    continue;
                }
                List<List<String>> answer = qc.getQuestion().getAnswer();
                addQuestionLog(setId, questionId, answer, submitAnswer, judge, beginTime, endTime);
            }
            // Saves once after the loop rather than once per question.
            apply();
        }
    }

    /**
     * Replaces the first entry with the same questionId in place, keeping its position, and
     * otherwise appends; setId is not compared. For example, with logs for questions 5 and 7,
     * adding 7 again overwrites index 1 and the list stays at two entries. Nothing is saved until
     * apply.
     */
    public void addQuestionLog(int setId , int questionId , List<List<String>> answer ,
                               String[] submitAnswer , int judge , String beginTime , String endTime)
    {
        checkEmpty();
        QuestionLog questionLog = new QuestionLog();
        questionLog.setId = setId;
        questionLog.questionId = questionId;
        questionLog.answer = answer;
        questionLog.submitAnswer = submitAnswer;
        questionLog.judge = judge;
        questionLog.beginTime = beginTime;
        questionLog.endTime = endTime;
        List<QuestionLog> questionLogs = log.videoLog.questionLog;

        //判断是否重复  如重复：就覆盖
        int size = questionLogs.size();
        for(int i = 0 ; i < size ; i++)
        {
            if(questionLogs.get(i).questionId == questionId)
            {
                questionLogs.set(i, questionLog);
                return;
            }
        }
        //否则添加
        questionLogs.add(questionLog);
    }

    /**
     * Serialises the whole log and stores it; SharedPreferences apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    public void apply()
    {
        if(gson == null)
        {
            gson = new GsonBuilder().create();
        }
        String jsonLog = gson.toJson(log);
        getPref().edit().putString(PREF_MISSION_LOG, jsonLog).apply();
    }

    /**
     * The same JSON that apply stores, built fresh from memory on each call.
     */
    public String getLog()
    {
        checkEmpty();
        return gson.toJson(log);
    }

    /**
     * Posts the JSON as the form field log; it neither saves nor clears the log, so the caller
     * decides what happens after the callback.
     */
    public void uploadLog(FinalTypeCaptureCallback<HttpResult> callback)
    {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("log", getLog());
        Logger.log(TAG, "log: " + getLog());
        HttpRequestManager.post(ApiUrls.URL_MISSION_UPLOAD_LOG, params, callback);
    }

    private void checkEmpty()
    {
        if(gson == null)
        {
            gson = new GsonBuilder().create();
        }
        if(log == null)
        {
            // With nothing saved, the default is an empty Log turned into JSON and back, so the
            // lists start empty rather than null.
            String defaultJson = gson.toJson(new Log());
            String logStr = getPref().getString(PREF_MISSION_LOG, defaultJson);
            log = gson.fromJson(logStr, Log.class);
        }
    }

    private SharedPreferences getPref()
    {
        return context.getSharedPreferences(PREF_MISSION_LOG, Context.MODE_PRIVATE);
    }

    /**
     * Empties both lists and removes the saved copy, but pid, mission id, unique, times, done
     * status and video id stay in memory, and the next apply writes them back.
     */
    public void clearLog()
    {
        Logger.log(TAG, "clear log");
        log.videoLog.opLog.clear();
        log.videoLog.questionLog.clear();
        getPref().edit().remove(PREF_MISSION_LOG).apply();
    }

    /**
     * Top-level object of the uploaded JSON; fields without SerializedName, such as pid and
     * videoLog, keep their Java names as keys.
     */
    private class Log
    {
        int pid;
        @SerializedName("mission_id")
        int missionId;
        @SerializedName("mission_unique")
        String missionUnique;
        @SerializedName("begin_time")
        String beginTime;
        @SerializedName("end_time")
        String endTime;
        @SerializedName("done_status")
        int doneStatus;
        VideoLog videoLog = new VideoLog();

        public Log()
        {
        }
    }

    private class VideoLog
    {
        @SerializedName("video_id")
        int videoId;
        @SerializedName("begin_time")
        String beginTime;
        @SerializedName("end_time")
        String endTime;
        @SerializedName("op_log")
        List<OpLog> opLog = new ArrayList<>();
        @SerializedName("question_log")
        List<QuestionLog> questionLog = new ArrayList<>();

        public VideoLog()
        {
        }
    }

    private class OpLog
    {
        int type;
        @SerializedName("video_time")
        int videoTime;
        @SerializedName("created_at")
        String createdAt;
    }

    /**
     * Public so that callers of getQuestionLogList can read question ids; its other fields can
     * only be reached from inside this package.
     */
    public class QuestionLog
    {
        @SerializedName("question_id")
        int questionId;
        @SerializedName("set_id")
        int setId;
        List<List<String>> answer;
        @SerializedName("submit_answer")
        String[] submitAnswer;
        int judge;
        @SerializedName("begin_time")
        String beginTime;
        @SerializedName("end_time")
        String endTime;

        public int getQuestionId()
        {
            return questionId;
        }
    }
}
