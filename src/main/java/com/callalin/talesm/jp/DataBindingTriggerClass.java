/*
 * Empty marker class whose @BindingBuildInfo annotation carries data-binding build information for
 * this package.
 */
package com.callalin.talesm.jp;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingTriggerClass {



}
