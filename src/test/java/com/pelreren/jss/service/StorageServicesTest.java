/*
 * Exercises three services from the webapp's Spring context against the database. Buildings go
 * through BuildingServiceImpl: create gives a new id, a read returns the fields, and an updated
 * city is read back. HCL settings go through the HclSettingsService from SpringBridge: a new
 * record reads back with version 1 and its port and IP list, and an update moves the version to 2.
 * An account created through ITSupport authenticates with its password and yields null with a
 * wrong one.
 */
package com.pelreren.jss.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.WebappContext;
import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.Building;
import com.pelreren.jss.core.objects.HclFieldType;
import com.pelreren.jss.core.objects.HclSettings;
import com.pelreren.jss.core.objects.UserLoginType;
import com.pelreren.jss.core.service.AccountService;
import com.pelreren.jss.core.service.HclSettingsService;
import com.pelreren.jss.objects.jsam.healthcarelistener.UserAndLocationColumn;
import com.pelreren.jss.spring.SpringBridge;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.ContextLoader;

/**
 * Buildings, HCL settings and accounts through the services the Spring context wires.
 */
public class StorageServicesTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void createsReadsAndUpdatesABuilding()
    {
        BuildingServiceImpl service = ContextLoader.getCurrentWebApplicationContext().getBean(BuildingServiceImpl.class);
        Building building = new Building();
        // nanoTime in the name keeps each run's building distinct from earlier ones.
        building.setName("j55 " + System.nanoTime());
        building.setCity("Eau Claire");
        Building created = service.create(building, null);
        // An id of -1 would mean the building was not stored.
        assertFalse(created.getID() == -1);

        Building read = service.getById(created.getID(), null);
        assertEquals(building.getName(), read.getName());
        assertEquals("Eau Claire", read.getCity());

        read.setCity("Minneapolis");
        service.update(read, null);
        assertEquals("Minneapolis", service.getById(created.getID(), null).getCity());
    }

    @Test
    public void readsAndUpdatesHclSettingsRaisingTheirVersion()
    {
        HclSettingsService service = SpringBridge.beans().getHclSettingsService();
        // The remainder is below one billion and so fits an int; it varies between runs, and
        // getByJsamId then finds this record.
        int jsamId = (int) (System.nanoTime() % 1000000000L);
        HclSettings settings = new HclSettings();
        settings.setJsamId(jsamId);
        settings.setName("j55 hcl " + jsamId);
        settings.setEnabled(true);
        settings.setPort(8443);
        settings.setHclFieldType(HclFieldType.Location);
        settings.setDeviceInventoryField(UserAndLocationColumn.Room.getValue());
        settings.setSingleIps(Collections.singletonList("10.0.0.5"));
        assertNotNull(service.create(settings, null));

        HclSettings read = service.getByJsamId(jsamId);
        // A newly created record starts at version 1.
        assertEquals(Integer.valueOf(1), read.getVersion());
        assertEquals(Integer.valueOf(8443), read.getPort());
        assertEquals(Collections.singletonList("10.0.0.5"), read.getSingleIps());

        // The port change is read back by id rather than by jsam id.
        read.setPort(9443);
        service.update(read, null);
        HclSettings updated = service.getById(read.getId(), null);
        assertEquals(Integer.valueOf(9443), updated.getPort());
        // The single update raises the version from 1 to 2.
        assertEquals(Integer.valueOf(2), updated.getVersion());
    }

    @Test
    public void authenticatesAStoredAccountAndRefusesAWrongPassword() throws Exception
    {
        String name = "j55user" + System.nanoTime();
        // Name, password and privilege are set through ITSupport; the returned id is compared with
        // the id of the authenticated account.
        int id = ITSupport.createAccount(name, "s3cret-pass", "Read Buildings");
        AccountService service = ContextLoader.getCurrentWebApplicationContext().getBean(AccountService.class);

        Account account = service.authenticate(name, "s3cret-pass", "127.0.0.1", UserLoginType.API, true);
        assertEquals(id, account.getID());
        assertEquals(name, account.getName());
        // A wrong password gives null rather than an exception.
        assertNull(service.authenticate(name, "wrong-pass", "127.0.0.1", UserLoginType.API, true));
    }
}
