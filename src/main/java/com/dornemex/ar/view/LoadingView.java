/*
 * Footer view with three states: readying shows the more button, loading swaps it for a progress
 * bar, and finish hides the whole view. A click on the button enters loading before calling the
 * listener given to setListener. The caller therefore only starts the fetch and later calls finish
 * or readying. isLoading reports the current state.
 */
package com.dornemex.ar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dornemex.ar.R;

public class LoadingView extends FrameLayout {

	private Button bt_more;

	private ProgressBar pb;

	private View loading_footer;
	
	private boolean isLoading;

	private OnClickListener listener;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated without a parent, then added as this layout's child.
		loading_footer = LayoutInflater.from(context).inflate(
				R.layout.footer_more, null);
		addView(loading_footer);
		bt_more = (Button) loading_footer.findViewById(R.id.getMore);
		bt_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs before the outside listener so the button is already hidden when the fetch
				// starts.
				loading();
				if (listener != null)
					listener.onClick(v);
			}
		});
		pb = (ProgressBar) loading_footer.findViewById(R.id.loadingMore);
	}

	public void loading() {
		isLoading = true;
		setVisibility(View.VISIBLE);
		bt_more.setVisibility(View.INVISIBLE);
		pb.setVisibility(View.VISIBLE);
	}

	public void finish() {
		isLoading = false;
		setVisibility(View.GONE);
	}

	public void readying() {
		isLoading = false;
		setVisibility(View.VISIBLE);
		bt_more.setVisibility(View.VISIBLE);
		pb.setVisibility(View.INVISIBLE);
	}

	public OnClickListener getListener() {
		return listener;
	}

	public void setListener(OnClickListener listener) {
		this.listener = listener;
	}

	public boolean isLoading() {
		return isLoading;
	}
}
