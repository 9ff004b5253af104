// Stand-in for Play services' GoogleApiClient: ColourDesign only declares a field of this type.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
