/*
 * Builds the popup content as a dark row of white labels, one for each action in list order, each
 * with 10dp padding. A label's click passes its index to onActionClicked, which dismisses the
 * popup and notifies the listener.
 */
package net.fenlalor.cloudapp.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * QuickActionWidget laid out as one dark row of text choices.
 */
public class QuickActionBar extends QuickActionWidget {

	public QuickActionBar(Context context) {
		super(context);
	}

	@Override
	protected View createContent(List<QuickAction> actions) {
		LinearLayout bar = new LinearLayout(mContext);
		bar.setBackgroundColor(0xEE333333);
		int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
		for (int i = 0; i < actions.size(); i++) {
			// A final copy gives each click listener its own index.
			final int position = i;
			TextView tv = new TextView(mContext);
			tv.setText(actions.get(i).mTitle);
			tv.setTextColor(0xFFFFFFFF);
			tv.setPadding(pad, pad, pad, pad);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onActionClicked(position);
				}
			});
			bar.addView(tv);
		}
		return bar;
	}
}
