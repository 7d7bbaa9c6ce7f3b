/*
 * Empties androidx FileProvider's private static sCache map by reflection; get(null) works because
 * the field is static, and each test that shares files calls clear first.
 */
package com.calmenia.mbc.gui;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/** FileProvider keeps its roots in a static cache; each Robolectric test has new folders, so tests that share files clear it. */
final class ProviderCache {
    private ProviderCache() {
    }

    static void clear() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
