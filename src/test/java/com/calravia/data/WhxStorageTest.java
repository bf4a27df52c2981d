/*
 * Saves cities with their areas, a current location and a logged-in user through the WhxStorage
 * singleton. It then clears the singleton's static field by reflection, so getInstance builds a
 * new instance that must read all three back from storage.
 */
package com.calravia.data;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhxStorageTest {
    @Test
    public void keepsCitiesLocationAndUserAcrossFreshRead() throws Exception {
        City city = new City();
        city.id = 330100;
        city.name = "杭州市";
        Area area = new Area();
        area.id = 330106;
        area.name = "西湖区";
        city.areas = new ArrayList<>(Collections.singletonList(area));
        Location loc = new Location();
        loc.cityId = 330100;
        loc.district = "西湖区";
        UserInfo user = new UserInfo();
        user.userId = 1001;
        user.nikeName = "小林";
        user.male = true;
        WhxStorage old = WhxStorage.getInstance();
        // Starting logged out means the isLogined check on the fresh instance shows that
        // saveUserInfo persisted the user.
        assertFalse(old.isLogined());
        old.setCities(Collections.singletonList(city));
        old.setCurrentLocation(loc);
        old.saveUserInfo(user);

        Field f = WhxStorage.class.getDeclaredField("sSelf");
        f.setAccessible(true);
        // Setting sSelf to null forces the next getInstance to create a new object, which
        // assertNotSame below confirms.
        f.set(null, null);
        WhxStorage fresh = WhxStorage.getInstance();
        assertNotSame(old, fresh);
        List<City> cities = fresh.getAllCitys();
        assertEquals(1, cities.size());
        assertEquals("杭州市", cities.get(0).name);
        // Checks a nested area as well, so the city's areas list must also survive the round trip.
        assertEquals(330106, cities.get(0).areas.get(0).id);
        assertEquals("西湖区", cities.get(0).areas.get(0).name);
        assertEquals(330100, fresh.getCurrentLocation().cityId);
        assertEquals("西湖区", fresh.getCurrentLocation().district);
        assertTrue(fresh.isLogined());
        assertEquals(1001, fresh.getUserInfo().userId);
        assertEquals("小林", fresh.getUserInfo().nikeName);
        assertTrue(fresh.getUserInfo().male);
    }
}
