package com.zenretec.ads.utilities;

/**
 *  This class's flags are used to switch SDK operations modes
 *
 */
public class PAModeSwitch
{
    //------ Properties ------
    //Value to switch SDK into debug mode
    public static final boolean PA_DEBUG_MODE = false;
    /**
     * Compile-time constants, so code guarded by them is fixed when built and cannot be toggled at
     * runtime.
     */
    public static final boolean PA_ASSERT_MODE = false;
    public static final boolean PA_STATISTICS_MODE = true;

    //------ Methods ------
    public PAModeSwitch()
    {

    }
}
