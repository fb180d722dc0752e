// Stand-in for the Smart AdServer SDK's ad model: the stand-in serves no ad, so it holds nothing.
package com.smartadserver.android.library.model;

public class SASAdElement {
}
