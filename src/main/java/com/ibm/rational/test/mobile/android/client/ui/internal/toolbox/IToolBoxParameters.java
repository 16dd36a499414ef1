package com.ibm.rational.test.mobile.android.client.ui.internal.toolbox;

/**
 * Parameters of one toolbox request, stored by the {@link ActivityScheduler} under the request
 * code it hands to the started activity; the kind of the parameters tells how its result is used.
 */
public interface IToolBoxParameters {
}
