/*
 * Shows one shop as a marker on a Google map and offers navigation to it through the title bar's
 * right button. The shop's name, address and coordinates come from arguments, either as separate
 * keys or packed into a comma-separated "MenuUrl". onCreate fills the fields, and onCreateView
 * requests the map asynchronously. onMapReady then places the marker, enables the button and asks
 * for nearby shops, which onNearShopList adds as untitled markers.
 */
package com.ralvotro.es.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.ShopLocation;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.fragments.common.OnNearShopListCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class ShopMapView extends BaseFragment implements OnMapReadyCallback, OnNearShopListCallback {
	private String TAG = ShopMapView.class.getSimpleName();
	private String shop_name;
	private String shop_address;
	/**
	 * Kept as text until onMapReady parses it; defaults to "0.0" so an argument set without
	 * coordinates still yields a position.
	 */
	private String latitude;
	private String longitude;
	private Button rightBtn;
	/**
	 * Set only in onMapReady; stays null when parsing fails, and the navigation button checks for
	 * that.
	 */
	private LatLng latLng;
	private GoogleMap mGoogleMap;

	public ShopMapView() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		latitude = "0.0";
		longitude = "0.0";
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("shopAddress")) {
				Log.d(TAG, "get SHOPADDRESS");
				shop_address = args.getString("shopAddress");
				shop_name = args.getString("shopName");
				Log.d(TAG, "get SHOPADDRESS=" + shop_address);
				String lat = args.getString("shopLatitude");
				if (lat != null) {
					latitude = lat;
				}
				String lon = args.getString("shopLongitude");
				if (lon != null) {
					longitude = lon;
				}
			}
			else if(args.containsKey("MenuUrl")) {
				String s = args.getString("MenuUrl");
				// Expects name, address, latitude and longitude in that order, e.g. "Cafe,Main
				// St,35.68,139.76". Fewer than four parts keep the defaults, extra parts are
				// ignored, and a comma inside the name or address shifts every later field.
				String[] parsed = s.split(",");
				if(parsed.length >= 4) {
					shop_name = parsed[0];
					shop_address = parsed[1];
					latitude = parsed[2];
					longitude = parsed[3];
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");


		super.setTitle(6, "", null, "ナビ");

		View view = inflater.inflate(R.layout.shopmap, container, false);

		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.mapFragment);
		// The map arrives later through onMapReady; until then mGoogleMap is null.
		mapFragment.getMapAsync(this);
		rightBtn = (Button) getTitleViewById(R.id.main_title_rightBtn);
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Click navi button");
				// If the Maps app is missing, the install prompt appears instead of navigation.
				if (!checkGoogleMapInstalled()) {
					return;
				}
				if (latLng == null) {
					showAlert("", "住所は確定できません。", "確認");
					return;
				}

				// Navigation uses the latitude and longitude strings directly; latLng only serves
				// as proof that they parsed.
				Uri gmmIntentUri = Uri.parse("google.navigation:///?ll="
						+ latitude + "," + longitude
						+ "&q=" + Uri.encode(shop_name));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				// Restricts the intent to the Maps package, which checkGoogleMapInstalled has just
				// confirmed is present.
				mapIntent.setPackage("com.google.android.apps.maps");
				startActivity(mapIntent);

			}
		});
		Bundle bundle = getArguments();
		// Falls back to tab 15 when the caller passed no menu type.
		if (!bundle.containsKey("MenuType")) {
			selectTab(15);
		} else {
			selectTab(bundle.getInt("MenuType"));
		}
		return view;
	}

	@Override
	public void onMapReady(
			GoogleMap map) {
		mGoogleMap = map;

		// Clearing removes markers left by an earlier callback before the shop marker is placed
		// again.
		map.clear();
		// The strings are never null after onCreate. This test fails only on an empty string, e.g.
		// MenuUrl "A,B,,139.0". Non-numeric text leaves latLng null, so no marker is placed.
		if (latitude != null && latitude.length() > 0
				&& longitude != null && longitude.length() > 0) {
			try {
				latLng = new LatLng(Double.parseDouble(latitude),
						Double.parseDouble(longitude));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (!((MainActivity) getActivity()).isInitialLatLong()) {
			String currentLatitude = ((MainActivity) getActivity()).getLatitude();
			String currentLongitude = ((MainActivity) getActivity()).getLongitude();
			latLng = new LatLng(Double.parseDouble(currentLatitude),
					Double.parseDouble(currentLongitude));
		}

		// Without a position (no coordinates and no location fix yet) there is no marker to place;
		// the navigation button then shows its alert.
		if (latLng != null) {
			map.addMarker(new MarkerOptions()
					.position(latLng)
					.title(shop_name)
					.snippet(shop_address));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
		}
		// The button is enabled once the map is ready, whether or not a position was found.
		rightBtn.setEnabled(true);
		// Passes this fragment as the callback, so nearby shops arrive in onNearShopList after
		// mGoogleMap has been set above.
		getNearShopList(this);
	}

	private boolean isGoogleMapsInstalled() {
		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, and that
			// exception is the only signal used here.
			getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private DialogInterface.OnClickListener getGoogleMapsListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The market scheme opens the store listing for the Maps app.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
				startActivity(intent);
			}
		};
	}

	public boolean checkGoogleMapInstalled() {
		if( !isGoogleMapsInstalled() ) {
			// The dialog cannot be dismissed by back or outside taps and offers only the install
			// button. False is returned at once, so the caller stops before the user answers.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setMessage("Google Mapインストールされていません。\nインストールしますか。");
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton("インストール", getGoogleMapsListener());
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
			return false;
		}
		return true;
	}

	@Override
	public void onNearShopList(ArrayList<ShopLocation> shopList) {

		// Each nearby shop gets a plain marker with no title or snippet, unlike the shop's own
		// marker.
		for(ShopLocation l :shopList){
			double latitude = l.getLatitude();
			double longitude = l.getLongitude();


			LatLng latlng = new LatLng(latitude,longitude);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(latlng);

			mGoogleMap.addMarker(markerOptions);
		}

	}


	@Override
	public boolean isPushBackStack() {
		return true;
	}
}
