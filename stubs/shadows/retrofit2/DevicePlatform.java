// Stand-in for Retrofit's platform check where the JVM is not the device: on Android (java.vm.name "Dalvik")
// Retrofit picks its Android platform, whose callbacks run on the main thread; here it would call back on
// OkHttp's threads. It picks the Android platform, as on the device. Nothing more.
package retrofit2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class DevicePlatform {

    @Implementation
    protected static Platform findPlatform() {
        return new Platform.Android();
    }
}
