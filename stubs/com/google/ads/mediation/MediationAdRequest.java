/*
 * Stand-in for the AdMob SDK's mediation request, which is not served by any registry. It carries
 * nothing that the custom event reads.
 */
package com.google.ads.mediation;

/**
 * Has none of the SDK's getters.
 */
public class MediationAdRequest
{
}
