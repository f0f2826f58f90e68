// Replacement for LiteHttp's HttpParam, written from the app's use: a marker interface that
// BaseParams implements (it declares a serialVersionUID, so the marker is Serializable).
package com.litesuits.http.request.param;

import java.io.Serializable;

public interface HttpParam extends Serializable {
}
