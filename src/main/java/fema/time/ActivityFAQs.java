/*
 * Supplies the shared FAQ screen with question and answer arrays from resources, and a Roboto
 * Light text view to show them in.
 */
package fema.time;

import android.widget.TextView;

import fema.premium.activities.FaqActivity;

import font.TextViewRobotoLight;

public class ActivityFAQs extends FaqActivity {

	@Override
	public String[] getQuestions() {
		return getResources().getStringArray(R.array.faqs_questions);
	}

	@Override
	public String[] getAnswers() {
		return getResources().getStringArray(R.array.faqs_answers);
	}

	@Override
	public TextView getNewFontedTextView() {
		return new TextViewRobotoLight(this);
	}

}
