/*
 * Inflates a collapsible filter panel with start and end region spinners and an own-requests
 * switch, and reports the result to a FilterListener. Widget callbacks copy each change into
 * startRegionId, endRegionId and myRequestOnly, and getFilter builds a new FilterCriteria from
 * those fields rather than from the widgets. The drop and commit buttons both go through onClick,
 * which collapses the panel and passes the result to the listener; drop clears the fields first.
 * initViews must run before setFilter or setRegionEndVisible, because both use the widgets it
 * looks up.
 */
package com.ralnovan.vezuzerno.filter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DateValidator;
import com.ralnovan.vezuzerno.drawer.Option;
import com.ralnovan.vezuzerno.drawer.ReferenceData;
import com.ralnovan.vezuzerno.drawer.ViewAnimator;

import java.util.ArrayList;

public class FilterView extends LinearLayout implements View.OnClickListener{

	Spinner startRegionSpinner, endRegionSpinner;
	LinearLayout itemsContainer, regionEndLayout, mainContainer;
	SwitchCompat myRequestSwitch;
	Button  commitButton;
	FilterCriteria filter;
	ArrayList<Option> regions;
	/**
	 * 0 means no region restriction, which is how FilterCriteria.isActive treats it.
	 */
	int startRegionId = 0;
	int endRegionId = 0;
	boolean myRequestOnly = false;
	Context context;
	LayoutInflater inflater;
	protected ArrayList<Option> startRegions = new ArrayList<Option>();
	protected ArrayList<Option> endRegions = new ArrayList<Option>();
	FilterListener listener;
	/**
	 * Records whether the items container is slid in, so repeated expand calls do not replay the
	 * animation.
	 */
	public boolean expanded = false;
	
	public FilterView(Context context, FilterListener listener) {
		super(context);
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.listener = listener;
		initViews();
	}

	public void initViews(){
		
		// Attaches the inflated layout to this LinearLayout, so view is this same container.
		final View view = inflater.inflate(R.layout.filter_layout, this, true);
	    itemsContainer = (LinearLayout) view.findViewById(R.id.filterItemsMainConteiner);
	    mainContainer = (LinearLayout) view.findViewById(R.id.filterMainConteiner);
		if (mainContainer != null) {
			// Tapping the outer container collapses the item panel, the same as the close button.
			mainContainer.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {	
										
					setItemsExpanded(false);
				}
			});
		}
		
		TextView closeButton = (TextView)view.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				setItemsExpanded(false);
				
			}
		});
		TextView dropButton = (TextView)view.findViewById(R.id.btnDrop);
		dropButton.setOnClickListener(this);
 			
	    startRegionSpinner = (Spinner)view.findViewById(R.id.regionStart);
	    regions = ReferenceData.getRegions();
	    // Relabels the first option in place. startRegions and endRegions below are the same list
	    // object, so both spinners show this label.
	    regions.get(0).name = "Любой регион";
	    startRegions = regions;
		ArrayAdapter<Option> adapter = new ArrayAdapter<Option>(view.getContext(), R.layout.custom_spinner2, startRegions);
		adapter.setDropDownViewResource(R.layout.custom_spinner);
		startRegionSpinner.setAdapter(adapter);
		startRegionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
	        	Option selected = (Option)parentView.getItemAtPosition(pos);
	        	startRegionId = selected.getId();
	        	DateValidator.highlightSpinner(startRegionSpinner, startRegionId==0,context);
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parentView) {}
	    });
		
		endRegionSpinner = (Spinner)view.findViewById(R.id.regionEnd);
		endRegions = regions;
		ArrayAdapter<Option> adapterEndReg = new ArrayAdapter<Option>(view.getContext(), R.layout.custom_spinner2, endRegions);
		adapterEndReg.setDropDownViewResource(R.layout.custom_spinner);
		endRegionSpinner.setAdapter(adapterEndReg);
		endRegionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
	        	Option selected = (Option)parentView.getItemAtPosition(pos);
	        	endRegionId = selected.getId();
	        	DateValidator.highlightSpinner(endRegionSpinner, endRegionId==0,context);
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parentView) {}
	    });
		regionEndLayout = (LinearLayout)view.findViewById(R.id.RegionEndLayout);
		
		myRequestSwitch = (SwitchCompat)view.findViewById(R.id.isMyRequest);
		myRequestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				
				myRequestOnly = isChecked;				
			}
		});
		
		commitButton =(Button)view.findViewById(R.id.btn_commit);
		commitButton.setOnClickListener(this);
		
	}
	
	/**
	 * A null filter only replaces the stored criteria with an empty one and leaves the widgets and
	 * fields unchanged. Otherwise the widgets are moved to the given values, and the fields that
	 * getFilter reads are updated by the spinner and switch callbacks, not here.
	 */
	public void setFilter(FilterCriteria filter){
		if(filter == null){
			this.filter = new FilterCriteria();
		}else{
			this.filter = filter;
			startRegionSpinner.setSelection(DateValidator.indexOfId( this.filter.regionStartId, regions));
			endRegionSpinner.setSelection(DateValidator.indexOfId( this.filter.regionEndId, regions));
			myRequestSwitch.setChecked(this.filter.myRequestOnly);
			
		}
		
		
	}
	public void setRegionEndVisible(boolean isVisible){
		
		regionEndLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Clears only the fields that getFilter reads; the spinners and switch keep showing their
	 * current selection.
	 */
	public void reset(){
		myRequestOnly = false;
		startRegionId = endRegionId = 0;
	}
	
	/**
	 * Expanding is skipped when the panel is already expanded. Collapsing has no such check, so
	 * slideOut runs on every call, including each call to getFilter.
	 */
	public void setItemsExpanded(boolean isExpanded) {

		if (isExpanded) {
			if (expanded)
				return;
			ViewAnimator.slideIn(itemsContainer, mainContainer);
			expanded = true;
		} else {
			ViewAnimator.slideOut(itemsContainer, mainContainer);
			expanded = false;
		}
	}
	/**
	 * Collapses the panel, then copies the fields. For example, after reset it yields ids 0 and 0
	 * with myRequestOnly false, which isActive reports as inactive.
	 */
	public FilterCriteria getFilter(){
		setItemsExpanded(false);
		FilterCriteria result = new FilterCriteria();
		result.myRequestOnly = myRequestOnly;
		result.regionStartId = startRegionId;
		result.regionEndId = endRegionId;
		return result;
	}

	@Override
	public void onClick(View v) {
		// Both btnDrop and btn_commit use this handler; any other id commits the current values
		// unchanged.
		if(v.getId() == R.id.btnDrop){
			reset();			
		}
		listener.onFilterChanged(getFilter());
		
	}

}
