/*
 * Adds a closed-caption button to the top-right corner of a standard media controller and lets the
 * user choose a subtitle track from a single-choice dialog. The button is created hidden when the
 * anchor view is attached, so setAnchorView must run before setTimedTextView, which reads
 * mTimedTextBtn. Only on Jelly Bean or later does setTimedTextView show the button and link its
 * dialog to the given MediaPlayer. The dialog lists an "off" entry followed by the sorted language
 * names, and choice keeps the selected row between openings.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AMMediaController extends MediaController {
	
	private Context mContext;
	private AlertDialog mLangDialog;
	private ImageButton mTimedTextBtn;
	/**
	 * Row index of the current selection in the dialog list; 0 is the off entry, so subtitles
	 * start off.
	 */
	private int choice = 0;
	
	public AMMediaController(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);
		
		// The button overlays the controller at the top-right with an 8 dp top margin.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		layoutParams.topMargin = Platform.pxFromDp(8, getContext());
		
		View v = makeTimedTextView();
		addView(v, layoutParams);
	}
	
	/**
	 * Keys of languagesMap are display names and values are track indexes for player; after
	 * sorting, list row i (i ≥ 1) maps to a key. For example, keys {"fr","en"} give rows
	 * ["Off","en","fr"], and picking row 2 selects tracks.get("fr").
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setTimedTextView(Map<String, Integer> languagesMap, final MediaPlayer player) {
		// Below Jelly Bean nothing is wired and the button stays invisible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mTimedTextBtn.setVisibility(VISIBLE);
			
			final Map<String, Integer> tracks = languagesMap;
			
			ArrayList<String> langList = new ArrayList<>();
			langList.addAll(languagesMap.keySet());
			Collections.sort(langList);
			// Inserted after sorting so the off entry always stays at row 0.
			langList.add(0, getContext().getResources().getString(R.string.VIDEO_SUBTITLE_OFF));
			
			final ArrayList<String> items = langList;
			
			final CharSequence[] languages = new CharSequence[items.size()];
			for (int i = 0; i < items.size(); i++) {
				String item = items.get(i);
				languages[i] = item;
			}
			
			mTimedTextBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//Create alert dialog
					int themeId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_TRADITIONAL;
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext, themeId);
					builder.setTitle(getContext().getResources().getText(R.string.VIDEO_SUBTITLE_TITLE));
					// Passing choice marks the current selection as checked when the dialog opens.
					builder.setSingleChoiceItems(languages, choice, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int selected) {
							// Turning off deselects the previously chosen track; if it was already
							// off, row 0's label is looked up as a key, and the null check skips
							// deselecting when no track matches.
							if (selected == 0) {
								String current = items.get(choice);
								if (tracks.get(current) != null) {
									player.deselectTrack(tracks.get(current).intValue());
								}
							}
							else {
								player.selectTrack(tracks.get(items.get(selected)).intValue());
							}
							// Stored before dismissing so the next opening checks this row.
							choice = selected;
							mLangDialog.dismiss();
						}
					});
					
					mLangDialog = builder.create();
					mLangDialog.show();
				}
			});
		}
	}

	/**
	 * The button is kept in a field so setTimedTextView can later show it and attach its click
	 * handler.
	 */
	private View makeTimedTextView() {
		mTimedTextBtn = new ImageButton(mContext);
		mTimedTextBtn.setImageResource(R.drawable.icon_close_caption);
		mTimedTextBtn.setBackgroundColor(Color.TRANSPARENT);
		mTimedTextBtn.setVisibility(View.INVISIBLE);
		
		return mTimedTextBtn;
	}
}
