package com.eldatia.play;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * The host's class loading (found by Robolectric through META-INF/services): android-all carries
 * a few old org.apache.http classes (SSLSocketFactory and its kin) that Robolectric would load in
 * place of Apache HttpClient's own, so that a DefaultHttpClient over https fails with an
 * IncompatibleClassChangeError. Those packages are left to the test class path, where HttpClient
 * 4.5 stands first, as the device's org.apache.http.legacy library stands whole.
 */
public class HostConfigurer extends AndroidConfigurer {
    public HostConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
