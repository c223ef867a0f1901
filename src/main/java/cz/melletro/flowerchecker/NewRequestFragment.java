/*
 * Edits a request that has not been sent yet: its plant type, an optional question, a location and
 * thumbnails of its images. The request comes from the host DownloadActivity, cast in onCreate,
 * and onCreateView fills the views from it. saveRequest copies the views back into that same
 * object before it is submitted, and again on detach while the request still waits for upload.
 * Sending, deleting, the points check and the credits screen are handed to the host and the
 * ItemSource listener, and the location picker returns its choice through onActivityResult with
 * request code 7.
 */
package cz.melletro.flowerchecker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.schibstedspain.leku.LocationPickerActivity;

import cz.melletro.flowerchecker.storage.Request;

public class NewRequestFragment extends Fragment implements Titled {

    /**
     * The request being edited is the host's own object; it is set in onCreateView and changed in
     * place by saveRequest and onActivityResult.
     */
    private Request request;
    /**
     * This is the hosting activity cast in onCreate; attaching the fragment to any other activity
     * type throws ClassCastException.
     */
    private DownloadActivity host;
    private ItemSource listener;
    private View rootView;

    public NewRequestFragment() {
        // Required empty public constructor
    }


    /**
     * Save changes in Request
     */
    private void saveRequest()
    {
        TextView questionView = rootView.findViewById(R.id.question);
        Spinner spinnerView = rootView.findViewById(R.id.spinner);
        // The spinner position is stored directly as the plant type, so index 0, the disabled
        // placeholder, means no type was chosen.
        request.setQuestion(questionView.getText().toString());
        request.setPlantType(spinnerView.getSelectedItemPosition());
        // Device coordinates are filled in only when no location is set and coarse location
        // permission is granted, so a location picked by the user is not overwritten here.
        if (request.getGps() == null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            request.setGps( AppUtils.getLocationCoordinates(getContext()) );
        }
    }

    /**
     * Show question EditText
     * @param fromUser boolean
     */
    private void showExtraMessage(boolean fromUser)
    {
        View questionField = rootView.findViewById(R.id.question);
        questionField.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.add_message_button).setVisibility(View.GONE);
        // Focus moves only on a tap, so reopening a request with a saved question does not pull
        // focus to the field.
        if(fromUser) {
            questionField.requestFocus();
        }
    }

    /**
     * Handle the location picker result
     * @param requestCode int
     * @param resultCode int
     * @param data Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 7 matches the startActivityForResult call in the location listener; a cancelled
        // picker changes nothing.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK && request != null) {
            // A missing extra reads as 0, and the address text is still updated from those values.
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            TextView locationText = rootView.findViewById(R.id.location);
            locationText.setText(AppUtils.getAddressFromLocation(getContext(), latitude, longitude));
            // The location is stored only when both coordinates are nonzero, as latitude,
            // longitude and a third value of "0".
            if (latitude != 0 && longitude != 0)
            {
                request.setGps(new String[]{String.valueOf(latitude), String.valueOf(longitude), String.valueOf(0)});
            }
            Snackbar.make(rootView, R.string.info_location_set, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast happens here so host is ready before onCreateView reads the current request
        // from it.
        host = ((DownloadActivity)getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        listener = (ItemSource) getActivity();
        request = host.getCurrentRequest();

        // Inflate the layout for this fragment and set up the plant type spinner
        rootView = inflater.inflate(R.layout.fragment_new_request, container,false);
        Spinner spinnerView = rootView.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new PlantTypeAdapter(
            getContext(), R.layout.item_spinner,
            getResources().getStringArray(R.array.plant_types)
        );
        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView selected = rootView.findViewById(R.id.spinner_text);
                // Position 0 keeps the placeholder's color; any real choice switches the shown
                // text to the primary color.
                if (position > 0 && selected != null) {
                    selected.setTextColor( getResources().getColor(R.color.primaryText) );
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(adapter);
        // Position 0 is the placeholder, so the spinner is moved only when a plant type was saved.
        if (request.getPlantType() != 0)
        {
            spinnerView.setSelection(request.getPlantType());
        }

        // Fill question
        TextView questionView = rootView.findViewById(R.id.question);
        // A saved non-empty question reveals the field without focusing it; otherwise the
        // add-message button stays until tapped.
        if (request.getQuestion() != null && !request.getQuestion().isEmpty())
        {
            questionView.setText(request.getQuestion());
            showExtraMessage(false);
        }

        rootView.findViewById(R.id.add_message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent(getContext(), "request", "add_extra_message");
                showExtraMessage(true);
            }
        });

        View.OnClickListener locationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LocationPickerActivity.class);
                if (request.getGps() != null)
                {
                    // getGps() is read as a space-separated string, first part latitude and second
                    // longitude, so the picker opens on the location already set.
                    intent.putExtra("latitude", Double.parseDouble(request.getGps().split(" ")[0]));
                    intent.putExtra("longitude", Double.parseDouble(request.getGps().split(" ")[1]));
                }
                AppUtils.logEvent(getContext(), "request", "set_custom_location");
                startActivityForResult(intent, 7);
            }
        };
        TextView estimatedLocationView = rootView.findViewById(R.id.location);
        estimatedLocationView.setOnClickListener(locationClickListener);
        String[] latlng;
        // A stored location takes precedence over the device estimate; when neither exists, the
        // location text is left as inflated.
        if (request.getGps() != null)
        {
            latlng = request.getGps().split(" ");
        } else {
            latlng = AppUtils.getLocationCoordinates(getContext());
        }
        if (latlng != null) {
            estimatedLocationView.setText(AppUtils.getAddressFromLocation(getContext(), Double.valueOf(latlng[0]), Double.valueOf(latlng[1])));
        }

        final LinearLayout imagesLayout = rootView.findViewById(R.id.images);
        // Thumbnails are built in a layout callback because the root view's measured width is only
        // known after layout.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                for (final String imageUrl : request.getImages())
                {
                    imagesLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ImageView photo = new ImageView(getContext());

                    ImageLoader.getInstance().displayImage(AppUtils.toImageUrl(imageUrl), photo);
                    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    int margins = 30;
                    // Three thumbnails fit per row: with a 1080 px width, w = (1080 - 90) / 3 =
                    // 330, and each square gets 15 px margins on every side.
                    int w = (rootView.getMeasuredWidth() - 3 * margins) / 3;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
                    params.setMargins(margins / 2, margins / 2, margins / 2, margins / 2);
                    photo.setLayoutParams(params);
                    photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a thumbnail previews the same image entry it was built from.
                            AppUtils.showImagePreview(imageUrl, rootView);
                        }
                    });

                    imagesLayout.addView(photo);
                }
            }
        });

        // Send request button
        Button button = rootView.findViewById(R.id.button_send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if user isn't blocked
                SharedPreferences settings = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
                boolean isBlocked = settings.getBoolean("blocked", false);

                // Blocked users are stopped before the points check, so they see the warning
                // whatever their balance.
                if (isBlocked)
                {
                    Toast.makeText(getContext(), getString(R.string.blocked_user_warning), Toast.LENGTH_LONG).show();

                } else if (!host.canAffordRequest()){
                    // Not enough points to send the request
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // Instead of sending, this dialog offers the credits screen through the
                    // ItemSource listener.
                    builder
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // OK opens the credits screen. Cancel only closes the dialog.
                                listener.showCredits();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.setTitle(R.string.not_enough_points_title);
                    alert.setCancelable(true);
                    alert.setMessage(getText(R.string.not_enough_points_message));
                    alert.show();

                } else {
                    // Save request and send it
                    saveRequest();
                    // saveRequest runs first so the submitted request carries the current
                    // question, plant type and location.
                    host.submitRequest(request);
                }
            }
        });

        // Delete new request button
        Button buttonDelete = rootView.findViewById(R.id.button_delete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation and removal are left to the host; the fragment changes nothing
                // itself.
                host.confirmDeleteRequest(request);
            }
        });

        // The button and the location text share one listener, so both open the picker the same
        // way.
        rootView.findViewById(R.id.custom_location_button).setOnClickListener(locationClickListener);
        return rootView;
    }

    @Override
    public void onDetach() {
        // Save edited data of a request that has not been sent yet
        if (request.getState() == Request.STATE_WAIT_FOR_UPLOAD)
        {
            // Only a request still waiting for upload is copied back, so leaving the screen does
            // not alter a sent request; the host is told after the copy.
            saveRequest();
            host.onRequestChanged(request);
        }
        super.onDetach();
    }

    @Override
    public int getTitle() {
        // Returns the string resource id of this screen's title for the Titled interface.
        return R.string.menu_new_request;
    }

    /**
     * Adapter for plant types whose first entry is a placeholder that is greyed in the dropdown
     * and cannot be selected.
     */
    private class PlantTypeAdapter extends ArrayAdapter<String> {

        public PlantTypeAdapter(Context context, int resource, String[] list) {
            super(context, resource, list);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View view = super.getDropDownView(position, convertView, parent);

            // The cast relies on the dropdown resource set in onCreateView having a TextView as
            // its root.
            TextView textView = (TextView) view;

            if (position == 0) {
                //Set the disable spinner item color fade for disable look
                textView.setTextColor(getResources().getColor(R.color.secondaryText));
            } else {
                textView.setTextColor(getResources().getColor(R.color.primaryText));
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {

            // Disabling position 0 keeps the placeholder from being picked in the dropdown, so it
            // appears only as the initial selection.
            if (position == 0) {
                return false;
            } else {
                return true;
            }
        }
    }
}
