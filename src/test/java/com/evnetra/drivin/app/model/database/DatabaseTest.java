/*
 * Round-trips one stop, one location and two historical points through Database: each is inserted,
 * read back with the matching getInstanceFromCursor and compared field by field, including nulls
 * and lists. A new Database is opened on the Robolectric application before each test and closed
 * after it.
 */
package com.evnetra.drivin.app.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.evnetra.drivin.app.model.entities.DrivinHistoricalData;
import com.evnetra.drivin.app.model.entities.DrivinLocation;
import com.evnetra.drivin.app.model.entities.DrivinStop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseTest {

    private Database mDatabase;

    @Before
    public void setUp() {
        mDatabase = new Database(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mDatabase.close();
    }

    @Test
    public void stopIsWrittenAndReadBack() {
        DrivinStop.EventsTime event = new DrivinStop.EventsTime();
        event.setId_addressScenario(31);
        event.setType("EST");
        event.setDuration(2.5);
        // Arguments in order, as the assertions read them back: organization 4, route null, stop
        // id 7, latitude, longitude, duration 12.5, start timestamp, address-scenario ids 31 and
        // 32, no order ids, final stop true, one event, manual false, delete true and
        // PLANNED_STOP.
        mDatabase.insert(new DrivinStop(4, null, 7, -33.45, -70.66, 12.5, 1700000000.5,
                new ArrayList<>(Arrays.asList(31, 32)), new ArrayList<Integer>(), true,
                new ArrayList<>(Arrays.asList(event)), false, 0.0, true, DrivinStop.PLANNED_STOP));

        Cursor cursor = mDatabase.getStops();
        // Exactly one row: one to read, then none left.
        assertTrue(cursor.moveToNext());
        DrivinStop stop = DrivinStop.getInstanceFromCursor(null, cursor);
        assertFalse(cursor.moveToNext());
        cursor.close();

        assertEquals(4, stop.getOrganizationId().intValue());
        // A null route comes back null, not 0.
        assertNull(stop.getRouteId());
        assertEquals(7, stop.getStopId());
        assertEquals(-33.45, stop.getLatitude(), 0);
        assertEquals(-70.66, stop.getLongitude(), 0);
        assertEquals(12.5, stop.getDuration(), 0);
        assertEquals(1700000000.5, stop.getStartTimestamp(), 0);
        assertEquals(Arrays.asList(31, 32), stop.getAddressScenariosIds());
        // The empty order-id list comes back as an empty list, not null.
        assertTrue(stop.getOrdersIds().isEmpty());
        assertTrue(stop.getIsFinalStop());
        assertEquals(1, stop.getmEventsTimeArrayList().size());
        assertEquals(31, stop.getmEventsTimeArrayList().get(0).getId_addressScenario());
        assertEquals("EST", stop.getmEventsTimeArrayList().get(0).getType());
        assertEquals(2.5, stop.getmEventsTimeArrayList().get(0).getDuration(), 0);
        assertFalse(stop.getManual());
        assertTrue(stop.getDelete());
        assertEquals(DrivinStop.PLANNED_STOP, stop.getmType());

        // deleteStops returns the number of rows removed: 1 for the stop's own id.
        assertEquals(1, mDatabase.deleteStops(stop.getId()));
    }

    @Test
    public void locationIsWrittenAndReadBack() {
        // Read back below: organization 4, vehicle 9, route 120, accuracy 5.5, speed 8.25, heading
        // 90.5, a millisecond timestamp, ntp true, active false, null activity confidence, battery
        // "0.8" and scenario token "token-1".
        mDatabase.insert(new DrivinLocation(null, 4, 9, 120, -33.45, -70.66, 5.5f, 8.25, 0.0, 90.5f,
                1700000000123L, true, false, null, "0.8", "", "token-1"));

        Cursor cursor = mDatabase.getLocations();
        assertTrue(cursor.moveToNext());
        DrivinLocation location = DrivinLocation.getInstanceFromCursor(null, cursor);
        cursor.close();

        assertEquals(4, location.getOrganizationId());
        assertEquals(9, location.getVehicleId());
        assertEquals(120, location.getRouteId().intValue());
        assertEquals(-33.45, location.getLatitude(), 0);
        assertEquals(5.5f, location.getAccuracy(), 0);
        assertEquals(8.25, location.getSpeed(), 0);
        assertEquals(90.5f, location.getHeading(), 0);
        assertEquals(1700000000123L, location.getTimestamp());
        assertTrue(location.getNtp());
        assertFalse(location.getActive());
        assertNull(location.getActivityConfidence());
        assertEquals("0.8", location.getBatteryLevel());
        assertEquals("token-1", location.getScenarioToken());
    }

    @Test
    public void deleteOldHistoricalKeepsOnlyToday() {
        // Today in the same yyyy_MM_dd form as the stored day, so one row is today's and the other
        // is from 2000_01_01.
        String today = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        mDatabase.insert(new DrivinHistoricalData(3, 1.0, 2.0, "2000_01_01"));
        mDatabase.insert(new DrivinHistoricalData(3, 1.5, 2.5, today));

        mDatabase.deleteOldHistorical();

        Cursor cursor = mDatabase.getHistoricalRoute(3);
        // One route-3 row remains after deleteOldHistorical, and its latitude 1.5 shows it is
        // today's.
        assertEquals(1, cursor.getCount());
        cursor.moveToNext();
        assertEquals(1.5, DrivinHistoricalData.getInstanceFromCursor(null, cursor).getLatitude(), 0);
        cursor.close();
    }
}
