// Stand-in for Google's Play Licensing library (LVL): the data of a license server response. The
// stand-in server sends none, so it holds nothing.
package com.google.android.vending.licensing;

public class ResponseData {
}
