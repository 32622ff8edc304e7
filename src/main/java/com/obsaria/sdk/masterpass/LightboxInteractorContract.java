/*
 * Binds the payment handler callbacks to MasterPassView and adds no members of its own.
 */
package com.obsaria.sdk.masterpass;

import gateway.client.core.callback.PaymentHandler;

interface LightboxInteractorContract extends PaymentHandler<MasterPassView> {

}
