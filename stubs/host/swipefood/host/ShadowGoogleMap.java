/*
 * Stand-in for the device's map (Play services' map renderer, which this host lacks): Robolectric shadows of
 * GoogleMap, SupportMapFragment, Marker, CameraUpdateFactory and BitmapDescriptorFactory, listed in
 * src/test/resources/robolectric.properties. The fragment hands out a map that keeps its camera target, idle listener
 * and padding; the host pans it as a user's drag would (panTo). Camera updates and icons wrap their point or bitmap.
 */
package swipefood.host;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    private LatLng target = new LatLng(0, 0);
    private GoogleMap.OnCameraIdleListener idleListener;
    private int[] padding = new int[4];

    /** The user drags the map so that its centre rests on the given point. */
    public void panTo(LatLng point) {
        target = point;
        if (idleListener != null) idleListener.onCameraIdle();
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return CameraPosition.fromLatLngZoom(target, 0);
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        idleListener = listener;
    }

    @Implementation
    protected void setPadding(int left, int top, int right, int bottom) {
        padding = new int[] {left, top, right, bottom};
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        target = ObjectWrapper.unwrap(update.zza());
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = Shadow.newInstanceOf(Marker.class);
        marker.setPosition(options.getPosition());
        return marker;
    }

    @Implements(SupportMapFragment.class)
    public static class ShadowSupportMapFragment {
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(Shadow.newInstanceOf(GoogleMap.class)));
        }
    }

    @Implements(Marker.class)
    public static class ShadowMarker {
        private LatLng position;

        @Implementation
        protected void setPosition(LatLng position) {
            this.position = position;
        }

        @Implementation
        protected LatLng getPosition() {
            return position;
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class ShadowCameraUpdateFactory {
        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng point, float zoom) {
            return ReflectionHelpers.callConstructor(CameraUpdate.class,
                    ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(point)));
        }
    }

    @Implements(BitmapDescriptorFactory.class)
    public static class ShadowBitmapDescriptorFactory {
        @Implementation
        protected static BitmapDescriptor fromBitmap(Bitmap bitmap) {
            return new BitmapDescriptor(ObjectWrapper.wrap(bitmap));
        }
    }
}
