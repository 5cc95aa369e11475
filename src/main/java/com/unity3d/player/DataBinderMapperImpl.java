/*
 * Data-binding mapper for this package that holds no layouts of its own, so getDataBinder gives
 * null and getLayoutId gives 0. It maps BR ids back to names through InnerBrLookup and lists three
 * mappers from other packages as its dependencies, headed by the base-adapter mapper.
 */
package com.unity3d.player;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * This lookup starts with no entries, so get gives its default of 0 for every layout id.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // Because of that default, this test never passes and the method always returns null.
    if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view,
      int layoutId) {
    // A null or empty array returns null before view[0] is touched, so no index error can occur.
    if(view == null || view.length == 0) {
      return null;
    }
    if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
      if (view[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag and a tag missing from the empty InnerLayoutIdLookup map both give 0, meaning no
    // layout.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids outside 0 to 19 have no entry and give null. For example, 12 gives "npaCode" and 25
    // gives null.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 3 equals the number of mappers added just after.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(3);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.linecorp.linesdk.DataBinderMapperImpl());
    result.add(new com.callalin.npaccount.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * The keys mirror this package's BR constants one to one. A BR field added without an entry
     * here would make convertBrIdToString give null for it.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(20);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "dialog");
      sKeys.put(2, "displayName");
      sKeys.put(3, "isEmailInfoShown");
      sKeys.put(4, "isEmailShown");
      sKeys.put(5, "isNoData");
      sKeys.put(6, "loginHistory");
      sKeys.put(7, "loginHistoryAlertType");
      sKeys.put(8, "loginHistoryExposureState");
      sKeys.put(9, "loginType");
      sKeys.put(10, "message");
      sKeys.put(11, "negativeButtonName");
      sKeys.put(12, "npaCode");
      sKeys.put(13, "onClickListener");
      sKeys.put(14, "onClickShowAccountEmailInfo");
      sKeys.put(15, "orientation");
      sKeys.put(16, "positiveButtonName");
      sKeys.put(17, "progressVisibility");
      sKeys.put(18, "title");
      sKeys.put(19, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * An empty map, so getLayoutId gives 0 for any non-null tag.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
  }
}
