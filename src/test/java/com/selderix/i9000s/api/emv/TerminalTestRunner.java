package com.selderix.i9000s.api.emv;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs tests that reach the terminal's native kernels. A JNI library binds to one class loader, so
 * the class that loads the contact kernel (UROPElibJni, which uses nothing of Android) stays out of
 * Robolectric's sandbox and every sandbox shares it. PayPassApiJni logs through android.util.Log and
 * must stay in the sandbox: every test that reaches it uses this runner, so they share one sandbox.
 */
public class TerminalTestRunner extends RobolectricTestRunner {
    public TerminalTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.garsatix.UROPElibJni")
                .build();
    }
}
