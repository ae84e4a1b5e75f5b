/*
 * Reads the "generic_list" fixture into a GenericListModel after a Parcel round trip and checks
 * its two items. The first is a ListModel and the second a ListStationModel, each reached by a
 * cast from the list's Model type.
 */
package com.sollavo.core.models;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericListModelTest {

    @Test
    public void directoryListHoldsListsAndStations() throws Exception {
        GenericListModel model = ModelFixtures.parcel(new GenericListModel(ModelFixtures.data("generic_list")));

        assertEquals("StationRoot", model.getIdentifier());
        List<Model> items = model.getListItems();
        assertEquals(2, items.size());

        ListModel list = (ListModel) items.get(0);
        assertEquals("l1", list.getListID());
        assertEquals("Music", list.getText());
        // The children count is kept as the string "4", not as a number.
        assertEquals("4", list.getChildrenCount());
        assertEquals("a list item keeps its fields through a Parcel", "Music", ModelFixtures.parcel(list).getText());

        ListStationModel station = (ListStationModel) items.get(1);
        assertEquals("7", station.getStationID());
        assertEquals("without a name the display name is shown", "Seven FM", station.getName());
        // The flags come through the Parcel: streamable is true and chattable is false.
        assertTrue(station.isStreamable());
        assertFalse(station.isChattable());
        assertEquals("wls7", station.getStationWLS());
        assertEquals("http://127.0.0.1/7.png", station.getStationLogo());
    }
}
