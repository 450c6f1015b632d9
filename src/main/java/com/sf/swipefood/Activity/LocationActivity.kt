/*
 * Lets the user pick a delivery address on a map and saves it with an encrypted request. onCreate
 * reads settings, cipher keys and an optional stored address from the launching intent, then
 * builds the Play services client and asks for the map. onMapReady starts the permission check,
 * which leads to the settings check and, on success, to showSavedLocation, which centres the map
 * on the stored address or on the device. Every camera idle writes the map centre into latitude
 * and longitude, moves the marker and calls showLocationDetails, which measures the distance to
 * the coordinates in appSettings and fills the address fields by reverse geocoding. The bottom
 * sheet's save button checks the input and calls submitAddress, which sends those shared fields;
 * the reply goes to LocationResponseCallback.
 */
package com.sf.swipefood.Activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.sf.swipefood.Connection.Interface
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.R

import app.listeners.LocationResultCallback
import app.listeners.LocationResponseCallback
import app.listeners.LocationRetryClickListener
import app.crypto.AesCipher
import app.crypto.AesCipherKeyFirst
import app.security.SecurityHelper

import kotlinx.android.synthetic.main.activity_location.*

import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONObject

/**
 * Acts as its own click listener, map callback and GoogleApiClient listener, so all of these
 * callbacks work on the fields below.
 */
class LocationActivity : AppCompatActivity(),
        View.OnClickListener,
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * The selected point. The camera idle listener and showLocation write it; showLocationDetails
     * and submitAddress read it. It stays 0.0 until one of those runs, for example when the map is
     * never loaded.
     */
    var latitude: Double = 0.toDouble()
    var longitude: Double = 0.toDouble()
    var mMap: GoogleMap? = null
    var googleApiClient: GoogleApiClient? = null
    /**
     * Holds 40 only until onCreate replaces it with 20dp converted to pixels.
     */
    var mapBottomPadding = 40f
    var currentMarkerOptions: MarkerOptions? = null
    var currentMarker: Marker? = null
    var fusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Its token is passed to the one-shot getCurrentLocation request in fetchCurrentLocation.
     */
    val cancellationTokenSource = CancellationTokenSource()
    /**
     * Holds "0", "1" or "2" once a chip in the sheet is tapped. It stays null until then, and the
     * save button refuses to submit while it is null or empty.
     */
    var addressType: String? = null
    var customerName: String = ""
    var houseAddress: String = ""
    var phoneNumber: String = ""
    var areaName: String = ""
    var landmark: String = ""
    /**
     * These four are filled from the geocoder result and can be null when the geocoder leaves a
     * part out; submitAddress sends them as they stand.
     */
    var countryName: String? = ""
    var stateName: String? = ""
    var districtName: String? = ""
    var pinCode: String? = ""
    /**
     * Holds "1" or "0" and is sent as paramt. It is set from a stored address or from the
     * checkbox.
     */
    var defaultFlag: String="0"
    /**
     * onCreate replaces DEFAULT_INDEX with the "param" extra. -1 means a new address; any other
     * value indexes addressList.dataa.
     */
    var addressPos: Int = DEFAULT_INDEX
    /**
     * Parsed only when addressPos is not -1, so every !! on it sits behind that check.
     */
    var addressList: DataArDetails?=null
    /**
     * These lateinit fields are all assigned in onCreate before any callback can read them.
     */
    lateinit var gson: Gson
    lateinit var appUtils: SecurityHelper
    lateinit var encryptor: AesCipherKeyFirst
    lateinit var decryptor: AesCipher
    lateinit var apiService: Interface
    lateinit var appSettings: DataArDetails
    lateinit var ui_ads: DataArDetails
    lateinit var fbToken: String

    /**
     * Only logs the error code; nothing retries or falls back here.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.e("MapConnectionFailed", "Connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.errorCode)
    }

    override fun onConnectionSuspended(cause: Int) {
        // Reconnects as soon as the connection is suspended.
        googleApiClient!!.connect()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        appUtils = SecurityHelper()
        gson = Gson()
        // Each required extra is read with !! or parsed directly, so a missing one makes onCreate
        // throw.
        ui_ads = gson.fromJson(intent.getStringExtra("com_data_a"), DataArDetails::class.java)
        apiService = appUtils.createService(this, ui_ads.data!!)
        // Both ciphers take two intent extras each. Only the encryptor is used by the code here,
        // in submitAddress.
        decryptor = AesCipher(intent.getStringExtra("com_data_b")!!, intent.getStringExtra("com_data_c")!!)
        encryptor = AesCipherKeyFirst(intent.getStringExtra("com_data_d")!!, intent.getStringExtra("com_data_e")!!)
        appSettings = gson.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)
        fbToken = intent.getStringExtra("com_data_g")!!

        // Converts 20dp to pixels, e.g. 40f at a density of 2.0. onMapReady rounds it when it sets
        // the map padding.
        mapBottomPadding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                applicationContext.resources.displayMetrics
        )

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)

        // Falls back to -1 when the extra is absent, which selects add mode throughout.
        addressPos = intent.getIntExtra("param", -1)

        if (addressPos != -1) {
            addressList = gson.fromJson(intent.getStringExtra("data"), DataArDetails::class.java)
        }

        // The loader starts hidden; submitAddress shows it while a request runs.
        hideLoader()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The title, the pre-filled sheet and paramr in the request all follow the same addressPos
        // != -1 test.
        tvPageTitle.text = getString(if (addressPos != -1) R.string.nav_update_address else R.string.nav_add_address)

        rbLocation.startRippleAnimation()

        // Registered in onCreate, before the activity starts, as the activity-result API requires.
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), LocationResultCallback(this))

        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
        var isPlayServicesAvailable = false
        // getErrorDialog may return null, hence the safe call; the toast is shown either way.
        if (resultCode != ConnectionResult.SUCCESS) {
            googleApiAvailability.getErrorDialog(this, resultCode, 0)?.show()
            Toast.makeText(applicationContext, "This device is not support play service.", Toast.LENGTH_LONG).show()
        } else {
            isPlayServicesAvailable = true
        }
        if (isPlayServicesAvailable) {
            synchronized(this) {
                // The client is built only when Play services is present; otherwise
                // googleApiClient stays null and onStart and onStop skip it.
                googleApiClient = GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API).build()
            }

            // The cast throws if R.id.map is not a SupportMapFragment. getMapAsync later calls
            // onMapReady on this activity.
            val mapFragment: SupportMapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            mapFragment.getMapAsync(this)

        } else {
            // Without Play services no map is loaded, so the sheet opens at once and the
            // coordinates stay 0.0.
            appUtils.showSnackbar(this, llLocation, "Your device does't support playservices. Enter your address manually.", 1)
            showAddAddressSheet()
        }

        ibBack.setOnClickListener(this)
        btnConfirmLocation.setOnClickListener(this)
        fabGps.setOnClickListener(this)

    }

    override fun onStart() {
        super.onStart()
        // Connects on every start; onStop disconnects to balance it.
        googleApiClient?.connect()
    }

    override fun onStop() {
        googleApiClient?.disconnect()
        super.onStop()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the settings resolution started in checkLocationSettings uses REQUEST_LOCATION. If
        // the user refuses, nothing happens and the map centre stays where it is.
        if (requestCode == REQUEST_LOCATION) {
            Log.e("Status: ", if (resultCode == Activity.RESULT_OK) "On" else "Off")
            if (resultCode == Activity.RESULT_OK) showSavedLocation()
        }
    }

    /**
     * Requires both a network connection and collectRiskData to return true; otherwise it shows an
     * indefinite snackbar whose RETRY runs this method again. The permission dialog appears only
     * when both fine and coarse are denied; if either is held, it goes straight to the settings
     * check.
     */
    fun checkLocationPermission() {
        if (appUtils.isNetworkConnected(applicationContext) && appUtils.collectRiskData(applicationContext, null)) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                    ), PERMISSION_REQUEST_CODE
                )
            } else {
                checkLocationSettings()
            }
        } else {
            val snackbar = Snackbar.make(llLocation, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("RETRY", object : View.OnClickListener {
                override fun onClick(view: View) {
                    checkLocationPermission()
                }
            })
            snackbar.setActionTextColor(Color.RED)

            val snackbarView = snackbar.view
            // Looks up the snackbar's own message view by its id to turn the text yellow, with the
            // action in red.
            val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.YELLOW)

            snackbar.show()
        }
    }

    /**
     * Re-runs the full check when the user allowed either permission, so it goes on to the
     * settings check. A refusal is not asked again; the place is then picked on the map.
     */
    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) checkLocationPermission()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // mMap must be set before checkLocationPermission, because showLocation, reached from it,
        // dereferences mMap with !!.
        this.mMap = googleMap
        // Bottom padding of mapBottomPadding pixels moves the map's logical centre, and so the camera
        // target read on idle, above the padded strip.
        googleMap.setPadding(0, 0, 0, Math.round(mapBottomPadding))
        checkLocationPermission()
        // The listener runs after every camera stop, including the end of the animateCamera call
        // in showLocation, so a move made in code also refreshes the marker and the details.
        mMap!!.setOnCameraIdleListener {
            val target = mMap!!.cameraPosition.target
            latitude = target.latitude
            longitude = target.longitude
            val latLong = LatLng(latitude, longitude)

            // The first idle creates the marker; later idles only move it.
            if (currentMarker == null) {
                currentMarkerOptions = MarkerOptions().position(latLong)
                currentMarkerOptions!!.icon(createMarkerIcon(applicationContext, R.drawable.ic_location_dot))
                currentMarker = mMap!!.addMarker(currentMarkerOptions!!)
            } else {
                currentMarker!!.position = latLong
            }

            // Takes the coordinates from appSettings.paramw and paramx; a null or non-numeric
            // value throws here.
            val distributorLatLng = LatLng(appSettings.paramw!!.toDouble(), appSettings.paramx!!.toDouble())
            val distributorMarker = MarkerOptions().position(distributorLatLng)
            distributorMarker.icon(createMarkerIcon(applicationContext, R.drawable.ic_distr_location))
            mMap!!.addMarker(distributorMarker)
            btnConfirmLocation.setBackgroundResource(R.drawable.round_bkg_accent)
            showLocationDetails()
        }
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap and wraps it for the map.
     * A missing resource fails the !!, and a drawable without an intrinsic size, reported as -1,
     * makes createBitmap throw.
     */
    fun createMarkerIcon(context: Context, drawableResId: Int): BitmapDescriptor {
        val drawable = ContextCompat.getDrawable(context, drawableResId)
        val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    fun checkLocationSettings() {

        // This high-accuracy request is only used to ask whether the device settings allow it; no
        // updates are requested with it.
        val locationRequest = LocationRequest().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        // The check runs asynchronously, and its outcome reaches the listener below.
        val result =
            LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
        val onCompleteListener = object : OnCompleteListener<LocationSettingsResponse> {
                override fun onComplete(task: Task<LocationSettingsResponse>) {
                    try {
                        // getResult returns when the settings already allow the request, and
                        // throws ApiException when they do not.
                        task.getResult(ApiException::class.java)
                        showSavedLocation()
                    } catch (exception: ApiException) {
                        // Only RESOLUTION_REQUIRED is handled. For any other status code nothing
                        // happens, and the user picks the place on the map.
                        when (exception.statusCode) {
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                                val resolvable = exception as ResolvableApiException
                                // The outcome arrives in onActivityResult under REQUEST_LOCATION,
                                // which shows the location once the user has turned it on.
                                resolvable.startResolutionForResult(this@LocationActivity, REQUEST_LOCATION)
                            } catch (e: IntentSender.SendIntentException) {
                                // A failed resolution attempt is printed and the map stays where
                                // it is.
                                e.printStackTrace() // Ignore the error.
                            } catch (e: ClassCastException) {
                                e.printStackTrace() // Ignore the error.
                            }

                        }
                    }
                }
            }
        result.addOnCompleteListener(onCompleteListener)
    }

    /**
     * Walks the enabled providers and keeps the cached fix with the smallest accuracy radius,
     * ignoring its age: with gps at 12 m and network at 30 m it returns the gps fix. It returns
     * null when no enabled provider has a cached fix. Without permission getLastKnownLocation
     * throws SecurityException, which fetchCurrentLocation catches.
     */
    fun getBestLastLocation():Location?{

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var bestLocation: Location? = null
        val providers = locationManager.getProviders(true)

        for (provider in providers) {
            var lastLocation = locationManager.getLastKnownLocation(provider)

            if (lastLocation != null) {
                if (bestLocation == null || lastLocation.accuracy < bestLocation.accuracy) {
                    bestLocation = lastLocation
                }
            }
        }

        return bestLocation

    }

    /**
     * Stores the point, places or moves the marker and animates to zoom 18. It calls
     * showLocationDetails directly, and the idle listener calls it again when the animation ends.
     */
    fun showLocation(location: Location) {
        latitude = location.latitude
        longitude = location.longitude
        val latLong = LatLng(location.latitude, location.longitude)
        if (currentMarker == null) {
            currentMarkerOptions = MarkerOptions().position(latLong)
            currentMarkerOptions!!.icon(createMarkerIcon(applicationContext, R.drawable.ic_location_dot))
            currentMarker = mMap!!.addMarker(currentMarkerOptions!!)
        } else {
            currentMarker!!.position = latLong
        }
        mMap!!.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                latLong,
                18f
            )
        )
        btnConfirmLocation.setBackgroundResource(R.drawable.round_bkg_accent)
        showLocationDetails()
    }

    fun showSavedLocation() {
        if (addressPos != -1) {
            if (addressList!!.dataa!![addressPos].paramm != null && addressList!!.dataa!![addressPos].paramn != null && !addressList!!.dataa!![addressPos].paramm.equals(
                    ""
                ) && !addressList!!.dataa!![addressPos].paramn.equals("")
            ) {
                // The provider name only labels this Location object; no provider is queried for
                // it.
                val location = Location(LocationManager.GPS_PROVIDER)
                location.latitude =
                    addressList!!.dataa!![addressPos].paramm!!.toDouble()
                location.longitude =
                    addressList!!.dataa!![addressPos].paramn!!.toDouble()
                showLocation(location)
            } else {
                fetchCurrentLocation()
            }
        } else {
            fetchCurrentLocation()
        }
    }

    /**
     * Tries a cached fix first and asks the fused client for a fresh one only when none exists. A
     * SecurityException from either path is only logged.
     */
    fun fetchCurrentLocation() {
        try {

            var currentLocation: Location? = getBestLastLocation()

            if (currentLocation != null) {
                showLocation(currentLocation)
            } else {

                val currentLocationTask = fusedLocationProviderClient!!.getCurrentLocation(
                    LocationRequest.PRIORITY_HIGH_ACCURACY,
                    cancellationTokenSource.token
                )
                // The listener runs on the main thread, so it can update tvAddress directly.
                currentLocationTask.addOnCompleteListener { task ->
                    // A task that succeeds with no fix counts as a failure.
                    if (task.isSuccessful && task.result != null) {
                        val location = task.result
                        showLocation(location)
                    } else {
                        tvAddress.text = "Location could not be fetched..."
                    }
                }
            }
        } catch (e: SecurityException) {
            Log.e("Exception: %s", e.message, e)
        }
    }

    /**
     * The banner shows when the point lies farther than appSettings.paramaf kilometres from the
     * coordinates in paramw and paramx. For example, 4500 m becomes 4.5, which shows the banner
     * with a limit of 4 and hides it with a limit of 5.
     */
    fun showLocationDetails() {
        val selectedLatitude = latitude
        val selectedLongitude = longitude
        val distributorLocation = Location(LocationManager.GPS_PROVIDER)
        distributorLocation.latitude = appSettings.paramw!!.toDouble()
        distributorLocation.longitude = appSettings.paramx!!.toDouble()
        val selectedLocation = Location(LocationManager.GPS_PROVIDER)
        selectedLocation.latitude = selectedLatitude
        selectedLocation.longitude = selectedLongitude
        // distance in kilometres
        val distance = distributorLocation.distanceTo(selectedLocation) / 1000
        if (distance > appSettings.paramaf!!.toFloat()) {
            llDelNotAvailable.visibility = View.VISIBLE
        } else {
            llDelNotAvailable.visibility = View.GONE
        }

        try {
            // The lookup asks for at most one result and blocks until it returns. Any exception it
            // throws, such as an IOException, lands in the catch below.
            val addresses = Geocoder(applicationContext, Locale.getDefault()).getFromLocation(
                latitude,
                longitude,
                1
            )
            // This loading text stays when the geocoder returns an empty list, because only a
            // non-empty list replaces it.
            tvAddress.text = getString(R.string.locaLoading)

            if (addresses != null && addresses.size > 0) {
                val addressLine = addresses[0].getAddressLine(0)
                // A part the geocoder leaves out is null here and is left out of the text below.
                // The values kept are the ones later sent by submitAddress.
                countryName = addresses[0].countryName
                stateName = addresses[0].adminArea
                districtName = addresses[0].subAdminArea
                val featureName = addresses[0].featureName
                pinCode = addresses[0].postalCode
                val locality = addresses[0].locality
                val subLocality = addresses[0].subLocality

                // Parts that are null are dropped together with their comma; the country and pin
                // code are always added. For example, addressLine "A", locality "L", country "C"
                // and no pin code give "A, L, C, ".
                if (addressLine != null && countryName != null) {
                    tvAddress.text = addressLine + ", " +
                            (if (subLocality != null) "$subLocality, " else "") +
                            (if (locality != null) "$locality, " else "") +
                            (if (featureName != null) "$featureName, " else "") +
                            (if (districtName != null) "$districtName, " else "") +
                            (if (stateName != null) "$stateName, " else "") +
                            countryName + ", " +
                            (pinCode ?: "")
                    btnConfirmLocation.setBackgroundResource(R.drawable.round_bkg_accent)
                } else {
                    tvAddress.text = "Location could not be fetched..."
                }
            }
        } catch (ex: Exception) {
            tvAddress.text = "Location could not be fetched..."
            ex.printStackTrace()
        }

    }

    public override fun onBackPressed() {
        // Tests for a string extra named "param"; when it is present the activity just closes,
        // otherwise it goes to AddressActivity.
        if (intent.getStringExtra("param") != null) {
            finish()
        } else {
            openAddressActivity(null)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ibBack -> onBackPressed()
            R.id.btnConfirmLocation -> {
                showAddAddressSheet()
            }
            R.id.fabGps -> {
                // Works only once the map is ready, and runs the settings check without repeating
                // the permission check.
                if (mMap != null) {
                    checkLocationSettings()
                }
            }
        }
    }

    /**
     * Each call builds a new sheet. Its listeners write into activity fields, so a type or flag
     * chosen earlier stays set the next time the sheet opens.
     */
    fun showAddAddressSheet() {
        val dialog = BottomSheetDialog(this, R.style.SheetDialog)
        dialog.setContentView(R.layout.sheet_add_address)

        val etName = dialog.findViewById<EditText>(R.id.etName)
        val etNumber = dialog.findViewById<EditText>(R.id.etNumber)
        val etAddress = dialog.findViewById<EditText>(R.id.etAddress)
        val etArea = dialog.findViewById<EditText>(R.id.etArea)
        val etLandmark = dialog.findViewById<EditText>(R.id.etLandmark)

        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnAddSave = dialog.findViewById<Button>(R.id.btnAddSave)

        val tvHome = dialog.findViewById<TextView>(R.id.tvHome)
        val tvWork = dialog.findViewById<TextView>(R.id.tvWork)
        val tvOther = dialog.findViewById<TextView>(R.id.tvOther)
        val cbDefault = dialog.findViewById<CheckBox>(R.id.cbDefault)

        // Each chip marks itself as selected, puts the other two back in the outlined style and
        // stores its code in addressType.
        tvHome!!.setOnClickListener {
            tvHome.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
            tvHome.setBackgroundResource(R.drawable.round_bkg_accent)
            tvHome.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0)

            tvWork!!.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
            tvWork.setBackgroundResource(R.drawable.round_brdr_assent)
            tvWork.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            tvOther!!.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
            tvOther.setBackgroundResource(R.drawable.round_brdr_assent)
            tvOther.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            addressType = "0"
        }

        tvWork!!.setOnClickListener {
            tvHome.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
            tvHome.setBackgroundResource(R.drawable.round_brdr_assent)
            tvHome.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            tvWork.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
            tvWork.setBackgroundResource(R.drawable.round_bkg_accent)
            tvWork.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0)

            tvOther!!.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
            tvOther.setBackgroundResource(R.drawable.round_brdr_assent)
            tvOther.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            addressType = "1"
        }

        tvOther!!.setOnClickListener {
            tvHome.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
            tvHome.setBackgroundResource(R.drawable.round_brdr_assent)
            tvHome.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            tvWork.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
            tvWork.setBackgroundResource(R.drawable.round_brdr_assent)
            tvWork.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            tvOther.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
            tvOther.setBackgroundResource(R.drawable.round_bkg_accent)
            tvOther.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0)

            addressType = "2"
        }

        // For an existing address, the sheet is pre-filled and the "+91" prefix is removed from
        // the number. performClick runs the chip listener, so addressType is set too; any parame
        // other than "0" or "1" selects Other.
        if (addressPos != -1) {
            etName!!.setText(addressList!!.dataa!![addressPos].paramb)
            etAddress!!.setText(addressList!!.dataa!![addressPos].paramd)
            etNumber!!.setText(addressList!!.dataa!![addressPos].paramc!!.replace("+91", ""))
            etArea!!.setText(addressList!!.dataa!![addressPos].paramf)
            etLandmark!!.setText(addressList!!.dataa!![addressPos].paramh)
            if (addressList!!.dataa!![addressPos].parame.equals("0")) {
                tvHome.performClick()
            } else if (addressList!!.dataa!![addressPos].parame.equals("1")) {
                tvWork.performClick()
            } else {
                tvOther.performClick()
            }
            // Only "1" changes defaultFlag; any other value leaves it as it was, and a null paramo
            // fails the !!.
            if (addressList!!.dataa!![addressPos].paramo!! == "1"){
                defaultFlag = "1"
            }
            btnAddSave!!.text = getString(R.string.btn_save)
        }

        // Every toggle overwrites defaultFlag, so the last state of the checkbox is the one sent.
        cbDefault!!.setOnCheckedChangeListener { compoundButton, isChecked ->
            defaultFlag = if (isChecked) "1" else "0"
        }

        // The checks run in order and only the first failure is shown: non-empty name, then 4 to
        // 20 letters, digits or spaces, then exactly ten digits, then a non-empty address, then a
        // chosen type. For example, "Al" fails the length, and "98765 43210" fails the digit check
        // because of its space.
        btnAddSave!!.setOnClickListener {
            var toastMessage: String? = null
            customerName = etName!!.text.toString()
            houseAddress = etAddress!!.text.toString()
            phoneNumber = etNumber!!.text.toString()
            areaName = etArea!!.text.toString()
            landmark = etLandmark!!.text.toString()
            if (customerName != "") {
                if (!Pattern.compile("^[A-Za-z0-9 ]{4,20}$").matcher(customerName).matches()) {
                    toastMessage = "Name Must Contains a-z, A-Z, 0-9 Out Of These Characters"

                } else if (!(Pattern.compile("^[0-9]*$").matcher(phoneNumber).matches() && !phoneNumber.contains(
                        "."
                    ) && phoneNumber.length == 10)
                ) {
                    toastMessage = "Please Enter Valid Number"

                } else if (phoneNumber != "") {
                    if (houseAddress != "") {
                        // addressType is still null when no chip was tapped, and the null-safe
                        // equals treats that as missing.
                        if (!addressType.equals("") && !addressType.equals(null)) {
                            // The prefix is also stored in the field, so a second tap on save
                            // after an error re-reads the number from the form first.
                            phoneNumber = "+91$phoneNumber"
                            submitAddress(phoneNumber)
                        } else {
                            toastMessage = "Please Select Address Type"

                        }
                    } else {
                        toastMessage = "Please Enter Address"

                    }
                } else {
                    toastMessage = "Please Enter Number"

                }
            } else {
                toastMessage = "Please Enter Your Name"

            }

            if (toastMessage != null) {
                Toast.makeText(this@LocationActivity,toastMessage, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
        }
        btnCancel!!.setOnClickListener { dialog.dismiss() }

        dialog.show()

    }

    /**
     * Proceeds only with a network connection, a true result from collectRiskData on ui_ads.dataa
     * and a non-empty stored "duid". It then sends every field gathered so far. The loader stays
     * visible after the call is queued.
     */
    fun submitAddress(phoneNumber: String) {
        if (appUtils.isNetworkConnected(applicationContext)) {
            if (appUtils.collectRiskData(applicationContext, ui_ads.dataa)) {
                val uid = appUtils.readEncrypted(applicationContext, "duid").toString()
                if (uid != "") {
                    if (rlLoader != null)
                        rlLoader.visibility = View.VISIBLE

                    if (lvEmptyView != null)
                        lvEmptyView.visibility = View.GONE

                    try {
                        val requestObject = JSONObject()
                        requestObject.put("parama", uid)
                        requestObject.put("paramb", appSettings.parama)
                        requestObject.put(
                            "paramc",
                            fbToken
                        )
                        requestObject.put("paramd", appSettings.paramac)
                        requestObject.put("parame", customerName)
                        requestObject.put("paramf", phoneNumber)
                        requestObject.put("paramg", houseAddress)
                        requestObject.put("paramh", areaName)
                        requestObject.put("parami", pinCode)
                        requestObject.put("paramj", landmark)
                        requestObject.put("paramk", "")
                        // org.json removes the key when the value is null, so geocoder parts that
                        // are missing are left out of the payload instead of being sent as null.
                        requestObject.put("paraml", districtName)
                        requestObject.put("paramm", stateName)
                        requestObject.put("paramn", countryName)
                        requestObject.put("paramo", latitude.toString())
                        requestObject.put("paramp", longitude.toString())
                        if (addressPos != -1) {
                            // The existing address id is sent only in edit mode, and paramr tells
                            // the server which mode this is.
                            requestObject.put("paramq", addressList!!.dataa!![addressPos].parama)
                        }
                        requestObject.put("paramr", if (addressPos != -1) "1" else "0")
                        requestObject.put("params", addressType)
                        requestObject.put("paramt", defaultFlag)

                        // The JSON text is encrypted and hex-encoded. A null from encrypt fails
                        // the !! and ends in the catch, which hides the loader and shows the
                        // failure toast.
                        val encryptedRequest = appUtils.toHex(encryptor.encrypt(requestObject.toString())!!)
                        // The response is handled by LocationResponseCallback, which receives this
                        // activity.
                        apiService.manageAddresses(encryptedRequest).enqueue(LocationResponseCallback(this@LocationActivity))

                    } catch (exception: Exception) {
                        hideLoader()
                        exception.printStackTrace()
                        Toast.makeText(this@LocationActivity,getString(R.string.failure_error), Toast.LENGTH_LONG).show()

                    }

                } else {
                    Toast.makeText(this@LocationActivity,getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this@LocationActivity,getString(R.string.failure_error), Toast.LENGTH_LONG).show()
            }
        } else {
            val snackbar = Snackbar.make(llLocation, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            // Here the retry action is a LocationRetryClickListener instead of an inline listener.
            snackbar.setAction("RETRY", LocationRetryClickListener(this))
            snackbar.setActionTextColor(Color.RED)
            val snackbarView = snackbar.view
            val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    /**
     * Forwards every extra this activity received, adds the server reply as "data" when there is
     * one, and finishes so that Back does not return here.
     */
    fun openAddressActivity(response: String?) {
        val addressIntent = Intent(this, AddressActivity::class.java)
        appUtils.copyExtras(addressIntent, getIntent())
        if (response != null) {
            addressIntent.putExtra("data", response)
        }
        startActivity(addressIntent)
        finish()
    }

    /**
     * Both views are null-checked before their visibility is changed.
     */
    fun hideLoader() {
        if (rlLoader != null)
            rlLoader.visibility = View.GONE

        if (lvEmptyView != null)
            lvEmptyView.visibility = View.GONE
    }

    /**
     * Nothing waits for this connection; location comes from LocationManager and the fused client
     * instead.
     */
    override fun onConnected(connectionHint: Bundle?) {

    }

    companion object {
        /**
         * REQUEST_LOCATION links startResolutionForResult to onActivityResult, and
         * PERMISSION_REQUEST_CODE tags the permission request. DEFAULT_INDEX is only the initial
         * value of addressPos before onCreate replaces it.
         */
        const val REQUEST_LOCATION: Int = 100
        const val PERMISSION_REQUEST_CODE: Int = 1
        const val DEFAULT_INDEX: Int = 0
    }
}
