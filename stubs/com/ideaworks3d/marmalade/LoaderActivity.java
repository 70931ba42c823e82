/*
 * Stand-in for Marmalade's loader activity, the host that loads the game's native code and the
 * extension classes in the root package. Not Marmalade's code: it only gives the extensions the
 * game's activity through m_Activity, as the loader does.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity
{
	public static LoaderActivity m_Activity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Activity = this;
	}
}
