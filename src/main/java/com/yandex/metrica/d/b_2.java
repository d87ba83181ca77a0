/*
 * Adapts a success callback to a LocationListener: each received Location is logged under the
 * "[GplOnSuccessListener]" tag and forwarded to the wrapped listener's onLocationChanged.
 */
package com.yandex.metrica.d;

import android.location.Location;
import android.location.LocationListener;
import android.util.Log;

import d.e.b.e.g.f_2;

class b_2 implements f_2<Location> {
  private final LocationListener a;

  b_2(LocationListener locationListener) {
    this.a = locationListener;
  }

  @Override
  public void a(Location location) {
    Log.d("[GplOnSuccessListener]", "onSuccess: " + location);
    this.a.onLocationChanged(location);
  }
}
