package com.solritor.main.mybuddyapp;

import static org.junit.Assert.assertEquals;

import com.solritor.main.mybuddyapp.activities.ListRobots;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FleetTest {

    Fixture fixture = new Fixture();

    @After
    public void stop() {
        fixture.stop();
    }

    @Test
    public void newUserLogsInRegistersTheTabletAndSeesTheRobots() {
        assertEquals(ListRobots.class, fixture.loginAndRegister().getClass());
    }
}
