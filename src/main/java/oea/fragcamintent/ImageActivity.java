package oea.fragcamintent;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Hosts the image workflow fragments in R.id.main, the navigation drawer and the receiver for
 * "gc-job-return" broadcasts. The static fields below are shared by every instance and keep their
 * values for the life of the process, not of one activity.
 */
public class ImageActivity extends AppCompatActivity {
    // broadcast receiver for listening to notifications from image processing service
    private BroadcastReceiver imageProcReceiver;

    // filename/filepaths for access to scaled and masked image
    public static String sampledImageFile;
    public static String maskFile;
    /**
     * Held statically so a fragment created later can read the bitmap without it passing through a
     * Bundle. It stays referenced until it is replaced.
     */
    public static Bitmap bmSampled;

    /**
     * The receiver reads the literal keys "action" and "data", which match these values. Changing
     * a constant here alone leaves the receiver reading the old keys.
     */
    public static final String BROADCAST_ACTION = "action";
    public static final String BROADCAST_DATA = "data";

    // screen width/heights regardless of device orientation
    public static int deviceWidth;
    public static int deviceHeight;

    // height after subtracting for Navbar and Status bar using px/dp calculations
    public static int dpScaledHeight;

    // coordinates for box drawing, may need these to be attached to other objects to enable multiple instance of activity
    public static int topX;
    public static int topY;
    public static int bottomX;
    /**
     * Only the setters below write these. Because they are static, a second instance of this
     * activity overwrites the first one's box.
     */
    public static int bottomY;

    // rectangle object containing area coordinates
    public static Rect areaRect;

    // storage for image path
    private String mCurrentPhotoPath = null;

    // mCurrentPhotoPath and mImageURI are saved and restored by their respective keys
    // mImageURI -- if subclass is created upon pick image intent
    // mCurrentPhotoPath -- if subclass is created upon take photo intenet
    private static final String CAPTURED_PHOTO_PATH_KEY = "mCurrentPhotoPath";
    /**
     * These keys link onSaveInstanceState to onRestoreInstanceState. Renaming one drops the saved
     * value on the next recreation.
     */
    private static final String IMAGE_URI_KEY = "mImageURI";
    private Uri mImageURI = null;

    // flag use to track most recent intent's context
    private ImagePassState imagePassState;

    // enums used for passing back the intent source and/or passing to processing function
    public enum ImagePassState
    {
        IMAGE_PICK,
        TAKE_PHOTO,
        MISSING_AREA,
        IMAGE_SET, // use this for when the crop request has sent off the image data
    }

    /**
     * Maps the EXIF orientation tag. Flipped or transposed values, a missing tag and an unreadable
     * file all come out as UNDEFINED.
     */
    public enum ImageOrientationState
    {
        NORMAL,
        UNDEFINED,
        ROTATE_90,
        ROTATE_180,
        ROTATE_270
    }

    /*
    * Navigation drawer menu
    * */
    ListView mDrawerList;
    RelativeLayout mDrawerPane;
    private DrawerLayout mDrawerLayout;
    ArrayList<NavItem> mNavItems = new ArrayList<NavItem>();

    
    
    final String[] data = new String[] { "Get Image", "Select Area", "Touch Up", "Subscribe" };
    /**
     * The fragment tags are looked up by index: 0 get image, 1 select area, 2 touch up, 3 cut
     * preview, 4 subscribe. Reordering this array changes the tag each transaction uses.
     */
    final String[] fragments = new String[] { "GetImageFragment", "SelectAreaFragment", "TouchUpFragment", "CutPreviewFragment", "SubscribeFragment" };
    private final String LOG_TAG = "ImageActivity";
    private ProgressBar spinner;
    private ActionBarDrawerToggle mDrawerToggle;

    // UserName
    TextView userName;
    SharedPrefsManager sharedPrefsManager;

    // handler methods for app purchases
    SubscriptionManager subManager;

    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_image);

        sharedPrefsManager = SharedPrefsManager.getInstance(this);

        // populate navigation drawer
        mNavItems.add(new NavItem("Get Image", "Choose image to crop", R.drawable.ic_get_image_green));
        mNavItems.add(new NavItem("Select Area", "Touch-drag area to cut", R.drawable.ic_select_area_green));
        mNavItems.add(new NavItem("Touch Up", "Mark image to adjust cutting", R.drawable.ic_touch_up_green));
        mNavItems.add(new NavItem("Subscribe", "Get unlimited image saves", R.drawable.ic_subscribe_green));
        // List order is the drawer position used by selectItemFromDrawer. Position 0 is Get Image
        // and position 4 is Log Out, so inserting an item shifts every case there.
        mNavItems.add(new NavItem("Log Out", "Log out of CutPic", R.drawable.ic_logout_green));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerPane = (RelativeLayout) findViewById(R.id.drawerPane);

        userName = (TextView) findViewById(R.id.userName);
        userName.setText(sharedPrefsManager.getUserEmail());
        Log.d(LOG_TAG, "saved email from user: " + sharedPrefsManager.getUserEmail());
        mDrawerList = (ListView) findViewById(R.id.navList);

        DrawerListAdapter adapter = new DrawerListAdapter(this, mNavItems);

        mDrawerList.setAdapter(adapter);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectItemFromDrawer(position);
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_opened, R.string.drawer_closed) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the options menu each time the drawer opens or closes.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                Log.d(LOG_TAG, "onDrawerClosed: " + getTitle());
                invalidateOptionsMenu();
            }
        };

        // Lets the toggle follow drawer slides. Its icon state is synced again in onPostCreate.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get handle on SubscriptionManger
        subManager = SubscriptionManager.getInstance(this);

        // Fills the static screen sizes before any fragment is added, so fragments can read them
        // in their own setup.
        getScreenSize();

        // This must be set before onResume, which calls stopSpinner on every resume.
        spinner = (ProgressBar) findViewById(R.id.progressBar1);

        // The receiver is only registered between onResume and onPause, so broadcasts sent while
        // paused are not delivered. Every message hides the spinner first.
        imageProcReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("imageProcReceiver", "message caught");
                stopSpinner();


                /*** notes: messages to app will be a string minimally defining the Action - any further relevant
                 *          data passed as String/string pairs.
                 *
                 *          Actions:
                 *          1. "subscription_id"; Extras - subscription_type: = "MONTH"/"ANNUAL", data: = <the unique sku id>
                 *             -> Activity's subscription manager handle launches one of the 2 flow functions
                 *
                 *          2. "post_purchase_verify"; Extras - data: = "true"/"false"
                 *              -> pass the boolean on to the dev payload verification fn
                 *
                 *          3. "check_license"; Extras - data: = "true"/"false"
                 *              -> pass the boolean on to the dev payload verification fn
                 *
                 *          4. "gc_job_failure"; no further extras
                 *              -> an image job failed; only the spinner stops
                 *
                 *          A message without extras switches to the cut preview.
                 *
                 * **/
                Bundle msgExtras = intent.getExtras();
                // A message without extras opens the cut preview. With extras, the "action" value
                // selects the branch, and an action not listed does nothing.
                if (msgExtras != null) {
                    Log.d("imageProcReceiver", "Extras bundle not null");
                    String action = msgExtras.getString("action");
                    String subscrType = "";
                    String currentId = "";
                    // Without "subscription_type", both values stay empty strings. "data" is read
                    // as the sku id only when a type is present.
                    if (msgExtras.containsKey("subscription_type"))
                    {
                        subscrType = msgExtras.getString("subscription_type");
                        currentId = msgExtras.getString("data");
                    }

                    switch (action)
                    {
                        case "subscription_id":
                            // id for the relevant subscription type
                            Log.d("imageProcReceiver", "INTENT_ACTION_SUB_ID -> Subscription route");
                            // Any type other than exactly "MONTH", including an empty one, takes
                            // the annual flow.
                            if ("MONTH".equals(subscrType))
                            {
                                Log.d("imageProcReceiver", "MONTHLY Subscription");
                                Log.d("imageProcReceiver", "new ID " + currentId);
                                subManager.launchMonthlyPurchaseFlow(currentId, getSelfActivity());
                            }
                            else
                            {
                                Log.d("imageProcReceiver", "ANNUAL Subscription");
                                subManager.launchAnnualPurchaseFlow(currentId, getSelfActivity());
                            }
                            break;
                        case "post_purchase_verify":
                            Log.d("imageProcReceiver", "INTENT_ACTION_POST_PURCHASE -> Subscription route");
                            // Only the exact string "true" counts. A missing value or "TRUE" gives
                            // false.
                            boolean purchaseVaild = ("true".equals(msgExtras.getString("data"))) ? true : false;
                            // The action string is passed so verifyDeveloperPayload can tell a
                            // purchase check from a license check.
                            subManager.verifyDeveloperPayload(purchaseVaild, action);
                            break;
                        case "check_license":
                            Log.d("imageProcReceiver", "INTENT_ACTION_CHECK_LICENSE -> Subscription route");
                            boolean licenseValid = ("true".equals(msgExtras.getString("data"))) ? true : false;
                            subManager.verifyDeveloperPayload(licenseValid, action);
                            break;
                    }
                } else {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.main, new CutPreviewFragment(), fragments[3]);
                    transaction.commit();
                }
            }
        };
        //Call the default fragment:
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // This runs on every onCreate, recreation included, so whatever fragment was restored into
        // R.id.main is replaced by GetImageFragment.
        transaction.replace(R.id.main, new GetImageFragment(), fragments[0]);
        transaction.commit();
    }

    /**
     * The title is set even when the jump is refused for lack of an image. Positions 1 and 2 close
     * the drawer only when the jump succeeds, and Log Out leaves it open behind the dialog.
     */
    private void selectItemFromDrawer(int position) {
        setTitle(mNavItems.get(position).mTitle);

        // may want to clear screen of any tip views prior to changing fragments too
        Log.d("TourGuideTest", "drawer item selected: " + position);

        switch (position) {
            case 0:
                jumpToGetImage();
                mDrawerLayout.closeDrawers();
                break;
            case 1:
                jumpToSelectArea();
                break;
            case 2:
                jumpToTouchUp();
                break;
            case 3:
                jumpToInAppPurchases();
                mDrawerLayout.closeDrawers();
                break;
            case 4:
                // handle logout process
                Log.d(LOG_TAG, "Log out selected");
                AlertUtils.logoutAlert(this);
                break;
        }

    }

    //region [ save state region ]
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Allow saving state for potential recreation
        if ( mCurrentPhotoPath != null ) {
            // Only non-null fields are written. The URI is stored as its string form and parsed
            // back on restore.
            savedInstanceState.putString(CAPTURED_PHOTO_PATH_KEY, mCurrentPhotoPath);
        }
        if ( mImageURI != null ) {
            savedInstanceState.putString(IMAGE_URI_KEY, mImageURI.toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        if ( savedInstanceState.containsKey(CAPTURED_PHOTO_PATH_KEY) ) {
            mCurrentPhotoPath = savedInstanceState.getString(CAPTURED_PHOTO_PATH_KEY);
        }
        if ( savedInstanceState.containsKey(IMAGE_URI_KEY) ) {
            mImageURI = Uri.parse(savedInstanceState.getString(IMAGE_URI_KEY));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    

    /* lifecycle announce images */

    @Override
    protected void onResume() {
        // control the spinner here...
        // Need to change the visibility of the ProgressSpinner indicator from being initially
        // "visible" to "gone" in case the returning activity is being brought back after
        // successfully cropping an image.
        Log.d(LOG_TAG, "in onResume, setting up broadcast manager");
        stopSpinner();
        // Senders must use LocalBroadcastManager with the action "gc-job-return". A global
        // broadcast is not seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver(imageProcReceiver, new IntentFilter("gc-job-return"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // This pairs with the registration in onResume, so the receiver is registered at most once
        // per resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(imageProcReceiver);
        super.onPause();
    }
    
    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public void setCurrentPhotoPath(String currentPhotoPath) {
        mCurrentPhotoPath = currentPhotoPath;
    }

    public Uri getImageURI() {
        return mImageURI;
    }

    public void setImageURI(Uri mCapturedImageURI) {
        mImageURI = mCapturedImageURI;
    }

    /**
     * Stored in a static field, so the path is visible to every instance and outlives this one.
     */
    public void setSampledImageFile(String fileName)
    {
        sampledImageFile = fileName;
        Log.d("ImageActivity", "internal storage path: " + sampledImageFile);
    }

    public String getSampledImageFile()
    {
        return sampledImageFile;
    }

    public void setMaskFile(String fileName)
    {
        maskFile = fileName;
        Log.d("ImageActivity", "mask file storage path: " + maskFile);
    }

    public String getMaskFile()
    {
        return maskFile;
    }

    /**
     * setter for Bitmap to be used for CutPreviewFragment
     */

    public void setBmSampled(Bitmap sbm)
    {
        Log.d("ImageActivity", "in setBmSampled");
        bmSampled = sbm;
    }

    public Bitmap getBmSampled()
    {
        Log.d("ImageActivity", "in getBmSampled");
        return bmSampled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore so the drawer indicator matches whether the drawer came back
        // open.
        mDrawerToggle.syncState();
    }

    /**
     * expects screen to essentially be in portrait mode -- so single parameter to setSize
     * may need to revisit this though
     * calculate the height of the available Fragment area (total modified by px conversion/Nav & Status bar heights)
     */
    
    private void getScreenSize()
    {
        // determine screen sizes
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        String TAG = "DpPxTrace";

        display.getSize(size);
        deviceHeight = size.y;
        deviceWidth = size.x;

        // calculate scaledHeight ...complicated by the conversion
        dpScaledHeight = adjustHeightDp(pxToDp(deviceHeight));

        Log.d(TAG, "device screen dimensions: " + deviceWidth + " wide X " + deviceHeight + "high");
        Log.d(TAG, "screen height in dp: " + pxToDp(deviceHeight));
        Log.d(TAG, "screen width in dp: " + pxToDp(deviceWidth));
        Log.d(TAG, "programatically scaled height dp: " + dpScaledHeight);
    }

    /** getter methods for screen dimensions */
    public int getScreenHeight()
    {
        return deviceHeight;
    }

    public int getScreenWidth()
    {
        return deviceWidth;
    }
    /**
     * function to check if mCurrentPhotoPath is valid -- not at all solid due to lifecycle changes
     * @return bool true - invalid, false = valid
     */
    public boolean checkImagePath()
    {
        // check if fields are null & do something approrpiate
        if ( mCurrentPhotoPath == null)
        {
            /** TODO -- add in a dialog to explain situation */
            return true;
        }

        return false;
    }

    /**
     *
     * Coordinate Access Methods
     *
     * to allow data to be passed properly with intents, we can not assume we can extract this
     * info from the activity itself as it is only designed to run closely with fragment context.
     */

    // store coordinates for reuse on crop preview
    public void setTopX(int rawCoord)
    {
        Log.d(LOG_TAG, "setting coord - topX: " + rawCoord);
        topX = rawCoord;
    }

    public void setTopY(int rawCoord)
    {
        Log.d(LOG_TAG, "setting coord - topY: " + rawCoord);
        topY = rawCoord;
    }
    public void setBottomX(int rawCoord)
    {
        Log.d(LOG_TAG, "setting coord - bottomX: " + rawCoord);
        bottomX = rawCoord;
    }

    public void setBottomY(int rawCoord)
    {
        Log.d(LOG_TAG, "setting coord - bottomy: " + rawCoord);
        bottomY = rawCoord;
    }

    /** Additional member methods for enabling app state awareness */
    private ImageActivity getSelfActivity()
    {
        return this;
    }

    public void setImagePassState(ImagePassState rawState)
    {
        imagePassState = rawState;
    }
    
    /**
     * accepessor for fragments to use to check on image state and make decisions based on it
     */
    public ImagePassState checkImagePassState()
    {
        return imagePassState;
    }

    public int getTopX()
    {
        return topX;
    }
    public int getTopY()
    {
        return topY;
    }
    public int getBottomY()
    {
        return bottomY;
    }
    public int getBottomX()
    {
        return bottomX;
    }

    public void startSpinner()
    {
        spinner.setVisibility(View.VISIBLE);
    }

    public void stopSpinner()
    {
        spinner.setVisibility(View.GONE);
    }


    // method for fragments to use for setting the text in the actionbar = title
    public void setActionBarTitle(String t)
    {
        getSupportActionBar().setTitle(t);
    }

    /**
     * National method to keep things in line regarding image fragments and not try to switch
     * to one without a valid image
     * @return boolean flag regarding validity of image
     */
    private boolean validSubjectImage()
    {
        if ( mImageURI == null && mCurrentPhotoPath == null)
        {
            return false;
        }
        else
        {
            return true;
        }

    }

    /** region navigation drawer functionality
     *
     * jump methods below allow main fragments to load prior fragments as the user
     * progresses forward in processing their image.
     *
     * Given "drooping" nature of the drawers -- try to ensure we load validated image
     * where it makes sense.
     */

    public void jumpToInAppPurchases()
    {
        Log.d(LOG_TAG, "jumpToInAppPurchases");

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.main, new SubscribeFragment(),  fragments[4]);
        transaction.commit();
    }
    
    public void jumpToSelectArea()
    {
        // Feedback
        Log.d(LOG_TAG, "jumpToSelectArea");
        if( validSubjectImage() ){
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.main, new SelectAreaFragment(),  fragments[1]);
            transaction.commit();
            mDrawerLayout.closeDrawers();
        } else {
            // TODO: Future--gray out select area when user has not taken a photo or picked a photo yet
            AlertUtils.chooseImageAlert(getSelfActivity());
        }
    }

    public void jumpToGetImage()
    {
        Log.d(LOG_TAG, "jumpToGetImage");
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.main, new GetImageFragment(),  fragments[0]);
        transaction.commit();
    }

    public void jumpToTouchUp()
    {
        Log.d(LOG_TAG, "jumpToTouchUp");
        if( validSubjectImage() ){
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.main, new TouchUpFragment(),  fragments[2]);
            transaction.commit();
            mDrawerLayout.closeDrawers();
        } else {
            // TODO: Future--gray out touch up  when user has not taken a photo or picked a photo yet
            AlertUtils.chooseImageAlert(getSelfActivity());
        }
    }
    

    /***
     * static functions for px/dp dimension calculation
     * */
    public static int dpToPx(int dp)
    {
        // Uses the system density rather than this activity's resources, and truncates toward
        // zero. For example, 100 dp at 2.625 gives 262.5, stored as 262.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px)
    {
        // Truncates toward zero. For example, 1080 px at 2.625 gives 411.43, stored as 411.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * various bars including multi-tab bar of viewaassist now abviously take up more of the
     * screen height -- scale the total height down to 75% to allow for them
     * @param dpTotalHeight total screen height in dp
     * @return adjusted height in dp
     */
    public static int adjustHeightDp(int dpTotalHeight)
    {
        // Truncates toward zero. For example, 640 dp gives 480, and 411 dp gives 308.25, stored as
        // 308.
        return (int) (dpTotalHeight * 0.75);
    }

    /** Access method to allow fragments to check for the orientation of the intent's target image **/
    public static ImageOrientationState checkImageOrientation(String targetfile)
    {
        String LOG_TAG = "checkImageOrientation";
        Log.d(LOG_TAG, "checking image orientation");
        ImageOrientationState currImgOrient = ImageOrientationState.UNDEFINED;
        try {
            // Takes a filesystem path, so a content URI string from the picker cannot be read
            // here.
            ExifInterface exifInterface = new ExifInterface(targetfile);

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    Log.d(LOG_TAG, "Image is reported as normal");
                    currImgOrient = ImageOrientationState.NORMAL;
                    break;
                case  ExifInterface.ORIENTATION_ROTATE_90:
                    Log.d(LOG_TAG, "Image is rotated 90 degrees");
                    currImgOrient = ImageOrientationState.ROTATE_90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    Log.d(LOG_TAG, "Image is rotated 180 degrees");
                    currImgOrient = ImageOrientationState.ROTATE_180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    Log.d(LOG_TAG, "Image is rotated 270 degrees");
                    currImgOrient = ImageOrientationState.ROTATE_270;
                    break;
                default:
                    Log.d(LOG_TAG, "Image orientation undefined");
                    currImgOrient = ImageOrientationState.UNDEFINED;
                    break;
            }
        } catch (IOException ex) {
            Log.d(LOG_TAG, "Could not open target filepath");
            Log.d(LOG_TAG, ex.getMessage());
        }

        return currImgOrient;
    }

    /**
     * Receiver method for logging out user from drawer
     */
    public void logoutUser() {

        // Credentials are cleared before the login screen starts, so that screen sees the user as
        // logged out.
        sharedPrefsManager.resetUserCreds();
        startLoginActivity();

    }

    private void startLoginActivity() {

        Log.d(LOG_TAG, "Firing off image activity");
        Intent loginActvityIntent = new Intent(ImageActivity.this, MainActivity.class);

        // turn off drawers so they don't appear when user comes back to login activity
        mDrawerLayout.closeDrawers();

        ImageActivity.this.startActivity(loginActvityIntent);
        // Finishing removes this activity from the back stack, so back from login does not return
        // here.
        ImageActivity.this.finish();
    }

    /**
     * Drawer data structures
     * region ==================================== [ Drawer List ] ======================================
     **/

    class NavItem {
        String mTitle;
        String mSubtitle;
        int mIcon;

        public NavItem(String title, String subtitle, int icon) {
            mTitle = title;
            mSubtitle = subtitle;
            mIcon = icon;
        }
    }

    /**
     * Backs the drawer list with mNavItems, the same list the activity owns, so it shares every
     * change made to it.
     */
    class DrawerListAdapter extends BaseAdapter {
        Context mContext;
        ArrayList<NavItem> mNavItems;

        public DrawerListAdapter(Context context, ArrayList<NavItem> navItems) {
            mContext = context;
            mNavItems = navItems;
        }

        @Override
        public int getCount() {
            return mNavItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mNavItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The click listener uses the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused. All three fields are set below because a recycled view
            // still shows its previous item.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.drawer_item, null);
            } else {
                view = convertView;
            }

            TextView titleView = (TextView) view.findViewById(R.id.title);
            TextView subtitleView = (TextView) view.findViewById(R.id.subTitle);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);

            titleView.setText(mNavItems.get(position).mTitle);
            subtitleView.setText(mNavItems.get(position).mSubtitle);
            iconView.setImageResource(mNavItems.get(position).mIcon);

            return view;
        }
    }
    // endregion


}
