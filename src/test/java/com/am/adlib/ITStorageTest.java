package com.am.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ITStorageTest
{
    @Test
    public void saveKeepsEachValueTypeAndSkipsOtherTypes()
    {
        Application app = RuntimeEnvironment.getApplication();
        ITStorage.saveString(app, "test", "other", "earlier");
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("boolean", true);
        data.put("int", 7);
        data.put("long", 8L);
        data.put("string", "text");
        data.put("other", 1.5);
        ITStorage.save(app, "test", data);

        assertTrue(ITStorage.loadBoolean(app, "test", "boolean"));
        assertEquals(7, ITStorage.loadInt(app, "test", "int"));
        // An int entry read as a long gives 0, not 7.
        assertEquals(0L, ITStorage.loadLong(app, "test", "int"));
        assertEquals(8L, ITStorage.loadLong(app, "test", "long"));
        assertEquals("text", ITStorage.loadString(app, "test", "string"));
        assertEquals("earlier", ITStorage.loadString(app, "test", "other"));
    }
}
