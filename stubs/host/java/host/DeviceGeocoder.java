// The host's part: the device's geocoder, which knows the address of the place that Device.position puts it at.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.location.Address;
import android.location.Geocoder;

/**
 * Out-of-range latitude or longitude is not checked here; Android's Geocoder throws
 * IllegalArgumentException for it.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

	static String address;
	static double latitude, longitude;

	@Implementation
	protected static boolean isPresent() {
		return address != null;
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lon, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		if (address != null && Math.abs(lat - latitude) < 0.01 && Math.abs(lon - longitude) < 0.01) {
			Address a = new Address(Locale.getDefault());
			a.setAddressLine(0, address);
			a.setLatitude(latitude);
			a.setLongitude(longitude);
			found.add(a);
		}
		return found;
	}
}
