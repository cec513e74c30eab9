package com.weltara.sdk.customerservice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libMufCustomerService (native, absent): nativeInit inits the customer-service SDK
 * of that type with the parameters JSON, answering 0 when it is registered, 1 when not.
 */
@Implements(CustomerServiceManager.class)
public class ShadowCustomerServiceManager {
    @Implementation
    protected static int nativeInit(String sdkType, String parametersJson) {
        return CustomerServiceManager.getInstance().init(sdkType, parametersJson) ? 0 : 1;
    }
}
