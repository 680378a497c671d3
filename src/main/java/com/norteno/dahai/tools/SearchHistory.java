/*
 * Keeps the user's recent search terms, newest first, in a singleton that mirrors an in-memory
 * list to a JSON string in its own SharedPreferences file. The constructor loads stored terms,
 * addHistory moves or inserts a term at the front and trims to ten before saving, and clearHistory
 * empties both the list and the file. getHistory reloads from storage and returns the same list
 * object the class keeps.
 */
package com.norteno.dahai.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.logging.util.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

public class SearchHistory {

    private final static String TAG = SearchHistory.class.getSimpleName();
    /**
     * Created once from the application context, so it does not hold on to the Activity passed
     * first.
     */
    private static SearchHistory instance;

    /**
     * Names the private preferences file, separate from the default preferences used by
     * AppPreferences.
     */
    private static final String PRIVATE_HISTORY_KEY = "com.duoshoumm.ttshengqian.privateHistory";
    private static final String SEARCH_HISTORY_KEY = "com.duoshoumm.ttshengqian.searchHistory";

    private static final int MAX_HISTORY_SIZE = 10;

    private LinkedList<String> historyList;
    private SharedPreferences preferences;
    private Gson gson;

    private SearchHistory(Context context) {
        preferences = context.getSharedPreferences(PRIVATE_HISTORY_KEY, Context.MODE_PRIVATE);
        historyList = new LinkedList<String>();
        gson = new Gson();
        // Loads the stored history, so a term added first is put in front of it, not over it.
        getHistory();
    }

    public static SearchHistory getInstance(Context context) {
        if (instance == null) {
            instance = new SearchHistory(context.getApplicationContext());
        }
        return instance;
    }

    public void addHistory(String historyName) {
        if (preferences == null) {
            return;
        }
        if (historyList == null) {
            historyList = new LinkedList<String>();
        }
        // A repeated term is removed before being added again, so it moves to the front and
        // appears only once.
        if (historyList.contains(historyName)) {
            historyList.remove(historyName);
        }
        // Trims only when the list is full: with 10 terms a new one drops the oldest, while a
        // repeated one has already shrunk the list to 9 and nothing is dropped.
        if (historyList.size() >= MAX_HISTORY_SIZE) {
            historyList.removeLast();
        }
        historyList.addFirst(historyName);
        String historyJson = gson.toJson(historyList);
        Logger.log(TAG, "add historys: " + historyJson);
        // Saved with apply, so the write happens in the background and nothing reports failure.
        preferences.edit().putString(SEARCH_HISTORY_KEY, historyJson).apply();
    }

    /**
     * Returns the live internal list, so changes a caller makes to it also change the stored
     * history on the next addHistory.
     */
    public List<String> getHistory() {
        if (preferences == null) {
            return null;
        }
        String historyJson = preferences.getString(SEARCH_HISTORY_KEY, null);
        Logger.log(TAG, "get historys: " + historyJson);

        // With nothing stored the in-memory list is returned unchanged, which is empty on first
        // use.
        if (historyJson == null) {
            return historyList;
        }
        TypeToken<LinkedList<String>> token = new TypeToken<LinkedList<String>>() {
        };
        Type type = token.getType();

        LinkedList<String> storedHistory = gson.fromJson(historyJson, type);
        // The in-memory list is replaced by the stored one, not merged with it.
        historyList.clear();
        historyList.addAll(storedHistory);
        return historyList;
    }

    public void clearHistory() {
        if (preferences == null) {
            return;
        }
        if (historyList != null) {
            historyList.clear();
        }
        // Clears every key in this class's preferences file, not only the history key.
        preferences.edit().clear().apply();
    }
}
