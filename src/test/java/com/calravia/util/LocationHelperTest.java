/*
 * Checks that LocationHelper passes a fix from LocationManagerProxy to its listeners only when the
 * place has changed.
 */
package com.calravia.util;

import static org.junit.Assert.*;

import com.amap.api.location.LocationManagerProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    /** A fix reaches the listeners once; the same place again is not re-notified, a new one is. */
    @Test
    public void refreshNotifiesOnlyChangedPlaces() {
        final List<String> heard = new ArrayList<>();
        LocationHelper helper = LocationHelper.getInstance();
        helper.addOnLocationChangedListener((p, c, d) -> heard.add(p + "/" + c + "/" + d));
        LocationManagerProxy.setFix("浙江省", "杭州市", "西湖区");

        helper.refreshLocation();
        // Delivery is posted to the main looper, so nothing is heard until it is idled.
        ShadowLooper.idleMainLooper();
        assertEquals("[浙江省/杭州市/西湖区]", heard.toString());
        assertEquals("杭州市", helper.getLastCity());

        // The same fix again: the list must stay at one entry.
        helper.refreshLocation();
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard.size());

        // Only the district differs, yet that counts as a new place and is heard.
        LocationManagerProxy.setFix("浙江省", "杭州市", "滨江区");
        helper.refreshLocation();
        ShadowLooper.idleMainLooper();
        assertEquals("[浙江省/杭州市/西湖区, 浙江省/杭州市/滨江区]", heard.toString());
    }
}
