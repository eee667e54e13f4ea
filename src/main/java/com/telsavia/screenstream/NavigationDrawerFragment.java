/*
 * Builds the drawer's column of buttons and ties the drawer to the action bar. onCreateView
 * inflates the drawer layout and inserts eight buttons into buttonList, each at its POS_* index.
 * Every button gets the host activity's click listener. The host must call setUp with the drawer
 * view, activity, action bar and DrawerLayout before closeDrawer, onConfigurationChanged or
 * onOptionsItemSelected run, because those use drawerLayout and drawerToggle, which only setUp
 * assigns. context is set in onAttach and cleared in onDetach, and setUp fills it in only if it is
 * still null.
 */
package com.telsavia.screenstream;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

public class NavigationDrawerFragment extends Fragment {
	/**
	 * Column that receives the drawer buttons. It stays null until onCreateView has run.
	 */
	LinearLayout buttonList;
	private View drawerView;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Host activity. createDrawerButton casts it to HomeActivity to reach the shared click
	 * listener, and onCreateView reads its resources.
	 */
	private Context context;
    private DrawerLayout drawerLayout;


	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets the fragment receive options item events, which onOptionsItemSelected forwards to
		// the drawer toggle so the home button opens and closes the drawer.
		setHasOptionsMenu(true);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myView = inflater.inflate(R.layout.drawer_home, container, false);

        buttonList = (LinearLayout) myView.findViewById(R.id.drawerList);
        // onCreateView runs after onAttach, so context already holds the activity here.
        Resources res = context.getResources();

        // padVrt pads the top, bottom and end of each button. iconPad pads the start and sets the
        // gap between the icon and the text.
        int padVrt = res.getDimensionPixelSize(R.dimen.dimen_4);
        int iconPad = res.getDimensionPixelSize(R.dimen.dimen_12);

		LinearLayout.LayoutParams rowParams      = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams settingsParams     = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Twice iconPad. For example, if dimen_12 gives 36 px, settings gets a 72 px top margin.
		settingsParams.topMargin = iconPad<<1;

		// The index passed to addView is the POS_* value. Android inserts at that index, so the
		// numbers must never exceed the current child count; the gap at 4 works only because the
		// views end up in order and the indices act as positions counted from zero.
		buttonList.addView(createDrawerButton(inflater, padVrt, iconPad, R.string.twitch,  R.drawable.ic_twitch_col,        R.id.id_button_drawer_tw ), POS_TWITCH, rowParams);
		buttonList.addView(createDrawerButton(inflater, padVrt, iconPad, R.string.youtube, R.drawable.ic_yt_col,            R.id.id_button_drawer_yt ), POS_YOUTUBE, rowParams);
        buttonList.addView(createDrawerButton(inflater, padVrt, iconPad, R.string.custom,  R.drawable.ic_link,            R.id.id_button_drawer_ot ), POS_CUSTOM, rowParams);
        buttonList.addView(createDrawerButton(inflater, padVrt, iconPad, R.string.tcp_vlc, R.drawable.ic_vlc,              R.id.id_button_drawer_m1 ), POS_MIRROR, rowParams);


        // Only the settings button uses settingsParams, so its extra top margin sets the settings,
        // help, tutorial and about group apart from the buttons above it.
        buttonList.addView(createDrawerButton(inflater, padVrt, iconPad, R.string.settings, R.drawable.ic_settings_square, R.id.action_settings         ), POS_SETTINGS, settingsParams);
		buttonList.addView(createDrawerButton(inflater, padVrt, iconPad, R.string.help_feedback, R.drawable.ic_help,        R.id.action_help             ), POS_HELP, rowParams  );
        buttonList.addView(createDrawerButton(inflater, padVrt, iconPad, R.string.tutorial, R.drawable.ic_tutorial,        R.id.action_tutorial         ), POS_TUTORIAL, rowParams  );
		buttonList.addView(createDrawerButton(inflater, padVrt, iconPad, R.string.about, R.drawable.ic_info_square,        R.id.action_about         ), POS_ABOUT, rowParams  );

		return myView;
	}

    /**
     * Child positions in buttonList. setItemsVisibility relies on every entry below POS_SETTINGS being a
     * stream target button.
     */
    public final static int POS_TWITCH = 1;
    public final static int POS_YOUTUBE = 2;
    public final static int POS_CUSTOM = 3;
    public final static int POS_MIRROR = 5;
    public final static int POS_SETTINGS = 6;
    public final static int POS_HELP = 7;
    public final static int POS_TUTORIAL = 8;
    public final static int POS_ABOUT = 9;

    /**
     * Shows or hides the first POS_SETTINGS (six) children, which are the stream target buttons, and
     * leaves settings, help, tutorial and about as they are. Calling this before onCreateView
     * fails, because buttonList is still null.
     */
    public void setItemsVisibility(int vsb){
        for(int i=0; i< POS_SETTINGS; i++){
            buttonList.getChildAt(i).setVisibility(vsb);
        }
    }

	/**
	 * Inflates with no parent, so the button's layout params come only from the later addView
	 * call. Sets the given id and text, a fixed text style and a start-side icon.
	 */
	Button createDrawerButton(LayoutInflater inflater, int padVrt, int iconPad, int text, int drawableResource, int id){
		Button button = (Button)inflater.inflate(R.layout.drawer_button, null);

        button.setId(id);
		button.setText(text);
		button.setTextSize(14);
		button.setTextColor(0xFF5F5F5F);
		button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
		button.setElevation(0);
		button.setAllCaps(false);
		// Relative padding puts iconPad on the icon side in both left-to-right and right-to-left
		// layouts.
		button.setPaddingRelative(iconPad, padVrt, padVrt, padVrt);
		button.setCompoundDrawablePadding(iconPad);
		button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableResource,0,0,0);

        // The host must be a HomeActivity, or the cast throws ClassCastException. With no context,
        // the button gets no click listener.
        if(context!=null) button.setOnClickListener( ((HomeActivity)context).clickListener );

		return button;
	}


	public boolean isDrawerOpen() {
		// Returns false until setUp has supplied drawerLayout.
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
	}
	

	public void closeDrawer() {
		drawerLayout.closeDrawers();
	}

	public void setUp(View drawerView, Activity activity, ActionBar actionBar, DrawerLayout drawerLayout) {
		this.drawerView = drawerView;
		this.drawerLayout = drawerLayout;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// Keeps the context from onAttach if there is one, and otherwise uses the activity passed
		// here.
		if(context==null){
			context = activity;
		}
        
        drawerToggle = new ActionBarDrawerToggle(
				activity, this.drawerLayout, R.string.open, R.string.close) {

			@Override public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Once the fragment is no longer added, getActivity can return null, so the menu
				// refresh is skipped.
				if (!isAdded()) {
					return;
				}
				// Rebuilds the options menu whenever the drawer finishes closing or opening.
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// Posted so that syncState runs after the pending layout pass, when the drawer's open or
		// closed state is settled and the indicator can match it.
		this.drawerLayout.post(new Runnable() { @Override public void run() {
				drawerToggle.syncState();
		}});

		// Makes the toggle receive drawer slide, open and close events. setDrawerListener replaces
		// any listener set before.
		this.drawerLayout.setDrawerListener(drawerToggle);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// Needs drawerToggle, so setUp must already have run.
		drawerToggle.onConfigurationChanged(newConfig);
    }
	

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override public boolean onOptionsItemSelected(MenuItem item) {
		
		// True when the toggle handled the home button press by opening or closing the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
