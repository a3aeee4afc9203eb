/*
 * Shows a dialog listing snooze choices parsed from a serialized string, with each row fading in
 * as the list is first laid out. Tapping a row stores that item, calls the caller's listener with
 * BUTTON_POSITIVE, then dismisses. The cancel button only dismisses and leaves the stored choice
 * unchanged. The caller reads the choice through getSelected from inside its listener callback.
 */
package rd.birthday;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import rd.common.StringManager;

public class SnoozePicker extends Dialog 
			implements AdapterView.OnItemClickListener, android.view.View.OnClickListener {
	
	/**
	 * Stays null until a row is tapped, so getSelected returns null after a plain cancel on a new
	 * dialog.
	 */
	private SnoozeItem choosenOne;
	private ListView mFolders;
	
	private SnoozesAdapter mAdapter;
	private DialogInterface.OnClickListener mListener;
	
	/**
	 * snoozes is the serialized list handed to SnoozeItem.deserialize; listener may be null, in
	 * which case a tap just stores the choice and closes.
	 */
	public SnoozePicker(Context context, OnClickListener listener,
            							int theme, String snoozes) {
		super(context, theme);
		mListener = listener;
		setTitle(StringManager.getText("snooze_for"));
		setContentView(R.layout.dlg_snooze);
		
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		mFolders = (ListView)findViewById(R.id.folders);
		mFolders.setOnItemClickListener(this);
		
		// animate the thing
		Animation grow = new AlphaAnimation(0,1);
		grow.setDuration(250); // quarter of a second
		// The controller applies the fade to each child row in turn when the list lays out.
		LayoutAnimationController ctr = new LayoutAnimationController(grow);
		mFolders.setLayoutAnimation(ctr);
		
		mAdapter = new SnoozesAdapter(SnoozeItem.deserialize(snoozes));
		
		mFolders.setAdapter(mAdapter);
	}

	/**
	 * Only the cancel button is registered with this handler, so any click here closes without
	 * choosing.
	 */
	public void onClick(View v) {
		dismiss();
	}
	
	public SnoozeItem getSelected() {
		return choosenOne;
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stored before the listener fires so that getSelected inside the callback already returns
		// the tapped item.
		choosenOne = (SnoozeItem)mAdapter.getItem(position);
		if (mListener != null) mListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		dismiss();
	}
	/**
	 * Serves the deserialized items to the list, using each position as its row id.
	 */
	class SnoozesAdapter extends BaseAdapter {

		ArrayList<SnoozeItem> snoozes = new ArrayList<SnoozeItem>();
		
		public SnoozesAdapter(ArrayList<SnoozeItem> snoozes) {
			// Keeps a reference to the list passed in, so add and clear act on that same list.
			this.snoozes = snoozes;
		}
		
		@Override
		public int getCount() {
			return snoozes.size();
		}

		public void add (SnoozeItem item) {
			snoozes.add(item);
		}

		public void clear() { snoozes.clear(); }
		
		@Override
		public Object getItem(int position) {
			return snoozes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new row on every call: one centred 24-unit TextView with 10-pixel padding
			// showing the item's toString.
			LinearLayout layout = new LinearLayout(getContext());
			TextView v = new TextView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			v.setLayoutParams(params);
			v.setTextSize(24);
			v.setPadding(10, 10, 10, 10);
			v.setGravity(Gravity.CENTER);
			v.setText(snoozes.get(position).toString());
			layout.addView(v);
			return layout;
		}

	}

}
