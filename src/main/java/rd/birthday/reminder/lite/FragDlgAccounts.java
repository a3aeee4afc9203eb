/*
 * Shows a dialog listing the values of a string dictionary and reports the user's pick to a
 * listener. newInstance packs the dictionary, the preselected value and the title into the
 * fragment arguments. onCreateDialog unpacks them into the dictionary field, which onItemClick
 * later reads, so a tap works only after the dialog has been built. A tap passes the key at the
 * tapped index to onPositiveClick, and the cancel button calls onNegativeClick; with no listener
 * set, either action does nothing beyond closing.
 */
package rd.birthday.reminder.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Hashtable;

public class FragDlgAccounts extends SherlockDialogFragment implements DialogInterface.OnClickListener,AdapterView.OnItemClickListener
{
    private DlgFragDictionaryListener listener;
    ListView list;

    public static FragDlgAccounts newInstance(
            Hashtable<String, String> dictionary, String initValue, String fieldName)
    {
        FragDlgAccounts frag = new FragDlgAccounts();

        Bundle args = new Bundle();
        args.putString("value", initValue);
        args.putString("title", fieldName);
        args.putSerializable("dictionary", dictionary);

        frag.setArguments(args);

        return frag;
    }

    public void setListener(DlgFragDictionaryListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String value = getArguments().getString("value");
        String title = getArguments().getString("title");
        dictionary = (Hashtable<String,String>)getArguments().getSerializable("dictionary");

        list = new ListView(getActivity());

        // The list shows the dictionary's values, in the order its values view yields them.
        String[] array = new String[dictionary.size()];
        dictionary.values().toArray(array);

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1,
                android.R.id.text1, array);

        list.setAdapter(modeAdapter);
        // The initial value is matched against the shown values; -1 is passed when it is absent or
        // null.
        list.setSelection(findValueInArray(array, value));
        list.setOnItemClickListener(this);

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        if (title != null)
            ab.setTitle(title);

        ab.setView(list);

        ab.setNegativeButton(getString(android.R.string.cancel), this);

        Dialog d = ab.create();
        // Widens the dialog window to the full screen width after the dialog is created.
        d.getWindow().getAttributes().width =  LayoutParams.MATCH_PARENT;

        return d;
    }

    /**
     * Finds the first exact match of value by compareTo, returning -1 for a null value or when
     * nothing matches.
     */
    public static int findValueInArray(String[] array, String value)
    {
        if (value != null)
            for (int i = 0; i < array.length; i++)
            {
                if (array[i].compareTo(value) == 0)
                    return i;
            }
        return -1;
    }

    Hashtable<String,String> dictionary;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (listener != null)
        {
            // Only a negative button is added, so the positive case has no action.
            switch (which)
            {
                case Dialog.BUTTON_POSITIVE:
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    listener.onNegativeClick();
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        if (listener != null) {
            // The tapped index is applied to the key set, so the listener receives a key, not the
            // displayed value.
            String[] array = new String[dictionary.size()];
            dictionary.keySet().toArray(array);
            listener.onPositiveClick(array[pos]);
        }

        // The dialog is dismissed even when no listener is set.
        dismiss();
    }

    public interface DlgFragDictionaryListener
    {
        public void onPositiveClick(String value);

        public void onNegativeClick();

    }
}
