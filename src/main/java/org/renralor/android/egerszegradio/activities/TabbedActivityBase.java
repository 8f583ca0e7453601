package org.renralor.android.egerszegradio.activities;

import android.view.View;
import android.widget.Button;

import org.renralor.android.egerszegradio.R;

/**
 * A screen inside the tab frame: the header with the developer link and the close button on top,
 * the screen's own layout in the middle, the radio and info tabs at the bottom.
 */
public class TabbedActivityBase extends ActivityBase {

	protected void setContent(int layoutId) {
		setContentView(R.layout.tabbed);
		getLayoutInflater().inflate(layoutId, findViewById(R.id.content));
	}

	protected void setCurrent(int viewId) {
		currentViewId = viewId;
		findViewById(viewId).setSelected(true);
	}

	protected void setHeaderContent(boolean visible) {
		findViewById(R.id.header).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	protected void setHeaderCloseText(int stringId) {
		Button close = findViewById(R.id.btn_close);
		close.setText(stringId);
		close.setVisibility(View.VISIBLE);
	}
}
