/*
 * Writes five JSON entries through NxFileManager into one file, then reads them back with a read
 * size of 30. Every group must parse as a JSON array, and a group may exceed 30 characters only if
 * it holds a single entry. Taken together, the groups must give back the entries in their original
 * order.
 */
package com.callalin.nexonanalyticssdk.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NxFileManagerTest {

    private static final String FILE_NAME = "read_groups.txt";

    @Test
    public void storedEntriesAreReadBackInGroupsOfAtMostTheReadSize() {
        Context context = RuntimeEnvironment.getApplication();
        NxFileManager files = NxFileManager.getInstance();
        // Each entry is {"n":"..."}, stored one a line with a leading comma after the first. The
        // first alone is over the read size; the line after the second overflows with it.
        List<String> values = List.of("x".repeat(37), "e1xxx", "e2" + "x".repeat(9), "", "4");
        for (String value : values) {
            files.writeFile(context, "{\"n\":\"" + value + "\"}", FILE_NAME);
        }

        List<String> groups = files.readFile(context, 30, FILE_NAME);
        List<String> entries = new ArrayList<>();
        for (String group : groups) {
            JsonArray array = JsonParser.parseString(group).getAsJsonArray();
            assertTrue(group, array.size() == 1 || group.length() <= 30);
            array.forEach(entry -> entries.add(entry.getAsJsonObject().get("n").getAsString()));
        }
        assertEquals(values, entries);
        // Four groups result: the 45-character first entry alone, then the second alone because
        // adding the third would make 15 + 1 + 19 = 35, then the third with the empty fourth at
        // exactly 30, then the last.
        assertEquals(4, groups.size());
        // Deleting the file keeps these entries from showing up in a later read of the same name.
        files.deleteFile(context, FILE_NAME);
    }
}
