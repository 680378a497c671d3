/*
 * Callback contract for reporting a chosen grade, a chosen choice item, or a cancel.
 */
package com.norteno.dahai.account.choiceschool;

import com.norteno.dahai.model.ChoiceItemBean;
import com.norteno.dahai.model.GradeBean;

public interface ChoiceSelectCallback {
	void onGradeSelected(GradeBean grade);
	void onChoiceItemSelected(ChoiceItemBean choice);
	void onCancel();
}
