/*
 * Integer ids for the data-binding variable names of this package, numbered 0 to 19 in the
 * alphabetical order of the names. The DataBinderMapperImpl in this package turns each id back
 * into its name.
 */
package com.unity3d.player;

/**
 * Each value must match its key in InnerBrLookup. For example, convertBrIdToString(15) gives
 * "orientation" only while the two agree.
 */
public class BR {
  public static final int _all = 0;

  public static final int dialog = 1;

  public static final int displayName = 2;

  public static final int isEmailInfoShown = 3;

  public static final int isEmailShown = 4;

  public static final int isNoData = 5;

  public static final int loginHistory = 6;

  public static final int loginHistoryAlertType = 7;

  public static final int loginHistoryExposureState = 8;

  public static final int loginType = 9;

  public static final int message = 10;

  public static final int negativeButtonName = 11;

  public static final int npaCode = 12;

  public static final int onClickListener = 13;

  public static final int onClickShowAccountEmailInfo = 14;

  public static final int orientation = 15;

  public static final int positiveButtonName = 16;

  public static final int progressVisibility = 17;

  public static final int title = 18;

  public static final int viewModel = 19;
}
