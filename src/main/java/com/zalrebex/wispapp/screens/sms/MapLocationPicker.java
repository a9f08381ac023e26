/*
 * Activity that shows a map at the device's last known location and sends the point under the
 * camera as a chat location message. onCreate finishes at once without location permission.
 * Otherwise it starts GPS updates, picks the newest last known fix, and when the map is ready
 * places a pin there and shows the geocoded address. Camera moves repeat the address lookup, the
 * round button goes back to the starting fix, and the send menu item posts "latitude*longitude" to
 * the current conversation.
 */
package com.zalrebex.wispapp.screens.sms;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.b.a.v;
import com.b.a.x;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapLocationPicker extends AppModeNotifierActivity implements LocationListener {

    private final static String TAG = MapLocationPicker.class.getCanonicalName();

    private GoogleMap mMap;

    private FloatingActionButton myLocationButton;
    private TextView targetlocation;

    private LocationManager myLocationManager;
    private Location currentLocation;

    /**
     * These floats hold the starting fix. They stay at 0, 0 when loadLocation finds nothing, and
     * camera moves never change them.
     */
    private float latitude = 0.0f;
    private float longitude = 0.0f;
    /**
     * Holds the last address line from the geocoder, with a space added at the end.
     */
    private String address = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_location_picer);
        // On API 21 and newer the separate toolbar shadow view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View toolbarShadow = findViewById(R.id.toolbar_shadow);
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }
        // Without location permission the activity finishes before any toolbar, map or location
        // work is set up.
        if (!ZangiMainApplication.haveLocationPermission(this, true)) {
            finish();
        } else {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setShowHideAnimationEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.location_title);
            targetlocation = (TextView) findViewById(R.id.target_location);
            myLocationButton = (FloatingActionButton) findViewById(R.id.my_location_id);

            myLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // A minimum time and distance of 0 asks for every GPS update. This listener is removed
            // again in sendLocationClickFunctional and onDestroy.
            myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            // The fix is read before the map loads and captured by the callback below.
            final Location lastLocation = loadLocation();
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    // With no fix the fields keep 0, so the pin and address are for latitude 0,
                    // longitude 0.
                    if (lastLocation != null) {
                        latitude = (float) lastLocation.getLatitude();
                        longitude = (float) lastLocation.getLongitude();
                    }
                    if (mMap != null) {
                        LatLng target = new LatLng(latitude, longitude);
                        MarkerOptions markerOptions = new MarkerOptions()
                               .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_location));
                        mMap.addMarker(markerOptions.position(target));
                        // Passes a zoom-15 camera update for the starting fix to mMap.moveCamera.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(latitude, longitude),15));
                        try {
                            // Geocoding runs only while the signalling service reports a
                            // connection. When it does not run, finds no result or throws an
                            // IOException, the label shows the detect_address text instead.
                            if ( WispEngine.getInstance().getConnectionManager().isConnected()) {
                                Geocoder geocoder = new Geocoder(MapLocationPicker.this, Locale.getDefault());
                                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                                if (addresses != null && addresses.size() > 0) {
                                    Address targetAddress = addresses.get(0);
                                    // At most one result is requested, and only its first address
                                    // line is shown.
                                    address = targetAddress.getAddressLine(0) + " ";
                                    targetlocation.setText(address);

                                } else {
                                    targetlocation.setText(getText(R.string.detect_address));
                                }
                            } else {
                                targetlocation.setText(getText(R.string.detect_address));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            targetlocation.setText(getText(R.string.detect_address));
                        }
                    }
                    // Each camera change reads the current camera target and repeats the same
                    // lookup, so the label follows the point under the map centre.
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            try {
                                double lat = mMap.getCameraPosition().target.latitude;
                                double lng = mMap.getCameraPosition().target.longitude;
                                if (WispEngine.getInstance().getConnectionManager().isConnected()) {
                                    Geocoder geocoder = new Geocoder(MapLocationPicker.this, Locale.getDefault());
                                    List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                                    if (addresses != null && addresses.size() > 0) {
                                        Address targetAddress = addresses.get(0);
                                        address = targetAddress.getAddressLine(0) + " ";
                                        targetlocation.setText(address);

                                    } else {
                                        targetlocation.setText(getText(R.string.detect_address));
                                    }
                                } else {
                                    targetlocation.setText(getText(R.string.detect_address));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                targetlocation.setText(getText(R.string.detect_address));
                            }
                        }
                    });

                    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,15));
                        }
                    });
                }
            });
            myLocationButton.setOnClickListener(myLocationButtonListener);
        }
    }

    public void sendLocationClickFunctional () {
        double latitude = this.latitude;
        double longitude = this.longitude;
        // A camera target latitude of exactly 0 counts as no target, and the starting fix is sent
        // instead; longitude is not checked. Example: a camera at 40.2, 44.5 sends "40.2*44.5".
        if (mMap != null && mMap.getCameraPosition().target.latitude != 0) {
            latitude = mMap.getCameraPosition().target.latitude;
            longitude = mMap.getCameraPosition().target.longitude;
        }
        // GPS updates are stopped before sending; onDestroy removes them once more.
        myLocationManager.removeUpdates(this);
        // The payload is the two doubles joined by "*", sent to the jid of the messaging service's
        // current conversation.
        WispEngine.getInstance().getMessagingService().createMessageForCurrentChat(latitude + "*" + longitude, WispEngine.getInstance().getMessagingService().getCurrentConversation().hasGroup(), "");
        finish();
        v.a("Send location", x.Info);
    }

    /**
     * Uses the starting fix, not a live position. It adds another pin on every press, passes a
     * zoom-15 camera update to mMap.moveCamera and repeats the address lookup.
     */
    private View.OnClickListener myLocationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing until onMapReady has stored the map.
            if (mMap != null) {
                LatLng target = new LatLng(latitude, longitude);
                MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_location));
                mMap.addMarker(markerOptions.position(target));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(latitude, longitude),15));
                try {
                    if ( WispEngine.getInstance().getConnectionManager().isConnected()) {
                        Geocoder geocoder = new Geocoder(MapLocationPicker.this, Locale.getDefault());
                        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        if (addresses != null && addresses.size() > 0) {
                            Address targetAddress = addresses.get(0);
                            address = targetAddress.getAddressLine(0) + " ";
                            targetlocation.setText(address);

                        } else {
                            targetlocation.setText(getText(R.string.detect_address));
                        }
                    } else {
                        targetlocation.setText(getText(R.string.detect_address));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    targetlocation.setText(getText(R.string.detect_address));
                }
            }
        }
    };

    /**
     * The GPS updates requested in onCreate arrive here but are not stored; the starting point
     * comes only from loadLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    // Picks the most recent last known location among the enabled providers
    private Location loadLocation() {
        // getProviders(true) lists only the enabled providers; a null list means no fix.
        List<String> providers = myLocationManager.getProviders(true);

        if (providers == null) {
            return null;
        }

        // Starts from the time of any fix already held, so it is replaced only by a strictly newer
        // one. Example: a gps fix at time 1000 and a network fix at 2000 leaves the network fix;
        // with equal times the first one seen is kept.
        long newestTime = currentLocation == null ? 0 : currentLocation.getTime();
        for (String provider: providers)
        {
            Location lastKnown = myLocationManager.getLastKnownLocation(provider);
            if   (lastKnown != null &&  lastKnown.getTime() > newestTime)
            {
                currentLocation = lastKnown;
                newestTime = currentLocation.getTime();
            }
        }
        return currentLocation;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // myLocationManager is still null when onCreate finished early for lack of permission.
        if (myLocationManager != null) {
            myLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_location_picker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // The up arrow closes the picker without sending anything.
            case android.R.id.home:
                finish();
                break;
            case R.id.send_location_button:
                // The item is disabled before sending, so a second tap cannot send the location
                // again while the activity finishes.
                item.setEnabled(false);
                sendLocationClickFunctional();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
