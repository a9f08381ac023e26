/*
 * Reads the coordinates from the intent, then waits for the map fragment's asynchronously
 * delivered map to add a custom pin and move the camera there at zoom 15. The up arrow finishes
 * the activity.
 */
package com.zalrebex.wispapp.screens.sms;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrebex.wispapp.R;

/**
 * Shows a received location: a pin at the "latitude" and "longitude" float extras, zoomed in.
 */
public class ScreenMap extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_map);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.location_title);
        // Missing extras default to 0.0, which puts the pin at latitude 0, longitude 0. The float
        // values are widened to double for LatLng.
        final LatLng target = new LatLng(getIntent().getFloatExtra("latitude", 0.0f),
                getIntent().getFloatExtra("longitude", 0.0f));
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_location)).position(target));
                // moveCamera jumps straight to the target without animation.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; other items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
