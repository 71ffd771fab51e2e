// Stand-in for the device SDK's location helper: Android's last known location and its Geocoder address.
package sdk.device.core.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager

object LocationHelper {
    private fun location(context: Context): Location? = runCatching {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
    }.getOrNull()

    /** The last address found and the coordinates it was asked for, so one job asks the Geocoder once. */
    private var geocoded: Pair<Pair<Double, Double>, Address>? = null

    @Suppress("DEPRECATION")
    private fun address(context: Context): Address? = location(context)?.let {
        val at = it.latitude to it.longitude
        geocoded?.takeIf { found -> found.first == at }?.second
            ?: runCatching { Geocoder(context).getFromLocation(it.latitude, it.longitude, 1)?.firstOrNull() }.getOrNull()
                ?.also { address -> geocoded = at to address }
    }

    fun getCountry(context: Context) = address(context)?.countryName
    fun getProvince(context: Context) = address(context)?.adminArea
    fun getCity(context: Context) = address(context)?.locality
    fun getCityCode(context: Context) = address(context)?.postalCode
    fun getDistrict(context: Context) = address(context)?.subLocality
    fun getStreet(context: Context) = address(context)?.thoroughfare
    fun getAddress(context: Context) = address(context)?.getAddressLine(0)
    fun getLatitude(context: Context) = location(context)?.latitude
    fun getLongitude(context: Context) = location(context)?.longitude
}
