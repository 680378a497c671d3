/*
 * Draws a mixed list of grade entries in which beans of type 0 are title rows and every other type
 * is a selectable row with a name and a check mark. setGrades swaps in the whole list and redraws
 * it. getGrades hands back that same list, so a caller can change selection flags on its beans and
 * then notify the adapter.
 */
package com.norteno.dahai.account.choiceschool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.model.GradeBean;

import java.util.ArrayList;

public class GradeAdapter extends BaseAdapter {
	private ArrayList<GradeBean> grades = new ArrayList<>();
	private LayoutInflater inflater;
	private Context context;

	public GradeAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setGrades(ArrayList<GradeBean> grades) {
		// Keeps the passed list itself, not a copy, so later changes to it show on the next
		// redraw.
		this.grades = grades;
		notifyDataSetChanged();
	}

	public ArrayList<GradeBean> getGrades() {
		return grades;
	}

	@Override
	public int getCount() {
		return grades.size();
	}

	@Override
	public Object getItem(int i) {
		return getGrade(i);
	}

	public GradeBean getGrade(int i) {
		return grades.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types make the list recycle title rows only into title rows, which getView
		// relies on when it reuses the holder's fields.
		return 2;
	}

	@Override
	public int getItemViewType(int i) {
		// Any nonzero type maps to view type 1; types 1 and 2, for example, share the selectable
		// layout.
		return grades.get(i).getType() == 0 ? 0 : 1;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		GradeBean bean = grades.get(i);
		int type = bean.getType();
		GradeViewHolder holder;

		if (convertView == null) {
			holder = new GradeViewHolder();
			// The layout is picked by type on inflation; recycled views come back for rows of the
			// same view type.
			convertView = type == 0 ? inflater.inflate(R.layout.choice_item_grade_layout,null) : inflater.inflate(R.layout.choice_item_layout, null);
			if (type == 0) {
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
			} else {
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.selectView = (ImageView) convertView.findViewById(R.id.iv_select);
			}
			convertView.setTag(holder);
		} else {
			holder = (GradeViewHolder) convertView.getTag();
		}

		// type 0 is a non-selectable title row
		if (type == 0) {
			convertView.setEnabled(false);
			holder.titleView.setText(bean.getName());
		}else {
			convertView.setEnabled(true);
			holder.nameView.setText(bean.getName());
			// Selection is set on every bind so a recycled row doesn't keep the previous bean's
			// check mark.
			holder.nameView.setSelected(bean.isSelect());
			holder.selectView.setVisibility(bean.isSelect() ? View.VISIBLE : View.GONE);
		}

		return convertView;
	}

	private class GradeViewHolder {
		TextView titleView;
		TextView nameView;
		ImageView selectView;
	}
}
