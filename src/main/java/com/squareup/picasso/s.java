/*
 * Handles only data whose e field has the "file" scheme. Loading opens the stream from c(data),
 * tags it D.d_2.DISK, and adds the path's "Orientation" attribute, which defaults to 1.
 */
package com.squareup.picasso;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;

class s extends n {

  s(Context context) {
    super(context);
  }

  @Override public boolean a(J data) {
    return "file".equals(data.e.getScheme());
  }

  @Override public L.a_2 a(J data, int networkPolicy) throws
      FileNotFoundException {
    d.A source = d.s.a(c(data));
    return new L.a_2(null, source, D.d_2.DISK,
        a(data.e));
  }

  static int a(Uri uri) throws FileNotFoundException {
    a.b.e.a_2 exifInterface = new a.b.e.a_2(uri.getPath());
    return exifInterface.a("Orientation",
        1);
  }
}
