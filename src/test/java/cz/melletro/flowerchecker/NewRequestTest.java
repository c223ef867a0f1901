/*
 * Drives MainActivity under Robolectric through every step of making a request: the photo grid,
 * the storage permission, gallery and camera results, shared images, the form with its location,
 * sending, a blocked user, deleting a draft and leaving one. Gallery is registered under the
 * MediaStore authority, so the app's image queries are answered from its static map of ids to file
 * paths. Places replaces Geocoder so that every reverse lookup returns one configured line. The
 * helpers build on each other: withGallery fills and registers the provider, grid waits until
 * every cell exists, tap clicks one position, and confirmTwoPhotos chains them up to the location
 * question. Both static fields outlive a single test, so each test sets them before use;
 * withGallery clears the map first.
 */
package cz.melletro.flowerchecker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.schibstedspain.leku.LocationPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cz.melletro.flowerchecker.storage.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new request: photo choice, the form and sending, as the user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class NewRequestTest extends AppTestBase {

    /** The device's gallery: images by id with their file paths. */
    public static class Gallery extends ContentProvider {
        /**
         * A LinkedHashMap hands out rows in the order images were added. It is static because
         * Robolectric creates the provider instance itself, so the tests reach its data through
         * the class.
         */
        static final Map<Long, String> images = new LinkedHashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns are exactly the projection the caller asked for, but each row
            // fills only the first of them.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map.Entry<Long, String> image : images.entrySet()) {
                // A URI ending in "media", the collection URI EXTERNAL_CONTENT_URI, matches every
                // image; one ending in an id matches only that image. For example,
                // .../images/media/7 yields just image 7, and an id that is not in the map yields
                // an empty cursor.
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(image.getKey()))) {
                    // The value depends only on the first projected column: _ID gives the numeric
                    // id, and any other column gives the file path. A query for the data column of
                    // image 8 therefore returns its path.
                    cursor.addRow(projection[0].equals(MediaStore.Images.Media._ID) ? new Object[]{image.getKey()} : new Object[]{image.getValue()});
                }
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Inserts, deletes and updates change nothing; only queries and the fixed JPEG type are
         * served.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device's geocoder, which knows one address. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Read by every Geocoder created while the shadow is active, so a test must set it before
         * the app does its lookup.
         */
        static String address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address found = new Address(Locale.getDefault());
            found.setAddressLine(0, address);
            return Arrays.asList(found);
        }
    }

    /**
     * Registers the file path returned by photo under the id, replacing any earlier one, and
     * returns .../images/media/<id>. Gallery.query resolves that URI back to the same path.
     */
    private Uri galleryImage(long id) throws Exception {
        Gallery.images.put(id, photo("gallery" + id));
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    /**
     * Clearing first keeps images from earlier tests out of the grid. Ids run 1 to count, and a
     * count of 0 leaves the gallery empty.
     */
    private void withGallery(int count) throws Exception {
        Gallery.images.clear();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        for (int i = 1; i <= count; i++) galleryImage(i);
    }

    private GridView grid() {
        GridView grid = activity.findViewById(R.id.imageSelectionGrid);
        // Cells are laid out after the adapter knows its count. Waiting until both numbers match
        // makes getChildAt valid for every position that tap or selectedOverlays uses.
        waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount());
        return grid;
    }

    private void tap(int position) {
        GridView grid = grid();
        // The item id passed is 0. idle then runs whatever the click posted, so the selection or
        // the started activity is visible to the next assertion.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        idle();
    }

    private boolean confirmEnabled() {
        return view(R.id.imagesConfirmButton).isEnabled();
    }

    /** Photo choice with two gallery photos selected and confirmed; the form follows the location answer. */
    private void confirmTwoPhotos() throws Exception {
        // The tests show the grid's layout: position 0 starts the camera, 1 to n are the gallery
        // images and n+1 opens the picker. Tapping 1 and 2 here therefore selects both gallery
        // photos.
        withGallery(2);
        startMain();
        view(R.id.fab).performClick();
        idle();
        tap(1);
        tap(2);
        // Confirming leads to the location permission request, or straight to the form when
        // location is already granted.
        view(R.id.imagesConfirmButton).performClick();
        idle();
    }

    @Test
    public void photoChoiceListsTheGalleryAndAllowsOneToThreePhotos() throws Exception {
        signIn();
        withGallery(4);
        startMain();
        // Opens the choice from the drawer item rather than from the floating button.
        activity.onNavigationItemSelected(((NavigationView) view(R.id.nav_view)).getMenu().findItem(R.id.nav_new_request));
        idle();
        assertTrue(current() instanceof ImageSelectionFragment);
        // Four gallery photos plus the camera cell and the picker cell make 6.
        assertEquals(6, grid().getAdapter().getCount());
        // Confirm stays disabled until at least one photo is selected.
        assertFalse(confirmEnabled());
        tap(1);
        assertTrue(confirmEnabled());
        tap(2);
        tap(3);
        tap(4);
        assertTrue(confirmEnabled());
        // Four taps leave three overlays, because the fourth selection is refused once three are
        // chosen.
        assertEquals(3, selectedOverlays());
        // Trace: {1,2,3} becomes {2,3} after tap 1, then tap 4 is accepted and gives {2,3,4},
        // three again.
        tap(1);
        tap(4);
        assertEquals(3, selectedOverlays());
    }

    /**
     * Counts only laid-out children whose overlay is visible. This relies on grid() having waited
     * for every cell.
     */
    private int selectedOverlays() {
        GridView grid = grid();
        int selected = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.overlay).getVisibility() == android.view.View.VISIBLE) selected++;
        }
        return selected;
    }

    @Test
    public void withoutStorageThePermissionIsAskedAndAGrantOpensTheChoice() throws Exception {
        signIn();
        // With storage denied, the floating button must ask for the permission instead of opening
        // the choice.
        shadowOf(context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();
        view(R.id.fab).performClick();
        idle();
        assertTrue(current() instanceof HomeFragment);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 3 is replayed below, so the activity routes the grant back to the same
        // step.
        assertEquals(3, asked.requestCode);
        // The shadow is granted before the result arrives, so any permission check the app makes
        // then agrees with the result.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(current() instanceof ImageSelectionFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPicksAndACameraPhotoJoinTheSelection() throws Exception {
        signIn();
        withGallery(0);
        // The camera feature and a ResolveInfo for ACTION_IMAGE_CAPTURE make the capture intent
        // resolve to an activity on the device.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        android.content.pm.ResolveInfo cameraApp = new android.content.pm.ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);
        startMain();
        view(R.id.fab).performClick();
        idle();

        // With an empty gallery, position 1 is the picker cell, which starts ACTION_PICK for a
        // result.
        tap(1);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Intent picked = new Intent();
        // A ClipData with two items is the multi-select form of the picker result. Images 7 and 8
        // are registered so their URIs resolve to paths.
        picked.setClipData(new ClipData("photos", new String[]{"image/jpeg"}, new ClipData.Item(galleryImage(7))));
        picked.getClipData().addItem(new ClipData.Item(galleryImage(8)));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        idle();

        // Position 0 starts the camera, which receives its output URI in EXTRA_OUTPUT.
        tap(0);
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the photo where the file provider's address points.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // Moving a photo file to that location makes the file exist before the result is
        // delivered. The result carries no data, because the photo is found at EXTRA_OUTPUT.
        assertTrue(new File(photo("shot")).renameTo(file));
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();

        // The five cells are the camera, the three chosen photos and the picker, and all three
        // photos stay selected.
        assertEquals(5, grid().getAdapter().getCount());
        assertEquals(3, selectedOverlays());
        view(R.id.imagesConfirmButton).performClick();
        idle();
        List<String> images = activity.getCurrentRequest().getImages();
        // Newest first: the camera shot, then 8 before 7, the reverse of the order in the clip.
        assertEquals(Arrays.asList(file.getPath(), Gallery.images.get(8L), Gallery.images.get(7L)), images);
    }

    @Test
    public void rotationKeepsTheChosenGalleryPhotoWhenAPickedOneStandsInFront() throws Exception {
        signIn();
        withGallery(3);
        startMain();
        view(R.id.fab).performClick();
        idle();
        // With three gallery images, position 4 is the picker cell.
        tap(4);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // Id 99 is not in Gallery, so this picked URI resolves to no image path.
        Uri elsewhere = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99");
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(elsewhere));
        idle();
        // The picked photo now stands at position 1, so position 3 holds the middle gallery image,
        // id 2, whichever way the gallery is ordered.
        tap(3);
        assertEquals(2, selectedOverlays());

        // After recreation, one overlay and the final list holding image 2 show that the selection
        // is restored by image, not by the grid position that shifted.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(1, selectedOverlays());
        assertTrue(confirmEnabled());
        view(R.id.imagesConfirmButton).performClick();
        idle();
        assertEquals(Arrays.asList(Gallery.images.get(2L)), activity.getCurrentRequest().getImages());
    }

    @Test
    public void sharedImagesOpenTheChoiceWithThemSelected() throws Exception {
        signIn();
        withGallery(0);
        // Two content URIs go in as EXTRA_STREAM, and the activity is built with this intent
        // instead of through startMain.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(galleryImage(1), galleryImage(2))));
        controller = Robolectric.buildActivity(MainActivity.class, share).setup();
        activity = controller.get();
        idle();
        assertTrue(current() instanceof ImageSelectionFragment);
        assertEquals(2, selectedOverlays());
        assertTrue(confirmEnabled());
    }

    @Test
    public void confirmedPhotosOpenTheFormAfterTheLocationAnswer() throws Exception {
        signIn();
        confirmTwoPhotos();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Confirming asks for location with request code 5, and the request already holds both
        // images before that answer.
        assertEquals(5, asked.requestCode);
        assertEquals(2, activity.getRequests().get(0).getImages().size());
        // Even a denial opens the form.
        activity.onRequestPermissionsResult(5, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(current() instanceof NewRequestFragment);

        Spinner spinner = (Spinner) view(R.id.spinner);
        // The spinner starts on item 0, which the adapter marks disabled and which is drawn in the
        // secondaryText colour.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertFalse(((android.widget.ListAdapter) spinner.getAdapter()).isEnabled(0));
        assertEquals(activity.getColor(R.color.secondaryText), ((TextView) view(R.id.spinner_text)).getCurrentTextColor());
        // The question field is hidden until the add-message button is pressed.
        assertFalse(shown(R.id.question));
        view(R.id.add_message_button).performClick();
        assertTrue(shown(R.id.question));
    }

    @Test
    @Config(shadows = Places.class)
    public void grantedLocationShowsTheAddressOfTheLastKnownPosition() throws Exception {
        signIn();
        // Location granted, an enabled network provider and a last known position mean no
        // permission request is made; the form opens straight after confirm.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(50.08);
        here.setLongitude(14.42);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        Places.address = "Main Street 1, Prague";
        confirmTwoPhotos();
        assertTrue(current() instanceof NewRequestFragment);
        // The assertion expects the single geocoder line with its ", " shown as a line break.
        assertEquals("Main Street 1\nPrague", ((TextView) view(R.id.location)).getText().toString());

        view(R.id.button_send).performClick();
        // Sending ends with one request on the service and the current request in state 1.
        waitFor(() -> service.requestsOf(USER).size() == 1);
        waitFor(() -> activity.getCurrentRequest().getState() == 1);
        // The GPS string is latitude and longitude separated by a space, taken from the last known
        // position.
        assertEquals("50.08 14.42", activity.getCurrentRequest().getGps());
    }

    @Test
    @Config(shadows = Places.class)
    public void locationPickerSetsThePosition() throws Exception {
        signIn();
        confirmTwoPhotos();
        // The denial is replayed with code 5 and an explicit permission array, since no request
        // was captured here.
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // Set before the picker returns, so the lookup of the picked point yields this line.
        Places.address = "Botanic Garden, Brno";
        view(R.id.custom_location_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The real picker activity is started with the app's own intent, and coordinates are typed
        // into its fields.
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, pick.intent).setup().get();
        ((EditText) picker.findViewById(R.id.leku_latitude)).setText("49.19");
        ((EditText) picker.findViewById(R.id.leku_longitude)).setText("16.61");
        picker.findViewById(R.id.leku_ok).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are fed back to MainActivity as the system would
        // deliver them.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Botanic Garden\nBrno", ((TextView) view(R.id.location)).getText().toString());
        // The GPS value comes from the typed coordinates, 49.19 and 16.61.
        assertEquals("49.19 16.61", activity.getCurrentRequest().getGps());
    }

    @Test
    public void blockedUserIsWarnedAndNothingIsSent() throws Exception {
        signIn();
        service.setBlocked(USER, true);
        draft("Blocked?");
        startMain();
        // Waits until the app has stored the blocked flag in the "user" preferences, so the send
        // tap meets it.
        waitFor(() -> context.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("blocked", false));
        openFromHome(0);
        view(R.id.button_send).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.blocked_user_warning)));
        // The draft stays in state 0 and the service receives nothing.
        assertEquals(0, activity.getRequests().get(0).getState());
        assertTrue(service.requestsOf(USER).isEmpty());
    }

    @Test
    public void deleteRemovesTheDraftAfterConfirmation() throws Exception {
        signIn();
        Request draft = draft("Delete me");
        startMain();
        openFromHome(0);
        view(R.id.button_delete).performClick();
        // The draft is still stored while the dialog is open; only the positive button deletes it.
        assertNotNull(stored(draft.getId()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(stored(draft.getId()));
        assertTrue(current() instanceof HomeFragment);
        assertTrue(activity.getRequests().isEmpty());
    }

    @Test
    public void leavingTheFormKeepsTheDraftWhichOpensAgain() throws Exception {
        signIn();
        // The draft starts with an empty question, so the text read back later can only come from
        // the form.
        Request draft = draft("");
        startMain();
        openFromHome(0);
        view(R.id.add_message_button).performClick();
        ((EditText) view(R.id.question)).setText("Is it edible?");
        // Going back stores the typed question on the same draft; the list still holds one
        // request, not a copy.
        activity.onBackPressed();
        idle();
        assertTrue(current() instanceof HomeFragment);
        assertEquals("Is it edible?", stored(draft.getId()).getQuestion());
        assertEquals(1, activity.getRequests().size());
        openFromHome(0);
        assertTrue(current() instanceof NewRequestFragment);
        // Reopening the draft fills the question field from the stored value.
        assertEquals("Is it edible?", ((EditText) view(R.id.question)).getText().toString());
    }
}
