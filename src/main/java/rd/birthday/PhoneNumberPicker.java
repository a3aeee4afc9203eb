/*
 * Shows a dialog that lists a person's phone numbers, optionally limited to given type codes, and
 * lets the user pick one. Tapping a row stores that number, tells the caller's listener with the
 * positive-button code and closes the dialog. The listener can then read the choice through
 * getSelected. The cancel button only dismisses, so getSelected stays null.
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

import rd.birthday.Person.PhoneNumber;
import rd.common.StringManager;

public class PhoneNumberPicker extends Dialog implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Set only by onItemClick, and null until a row is tapped.
	 */
	private Person.PhoneNumber choosenOne;
	private PhoneNumbersAdapter mAdapter;

	class PhoneNumbersAdapter extends BaseAdapter {

		ArrayList<PhoneNumber> numbers;

		/**
		 * With a filter, each number whose type equals any filter entry is copied once, because it
		 * is nulled after its first match. For example, a filter of mobile and work over home and
		 * mobile numbers keeps only the mobile one. Without a filter the caller's list is used
		 * directly, so add and clear change that list.
		 */
		public PhoneNumbersAdapter(ArrayList<PhoneNumber> phoneNumbers, int[] Filter) {

			if (Filter != null) {
				numbers = new ArrayList<PhoneNumber>();
				for (int i = 0; i < phoneNumbers.size(); i++) {
					PhoneNumber pn = phoneNumbers.get(i);
					for (int j = 0; j<Filter.length;j++)
					if (pn != null && pn.PhoneType == Filter[j]) {
					numbers.add(pn);
					pn = null;
					}
					if (pn == null)
						continue;
				}
			} else
				numbers = phoneNumbers;
		}

		public int getCount() {
			return numbers.size();
		}

		public void add(PhoneNumber item) {
			numbers.add(item);
		}

		public void clear() {
			numbers.clear();
		}

		public Object getItem(int position) {
			return numbers.get(position);
		}

		/**
		 * Rows have no ids of their own, so the position serves as the id.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a fresh two-line row each time, with the type label above the number; convertView
		 * is not reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout ll = new LinearLayout(getContext());
			TextView number = new TextView(getContext());
			TextView title = new TextView(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.setOrientation(LinearLayout.VERTICAL);
			title.setLayoutParams(lp);
			title.setTextSize(24);
			title.setPadding(10, 10, 10, 0);
			title.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			title.setText(numbers.get(position).getTypeString());
			
			number.setLayoutParams(lp);
			number.setTextSize(14);
			number.setPadding(0, 10, 10, 10);
			number.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			number.setText(numbers.get(position).toString());
			ll.addView(title);
			ll.addView(number);
			return ll;
		}
	}

	private DialogInterface.OnClickListener mListener;
	private ListView mFolders;

	public PhoneNumberPicker(Context context,
			DialogInterface.OnClickListener listener, int themeId,
			ArrayList<PhoneNumber> numbers, int[] Filter) {
		super(context, themeId);

		mListener = listener;


		setTitle(StringManager.getText("phone_number_select"));
		// Reuses an existing dialog layout that must contain the cancel button and the folders
		// list.
		setContentView(R.layout.dlg_snooze);
		findViewById(R.id.cancel_btn).setOnClickListener(this);

		mFolders = (ListView) findViewById(R.id.folders);
		mFolders.setOnItemClickListener(this);
		// Rows fade in over 250 ms when the list is laid out.
		Animation anim = new AlphaAnimation(0, 1);
		anim.setDuration(250);
		LayoutAnimationController controller = new LayoutAnimationController(
				anim);
		mFolders.setLayoutAnimation(controller);

		mAdapter = new PhoneNumbersAdapter(numbers, Filter);
		
		mFolders.setAdapter(mAdapter);
	}

	public void onClick(View v) {
		dismiss();
	}

	public Person.PhoneNumber getSelected() {
		return choosenOne;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The choice is stored before the listener runs, so getSelected already returns it inside
		// the callback.
		choosenOne = (PhoneNumber) mAdapter.getItem(position);
		
		if (mListener != null) {
			mListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		}
		dismiss();
	}

}
