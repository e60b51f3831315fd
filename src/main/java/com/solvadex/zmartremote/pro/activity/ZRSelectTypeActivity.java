/*
 * Lists device types for one room, either the types of a brand passed in the intent or every type,
 * and sends the user on when one is tapped. It mirrors the brand picker. A type picked before any
 * brand opens ZRSelectBrandActivity with that typeName, while a type picked for a known brand
 * opens the test remote screen. The no-match button opens that screen in learn mode with "Others"
 * as both brand and type.
 */
package com.solvadex.zmartremote.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRIRCodesModelController;
import com.solvadex.zmartremote.pro.domain.ZRRemoteType;
import com.solvadex.zmartremote.pro.util.ZRUtility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class ZRSelectTypeActivity extends ZRListActivity {

	private static final String TAG = "ZRSelectTypeActivity";
	
	private LayoutInflater inflater;
	/**
	 * Brand picked on the brand screen, or null when the type comes first, since getStringExtra
	 * yields null for an absent extra.
	 */
	private String brandName;
	private List<ZRRemoteType> list;
	private int roomIndex;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zrselecttype);
        
        inflater = getLayoutInflater();
        roomIndex = getIntent().getExtras().getInt("roomIndex");
        brandName = getIntent().getStringExtra("brandName");
        findViewById(R.id.button_setting).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.title_menu_bar)).setText(getResources().getString(R.string.ZRSelectTypeActivity_SelectDeviceType));
        
        loadList();
        setListAdapter(new RowAdapter(list));
        
   }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    private void loadList() {
    	list = new ArrayList<ZRRemoteType>();
    	// A known brand limits the list to its own types; without one, all types are shown.
    	if (brandName != null) {
    		list = ZRIRCodesModelController.sharedInstance(this).getAllDeviceTypesWithBrand(brandName);
    	} else {
    		list = ZRIRCodesModelController.sharedInstance(this).getAllDeviceTypes();
    	}
    }
    
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out);
	}
	
	public void onNoMatch(View v) {
		Intent intent = new Intent(this, ZRTestRemoteActivity.class);
		intent.putExtra("roomIndex", roomIndex);
		intent.putExtra("isLearnIn", 1);
		
		intent.putExtra("roomIndex", roomIndex);
		intent.putExtra("brandName", "Others");
		intent.putExtra("typeName", "Others");
		startActivity(intent);
		 overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
		 Crashlytics.log(Log.INFO, TAG, "'Can't find type'");
	}
	
	@Override
	public void onBackPressed() {
		back(null);
	}
	
	
	/**
	 * getView reads each type straight from mList by position, so the list passed in is what gets
	 * drawn.
	 */
	private class RowAdapter extends BaseAdapter {
		
		private List<ZRRemoteType> mList;

		private RowAdapter(List<ZRRemoteType> list) {
			mList = list;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView selectButton;
			if (convertView != null) {
				selectButton = (TextView) convertView;
			} else {
				selectButton = (TextView) inflater.inflate(R.layout.row, null);
			}

			final ZRRemoteType type = mList.get(position);
			// The middle background is set first so that a recycled row that used to be first or
			// last drops its old look. Only then does position 0 get bg_row_start and the last
			// position get bg_row_end.
			ZRUtility.setBG(selectButton, getResources().getDrawable(R.drawable.bg_listview));
			if (position == 0) {
				ZRUtility.setBG(selectButton, getResources().getDrawable(R.drawable.bg_row_start));
			} else if (position == getCount() - 1) {
				ZRUtility.setBG(selectButton, getResources().getDrawable(R.drawable.bg_row_end));
			}
			selectButton.setText(type.getType());
			selectButton.setOnClickListener(new View.OnClickListener() {

				// With a brand known, the tap goes to the test remote screen. With none, a type
				// containing "Zmart" also goes there, with its brand taken from a string resource.
				// Any other type opens the brand picker, which then lists brands for this type.
				// isLearnIn is 0 here, against 1 from onNoMatch.
				public void onClick(View v) {
					Intent intent = new Intent();
					String brand = brandName;
					
					if (brandName != null) {
						intent.setClass(ZRSelectTypeActivity.this, ZRTestRemoteActivity.class);
					} else {
						if (type.getType().contains("Zmart")) {
							brand = getResources().getString(R.string.ZRSelectTypeActivity_ZmartSwitch);
							intent.setClass(ZRSelectTypeActivity.this, ZRTestRemoteActivity.class);
						} else {
							intent.setClass(ZRSelectTypeActivity.this, ZRSelectBrandActivity.class);
						}
					}
					intent.putExtra("roomIndex", roomIndex);
					intent.putExtra("brandName", brand);
					intent.putExtra("typeName", type.getType());
					intent.putExtra("isLearnIn", 0);
					startActivity(intent);
					 overridePendingTransition(R.anim.slide_in_below, R.anim.hold);
					 Crashlytics.log(Log.INFO, TAG, "type selected: "+type.getType());
				}
			});
			return selectButton;
		}
	}
	
	
}
