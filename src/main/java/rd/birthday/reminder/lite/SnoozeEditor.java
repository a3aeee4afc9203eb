/*
 * Reads the list from settings at start and shows it through an ArrayAdapter that wraps the same
 * ArrayList. After every add or remove, keep refreshes the view and writes the whole list back as
 * text. The View click handler serves only the Add button, and the DialogInterface handler only
 * the remove question. removePosition carries the tapped row from the question to the answer.
 */
package rd.birthday.reminder.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import rd.birthday.Const;
import rd.birthday.SnoozeItem;
import rd.common.StringManager;
import rd.common.Utils;

/**
 * Edits the snooze lengths that SnoozePicker offers, kept under the setting "snoozes": a length in
 * minutes is added with Add, a tapped length is removed after a yes. Each change is kept at once.
 */
public class SnoozeEditor extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
	DialogInterface.OnClickListener
{
	SharedPreferences settings;
	ArrayList<SnoozeItem> snoozes;
	ArrayAdapter<SnoozeItem> adapter;
	EditText txtMinutes;
	Button btnAdd;
	AlertDialog alertRemove;
	/**
	 * -1 means no removal is waiting.
	 */
	int removePosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(Main.getTitle(StringManager.getText("menu_snooze_items")));
		settings = getSharedPreferences(Const.SETTINGS_KEY, MODE_PRIVATE);
		// Const.DEFAULT_SNOOZES is used when nothing is stored yet.
		snoozes = SnoozeItem.deserialize(settings.getString(Const.SETTINGS_REMINDER_SNOOZES, Const.DEFAULT_SNOOZES));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(this);
		txtMinutes = new EditText(this);
		txtMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
		txtMinutes.setHint(StringManager.getText("snooze_editor_minutes"));
		row.addView(txtMinutes, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		btnAdd = new Button(this);
		btnAdd.setText(StringManager.getText("snooze_editor_add"));
		btnAdd.setOnClickListener(this);
		row.addView(btnAdd);
		layout.addView(row);
		ListView list = new ListView(this);
		// The adapter holds snoozes itself, so changing that list and calling notifyDataSetChanged
		// is enough to update the view.
		adapter = new ArrayAdapter<SnoozeItem>(this, android.R.layout.simple_list_item_1, snoozes);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1));
		setContentView(layout);
	}

	public void onClick(View v)
	{
		String text = txtMinutes.getText().toString().trim();
		// Empty text and 0 are ignored, and duplicates are accepted. Input is whole minutes,
		// stored as seconds, so 15 becomes 900 and shows as "15 min".
		if (text.length() == 0 || Integer.parseInt(text) < 1)
			return;
		snoozes.add(new SnoozeItem(Integer.parseInt(text) * 60));
		txtMinutes.setText("");
		keep();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		removePosition = position;
		alertRemove = Utils.askYesNo(this, StringManager.getText("menu_snooze_items"),
			StringManager.getText("snooze_editor_remove", snoozes.get(position).toString()), this);
		alertRemove.show();
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Only a yes removes the row. The position is cleared after any answer, so a stale one is
		// never reused.
		if (which == DialogInterface.BUTTON_POSITIVE && removePosition >= 0)
		{
			snoozes.remove(removePosition);
			keep();
		}
		removePosition = -1;
	}

	/**
	 * commit writes synchronously, so the stored list matches the screen when keep returns.
	 */
	private void keep()
	{
		adapter.notifyDataSetChanged();
		settings.edit().putString(Const.SETTINGS_REMINDER_SNOOZES, SnoozeItem.serialize(snoozes)).commit();
	}
}
