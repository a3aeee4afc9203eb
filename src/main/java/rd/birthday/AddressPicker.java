/*
 * Lets the user choose one e-mail address of a contact from a list, optionally restricted to
 * certain address types. The constructor inflates the shared dlg_snooze layout, wires Cancel and
 * the list, and gives rows a fade-in. Choosing a row stores the address, notifies the listener and
 * dismisses; the caller then reads the choice through getSelected.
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

public class AddressPicker extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener
{
  private ListView mFolders;
  private AddressAdapter mAdapter; 
  private DialogInterface.OnClickListener mListener;
  private Person.EMail choosenOne;

  /**
   * Filter holds the eMailType values to keep; null shows every address unfiltered.
   */
  public AddressPicker(Context context, DialogInterface.OnClickListener listener, int theme, ArrayList<Person.EMail> addresses, int[] Filter)
  {
    super(context, theme);    

    mListener = listener;

    setTitle(StringManager.getText("email_address_select"));
    setContentView(R.layout.dlg_snooze);
    findViewById(R.id.cancel_btn).setOnClickListener(this);

    mFolders = (ListView)findViewById(R.id.folders);
    mFolders.setOnItemClickListener(this);
    // Each row fades from transparent to opaque over 250 ms when the list is laid out.
    Animation animation = new AlphaAnimation(0.0f, 1.0f);
    animation.setDuration(250);
    LayoutAnimationController controller = new LayoutAnimationController(animation);
    mFolders.setLayoutAnimation(controller);
    
    mAdapter = new AddressAdapter(addresses, Filter);
    mFolders.setAdapter(mAdapter);
  }
  
  public void onClick(View v)
  {
    dismiss();
  }

  public Person.EMail getSelected()
  {
    return choosenOne;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    choosenOne = (Person.EMail) mAdapter.getItem(position);
    if (mListener != null)
      mListener.onClick(this, -1);

    dismiss();
  }

  class AddressAdapter extends BaseAdapter
  {
    ArrayList<Person.EMail> addresses;
    
    /**
     * Keeps an address once if its type equals any Filter entry, in the original order; the break
     * stops duplicate Filter values adding it twice. For example, Filter {1, 2} over types [1, 3,
     * 2] keeps the first and third. With a filter, a null item list yields an empty list.
     */
    public AddressAdapter(ArrayList<Person.EMail> items, int[] Filter)
    {
      if (Filter != null)
      {
        addresses = new ArrayList<Person.EMail>();
        Person.EMail pn;
        for (int i = 0; items != null && i < items.size(); i++)
        {
          pn = items.get(i);
          for (int j = 0; j < Filter.length; j++)
          {
            if (pn.eMailType == Filter[j])
            {
              addresses.add(pn);
              pn = null;
              break;
            }
          }
          if (pn == null)
            continue;
        }
      }
      else
        addresses = items;
    }
    
    public int getCount()
    {
      return addresses.size();
    }
    
    public void add(Person.EMail item)
    {
      addresses.add(item);
    }
    
    public void clear()
    {
      addresses.clear();
    }
    
    public Object getItem(int position)
    {
      return addresses.get(position);
    }
    
    public long getItemId(int position)
    {
      return position;
    }
    
    /**
     * Builds a new two-line row per call: the address type as a large title, then the address text
     * below.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      LinearLayout ll = new LinearLayout(getContext());
      TextView number = new TextView(getContext());
      TextView title = new TextView(getContext());
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      
      ll.setOrientation(LinearLayout.VERTICAL);
      
      title.setLayoutParams(lp);
      title.setTextSize(24);
      title.setPadding(10, 10, 10, 0);
      title.setGravity(Gravity.CENTER);
      title.setText(addresses.get(position).getTypeString());
      
      number.setLayoutParams(lp);
      number.setTextSize(14);
      number.setPadding(0, 10, 10, 10);
      number.setGravity(Gravity.CENTER);
      number.setText(addresses.get(position).toString());
            
      ll.addView(title);
      ll.addView(number);

      return ll;      
    }
  }
}
