// Stand-in for a device's second storage, a mounted card (Robolectric reports one): the app's folder on it sits beside the primary one.
package com.calmenia.mbc.standin;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.nio.file.Path;

/**
 * getExternalFilesDirs gives the primary folder, then the same folder on a card storage beside
 * the primary storage, as a device with a card does. Registered for every run in
 * robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class CardStorageStandIn extends ShadowContextImpl {

    /**
     * Always creates and returns a card folder, unlike a device without a mounted card.
     */
    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File primary = getExternalFilesDir(type);
        Path storage = Environment.getExternalStoragePublicDirectory(null).toPath();
        File card = storage.resolveSibling("card").resolve(storage.relativize(primary.toPath())).toFile();
        card.mkdirs();
        return new File[] { primary, card };
    }
}
