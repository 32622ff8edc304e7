package com.obsaria.sdk.masterpass;

import sdk.common.base.mvp.BaseInteractor;

/**
 * Ties the base interactor contract to MasterPassView callbacks.
 */
interface LightboxInteractorContract extends BaseInteractor<MasterPassView> {

}
