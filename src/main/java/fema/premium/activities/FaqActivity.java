/*
 * Shows a list of question and answer pairs that a subclass supplies as two parallel string
 * arrays, under a header title that resizes to fit the screen width. onCreate builds the layout,
 * then loadData pairs the arrays into faqs before setAdapter, whose adapter reads that list. Any
 * menu item, including the home button, finishes the activity.
 */
package fema.premium.activities;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fema.premium.MetricsUtils;
import fema.premium.R;
import fema.premium.views.LinearLayoutSizeListener;

import java.util.ArrayList;

public abstract class FaqActivity extends Activity {
	ListView list;
	TextView title;

	public abstract String[] getQuestions();

	public abstract String[] getAnswers();

	ArrayList<FAQ> faqs;

	static class FAQ {
		String question, answer;

		public FAQ(String question, String answer) {
			this.question = question;
			this.answer = answer;
		}

		public String getAnswer() {
			return answer;
		}

		public String getQuestion() {
			return question;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MetricsUtils.init(this);
		setTitle(R.string.faqs);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		final LinearLayoutSizeListener layout = new LinearLayoutSizeListener(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		title = getNewFontedTextView();
		// On every size change the title size is recomputed for the new width, bounded between
		// 28sp and 82sp converted to pixels. Posting defers the change until the current layout
		// pass has finished, and a copy of the title's paint is passed for measuring.
		layout.setOnSizeChanged(new LinearLayoutSizeListener.onSizeChanged() {
			@Override
			public void onSizeChanged(final int width, int height) {
				layout.post(new Runnable() {
					@Override
					public void run() {
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, MetricsUtils.getTextSizeToFit(new Paint(title.getPaint()), title.getText().toString(), width, 1000, MetricsUtils.SpToPx(28, FaqActivity.this), MetricsUtils.SpToPx(82, FaqActivity.this)).textSize);
					}
				});
			}
		});
		title.setGravity(Gravity.CENTER);
		title.setText(R.string.faqs_title);
		list = new ListView(this);
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// As a header, the title scrolls with the list and is not counted in the adapter's
		// positions.
		list.addHeaderView(title);

		setContentView(layout);

		loadData();
		setAdapter();
	}

	public abstract TextView getNewFontedTextView();

	/**
	 * Pairs by index and stops at the shorter array: 3 questions and 2 answers give 2 entries, and
	 * the third question is dropped.
	 */
	public void loadData() {
		faqs = new ArrayList<>();
		String questions[] = getQuestions();
		String answers[] = getAnswers();
		for (int i = 0; i < questions.length && i < answers.length; i++) {
			faqs.add(new FAQ(questions[i], answers[i]));
		}
	}

	public void setAdapter() {
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return faqs.size();
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are inflated once and then reused; the Holder stored in the tag saves
				// looking up the two text views on each bind.
				Holder viewHolder = null;
				if (convertView == null) {
					viewHolder = new Holder();
					convertView = LayoutInflater.from(FaqActivity.this).inflate(R.layout.faq_row, null, true);
					viewHolder.question = (TextView) convertView.findViewById(R.id.question);
					viewHolder.answer = (TextView) convertView.findViewById(R.id.answer);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (Holder) convertView.getTag();
				}

				FAQ faq = faqs.get(position);
				viewHolder.question.setText(faq.getQuestion());
				viewHolder.answer.setText(faq.getAnswer());

				return convertView;
			}

			class Holder {
				TextView question;
				TextView answer;
			}
		});
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		finish();
		return true;
	}
}
