/*
 * Shows one level of a cascading province, city, county and school picker as a list, fetching its
 * entries from the server and reporting the row the user taps. Each instance is created with a tab
 * position. Only position 0 loads by itself when its view is built. The other tabs stay empty
 * until a caller runs loadChoices with the ids chosen so far. A successful response refills the
 * shared items list, which the inner adapter draws by level, and a tap marks one item selected and
 * passes it, with the tab position, to the registered listener.
 */
package com.norteno.dahai.account.choiceschool;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.fragment.BaseFragment;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.ErrorCodes;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.ChoiceItemBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceTabFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Argument key under which newInstance stores the tab position that onCreate reads back.
	 */
	public static final String KEY_TAB_POSITION = "bundle_key_choice_tab_position";
	private int tabPosition;
	private ListView listView;
	private ChoiceAdapter adapter;
	private OnItemSelectListener listener;
	/**
	 * Backing list for the adapter; loadChoices clears and refills it, and onItemClick indexes it
	 * by row position, so it must match what the list shows.
	 */
	private ArrayList<ChoiceItemBean> items = new ArrayList<ChoiceItemBean>();
	/**
	 * Pending request from the latest loadChoices call, or null after onDestroyView.
	 */
	private RequestTask httpCall;

	/**
	 * Use this rather than the constructor so the tab position lives in the arguments bundle;
	 * onCreate reads getArguments() and would fail if it were never set.
	 */
	public static ChoiceTabFragment newInstance(int tabPosition) {
		Bundle args = new Bundle();
		args.putInt(KEY_TAB_POSITION, tabPosition);

		ChoiceTabFragment fragment = new ChoiceTabFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabPosition = getArguments().getInt(KEY_TAB_POSITION);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		listView.setDivider(null);
		listView.setVerticalScrollBarEnabled(false);
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.listView = listView;

		adapter = new ChoiceAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Only the first tab, the top level, fetches by itself, with every id 0; deeper tabs wait
		// for a caller to pass the parent ids through loadChoices.
		if (tabPosition == 0) {
			loadChoices(0, 0, 0, 0);
		}
		return listView;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Position indexes items directly, which holds because the adapter's count and rows come
		// from the same list.
		ChoiceItemBean choiceItem = items.get(position);

		// 设置原来值非当前值
		for (ChoiceItemBean item : items) {
			// The loop stops at the first selected item, so it relies on at most one item being
			// selected at a time. Tapping the row that is already selected clears it and sets it
			// again, so the listener is still notified.
			if (item.isSelect()) {
				item.setSelect(false);
				break;
			}
		}

		// 设置新的当前值
		choiceItem.setSelect(true);

		// Redraws first so the check mark moves before the listener reacts to the choice.
		adapter.notifyDataSetChanged();
		notifySelected(choiceItem);
	}

	public void setOnItemSelectListener(OnItemSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Taps do nothing beyond the redraw until setOnItemSelectListener has been called.
	 */
	private void notifySelected(ChoiceItemBean item) {
		if (listener != null) {
			listener.onItemSelected(tabPosition, item);
		}
	}

	/**
	 * Reads the fragment's items list directly, so each notifyDataSetChanged after items changes
	 * is what keeps the rows in sync.
	 */
	private class ChoiceAdapter extends BaseAdapter {
		LayoutInflater inflater;

		ChoiceAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChoiceViewHolder holder;
			if (convertView == null) {
				holder = new ChoiceViewHolder();
				convertView = inflater.inflate(R.layout.choice_item_layout, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.selectView = (ImageView) convertView.findViewById(R.id.iv_select);
				convertView.setTag(holder);
			} else {
				holder = (ChoiceViewHolder) convertView.getTag();
			}

			ChoiceItemBean choiceItem = items.get(position);
			boolean isSelect = choiceItem.isSelect();
			int level = choiceItem.getLevel();
			// Level picks which name to show: 0 province, 1 city, 2 county, and any other value
			// the school name, including the fixed 3 that parseSchools sets.
			if (level == 0) {
				holder.nameView.setText(choiceItem.getProvinceName());
			} else if (level == 1) {
				holder.nameView.setText(choiceItem.getCityName());
			} else if (level == 2) {
				holder.nameView.setText(choiceItem.getCountyName());
			} else {
				String schoolName = choiceItem.getSchoolName();
				holder.nameView.setText(schoolName);
			}

			// Both are set on every bind because recycled rows would otherwise keep the previous
			// item's selection look.
			holder.nameView.setSelected(isSelect);
			holder.selectView.setVisibility(isSelect ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	private class ChoiceViewHolder {
		TextView nameView;
		ImageView selectView;
	}

	/**
	 * Old items are dropped, and the list emptied, as soon as a request starts. The new items show
	 * once a successful response carries a result object.
	 */
	public void loadChoices(final int provinceId, final int cityId, final int countyId, final int schoolId) {
		items.clear();
		// The adapter is null until onCreateView runs, hence the check.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// All four ids go in every request, with 0 for levels not yet chosen, as in the first
		// tab's 0, 0, 0, 0 call.
		final ArrayMap<String, Object> params = new ArrayMap<>();
		params.put("province_id", provinceId);
		params.put("city_id", cityId);
		params.put("county_id", countyId);
		params.put("school_id", schoolId);
		// The task is kept so that onDestroyView can cancel it. Only the latest request is held, so
		// an earlier one still pending is cancelled.
		if (httpCall != null) {
			httpCall.cancel();
		}
		httpCall = HttpRequestManager.post(ApiUrls.URL_SCHOOL_SET, params, new FinalTypeCaptureCallback<String>() {
			@Override
			public void onSuccess(RequestTask task,@Nullable String json) {
				// An empty body is ignored and leaves the list empty.
				if (!TextUtils.isEmpty(json)) {
					try {
						JSONObject object = new JSONObject(json);
						int status = object.optInt("status");
						// A failure status shows the server's message as a toast and leaves the
						// list empty; any other status is read as success.
						if (status == ErrorCodes.STATUS_FAILURE) {
							String msg = object.optString("message");
							Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
						} else {
							JSONObject result = object.optJSONObject("result");
							if (result != null) {
								JSONArray province = result.optJSONArray("province");
								JSONArray city = result.optJSONArray("city");
								JSONArray county = result.optJSONArray("county");
								JSONArray school = result.optJSONArray("school");

								// Only the first non-null array in the order province, city,
								// county, school is used; a result that holds both city and county
								// arrays, for example, fills the list with cities only.
								if (province != null) {
									ArrayList<ChoiceItemBean> beans = parseProvinces(province);
									items.addAll(beans);
								} else if (city != null) {
									ArrayList<ChoiceItemBean> beans = parseCities(city);
									items.addAll(beans);
								} else if (county != null) {
									// County entries carry only their city as parent, so the
									// province id comes from the request arguments.
									ArrayList<ChoiceItemBean> beans = parseCounties(county, provinceId);
									items.addAll(beans);
								} else if (school != null) {
									// Schools carry only their county as parent, so the city and
									// province ids come from the request.
									ArrayList<ChoiceItemBean> beans = parseSchools(school, provinceId, cityId);
									items.addAll(beans);
								}
								// Runs even when no array matched, so the emptied list is what
								// stays on screen.
								adapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						// Malformed JSON is only logged; the list stays cleared.
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Provinces have no parent, so only id, name and level are set.
	 */
	private ArrayList<ChoiceItemBean> parseProvinces(JSONArray result) {
		ArrayList<ChoiceItemBean> provinceBean = new ArrayList<>();
		int provinceCount = result.length();
		for (int i = 0; i < provinceCount; i++) {
			JSONObject provinceJson = result.optJSONObject(i);

			ChoiceItemBean province = new ChoiceItemBean();
			province.setProvinceId(provinceJson.optInt("id"));
			province.setProvinceName(provinceJson.optString("name"));
			province.setLevel(provinceJson.optInt("level"));
			provinceBean.add(province);
		}
		return provinceBean;
	}

	private ArrayList<ChoiceItemBean> parseCities(JSONArray result) {
		ArrayList<ChoiceItemBean> cityBean = new ArrayList<>();
		int cityCount = result.length();
		for (int j = 0; j < cityCount; j++) {
			JSONObject cityJson = result.optJSONObject(j);

			ChoiceItemBean city = new ChoiceItemBean();
			city.setCityId(cityJson.optInt("id"));
			city.setCityName(cityJson.optString("name"));
			// For a city, parent holds the province id.
			city.setProvinceId(cityJson.optInt("parent"));
			city.setLevel(cityJson.optInt("level"));
			cityBean.add(city);
		}
		return cityBean;
	}

	private ArrayList<ChoiceItemBean> parseCounties(JSONArray result, int provinceId) {
		ArrayList<ChoiceItemBean> countyBean = new ArrayList<>();
		int countyCount = result.length();
		for (int k = 0; k < countyCount; k++) {
			JSONObject countyJson = result.optJSONObject(k);

			ChoiceItemBean county = new ChoiceItemBean();
			county.setCountyId(countyJson.optInt("id"));
			county.setCountyName(countyJson.optString("name"));
			county.setCityId(countyJson.optInt("parent"));
			county.setLevel(countyJson.optInt("level"));
			county.setProvinceId(provinceId);
			countyBean.add(county);
		}
		return countyBean;
	}

	private ArrayList<ChoiceItemBean> parseSchools(JSONArray result,int provinceId, int cityId) {
		ArrayList<ChoiceItemBean> schoolBean = new ArrayList<>();
		int schoolCount = result.length();
		for (int k = 0; k < schoolCount; k++) {
			JSONObject schoolJson = result.optJSONObject(k);

			ChoiceItemBean school = new ChoiceItemBean();
			school.setSchoolId(schoolJson.optInt("id"));
			school.setSchoolName(schoolJson.optString("name"));
			school.setCountyId(schoolJson.optInt("parent"));
			// Level is fixed at 3 instead of read from the JSON, which sends school rows to the
			// school-name branch of getView.
			school.setLevel(3);
			school.setType(schoolJson.optInt("type"));
			school.setCityId(cityId);
			school.setProvinceId(provinceId);
			schoolBean.add(school);
		}
		return schoolBean;
	}

	/**
	 * The host implements this and gets the tab position with the item, so it can tell which level
	 * changed.
	 */
	public interface OnItemSelectListener {
		void onItemSelected(int tabPosition, ChoiceItemBean item);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling keeps the callback from touching items and the adapter after the view is
		// gone; nulling the field stops the next loadChoices from cancelling this task again.
		if (this.httpCall != null) {
			httpCall.cancel();
			httpCall = null;
		}
	}
}
