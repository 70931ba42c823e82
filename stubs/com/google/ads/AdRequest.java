/*
 * Stand-in for the AdMob SDK's ad request, which is not served by any registry. It carries nothing:
 * the stand-in AdView serves no ads.
 */
package com.google.ads;

public class AdRequest
{
}
