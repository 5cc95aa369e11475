// Stand-in for the LINE SDK's data-binding mapper (that SDK is not available here). The SDK's own layouts are not
// here either, so it maps what the base adapters mapper it builds on maps.
package com.linecorp.linesdk;

public class DataBinderMapperImpl extends androidx.databinding.library.baseAdapters.DataBinderMapperImpl {
}
