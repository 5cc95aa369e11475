/*
 * Checks the app's DataBinderMapperImpl and the one in com.unity3d.player. Every public BR field
 * id must map back to its name in both, and unknown ids, layout tags and binders must give null or
 * 0. collectDependencies must return the expected mapper classes, by name and in order, both for
 * the app and one level down.
 */
package com.callalin.talesm.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.databinding.DataBinderMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperImplTest {
    private static List<String> classNames(List<DataBinderMapper> mappers) {
        List<String> names = new ArrayList<>();
        for (DataBinderMapper mapper : mappers) {
            names.add(mapper.getClass().getName());
        }
        return names;
    }

    @Test
    public void everyBrIdResolvesToItsNameInBothMappers() throws Exception {
        DataBinderMapper app = new DataBinderMapperImpl();
        DataBinderMapper player = new com.unity3d.player.DataBinderMapperImpl();
        // Each field name is looked up again on the player's BR, so each mapper is checked with
        // its own side's id.
        for (Field field : BR.class.getFields()) {
            assertEquals(field.getName(), app.convertBrIdToString(field.getInt(null)));
            assertEquals(field.getName(),
                    player.convertBrIdToString(com.unity3d.player.BR.class.getField(field.getName()).getInt(null)));
        }
        // The number of BR fields is used as an id. The loop above shows no field holds that id,
        // so it must map to null.
        assertNull(app.convertBrIdToString(BR.class.getFields().length));
        assertEquals(0, app.getLayoutId(null));
        assertEquals(0, app.getLayoutId("layout/unknown_0"));
        assertNull(app.getDataBinder(null, new android.view.View[0], 1));
    }

    @Test
    public void collectDependenciesBuildsEveryNamedMapper() {
        List<DataBinderMapper> appDependencies = new DataBinderMapperImpl().collectDependencies();
        assertEquals(List.of("androidx.databinding.library.baseAdapters.DataBinderMapperImpl",
                "com.unity3d.player.DataBinderMapperImpl"), classNames(appDependencies));
        // The app's second dependency, the player mapper, has its own dependencies checked in
        // order.
        assertEquals(List.of("androidx.databinding.library.baseAdapters.DataBinderMapperImpl",
                "com.linecorp.linesdk.DataBinderMapperImpl",
                "com.callalin.npaccount.DataBinderMapperImpl"),
                classNames(appDependencies.get(1).collectDependencies()));
    }
}
