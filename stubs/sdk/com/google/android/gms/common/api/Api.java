// Stand-in for Google Play services' Api: the type of an API a GoogleApiClient may be built with.
package com.google.android.gms.common.api;

public final class Api<O> {
}
