/*
 * Gives every drawer screen the same navigation drawer: two lists, a header with the user's name,
 * and the routing of row clicks. A layout set before the activity is created is held back and
 * applied in onCreate. onCreate then finds the drawer views, fills the first list and builds the
 * parts that depend on sign-in. Subclasses report their own row through getSelfNavDrawerItem;
 * onResume highlights that row in the adapters' static selections, and onNavDrawerItemClicked uses
 * it to skip or finish the current screen. Sign-in state is read from the user details preferences
 * into hasFbIdExtended, which every click handler consults.
 */
package in.normeto.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.normeto.R;
import in.normeto.adapter.NavBarRowAdapter;
import in.normeto.adapter.NavBarSupportRowAdapter;
import in.normeto.util.CommonFunctionsUtil;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.NetworkAvailableUtil;

/**
 * Base of every screen with the navigation drawer. Subclasses set their content view, a
 * DrawerLayout holding @layout/nav_drawer, before calling super.onCreate, and attach the item
 * click listeners of both lists themselves.
 */
public class NavBaseActivity extends ActionBarActivity {

    // Rows of the first list, in the order of NavBarRowAdapter's icons
    private static final int NAVDRAWER_ITEM_HOME = 0;
    private static final int NAVDRAWER_ITEM_MESSAGES = 1;
    private static final int NAVDRAWER_ITEM_RIDES_BOOKED = 2;
    private static final int NAVDRAWER_ITEM_RIDES_OFFERED = 3;
    private static final int NAVDRAWER_ITEM_CIRCLES = 4;
    private static final int NAVDRAWER_ITEM_REVIEWS = 5;
    private static final int NAVDRAWER_ITEM_INVITE_FRIENDS = 6;
    private static final int NAVDRAWER_ITEM_CALL_US = 7;
    // Rows of the second list, numbered after the first list's rows
    private static final int NAVDRAWER_ITEM_ABOUT_US = 8;
    private static final int NAVDRAWER_ITEM_TERMS = 9;
    private static final int NAVDRAWER_ITEM_LOGIN_LOGOUT = 10;

    /**
     * Its length is navListOneSize(), so adding a row here also means renumbering the constants so
     * that each still equals its row's position.
     */
    private static final String[] NAV_ITEMS = {"Home", "Messages", "Booked Rides", "Offered Rides",
            "My Circles", "Reviews", "Invite Friends", "Call Us"};

    /**
     * True when sign-in stored both the Facebook id and the user id.
     */
    protected boolean hasFbIdExtended;

    private DrawerLayout drawerLayout;
    private ListView navList;
    private ListView navList2;
    // Subclasses set their layout before super.onCreate, when appcompat can't take it yet: it is
    // kept here and set once the activity is created.
    private int pendingLayoutResId;
    /**
     * Stays false until the framework's onCreate has run; setContentView checks it to choose
     * between setting the layout and deferring it.
     */
    private boolean created;

    @Override
    public void setContentView(int layoutResID) {
        // Once the activity is created, calls go straight through, so a later call replaces the
        // layout at once.
        if (created) {
            super.setContentView(layoutResID);
        } else {
            pendingLayoutResId = layoutResID;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        // Resource ids are never 0, so 0 means no layout arrived before onCreate.
        if (pendingLayoutResId != 0) {
            super.setContentView(pendingLayoutResId);
        }
        // These ids must come from the subclass's layout; they are looked up once and kept for the
        // life of the activity.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navList = (ListView) findViewById(R.id.navList);
        navList2 = (ListView) findViewById(R.id.navList2);
        navList.setAdapter(new NavBarRowAdapter(this, NAV_ITEMS));
        // The header and the second list are built only here, and again by logoutUser on the home
        // screen; onResume does not rebuild them.
        setUpSignInItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkAvailableUtil.setDialogActivity(this);
        // The selections are static, so a screen coming back to the front marks its own row
        // again and rereads the unread message count.
        if (getSelfNavDrawerItem() < navListOneSize()) {
            // The base screen's -1 takes this branch and leaves both lists unselected. A screen
            // returning 9 takes the other branch and marks row 9 - 8 = 1 of the second list.
            NavBarRowAdapter.selectedPosition = getSelfNavDrawerItem();
            NavBarSupportRowAdapter.selectedPosition = -1;
        } else {
            NavBarRowAdapter.selectedPosition = -1;
            NavBarSupportRowAdapter.selectedPosition = getSelfNavDrawerItem() - navListOneSize();
        }
        ((NavBarRowAdapter) navList.getAdapter()).notifyDataSetChanged();
        ((NavBarSupportRowAdapter) navList2.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Fills the parts of the drawer that depend on sign-in: the header and the second list,
     * whose last row logs in or out.
     */
    private void setUpSignInItems() {
        // Cached so the click handlers need not read the preferences again.
        hasFbIdExtended = isLoggedIn();
        TextView navUserName = (TextView) findViewById(R.id.navUserName);
        String loginItem;
        if (hasFbIdExtended) {
            SharedPreferences preferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE);
            // A missing name key reads as empty, so a stored first name with no last name shows as
            // that name followed by a space.
            navUserName.setText(preferences.getString(ConstantsUtil.FIRST_NAME_STRING, "") + " "
                    + preferences.getString(ConstantsUtil.LAST_NAME_STRING, ""));
            loginItem = "Log Out";
        } else {
            navUserName.setText("Log In");
            loginItem = "Log In";
        }
        // The login row is always at index 2, the position that NAVDRAWER_ITEM_LOGIN_LOGOUT maps
        // to.
        String[] supportItems = {"About Us", "Terms & Conditions", loginItem};
        // Each call makes a fresh adapter, so a rebuild after logout shows the new label; onResume
        // later casts this adapter back to NavBarSupportRowAdapter.
        navList2.setAdapter(new NavBarSupportRowAdapter(this, supportItems));
    }

    /**
     * The drawer row of the screen itself; the base screen has none.
     */
    protected int getSelfNavDrawerItem() {
        // Overrides return one of the NAVDRAWER_ITEM_ values. The result drives the highlight in
        // onResume, the skip and the finish in onNavDrawerItemClicked, and the branch taken in
        // logoutUser.
        return -1;
    }

    protected int navListOneSize() {
        return NAV_ITEMS.length;
    }

    protected boolean isLoggedIn() {
        SharedPreferences preferences = getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE);
        return preferences.contains(ConstantsUtil.FB_ID_STRING) && preferences.contains(ConstantsUtil.USER_ID_STRING);
    }

    protected boolean isNavDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected void closeNavDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Opens what the row names. position runs over both lists, the second list's rows following
     * the first's; selfItem is the row of the current screen, which only closes the drawer.
     */
    protected void onNavDrawerItemClicked(int position, int selfItem) {
        // The drawer closes on every click, including a click on the screen's own row.
        closeNavDrawer();
        if (position == selfItem) {
            return;
        }
        // Only the screen rows fill in this intent; the action rows act and return inside the
        // switch.
        Intent intent = new Intent();
        switch (position) {
            case NAVDRAWER_ITEM_HOME:
                // An open home screen below is brought back as it was.
                intent.setClass(this, NavMainActivity.class);
                // With SINGLE_TOP, an existing home instance receives the intent through
                // onNewIntent instead of being recreated, and CLEAR_TOP finishes the screens above
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case NAVDRAWER_ITEM_MESSAGES:
                intent.setClass(this, NavChatThreadActivity.class);
                break;
            case NAVDRAWER_ITEM_RIDES_BOOKED:
                intent.setClass(this, NavRidesBookedActivity.class);
                break;
            case NAVDRAWER_ITEM_RIDES_OFFERED:
                intent.setClass(this, NavRidesOfferedActivity.class);
                break;
            case NAVDRAWER_ITEM_CIRCLES:
                intent.setClass(this, NavRydoCirclesActivity.class);
                break;
            case NAVDRAWER_ITEM_REVIEWS:
                intent.setClass(this, NavReviewsActivity.class);
                break;
            case NAVDRAWER_ITEM_INVITE_FRIENDS:
                CommonFunctionsUtil.shareOnSocialPlatforms(this, "Invite Friends", ConstantsUtil.INVITE_FRIENDS_MESSAGE_STRING);
                return;
            case NAVDRAWER_ITEM_CALL_US:
                CommonFunctionsUtil.callUs(this);
                return;
            case NAVDRAWER_ITEM_ABOUT_US:
                CommonFunctionsUtil.aboutUs(this);
                return;
            case NAVDRAWER_ITEM_TERMS:
                CommonFunctionsUtil.terms(this, true);
                return;
            case NAVDRAWER_ITEM_LOGIN_LOGOUT:
                if (hasFbIdExtended) {
                    logoutUser();
                } else {
                    login();
                }
                return;
            default:
                // Positions outside 0 to 10 do nothing beyond closing the drawer.
                return;
        }
        // The screens past home read the signed-in user's id, so a signed-out user logs in first.
        if (position != NAVDRAWER_ITEM_HOME && !hasFbIdExtended) {
            login();
            return;
        }
        startActivity(intent);
        // Home stays below the other drawer screens, so back from them returns to it.
        if (selfItem != NAVDRAWER_ITEM_HOME) {
            // Going from Booked Rides (2) to Messages starts Messages and finishes Booked Rides,
            // so the stack stays at home plus one screen; leaving home (0) finishes nothing.
            finish();
        }
    }

    /**
     * Opens the Facebook login, which returns to the home screen, and closes this screen.
     */
    private void login() {
        Intent loginIntent = new Intent(this, FBActivity.class);
        loginIntent.putExtra(ConstantsUtil.HAS_NAVBAR_STRING, true);
        loginIntent.putExtra(ConstantsUtil.SOURCE_STRING, "login");
        startActivity(loginIntent);
        finish();
    }

    /**
     * Clears what sign-in stored, the Facebook session, images and chat tables, as the logout
     * notification does. The home screen then shows the signed-out drawer; any other screen
     * needs a user, so it gives way to the home screen.
     */
    protected void logoutUser() {
        FBActivity.callFacebookLogout(getApplicationContext());
        // commit writes synchronously, so when setUpSignInItems runs next on the home screen it
        // already sees the cleared keys, and isLoggedIn returns false.
        getSharedPreferences(ConstantsUtil.USER_DETAILS_STRING, Context.MODE_PRIVATE).edit().clear().commit();
        // Also empties the preferences file named after NavMainActivity's simple name.
        getSharedPreferences(NavMainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit().clear().commit();
        Toast.makeText(getBaseContext(), "Logged out successfully.", Toast.LENGTH_SHORT).show();
        if (getSelfNavDrawerItem() == NAVDRAWER_ITEM_HOME) {
            setUpSignInItems();
        } else {
            Intent intent = new Intent(this, NavMainActivity.class);
            // CLEAR_TOP finishes any screens above a home screen already in the task, so back from
            // home does not reach a screen that needs a user.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Clicks of the drawer's own views; subclasses pass on the ids they do not handle.
     */
    public void onClick(View v) {
        // Only the header is handled here; other ids fall through and do nothing.
        switch (v.getId()) {
            case R.id.navHeader:
                closeNavDrawer();
                if (hasFbIdExtended) {
                    // The profile returns to the home screen when closed.
                    startActivity(new Intent(this, UserProfileActivity.class));
                    finish();
                } else {
                    login();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and leaves the screen only when the drawer is already
        // closed.
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button shows the menu icon and toggles the drawer.
        if (item.getItemId() == android.R.id.home) {
            if (isNavDrawerOpen()) {
                closeNavDrawer();
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
