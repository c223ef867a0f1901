// Stand-in for Leku's LocationPickerActivity (its map needs a map renderer that is not here):
// the user types latitude and longitude; OK finishes with RESULT_OK and the double extras
// "latitude" and "longitude". Extras of the same names in the starting intent fill the fields.
// Uses the app's R (cz.melletro.flowerchecker.R), where the stand-in resources of stubs/res land.
package com.schibstedspain.leku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cz.melletro.flowerchecker.R;

public class LocationPickerActivity extends Activity {
    private EditText latitudeView;
    private EditText longitudeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leku_activity_location_picker);
        latitudeView = findViewById(R.id.leku_latitude);
        longitudeView = findViewById(R.id.leku_longitude);

        Intent intent = getIntent();
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            latitudeView.setText(String.valueOf(intent.getDoubleExtra("latitude", 0)));
            longitudeView.setText(String.valueOf(intent.getDoubleExtra("longitude", 0)));
        }

        findViewById(R.id.leku_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double latitude = parse(latitudeView);
                Double longitude = parse(longitudeView);
                // Any number is accepted, even a latitude of 200, which Leku's map cannot produce.
                if (latitude == null || longitude == null) {
                    return;
                }
                // Only the coordinates are returned here, while Leku also returns address extras.
                Intent result = new Intent();
                result.putExtra("latitude", latitude.doubleValue());
                result.putExtra("longitude", longitude.doubleValue());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /** The number typed in the field, or null (and the field marked) when it is not a number. */
    private Double parse(EditText field) {
        try {
            return Double.valueOf(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            field.setError(getString(R.string.leku_invalid_number));
            return null;
        }
    }
}
