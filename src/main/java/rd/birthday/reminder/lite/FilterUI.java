/*
 * Builds the sort-options view and keeps the host activity informed of changes. The calls run in a
 * set order: the Main2 host is captured in onCreate, the radio views are bound in onCreateView,
 * and their labels are filled from StringManager in onActivityCreated once those views exist.
 * getSelection reads the checked buttons into a new EventListParameters, and setSelection checks
 * the buttons that match a given one. Checking a button in a listened group changes that group's
 * checked id, which reaches onCheckedChanged and so FilterChanged.
 */
package rd.birthday.reminder.lite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import rd.birthday.EventListParameters;
import rd.common.StringManager;

/**
 * Panel of sort options. Each change in the sort-type or direction group is reported to the
 * hosting Main2 activity.
 */
public class FilterUI extends SherlockFragment implements RadioGroup.OnCheckedChangeListener
{

    TextView lblSortType;
    TextView lblSortDirection;

    RadioGroup grpFilterSortType;
    RadioButton filterSortDateNow;
    RadioButton filterSortName;
    RadioButton filterSortDateStart;
    RadioGroup grpFilterSortDirection;
    RadioButton filterSortAsc;
    RadioButton filterSortDesc;


    /**
     * Held from onCreate; onCheckedChanged calls into it, so the hosting activity must be a Main2.
     */
    public Main2 Parent;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Parent = ((Main2) getSherlockActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frg_filter, container, false);

        view.setBackgroundResource(R.drawable.widgetcover);

        lblSortType = (TextView) view.findViewById(R.id.lblSortType);
        grpFilterSortType = (RadioGroup) view.findViewById(R.id.grpFilterSortType);
        filterSortDateNow = (RadioButton) view.findViewById(R.id.filterSortDateNow);
        filterSortName = (RadioButton) view.findViewById(R.id.filterSortName);
        filterSortDateStart = (RadioButton) view.findViewById(R.id.filterSortDateStart);
        lblSortDirection = (TextView) view.findViewById(R.id.lblSortDirection);
        grpFilterSortDirection = (RadioGroup) view.findViewById(R.id.grpFilterSortDirection);
        filterSortAsc = (RadioButton) view.findViewById(R.id.filterSortAsc);
        filterSortDesc = (RadioButton) view.findViewById(R.id.filterSortDesc);

        // Both groups report, so changing the direction alone calls FilterChanged too.
        grpFilterSortType.setOnCheckedChangeListener(this);
        grpFilterSortDirection.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setTexts();
    }

    private void setTexts()
    {
        lblSortType.setText(StringManager.getText("filter_sort_type"));
        filterSortDateNow.setText(StringManager.getText("filter_sort_type_now"));
        filterSortName.setText(StringManager.getText("filter_sort_type_name"));
        filterSortDateStart.setText(StringManager.getText("filter_sort_type_start"));

        lblSortDirection.setText(StringManager.getText("filter_sort_direction"));
        filterSortAsc.setText(StringManager.getText("filter_sort_direction_asc"));
        filterSortDesc.setText(StringManager.getText("filter_sort_direction_desc"));
    }


    public EventListParameters getSelection()
    {
        EventListParameters result = new EventListParameters();

        // Ascending follows the asc button alone, so if neither direction button is checked the
        // result is descending.
        result.Ascending = filterSortAsc.isChecked();

        // If no sort-type button is checked, SortType keeps whatever a new EventListParameters
        // holds.
        if (filterSortDateNow.isChecked())
            result.SortType = EventListParameters.SortTypes.ByDateFromNow;
        if (filterSortDateStart.isChecked())
            result.SortType = EventListParameters.SortTypes.ByDateFromStart;
        if (filterSortName.isChecked())
            result.SortType = EventListParameters.SortTypes.ByName;

        return result;
    }


    public void setSelection(EventListParameters params)
    {
        // The two checks cover both boolean values, so exactly one direction button gets checked.
        if (params.Ascending)
            filterSortAsc.setChecked(true);
        if (!params.Ascending)
            filterSortDesc.setChecked(true);

        // A SortType with no case here leaves the sort-type group unchanged.
        switch (params.SortType)
        {
            case ByDateFromNow:
                filterSortDateNow.setChecked(true);
                break;
            case ByDateFromStart:
                filterSortDateStart.setChecked(true);
                break;
            case ByName:
                filterSortName.setChecked(true);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        Parent.FilterChanged();
    }
}
