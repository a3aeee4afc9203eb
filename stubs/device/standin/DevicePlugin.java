/*
 * Stand-in for the device under Robolectric: puts the contacts provider stand-in in place before
 * the Application is created, for every test and run, seeded from br.contacts when it names a file,
 * and sets the phone's clock to the real time, as a phone's clock is.
 */
package standin;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowContentResolver;

public class DevicePlugin implements TestEnvironmentLifecyclePlugin
{
	@Override
	public void onSetupApplicationState()
	{
		ContactsProviderStandIn provider = new ContactsProviderStandIn();
		try
		{
			provider.seedFromProperty();
		}
		catch (java.io.IOException ex)
		{
			throw new RuntimeException(ex);
		}
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowContentResolver.registerProviderInternal(ContactsProviderStandIn.AUTHORITY, provider);
	}
}
