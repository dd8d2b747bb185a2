/*
 * Runs against a started web application context and checks two cache behaviours. One test marks
 * the cache properties as saved to the database and inspects the rewritten file, restoring its
 * bytes in a finally block. The other tests change rows behind the repositories' backs or through
 * batchSave, and check when findOne returns the new data.
 */
package com.pelreren.jss.dal.configuration.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.ITSupport;
import com.pelreren.jss.WebappContext;
import com.pelreren.jss.dal.entity.IBeaconEntity;
import com.pelreren.jss.dal.repository.BuildingRepository;
import com.pelreren.jss.dal.repository.IBeaconRepository;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.spring.SpringBridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.ContextLoader;

/**
 * Marking the cache settings as saved to the database renames their keys to DBAPPLIED_* and
 * rewrites the file (on the build's copy of it, restored afterwards); flushing the caches, or a
 * batch save, makes the next findOne read the database again.
 */
public class CachePropertiesAndFlushingTest
{
    @BeforeClass
    public static void context() throws Exception
    {
        WebappContext.start();
    }

    @Test
    public void renamesAppliedKeysOnceAndRewritesTheFile() throws Exception
    {
        // The classpath resource is turned into a File, which works only when it is a plain file
        // on disk, as in the build's output directory.
        File file = new File(CachePropertiesHelper.class.getClassLoader().getResource("dal/cache.properties").toURI());
        byte[] original = Files.readAllBytes(file.toPath());
        try
        {
            CachePropertiesHelper helper = ContextLoader.getCurrentWebApplicationContext().getBean(CachePropertiesHelper.class);
            // Called twice to show the change is applied once: keys are not prefixed again, and no
            // second header is added.
            helper.markPropertiesAsSavedToDatabase();
            helper.markPropertiesAsSavedToDatabase();
            String rewritten = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertTrue(rewritten.startsWith("# Updated by JSS from DB sync on "));
            // Either spacing around '=' is accepted, since the rewrite may or may not keep it.
            assertTrue(rewritten.contains("\nDBAPPLIED_cache.type = Ehcache") || rewritten.contains("\nDBAPPLIED_cache.type=Ehcache"));
            assertTrue(!rewritten.contains("DBAPPLIED_DBAPPLIED_") && !rewritten.contains("\ncache.type"));
            // Counts occurrences by splitting: one header gives two pieces, so 2 - 1 = 1.
            assertEquals(1, rewritten.split("Updated by JSS").length - 1);
        }
        finally
        {
            // Restoring the original bytes keeps later tests and runs starting from the unmarked
            // file.
            Files.write(file.toPath(), original);
        }
    }

    @Test
    public void flushingTheCachesMakesFindOneReadTheDatabaseAgain() throws Exception
    {
        Building building = new Building();
        building.setName("j54 " + System.nanoTime());
        assertTrue(SpringBridge.beans().getBuildingHelper().create(building, null));
        BuildingRepository repository = ContextLoader.getCurrentWebApplicationContext().getBean(BuildingRepository.class);
        // This first findOne also puts the entity into the cache.
        assertEquals(building.getName(), repository.findOne(building.getID()).getName());

        try (Connection db = ITSupport.jdbc())
        {
            // A direct JDBC update goes around the repository, so its cached entry is not
            // refreshed.
            PreparedStatement ps = db.prepareStatement("UPDATE buildings SET name=? WHERE building_id=?");
            ps.setString(1, building.getName() + " renamed");
            ps.setInt(2, building.getID());
            ps.executeUpdate();
        }
        // Still the old name, showing findOne is served from the cache.
        assertEquals(building.getName(), repository.findOne(building.getID()).getName());
        SpringBridge.beans().getCacheFlushingService().flushAllCache();
        assertEquals(building.getName() + " renamed", repository.findOne(building.getID()).getName());
    }

    @Test
    public void aBatchSaveLeavesNoStaleEntryForFindOne()
    {
        IBeaconRepository repository = ContextLoader.getCurrentWebApplicationContext().getBean(IBeaconRepository.class);
        IBeaconEntity beacon = new IBeaconEntity();
        beacon.setName("beacon " + System.nanoTime());
        // Saving and then reading through findOne leaves a cached entry that batchSave must not
        // let go stale.
        int id = repository.save(beacon).getId();
        IBeaconEntity cached = repository.findOne(id);
        // A new entity with the same id stands for a detached update, as a batch would carry.
        IBeaconEntity renamed = new IBeaconEntity();
        renamed.setId(id);
        renamed.setName(cached.getName() + " renamed");
        repository.batchSave(Collections.singletonList(renamed));
        assertEquals(renamed.getName(), repository.findOne(id).getName());
    }
}
