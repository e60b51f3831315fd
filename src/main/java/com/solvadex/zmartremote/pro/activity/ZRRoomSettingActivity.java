/*
 * Edits one room, picked by the roomIndex extra from the shared room list: it shows the room's
 * icon and title and saves a new name when the title field loses focus or Done is pressed.
 * Deleting asks for confirmation, then sends the index back to ZRRoomGridActivity with
 * FLAG_ACTIVITY_CLEAR_TOP, whose onNewIntent removes the room. The back button and back key both
 * finish with a slide-out.
 */
package com.solvadex.zmartremote.pro.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.domain.ZRRoom;
import com.solvadex.zmartremote.pro.domain.ZRRoomRemoteController;

public class ZRRoomSettingActivity extends ZRActivity {

    private final String TAG = "ZRRoomSettingActivity";
    private int roomIndex;
    private ZRRoom room;
    private EditText editText;
    private LinearLayout bgLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zrroomsetting);
        // The starting intent must carry extras with roomIndex; with no extras at all, bundle is
        // null and the next line throws, and a missing key reads as 0, the first room.
        Bundle bundle = getIntent().getExtras(); 
        roomIndex = bundle.getInt("roomIndex");
        room = ZRRoomRemoteController.getAllRooms(this).get(roomIndex);
        ((TextView)findViewById(R.id.title_menu_bar)).setText(getResources().getString(R.string.ZRRoomSettingActivity_EditRoom));
        findViewById(R.id.button_setting).setVisibility(View.INVISIBLE);
        ((ImageView)findViewById(R.id.image)).setImageDrawable(getDrawableFromString(room.getType()));
        bgLayout = (LinearLayout)findViewById(R.id.roomsetting_bg);
        // The background layout is made focusable so focus can be moved off the edit field, which
        // fires the focus listener's rename.
        bgLayout.setFocusable(true);
        bgLayout.setFocusableInTouchMode(true);
        bgLayout.setClickable(true);
        editText = (EditText)findViewById(R.id.edittext);
        editText.setText(room.getTitle());
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus saves the name, so leaving the field by any means keeps the edit.
                if (hasFocus == false) {
                    rename(v);
                }
            }
            
        });
        editText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    rename(v);
                    // Moving focus away fires the focus listener, which calls rename a second time
                    // with the same text.
                    bgLayout.requestFocus();
                    bgLayout.requestFocusFromTouch();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        if ( imm.isActive() ) {
            // The keyboard is hidden through the window token of the background layout, which is
            // in this activity's window.
            imm.hideSoftInputFromWindow( bgLayout.getApplicationWindowToken(), 0 );
        }
    }

    private Drawable getDrawableFromString(String roomTypeString) {
        return getResources().getDrawable(getResources().getIdentifier(roomTypeString, "drawable", getPackageName()));
    }

    public void back(View v) 
    {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out);
    }

    public void delete(View v) {
        final Dialog dialog = new Dialog(ZRRoomSettingActivity.this, R.style.MyDialogTheme);
        dialog.setContentView(R.layout.dialog_binary);
        dialog.setTitle(getResources().getString(R.string.ZRRoomSettingActivity_DeleteRoom));
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(ZRRoomSettingActivity.this, ZRRoomGridActivity.class);
                // The grid, not this screen, removes the room: CLEAR_TOP finishes the screens
                // above an existing grid, which then gets this index in onNewIntent.
                intent.putExtra("roomIndex", roomIndex);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.hold, R.anim.slide_out);
            }
        });
        dialog.show();

    }
    public void rename(View view) {
        String newRoomName = editText.getText().toString();
        room.rename(this, newRoomName);
        hideKeyboard();
        // RESULT_OK reaches a caller that started this screen for a result; the grid's
        // onActivityResult redraws its cells on that code.
        setResult(RESULT_OK);
    }

    @Override
    public void onBackPressed() {
        // Routed through back so the back key uses the same slide-out as the on-screen back
        // button.
        back(null);
    }
}
