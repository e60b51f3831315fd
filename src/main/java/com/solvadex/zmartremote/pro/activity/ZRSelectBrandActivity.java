/*
 * Shows a searchable brand list for one room, grouped by first letter, and routes the user on once
 * a brand is picked. onCreate reads the room index and an optional device type from the intent,
 * loads the matching brands into RowAdapter, and wires the search box to the adapter's filter.
 * RowAdapter draws each row from its neighbours and builds the section maps behind SectionIndexer.
 * A tapped brand, or the no-match button, starts the next screen with the extras roomIndex,
 * brandName, typeName and isLearnIn.
 */
package com.solvadex.zmartremote.pro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRIRCodesModelController;
import com.solvadex.zmartremote.pro.domain.ZRRemoteBrand;
import com.solvadex.zmartremote.pro.util.ZRUtility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ZRSelectBrandActivity extends ZRListActivity {

	private static final String TAG = "ZRSelectBrandActivity";
	
	private LayoutInflater inflater;
	private List<ZRRemoteBrand> list;
	/**
	 * Device type from an earlier screen, or null when the brand is picked first; it decides both
	 * which brands load and where a tap leads.
	 */
	private String typeName;
	private int roomIndex;
	private ArrayAdapter<ZRRemoteBrand> adapter;
	
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zrselectbrand);
        
        // The launching intent must carry extras, and a missing roomIndex reads as 0.
        roomIndex = getIntent().getExtras().getInt("roomIndex"); 
        typeName = getIntent().getExtras().getString("typeName");
        inflater = getLayoutInflater();
		findViewById(R.id.button_setting).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.title_menu_bar)).setText(getResources().getString(R.string.ZRSelectBrandActivity_SelectBrand));

        loadList();
		adapter = new RowAdapter(this, R.layout.row, list);
		setListAdapter(adapter);
		
		EditText search = (EditText)findViewById(R.id.query);
		search.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke re-filters the adapter, which changes what getItem and getCount
				// return in getView and getSections.
				adapter.getFilter().filter(s);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
   }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    private void loadList() {
    	if (typeName == null) {
    		list = ZRIRCodesModelController.sharedInstance(this).getAllBrands();
    	} else {
    		list = ZRIRCodesModelController.sharedInstance(this).getAllBrandsWithDeviceType(typeName);
    	}
    }
    
	public void back(View v) {
		finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out);
	}
	
	/**
	 * Fallback for an unlisted brand: opens the test remote screen with isLearnIn 1 and brand
	 * "Others", keeping the current type or using "Others" when there is none.
	 */
	public void onNoMatch(View v) {
		Intent intent = new Intent(this, ZRTestRemoteActivity.class);
		intent.putExtra("roomIndex", roomIndex);
		intent.putExtra("isLearnIn", 1);
		
		intent.putExtra("roomIndex", roomIndex);
		intent.putExtra("brandName", "Others");
		intent.putExtra("typeName", typeName == null ? "Others" : typeName);
		startActivity(intent);
		 overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
		 Crashlytics.log(Log.INFO, TAG, "'Can't find brand'");
	}
	
	@Override
	public void onBackPressed() {
		
		back(null);
	}
	
	/**
	 * Grouping only joins brands that sit next to each other, and every brand name must be
	 * non-empty because its first character is read with substring(0, 1).
	 */
	private class RowAdapter extends ArrayAdapter<ZRRemoteBrand> implements SectionIndexer {

		public RowAdapter(Context context, int textViewResourceId, List<ZRRemoteBrand> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout button;
			if (convertView != null) {
				button = (LinearLayout) convertView;
			} else {
				button = (LinearLayout) inflater.inflate(R.layout.row_with_section, null);
			}
			
			final ZRRemoteBrand brand = getItem(position);
			String letterString = brand.getBrand().substring(0, 1);
			
			// A recycled row may still show a header from another position, so it is hidden first
			// and only the first row of a letter group shows it again.
			button.findViewById(R.id.header).setVisibility(View.GONE);
			TextView selectButton = (TextView) button.findViewById(R.id.text);
			
			// First letters of neighbours are compared case-insensitively. For Acer, Apple, Asus,
			// Bose: Acer gets a header and bg_row_start, Apple gets bg_listview, Asus gets
			// bg_row_end, and Bose, alone and last, gets a header and bg_row_start_end.
			if (position != 0 && letterString.equalsIgnoreCase(getItem(position - 1).getBrand().substring(0, 1))) {
				if (position != getCount() - 1 && letterString.equalsIgnoreCase(getItem(position + 1).getBrand().substring(0, 1))) {
					ZRUtility.setBG(selectButton, getResources().getDrawable(R.drawable.bg_listview));
				} else {	
					ZRUtility.setBG(selectButton, getResources().getDrawable(R.drawable.bg_row_end));
				}
			} else {
				TextView header = (TextView) button.findViewById(R.id.header);
				header.setVisibility(View.VISIBLE);
				header.setText(letterString.toUpperCase(Locale.US));
				if (position != getCount() - 1 && letterString.equalsIgnoreCase(getItem(position + 1).getBrand().substring(0, 1))) {
					ZRUtility.setBG(selectButton, getResources().getDrawable(R.drawable.bg_row_start));
				} else {
					ZRUtility.setBG(selectButton, getResources().getDrawable(R.drawable.bg_row_start_end));
				}
			}
			
			
			selectButton.setText(brand.getBrand());
			selectButton.setOnClickListener(new View.OnClickListener() {
				
				// With a type already chosen, the tap goes to the test remote screen. With no
				// type, a brand containing "Zmart" also goes there, with its type taken from a
				// string resource. Any other brand opens the type picker with typeName null, so
				// that screen lists this brand's types.
				public void onClick(View v) {
					Intent intent = new Intent();
					String type = typeName;
					if (typeName != null) {
						intent.setClass(ZRSelectBrandActivity.this, ZRTestRemoteActivity.class);
					} else {
						if (brand.getBrand().contains("Zmart")) {
							type = getResources().getString(R.string.ZRSelectBrandActivity_ZmartSwitch);
							intent.setClass(ZRSelectBrandActivity.this, ZRTestRemoteActivity.class);
						} else {
							intent.setClass(ZRSelectBrandActivity.this, ZRSelectTypeActivity.class);
						}
					}
					intent.putExtra("roomIndex", roomIndex);
					intent.putExtra("brandName", brand.getBrand());
					intent.putExtra("typeName", type);
					intent.putExtra("isLearnIn", 0);
					startActivity(intent);
			        overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
			        Crashlytics.log(Log.INFO, TAG, "brand selected: "+brand.getBrand());
				}
			});
			
			return button;
		}
		
		/**
		 * Filled only by getSections, so getSections must run before either getter. A key with no
		 * entry reads as 0.
		 */
		private SparseIntArray positionOfSection;
		private SparseIntArray sectionOfPosition;

		public int getPositionForSection(int section) {
			return positionOfSection.get(section);
		}

		public int getSectionForPosition(int position) {
			return sectionOfPosition.get(position);
		}

		/**
		 * One pass over the current items starts a new section whenever the upper-cased first
		 * letter changes. For Acer, Apple, Asus, Bose it returns [A, B], with positionOfSection
		 * {0→0, 1→3} and sectionOfPosition {0→0, 1→0, 2→0, 3→1}.
		 */
		public Object[] getSections() {
			positionOfSection = new SparseIntArray();
			sectionOfPosition = new SparseIntArray();
			int count = getCount();
			final List<String> list = new ArrayList<String>();
			if (count == 0) {
				return new String[0];
			}
			list.add(getItem(0).getBrand().substring(0, 1).toUpperCase(Locale.US));
			positionOfSection.put(0, 0);
			sectionOfPosition.put(0, 0);
			for (int i = 1; i < count; i++) {
				String letter = getItem(i).getBrand().substring(0, 1).toUpperCase(Locale.US);
				int section = list.size() - 1;
				if (!list.get(section).equals(letter)) {
					list.add(letter);
					section++;
					positionOfSection.put(section, i);
				}
				sectionOfPosition.put(i, section);
			}
			return list.toArray(new String[list.size()]);
		}
		
	}
	
	
	

}
